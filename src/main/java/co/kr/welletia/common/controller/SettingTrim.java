/*
 * Holds trim offsets for four flight axes and for drive left-right, all zero after init. The copy
 * constructor copies each field from prev, which must be non-null.
 */
package co.kr.welletia.common.controller;

public class SettingTrim
{
    public int flightUpDown;
    public int flightFrontRear;
    public int flightLeftRight;
    public int flightTurn;
    public int driveLeftRight;

    public SettingTrim()
    {
        init();
    }

    public SettingTrim(SettingTrim prev)
    {
        flightUpDown = prev.flightUpDown;
        flightFrontRear = prev.flightFrontRear;
        flightLeftRight = prev.flightLeftRight;
        flightTurn = prev.flightTurn;
        driveLeftRight = prev.driveLeftRight;
    }

    public void init() {
        flightUpDown = 0;
        flightFrontRear = 0;
        flightLeftRight = 0;
        flightTurn = 0;
        driveLeftRight = 0;
    }
}
