/*
 * Callbacks for refreshing info and for checking or updating firmware by type and path strings.
 */
package co.kr.welletia.common.view;

public interface iPetroneMyInfoListener {
    void refleshInfo();

    void checkFirmware();

    void updateFirmware(String firmwareType, String firmwarePath);
}
