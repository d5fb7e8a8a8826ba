/*
 * Callbacks that open the firmware view and pass an integer location.
 */
package co.kr.welletia.common.view;

public interface iPetroneFirmwareListener {
    void petroneFirmwareViewOpen();
    void onUpdateFirmwareLocation(int location);
}
