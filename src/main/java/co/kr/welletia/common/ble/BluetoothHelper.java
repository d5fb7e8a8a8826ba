/*
 * Wraps a bound BaseBleService for the rest of the app. Binding completes later, in
 * mServiceConnection, which stores the service, gives it the BleCallback and then tells the
 * OnBindListener. Until then, scan, read and write calls are dropped without any report. release
 * closes the service's scan and link before unbinding.
 */
package co.kr.welletia.common.ble;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import co.kr.welletia.common.ble.constant.ConnectError;

import java.util.UUID;

/**
 * Client side of a BaseBleService: a subclass binds a concrete service through
 * mServiceConnection; the calls here go to the service once it is bound, and do nothing before
 * (a connect fails with NOT_BOUND).
 */
public abstract class BluetoothHelper {

    public interface OnBindListener {
        /** The service is bound, so scans and connects work from now on. */
        void onServiceConnected();
    }

    protected final Context mContext;
    protected OnBindListener mBindListener;
    /**
     * Null until the binder arrives, and null again after the service is lost or after release.
     */
    private BaseBleService mService;
    private BleCallback mBleCallback;

    /**
     * Robolectric hands a null binder unless the test registered the service's binder for
     * binding, so only a BaseBleService binder counts as bound.
     */
    protected final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof BaseBleService.LocalBinder)) {
                return;
            }
            // The binder comes from the same process, so the service object itself comes back.
            mService = ((BaseBleService.LocalBinder) binder).getService();
            mService.setBleCallback(mBleCallback);
            if (mBindListener != null) {
                mBindListener.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost. The object is dropped, so
            // calls go back to doing nothing until the service is bound again.
            mService = null;
        }
    };

    public BluetoothHelper(Context context) {
        mContext = context;
    }

    /**
     * Starts binding the service; listener hears when it is bound.
     *
     * @return false if the service cannot be bound
     */
    public abstract boolean bindService(OnBindListener listener);

    public abstract void unbindService();

    /** Set before bindService: the service gets it when bound. */
    public void setBleCallback(BleCallback callback) {
        // Only onServiceConnected hands the callback over, so a callback set after binding never
        // reaches the service.
        mBleCallback = callback;
    }

    /**
     * True only between binding and either release or the loss of the service.
     */
    public boolean isBinded() {
        return mService != null;
    }

    public void startScanDevice() {
        if (mService != null) {
            mService.startScan();
        }
    }

    public void stopScanDevice() {
        if (mService != null) {
            mService.stopScan();
        }
    }

    public void connectDevice(String address, ConnectCallback callback) {
        if (mService == null) {
            // Reported synchronously, inside this call.
            callback.onConnectFailed(ConnectError.NOT_BOUND);
            return;
        }
        mService.connect(address, callback);
    }

    public void readFromCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        if (mService != null) {
            mService.readCharacteristic(serviceUuid, characteristicUuid);
        }
    }

    public void writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        if (mService != null) {
            mService.writeCharacteristic(serviceUuid, characteristicUuid, data);
        }
    }

    /** Drops the service's scan and link, then unbinds; this helper is not used again. */
    public void release() {
        if (mService != null) {
            // close runs first so that no scan or GATT link outlives the binding.
            mService.close();
            mService = null;
        }
        unbindService();
    }
}
