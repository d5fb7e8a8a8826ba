/*
 * Holds six integer control and camera settings, with init supplying defaults and the copy
 * constructor giving an independent snapshot of another instance.
 */
package co.kr.welletia.common.controller;

public class SettingControl {
    public int flightControlMethod;
    public int flightControlMode;
    public int flightMode;
    public int driveControlMethod;
    public int driveControlMode;
    public int cameraMode;
    public SettingControl() {
        init();
    }

    public SettingControl(SettingControl prev) {
        flightControlMode = prev.flightControlMode;
        flightControlMethod = prev.flightControlMethod;
        flightMode = prev.flightMode;
        driveControlMode = prev.driveControlMode;
        driveControlMethod = prev.driveControlMethod;
        cameraMode = prev.cameraMode;
    }

    public void init() {

        // The default constructor calls this, so a new instance starts with every field at 1
        // except driveControlMode at 0 and cameraMode at 2.
        flightControlMode = 1;
        flightControlMethod = 1;
        flightMode = 1;
        driveControlMode = 0;
        driveControlMethod = 1;
        cameraMode = 2;
    }
}
