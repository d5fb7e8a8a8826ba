/*
 * Holds a scanned Bluetooth device with its signal strength and raw scan record.
 */
package co.kr.welletia.ublebridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

//블루투스 device 정보 담고 있음
public class BluetoothPeripheral {

    public BluetoothDevice  device;
    public int              rssi;
    public byte[]           scanRecord;
    /**
     * Not set by the constructor; null until assigned.
     */
    public BluetoothGatt    gatt;  
    
	public BluetoothPeripheral(BluetoothDevice _device, int _rssi, byte[] _scanRecord) {
		device = _device;
		rssi = _rssi;
		scanRecord = _scanRecord;
	}
}
