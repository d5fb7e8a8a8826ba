/*
 * Six callbacks that each pass one integer speed: four flight axes (up-down, front-rear,
 * left-right and yaw) and two drive axes.
 */
package co.kr.welletia.common.view;

public interface iPetroneSpeedListener {
    void updateFlightSpeedUpDown(int speedUpDown);

    void updateFlightSpeedFrontRear(int speedFrontRear);

    void updateFlightSpeedLeftRight(int speedLeftRight);

    void updateFlightSpeedYaw(int speedYaw);

    void updateDriveSpeedFrontRear(int speedFrontRear);

    void updateDriveSpeedLeftRight(int speedLeftRight);
}
