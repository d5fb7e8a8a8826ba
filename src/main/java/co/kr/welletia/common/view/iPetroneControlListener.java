/*
 * Callbacks that pass integer modes and methods for flight, drive and camera control; each takes
 * one int and returns nothing.
 */
package co.kr.welletia.common.view;

public interface iPetroneControlListener {

    void updateFlightControlMode(int mode);
    void updateFlightMode(int mode);
    void updateDriveControlMode(int mode);
    void updateCameraControlMode(int mode);
    void updateFlightControlMethod(int method);
    void updateDriveControlMethod(int method );
}
