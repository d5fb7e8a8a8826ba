/*
 * A Runnable that waits one second, opens a GATT connection to the given device and passes the
 * resulting BluetoothGatt to Bridge.SetBluetoothGatt.
 */
package co.kr.welletia.ublebridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.util.Log;

class BluetoothConnect implements Runnable {
	private final String TAG = "UnityBleBridge";
	
    private Context mContext;
    private BluetoothDevice mDevice;
    private BluetoothGattCallback blueCallback;
	
    public BluetoothConnect(Context _context, BluetoothDevice bleDevice, BluetoothGattCallback callback) {
		mContext = _context;		
		mDevice = bleDevice;
		blueCallback = callback;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(1000);
	    } catch (InterruptedException ex) {
	    	// An interrupted wait is only logged; the connection attempt still goes ahead.
	    	Log.i(TAG, "3. BluetoothConnect"); 
	    }
		// autoConnect false asks for a direct connection; GATT events go to the supplied callback.
		BluetoothGatt _gatt = mDevice.connectGatt(mContext, false, blueCallback);
		Bridge.SetBluetoothGatt(_gatt);
	}
}
