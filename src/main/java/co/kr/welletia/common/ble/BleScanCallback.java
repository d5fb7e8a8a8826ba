/*
 * Reports BaseBleService's scan results and scan failures to its own subclass, not to the bound
 * helper.
 */
package co.kr.welletia.common.ble;

import android.bluetooth.BluetoothDevice;

import co.kr.welletia.common.ble.constant.BleScanState;

/**
 * Scan events of BaseBleService, implemented by its subclass.
 */
public interface BleScanCallback {

    /** One advertisement seen; scanRecord is its raw bytes, or null. */
    void onBleScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * Also called with BLUETOOTH_OFF when a scan could not start at all.
     */
    void onBleScanFailed(BleScanState scanStat);
}
