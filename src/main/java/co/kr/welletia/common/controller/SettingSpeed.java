/*
 * Holds speed values for the flight and drive axes. The no-argument constructor applies init's
 * defaults, and the copy constructor copies each field from prev.
 */
package co.kr.welletia.common.controller;

public class SettingSpeed
{
    public int flightUpDown;
    public int flightFrontRear;
    public int flightLeftRight;
    public int flightYaw;
    public int driveFrontRear;
    public int driveLeftRight;
    public SettingSpeed()
    {
        init();
    }
    public SettingSpeed(SettingSpeed prev)
    {
        flightUpDown = prev.flightUpDown;
        flightFrontRear = prev.flightFrontRear;
        flightLeftRight = prev.flightLeftRight;
        flightYaw = prev.flightYaw;
        driveFrontRear = prev.driveFrontRear;
        driveLeftRight = prev.driveLeftRight;
    }

    /**
     * flightUpDown starts at 100 while the other five fields start at 80.
     */
    public void init() {
        flightUpDown = 100;
        flightFrontRear = 80;
        flightLeftRight = 80;
        flightYaw = 80;
        driveFrontRear = 80;
        driveLeftRight = 80;
    }
}
