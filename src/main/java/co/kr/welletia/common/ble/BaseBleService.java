/*
 * Runs BLE scanning and one GATT link inside a bound Android service. BluetoothHelper gets the
 * service object through LocalBinder and forwards its calls to it. Scan results go to the subclass
 * through BleScanCallback. GATT events come back on mGattCallback, which first checks each one
 * against the current mGatt so that late events of a closed client are dropped. A connect runs
 * close, connectGatt and then service discovery, and it only succeeds after onDiscoverServices has
 * run. close is the one teardown path: connect, failConnect, onDestroy and a drop after a connect
 * all go through it.
 */
package co.kr.welletia.common.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import co.kr.welletia.common.ble.constant.BleConnectState;
import co.kr.welletia.common.ble.constant.BleScanState;
import co.kr.welletia.common.ble.constant.ConnectError;
import co.kr.welletia.common.ble.utils.BleLog;

import java.util.UUID;

/**
 * Bound service that scans with the adapter's BluetoothLeScanner and keeps one GATT link. A
 * subclass takes the scan results and subscribes to what it needs once the services are
 * discovered; the link's other events go to the BleCallback of the bound helper.
 */
public abstract class BaseBleService extends Service implements BleScanCallback {

    /**
     * State of the link, or SCANNING while a scan runs. Set before the scan starts, since
     * results can arrive during startScan.
     */
    protected BleConnectState mState = BleConnectState.DISCONNECTED;

    /**
     * One binder serves every client, and it returns this service object itself, so only a binder
     * from the same process works with it.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mAdapter;
    /**
     * Null while there is no link. It is set by connect and cleared only by close.
     */
    private BluetoothGatt mGatt;
    /**
     * Set by the helper when it binds. Every report goes to it with no null check, so it has to be
     * set before reads, writes or a connected link's events.
     */
    private BleCallback mBleCallback;
    /**
     * Set from connect until the services are discovered; while set, the link's state changes
     * decide this connect and do not reach mBleCallback.
     */
    private ConnectCallback mConnectCallback;

    public class LocalBinder extends Binder {
        public BaseBleService getService() {
            return BaseBleService.this;
        }
    }

    /** The services of the link are discovered; subscribe here, before the connect succeeds. */
    public abstract void onDiscoverServices(BluetoothGatt gatt);

    @Override
    public void onCreate() {
        super.onCreate();
        // The adapter is fetched once. The scanner is fetched on each call instead, because
        // getBluetoothLeScanner returns null while Bluetooth is off.
        mAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Stops the scan and releases the GATT client so that neither outlives the service.
        close();
        super.onDestroy();
    }

    public void setBleCallback(BleCallback callback) {
        mBleCallback = callback;
    }

    /** Does nothing while a scan runs. */
    public void startScan() {
        if (mState == BleConnectState.SCANNING) {
            return;
        }
        // A missing scanner is reported as BLUETOOTH_OFF, and mState stays unchanged.
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            onBleScanFailed(BleScanState.BLUETOOTH_OFF);
            return;
        }
        mState = BleConnectState.SCANNING;
        scanner.startScan(mScanCallback);
    }

    public void stopScan() {
        if (mState != BleConnectState.SCANNING) {
            return;
        }
        // The state is reset even when Bluetooth has gone off and there is no scanner left to
        // stop.
        mState = BleConnectState.DISCONNECTED;
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
    }

    /** Stops a scan and replaces any earlier link with a new one to the device at address. */
    public void connect(String address, ConnectCallback callback) {
        // close also closes an earlier client without telling its ConnectCallback, so only the new
        // connect gets a report.
        close();
        mConnectCallback = callback;
        mState = BleConnectState.CONNECTING;
        // autoConnect is false, so this is a direct attempt; the outcome arrives later in
        // onConnectionStateChange. getRemoteDevice throws IllegalArgumentException for a malformed
        // address, and that exception reaches the caller.
        mGatt = mAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        if (mGatt == null) {
            // failConnect closes and reports NO_GATT synchronously, inside this connect call.
            failConnect(ConnectError.NO_GATT);
        }
    }

    /** Stops a scan and drops the link; a connect under way is given up without a report. */
    public void close() {
        stopScan();
        // Cleared first so that the connect being given up gets no report.
        mConnectCallback = null;
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        // Covers a link that was up, which stopScan leaves as it was.
        mState = BleConnectState.DISCONNECTED;
    }

    public void readCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        // A null from findCharacteristic was already reported there. A false from
        // readCharacteristic means the stack did not start the read; the value itself arrives
        // later through onRead.
        if (characteristic != null && !mGatt.readCharacteristic(characteristic)) {
            mBleCallback.onFailed("read " + characteristicUuid + " not started");
        }
    }

    public void writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return;
        }
        // Uses the older API, which writes the value stored on the characteristic object. The
        // outcome arrives on onCharacteristicWrite.
        characteristic.setValue(data);
        if (!mGatt.writeCharacteristic(characteristic)) {
            mBleCallback.onFailed("write " + characteristicUuid + " not started");
        }
    }

    /** Turns notifications of the characteristic on or off, and writes that to its descriptor. */
    public void updateCharacteristicNotification(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, boolean enable) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return;
        }
        mGatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
        // setCharacteristicNotification only routes notifications locally. Writing the standard
        // enable or disable value to the descriptor is what tells the device to send or stop them,
        // and the result arrives on onDescriptorWrite.
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        if (!mGatt.writeDescriptor(descriptor)) {
            mBleCallback.onFailed("subscribe " + characteristicUuid + " not started");
        }
    }

    /** Null, after telling mBleCallback, when there is no link or it lacks the characteristic. */
    private BluetoothGattCharacteristic findCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        // Read once into a local, so the null check and the lookup use the same client.
        BluetoothGatt gatt = mGatt;
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            mBleCallback.onFailed("no characteristic " + characteristicUuid);
        }
        return characteristic;
    }

    /** Drops the link before the report, so the callback may connect again at once. */
    private void failConnect(ConnectError error) {
        // Taken before close, because close clears mConnectCallback.
        ConnectCallback callback = mConnectCallback;
        close();
        callback.onConnectFailed(error);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The scan record can be null; its raw bytes go to the subclass unparsed.
            onBleScan(result.getDevice(), result.getRssi(), result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
        }

        @Override
        public void onScanFailed(int errorCode) {
            BleLog.d("scan failed " + errorCode);
            // A failed scan is not running, so the state goes back to DISCONNECTED and the next
            // startScan is not ignored.
            mState = BleConnectState.DISCONNECTED;
            onBleScanFailed(BleScanState.getBleScanState(errorCode));
        }
    };

    /**
     * Events of GATT clients other than the current one (closed earlier) are ignored. Reads and
     * notifications come through both the old (value in the characteristic) and the Android 13
     * (value as argument) methods; the framework calls only one of them per event.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != mGatt) {
                return;
            }
            BleLog.d("connection state " + newState + " status " + status);
            // Mapped from the BluetoothProfile value; an unknown value becomes DISCONNECTED.
            mState = BleConnectState.getBleConnectState(newState);
            // While a connect is under way, CONNECTED starts service discovery, DISCONNECTED fails
            // the connect, and no state change reaches mBleCallback.
            if (mConnectCallback != null) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) {
                        failConnect(ConnectError.DISCOVER_FAILED);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    failConnect(ConnectError.DISCONNECTED);
                }
                return;
            }
            // After a successful connect, a drop closes the client first, so mGatt is already null
            // when mBleCallback hears of it.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                close();
            }
            mBleCallback.onConnectionStateChange(status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mGatt) {
                return;
            }
            // mBleCallback hears every discovery, including the one that completes a connect.
            mBleCallback.onServicesDiscovered(gatt, status);
            if (mConnectCallback == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failConnect(ConnectError.DISCOVER_FAILED);
                return;
            }
            onDiscoverServices(gatt);
            // Taken and cleared before the report. Later state changes then go to mBleCallback,
            // and the callback may start another connect at once.
            ConnectCallback callback = mConnectCallback;
            mConnectCallback = null;
            callback.onConnectSuccess();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onRead(gatt, characteristic.getUuid(), characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            onRead(gatt, characteristic.getUuid(), value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (gatt == mGatt) {
                mBleCallback.onCharacteristicNotification(characteristic.getUuid(), characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (gatt == mGatt) {
                mBleCallback.onCharacteristicNotification(characteristic.getUuid(), value);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt == mGatt) {
                mBleCallback.onCharacteristicWrite(characteristic.getUuid(), status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt == mGatt) {
                mBleCallback.onDescriptorWrite(descriptor.getUuid(), status);
            }
        }
    };

    private void onRead(BluetoothGatt gatt, UUID uuid, byte[] value, int status) {
        // Only the current client's reads are reported. A status other than success goes to
        // onFailed with its number.
        if (gatt != mGatt) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mBleCallback.onCharacteristicRead(uuid, value);
        } else {
            mBleCallback.onFailed("read " + uuid + " status " + status);
        }
    }
}
