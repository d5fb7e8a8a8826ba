/*
 * Input categories that DeviceRecognizer assigns, with UNRECOGNIZED for devices matching no test.
 */
package co.kr.welletia.common.controller;

public enum DeviceInputType {
    DPAD, GAMEPAD, KEYBOARD, MOUSE, STYLUS, TOUCHPAD, TOUCHSCREEN, TRACKBALL,
    TVREMOTE, UNRECOGNIZED;
}
