/*
 * Handles GATT and scan events for the drone link. After service discovery it turns on
 * notifications for the characteristic that PetroneBleManager reads at connect, once per
 * descriptor, if that characteristic supports notify. Scan results that arrive while the state is
 * SCANNING and come from named devices get an adjusted signal strength and go to the shared
 * PetroneBleManager. Scan failures are shown as a long toast.
 */
package co.kr.welletia.common.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.widget.Toast;

import co.kr.welletia.common.ble.BaseBleService;
import co.kr.welletia.common.ble.constant.BleConnectState;
import co.kr.welletia.common.ble.constant.BleScanState;
import co.kr.welletia.petrone.R;

import java.util.List;
import java.util.UUID;

public class PetroneBleService extends BaseBleService {
    private static final String TAG = PetroneBleService.class.getName();

    @Override
    public void onDiscoverServices(BluetoothGatt gatt) {
        BluetoothGattService gattService = gatt.getService(UUID.fromString("C320DF00-7891-11E5-8BCF-FEFF819CDC9F"));

        // get specific service
        if (gattService != null) {
            BluetoothGattCharacteristic recvConf = gattService.getCharacteristic(UUID.fromString("C320DF01-7891-11E5-8BCF-FEFF819CDC9F"));
            List<BluetoothGattDescriptor> desc = recvConf.getDescriptors();
            if (desc != null && desc.size() > 0) {
                for (BluetoothGattDescriptor descriptor : desc) {
                    int props = recvConf.getProperties();

                    if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        // Notifications are requested through each descriptor's UUID in turn.
                        updateCharacteristicNotification(UUID.fromString("C320DF00-7891-11E5-8BCF-FEFF819CDC9F"), UUID.fromString("C320DF01-7891-11E5-8BCF-FEFF819CDC9F"), descriptor.getUuid(), true);
                    }
                }
            }
        }
    }

    @Override
    public void onBleScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Results arriving outside the SCANNING state are ignored, as are devices without a name.
        if(mState == BleConnectState.SCANNING) {
            if (device != null) {
                if(device.getName() != null) {
                    // Shifts rssi up by 45 and clamps it to -100..0: -60 becomes -15, -150 becomes
                    // -100, and -20 becomes 0.
                    int nRssi = Math.max(-100, Math.min(0, rssi + 45));;

                    PetroneBleManager.getInstance().onBleScan(device, nRssi, scanRecord) ;
                }
            }
        }
    }

    @Override
    public void onBleScanFailed(BleScanState scanStat) {
        // These three failures each pick their own message; any other uses the default one.
        switch (scanStat) {
            case FEATURE_UNSUPPORTED:
                Toast.makeText(getBaseContext(), R.string.ble_failed_feature, Toast.LENGTH_LONG).show();
                break;
            case OUT_OF_HARDWARE_RESOURCES:
                Toast.makeText(getBaseContext(), R.string.ble_failed_resources, Toast.LENGTH_LONG).show();
                break;
            case APPLICATION_REGISTRATION_FAILED:
                Toast.makeText(getBaseContext(), R.string.ble_failed_permission, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(getBaseContext(), R.string.ble_failed_default, Toast.LENGTH_LONG).show();
        }
    }
}
