/*
 * Receives the link's events from BaseBleService for the bound helper. Each status is a
 * BluetoothGatt status code, where GATT_SUCCESS means the operation worked.
 */
package co.kr.welletia.common.ble;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * Events of the GATT link, as the service reports them to its bound helper. UUIDs are those of
 * the characteristic or descriptor concerned.
 */
public interface BleCallback {

    /** A read, write or subscribe could not be started; msg says which and why. */
    void onFailed(String msg);

    /**
     * Result of a descriptor write made by updateCharacteristicNotification.
     */
    void onDescriptorWrite(UUID uuid, int status);

    void onCharacteristicRead(UUID uuid, byte[] data);

    void onCharacteristicNotification(UUID uuid, byte[] data);

    void onCharacteristicWrite(UUID uuid, int status);

    /**
     * Link state changes (BluetoothProfile.STATE_*) once a connect has succeeded; a connect that
     * fails is told to its ConnectCallback only.
     */
    void onConnectionStateChange(int status, int newState);

    /**
     * Called for every discovery of the current client, before a pending connect is reported.
     */
    void onServicesDiscovered(BluetoothGatt gatt, int status);
}
