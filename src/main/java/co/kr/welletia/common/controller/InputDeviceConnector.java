/*
 * Keeps a map of the non-virtual input devices by id and tells a listener of each change.
 * InputManager calls the three listener methods. startDetectingDevices also calls
 * onInputDeviceAdded itself for devices already present, and stopDetectingDevices unregisters and
 * forgets them all.
 */
package co.kr.welletia.common.controller;

import android.content.Context;
import android.hardware.input.InputManager;
import android.util.SparseArray;
import android.view.InputDevice;

/**
 * Watches Android's input devices (gamepads, keyboards, ...) and reports each one added, changed
 * or removed to a ControllerListener. Devices attached before startDetectingDevices are reported
 * as connected when it is called. Virtual devices (the on-screen keyboard) are left out.
 */
public class InputDeviceConnector implements InputManager.InputDeviceListener {
    private final InputManager inputManager;
    private final ControllerListener listener;
    /** connected devices by Android device id */
    private final SparseArray<DeviceController> devices = new SparseArray<DeviceController>();

    public InputDeviceConnector(Context context, ControllerListener listener) {
        this.inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        this.listener = listener;
    }

    /**
     * Call on a thread with a Looper (the main thread): the events arrive on it.
     */
    public void startDetectingDevices() {
        inputManager.registerInputDeviceListener(this, null);

        // Registering first leaves no gap in which a device could be added unseen. A device added
        // in between gets both its event and this call, and the map still keeps one entry per id.
        for (int deviceId : inputManager.getInputDeviceIds()) {
            onInputDeviceAdded(deviceId);
        }
    }

    public void stopDetectingDevices() {
        inputManager.unregisterInputDeviceListener(this);
        // Sends no onControllerDisconnect for the forgotten devices. A later start reports them as
        // connected again.
        devices.clear();
    }

    public DeviceController[] getConnectedDevicesList() {
        // A fresh array in SparseArray order, which is ascending device id.
        DeviceController[] list = new DeviceController[devices.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = devices.valueAt(i);
        }
        return list;
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        // null when the device went away again before this event was handled
        InputDevice device = inputManager.getInputDevice(deviceId);
        if (device == null || device.isVirtual()) {
            return;
        }

        DeviceController controller = new DeviceController(device);
        // put replaces any entry with the same id, so a repeated add keeps one entry, but the
        // listener hears of the device again.
        devices.put(deviceId, controller);
        listener.onControllerConnect(controller);
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        InputDevice device = inputManager.getInputDevice(deviceId);
        if (device == null || device.isVirtual()) {
            return;
        }

        // Recognizes the type again. A changed device that is not yet in the map is added here.
        DeviceController controller = new DeviceController(device);
        devices.put(deviceId, controller);
        listener.onControllerChange(controller);
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // Only devices reported as connected are reported as gone.
        if (devices.get(deviceId) != null) {
            devices.remove(deviceId);
            listener.onControllerDisconnect(deviceId);
        }
    }
}
