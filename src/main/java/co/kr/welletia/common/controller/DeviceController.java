/*
 * Wraps one Android input device together with its recognized input type. The type is fixed at
 * construction, so a changed device gets a new object.
 */
package co.kr.welletia.common.controller;

import android.view.InputDevice;

/**
 * One input device found by InputDeviceConnector, with the kind DeviceRecognizer gives it.
 */
public class DeviceController {
    private final DeviceInputType type;

    DeviceController(InputDevice device) {
        type = DeviceRecognizer.getDeviceInputType(device);
    }

    public DeviceInputType getType() {
        return type;
    }
}
