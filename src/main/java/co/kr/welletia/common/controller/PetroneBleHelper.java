/*
 * Binds the concrete BLE service with BIND_AUTO_CREATE, which creates the service if needed and
 * keeps it alive while bound; unbindService releases that binding.
 */
package co.kr.welletia.common.controller;

import android.content.Context;
import android.content.Intent;

import co.kr.welletia.common.ble.BluetoothHelper;

/**
 * BluetoothHelper bound to PetroneBleService.
 */
public class PetroneBleHelper extends BluetoothHelper {

    public PetroneBleHelper(Context context) {
        super(context);
    }

    @Override
    public boolean bindService(BluetoothHelper.OnBindListener listener) {
        // Stored before the bind, so that the connection callback, which arrives later, finds it.
        mBindListener = listener;
        return mContext.bindService(new Intent(mContext, PetroneBleService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void unbindService() {
        mContext.unbindService(mServiceConnection);
    }
}
