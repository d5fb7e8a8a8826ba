/*
 * Callbacks for a DeviceController connecting or changing, and for a numbered controller
 * disconnecting.
 */
package co.kr.welletia.common.controller;

public interface ControllerListener {
    void onControllerConnect(DeviceController controller);
    void onControllerChange(DeviceController controller);
    void onControllerDisconnect(int controllerNumber);
}
