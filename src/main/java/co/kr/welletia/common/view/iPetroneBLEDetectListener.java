/*
 * Device callbacks keyed by an integer address; onUpdateDevice returns a boolean to its caller.
 */
package co.kr.welletia.common.view;

import android.bluetooth.BluetoothDevice;

public interface iPetroneBLEDetectListener {
    boolean onUpdateDevice(int address, int rssi);
    void onAddDevice(BluetoothDevice device, int rssi, int address);
    void onRemoveDevice(int address);
}
