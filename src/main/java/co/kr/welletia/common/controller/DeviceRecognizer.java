/*
 * Sorts an Android InputDevice into one DeviceInputType by testing its source bitmask in a fixed
 * priority order.
 */
package co.kr.welletia.common.controller;

import android.util.Log;
import android.view.InputDevice;

public class DeviceRecognizer {
    /*
     * This is NOT a full enumeration of input types.
     */
    public static DeviceInputType getDeviceInputType(InputDevice dev) {
        DeviceInputType type = null;

        // Each test requires every bit of the source constant, because source constants share
        // class bits. The first match wins, so a device reporting both gamepad and keyboard
        // sources counts as GAMEPAD.
        if (((dev.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                || ((dev.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
            type = DeviceInputType.GAMEPAD;
            Log.d(DeviceRecognizer.class.getSimpleName(),"**** GAMEPAD enabled ****");
        } else if (((dev.getSources() & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS)
                || ((dev.getSources() & InputDevice.SOURCE_BLUETOOTH_STYLUS) == InputDevice.SOURCE_BLUETOOTH_STYLUS)) {
            type = DeviceInputType.STYLUS;
        } else if (((dev.getSources() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD)) {
            type = DeviceInputType.TOUCHPAD;
        } else if (((dev.getSources() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN)) {
            type = DeviceInputType.TOUCHSCREEN;
        } else if (((dev.getSources() & InputDevice.SOURCE_TRACKBALL) == InputDevice.SOURCE_TRACKBALL)) {
            type = DeviceInputType.TRACKBALL;
        } else if (((dev.getSources() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE)) {
            type = DeviceInputType.MOUSE;
        } else if (((dev.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD)
                && (dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC)) {
            // Keyboard sources are split by keyboard type: alphabetic gives KEYBOARD and
            // non-alphabetic gives TVREMOTE. A keyboard of any other type falls through to the
            // DPAD test.
            type = DeviceInputType.KEYBOARD;
        } else if (((dev.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD)
                && (dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC)) {
            type = DeviceInputType.TVREMOTE;
        } else if (((dev.getSources() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD)) {
            type = DeviceInputType.DPAD;
       } else{
            // Reached when no test matches, so the initial null is always replaced and the method
            // never returns null.
            type = DeviceInputType.UNRECOGNIZED;
        }

        return type;
    }
}
