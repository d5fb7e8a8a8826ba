/*
 * Callbacks that pass an integer color for the flight or drive eye and arm.
 */
package co.kr.welletia.common.view;

public interface iPetroneColorListener {
    void updateFlightEye(int color);

    void updateFlightArm(int color);

    void updateDriveEye(int color);

    void updateDriveArm(int color);
}
