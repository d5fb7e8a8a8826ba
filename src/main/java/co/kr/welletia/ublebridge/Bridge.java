/*
 * Connects Unity to Android Bluetooth LE. Unity calls the public methods, and every result goes
 * back through UnityPlayer.UnitySendMessage to the object named in gameObjectName, as
 * length-prefixed text fields. A scan keeps devices whose name contains "PETRONE" in deviceList,
 * and a connect picks one by address and hands it, with mGattCallback, to a new BluetoothConnect
 * thread. Once services are discovered, the callback caches every characteristic and descriptor by
 * UUID string, and the read, write and subscribe methods look them up there. The flags
 * isTryConnect and isConnect are shared between Unity's calls and the callback and decide which
 * connection events are accepted; calls must go setContext, startup, a scan, a connect, then wait
 * for OnDiscoveredComplete before any characteristic call.
 */
package co.kr.welletia.ublebridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

/**
 * One instance is shared through instance(), but mBlueToothGatt, gameObjectName and mReceiver are
 * static, so any other instance shares them as well.
 */
public class Bridge {
	private static final String TAG = "UnityBleBridge";
	
	public static final String PETRONE_CONTROL_SERVICE = "c320df00-7891-11e5-8bcf-feff819cdc9f";
	
	/**
	 * Scan lengths in milliseconds: scanForPeripherals stops a first scan after 5000 and a
	 * repeated one after 1000.
	 */
	private static final long ONCE_SCAN_PERIOD = 5000;
	private static final long REPEAT_SCAN_PERIOD = 1000;
	
	/**
	 * Static so that SetBluetoothGatt can set it without an instance; the callback and every read,
	 * write and subscribe call go through it, and connectToPeripheralWithIdentifier sets it to
	 * null before each attempt.
	 */
	private static BluetoothGatt mBlueToothGatt;
	private BluetoothDevice mBlueToothDevice;

	Context context;
	/**
	 * Name of the Unity GameObject that receives every message; startup overwrites it, and the
	 * static receiver reads it too.
	 */
	public static String gameObjectName = "BleBridge";
	
	/**
	 * Substring matched case-sensitively against advertised names during a scan.
	 */
	private final String petroneName = "PETRONE";
	
	/**
	 * Keyed by device name, not by address, so there is one entry per name.
	 */
	private HashMap<String, BluetoothDevice> deviceList = new HashMap<String, BluetoothDevice>();
	/**
	 * Both caches are keyed by UUID string alone, so a UUID that appears under two services or
	 * characteristics keeps only the last object stored by onServicesDiscovered.
	 */
	private HashMap<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
	private HashMap<String, BluetoothGattDescriptor> descriptors = new HashMap<>();
	
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning = false;
	private Handler mHandler;
	private Timer m_Timer;

	/**
	 * isTryConnect is true only between starting a connect and its STATE_CONNECTED callback, and
	 * isConnect from then until a disconnect or a failed discovery; isRetryConnect allows one
	 * automatic retry after status 133, made with connectPetroneAddress.
	 */
	private boolean isConnect = false;
	private boolean isTryConnect = false;
	private String connectPetroneAddress = "";
	private boolean isRetryConnect = false;

	/**
	 * Client Characteristic Configuration descriptor from the Bluetooth standard, written to turn
	 * notifications or indications on.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	static Bridge _instance = null;

	/**
	 * Creates the shared bridge lazily; because the constructor also assigns _instance, this
	 * returns the most recently constructed Bridge.
	 */
	public static Bridge instance() {
		if(_instance == null) {
			_instance = new Bridge();
		}
		return _instance;
	}
	
	/**
	 * This is the only place in this class where mBlueToothGatt gets a non-null handle; connect
	 * clears it, and the connection callback dereferences it.
	 */
	public static void SetBluetoothGatt(BluetoothGatt _gatt){
		mBlueToothGatt = _gatt;
	}
	
	public Bridge() {
		_instance = this;
		
		// Main-looper handler, so the delayed scan-stop tasks run on the main thread whichever
		// thread started the scan.
		mHandler = new Handler(Looper.getMainLooper());
		if(m_Timer == null) m_Timer = new Timer();
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context ctx) {
		this.context = ctx;
	}
	
	/**
	 * Registers the static receiver on an activity; only state-change intents lead to messages.
	 */
	public static void RegisterBroadcastReciever(Activity activity) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

		activity.registerReceiver(mReceiver, filter);
	}
	
	public static void DeregisterBroadcastReciever(Activity activity) {
		activity.unregisterReceiver(mReceiver);
	}

	private final static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Adapter power changes map to OnStateUpdate text; both transitional states send
			// "Unknown", so Unity sees "Powered On" or "Powered Off" only once the change is done.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR );
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnStateUpdate", "Powered Off");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnStateUpdate", "Unknown");
					break;
				case BluetoothAdapter.STATE_ON:
					UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnStateUpdate", "Powered On");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnStateUpdate", "Unknown");
					break;
				}
			}
			else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
			}
			else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			}
			else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			}
		}
	};

	/**
	 * Reports one scan hit to Unity as OnDiscoveredPeripheral, with address, name and RSSI fields.
	 * A name already in deviceList (compared ignoring case) is reported again but not stored, so a
	 * second device advertising the same name reaches Unity, yet
	 * connectToPeripheralWithIdentifier, which searches deviceList by address, will not find it.
	 * Example: address "AA:BB:CC:DD:EE:FF", name "PETRONE_A" and RSSI -60 give
	 * "17:AA:BB:CC:DD:EE:FF9:PETRONE_A3:-60".
	 */
	@SuppressLint("DefaultLocale")
	private void onUpdateDevice(final BluetoothDevice bleDevice, String deviceName, int rssi){
		Iterator it = deviceList.entrySet().iterator();

		while(it.hasNext()){
			Map.Entry entry = (Map.Entry) it.next();

			String listDeviceName = (String)entry.getKey();
			if(listDeviceName.equalsIgnoreCase(deviceName)){
				String sAddress = bleDevice.getAddress();
				String sRssi = String.valueOf(rssi);

				String message = String.format("%d:%s%d:%s%d:%s",
						sAddress.length(), sAddress,
						deviceName.length(), deviceName,
						sRssi.length(), sRssi);
				
				UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnDiscoveredPeripheral", message );

				return;
			}
		}

		String sAddress = bleDevice.getAddress();
		String sRssi = String.valueOf(rssi);

		// First sighting of this name: stored so that a later connect by address can find it.
		deviceList.put(deviceName, bleDevice);
		
		String message = String.format("%d:%s%d:%s%d:%s",
				sAddress.length(), sAddress,
				deviceName.length(), deviceName,
				sRssi.length(), sRssi);
		
		UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnDiscoveredPeripheral", message );
	}
	
	public void startup(String goName) {
		// The name is saved before the context check, so even a call that returns early redirects
		// later messages.
		gameObjectName = goName;

		// setContext must come first; without a context nothing is sent and mBluetoothAdapter
		// stays null, so every later call that checks the adapter returns early.
		if(context == null) return;
		
		UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnStartup", "Active" );

		// Use this check to determine whether BLE is supported on the device.  Then you can
		// selectively disable BLE-related features.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnStateUpdate", "Unsupported" );
			return;
		}    	

		final BluetoothManager bluetoothManager =	(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Registered before the enabled check, so that a STATE_ON broadcast after the user accepts
		// the enable request reaches mReceiver and becomes "Powered On".
		RegisterBroadcastReciever(UnityPlayer.currentActivity);

		// Ensures Bluetooth is available on the device and it is enabled. If not,
		// displays a dialog requesting user permission to enable Bluetooth.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			UnityPlayer.currentActivity.startActivityForResult(enableBtIntent, ActivityResultCodes.REQUEST_ENABLE_BT);
			//receiver 에서 처리.
		}else
			UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnStateUpdate", "Powered On" );
	}

	// Messages to Unity are length-prefixed fields: "<len>:<value><len>:<value>..."
	@SuppressLint("DefaultLocale")
	private void sendCharacteristicUpdate(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// Base64.DEFAULT wraps lines and ends with a newline, and the length prefix counts those
		// characters; bytes {0x01, 0x02} become "AQI=\n", sent as "5:AQI=\n" after the address and
		// UUID fields.
		String cValue = Base64.encodeToString(characteristic.getValue(), Base64.DEFAULT);
		
		String message = String.format("%d:%s%d:%s%d:%s",
				gatt.getDevice().getAddress().length(), gatt.getDevice().getAddress(),
				characteristic.getUuid().toString().length(), characteristic.getUuid().toString(),
				cValue.length(), cValue);
		
		UnityPlayer.UnitySendMessage(
				Bridge.gameObjectName,
				"OnBluetoothData",
				message);
	}
	
	/**
	 * Tells Unity first, then unregisters the receiver from the current activity and stops a
	 * running scan; the GATT connection is not touched here, as
	 * disconnectFromPeripheralWithIdentifier handles that.
	 */
	public void shutdown() {
		UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnShutdown", "Inactive" );
		DeregisterBroadcastReciever(UnityPlayer.currentActivity);

		if((mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled() && mScanning) {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Only logs; pausing changes no scan or connection state.
	 */
	public void pauseWithState(boolean isPaused) {
		Log.i(TAG, "pauseWithState("+isPaused+")");
	}

	/**
	 * Does nothing while a scan is running, so overlapping calls neither restart nor extend it.
	 * Otherwise it queues the stop first (5000 ms for a first scan, 1000 ms otherwise) and then
	 * starts the scan, whose hits arrive in mLeScanCallback.
	 */
	private void scanForPeripherals(boolean isFirst){
		if (!mScanning) {
			if(isFirst) {
				// Stops scanning after a pre-defined scan period.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mScanning = false;
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
				}, ONCE_SCAN_PERIOD);
			}else{
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mScanning = false;
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
				}, REPEAT_SCAN_PERIOD);
			}

			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
	}

	/**
	 * Drops devices that advertise no name; the others go to onUpdateDevice only if the name
	 * contains petroneName, so "PETRONE_A" passes and "petrone_a" does not.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
					String deviceName = device.getName();
					if(deviceName != null)
					{
						if ( deviceName.contains( petroneName ) ) {
							onUpdateDevice( device, deviceName, rssi );
						}
					}
				}
			};
       
	/**
	 * Clears the connection flags and empties the device, characteristic and descriptor caches
	 * before scanning, so characteristic calls find nothing until the next connection's discovery
	 * refills them. The clearing happens even when the adapter is off and no scan starts.
	 */
	public void scanForPeripheralsWithServiceUUIDs (String serviceUUIDsString, boolean isFirst) {
		isConnect = false;
		isTryConnect = false;
		mBlueToothDevice = null;

		if(deviceList.size() > 0) deviceList.clear();
		if(characteristics.size() > 0 ) characteristics.clear();
		if(descriptors.size() > 0) descriptors.clear();
		
		if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled())
		{
			Log.i(TAG, "5.scanForPeripheralsWithServiceUUIDs");
			return;
		}
		
		scanForPeripherals(isFirst);
	}

	/**
	 * Connects to a device found by the last scan. If the adapter is off, the address is unknown
	 * or the wait is interrupted, Unity gets OnConnectFail with the given address, the name
	 * "Unknown" and RSSI "100".
	 */
	@SuppressLint("DefaultLocale")
	public void connectToPeripheralWithIdentifier(final String deviceAddress) {
		String sName = "Unknown";
		String sRssi = "100";

		if((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled())
		{
			Log.i(TAG, "10.connectToPeripheralWithIdentifier");
			
			String message = String.format("%d:%s%d:%s%d:%s",
					deviceAddress.length(), deviceAddress,
					sName.length(), sName,
					sRssi.length(), sRssi);
			
			UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnConnectFail", message);
			return;
		}

		if(mScanning){
			stopScanning();
		}

		try {
			// Blocks the calling thread in 500 ms steps while a connection is marked up; the wait
			// ends only when another path clears isConnect, such as a disconnect callback, a
			// failed discovery or a new scan.
			while(isConnect){
				Thread.sleep(500);
			}

			boolean isOK = false;
			Iterator it = deviceList.entrySet().iterator();

			while(it.hasNext()){
				Map.Entry entry = (Map.Entry) it.next();

				BluetoothDevice _device = (BluetoothDevice)entry.getValue();
				String listDeviceAddr = _device.getAddress();
				// The match ignores case, so "aa:bb:cc:dd:ee:ff" finds a device stored as
				// "AA:BB:CC:DD:EE:FF".
				if(listDeviceAddr.equalsIgnoreCase(deviceAddress)){
					isOK = true;
					mBlueToothDevice = _device;

					break;
				}
			}

			if(isOK){
				// State is reset before the thread starts, so the callback sees isTryConnect true
				// and accepts STATE_CONNECTED; isRetryConnect returns to false so each new attempt
				// gets its own retry, and connectPetroneAddress keeps the address for that retry.
				mBlueToothGatt =  null;
				isRetryConnect = false;
				isConnect = false;
				isTryConnect = true;
				connectPetroneAddress = deviceAddress;

				// The connection runs off the calling thread and mGattCallback receives its
				// events; mBlueToothGatt must be set through SetBluetoothGatt before
				// STATE_CONNECTED arrives, because the callback calls discoverServices on it.
				Thread t = new Thread(new BluetoothConnect(context, mBlueToothDevice, mGattCallback));
				t.start();
			}
			else {
				Log.i(TAG, "8.connectToPeripheralWithIdentifier");

				String message = String.format("%d:%s%d:%s%d:%s",
						deviceAddress.length(), deviceAddress,
						sName.length(), sName,
						sRssi.length(), sRssi);
				
				UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnConnectFail", message);
			}

		} catch (InterruptedException e) {
			Log.i(TAG, "9.connectToPeripheralWithIdentifier");

			String message = String.format("%d:%s%d:%s%d:%s",
					deviceAddress.length(), deviceAddress,
					sName.length(), sName,
					sRssi.length(), sRssi);
			
			UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnConnectFail", message );
		}
	}

    /**
     * Calls disconnect, waits one second for the callback, then closes the handle itself only if
     * isConnect is still true, meaning no disconnect callback has cleared it; a successful
     * disconnect callback closes the handle on its own. Once the adapter is on, the flags are
     * cleared in every case, even when there is no handle.
     */
    public void disconnectFromPeripheralWithIdentifier(String peripheralId) {
		Log.i(TAG, "1.disconnectFromPeripheralWithIdentifier");

		if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled())
		{
			Log.i(TAG, "10.disconnectFromPeripheralWithIdentifier");
			return;
		}

		if ( mScanning )
			stopScanning();

		if(mBlueToothGatt != null){
			mBlueToothGatt.disconnect();

			try {
				Thread.sleep(1000);
				if(isConnect){
					mBlueToothGatt.close();
				}
			} catch (InterruptedException e) {
				Log.i(TAG, "9.disconnectFromPeripheralWithIdentifier");
			}
		}
		isConnect = false;
		isTryConnect = false;
	}

   	/**
   	 * Runs the 5-second first scan without clearing deviceList or the caches, unlike
   	 * scanForPeripheralsWithServiceUUIDs.
   	 */
   	public void retrieveListOfPeripheralsWithServiceUUIDs (String serviceUUIDsString){

		if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled())
		{
			Log.i(TAG, "2.retrieveListOfPeripheralsWithServiceUUIDs");
			return;
		}

		scanForPeripherals(true);
   	}


	public void retrieveListOfPeripheralsWithUUIDs (String uuidsString) {
		if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled())
		{
			Log.i(TAG, "2.retrieveListOfPeripheralsWithUUIDs");
			return;
		}

		scanForPeripherals(true);
	}

	/**
	 * Stops only while the adapter is on; mScanning prevents a second stop call.
	 */
	public void stopScanning() {
		if ((mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled())
		{
			Log.i(TAG, "1.stopScanning()");

			if (mScanning) {
				mScanning = false;
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}else{
			Log.i(TAG, "5.stopScanning() :  Bluetooth Adapter Disabled..." );
		}
	}

	/**
	 * Needs the caches filled by onServicesDiscovered; the lookup uses only characteristicId,
	 * while deviceAddress and serviceId just have to be non-null. It enables delivery locally,
	 * then writes the configuration descriptor with the indication or notification value; success
	 * returns through onDescriptorWrite as OnDidWriteDescriptor, and later values through
	 * onCharacteristicChanged as OnBluetoothData.
	 */
	public void subscribeToCharacteristicWithIdentifiers(String deviceAddress, String serviceId, String characteristicId, boolean isIndication) {
		if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled()) {
			Log.i(TAG, "5.subscribeToCharacteristicWithIdentifiers");
			return;
		}

		if(deviceAddress == null || serviceId == null || characteristicId==null) return;

		BluetoothGattCharacteristic _characteristic = characteristics.get(characteristicId);
		if(_characteristic != null){
			mBlueToothGatt.setCharacteristicNotification(_characteristic, true);
			BluetoothGattDescriptor descriptor = _characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);

			if ( descriptor != null ) {
				if(isIndication)
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				else
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

				mBlueToothGatt.writeDescriptor(descriptor);
			}
		}
	}

	public void unSubscribeFromCharacteristicWithIdentifiers(String deviceAddress, String serviceId, String characteristicId) {
		if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled())
		{
			Log.i(TAG, "3.unSubscribeFromCharacteristicWithIdentifiers");
			return;
		}

		if(deviceAddress == null || serviceId == null || characteristicId==null) return;

		// An unknown characteristicId returns without changing anything; otherwise local delivery
		// for that characteristic is switched off.
		BluetoothGattCharacteristic _characteristic = characteristics.get(characteristicId);
		if(_characteristic == null) return;
		mBlueToothGatt.setCharacteristicNotification(_characteristic, false);
		// Disable remote notification.
		// get the descriptor of characteristic.
		BluetoothGattDescriptor descriptor = _characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
		if ( descriptor != null ) {
			// set disable value to descriptor.
			descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}
	}
	
	/**
	 * The result arrives later in onCharacteristicRead, which sends OnBluetoothData on success and
	 * only logs otherwise.
	 */
	public void readCharacteristicWithIdentifiers(String deviceAddress, String serviceId, String characteristicId) {
		if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled())
		{
			Log.i(TAG, "3.readCharacteristicWithIdentifiers");
			return;
		}

		if(deviceAddress == null || serviceId == null || characteristicId==null) return;

		BluetoothGattCharacteristic _characteristic = characteristics.get(characteristicId);
		if(_characteristic != null) mBlueToothGatt.readCharacteristic(_characteristic);
	}

	/**
	 * Looks up descriptorId in the descriptor cache alone, so for a UUID shared by many
	 * characteristics, such as the configuration descriptor, it reaches whichever one discovery
	 * stored last; the value comes back as OnDescriptorRead.
	 */
	public void readDescriptorWithIdentifiers(String deviceAddress, String serviceId, String characteristicId, String descriptorId) {
		if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled()) {
			return;
		}

		if(deviceAddress == null || serviceId == null || characteristicId==null) return;

		BluetoothGattDescriptor descriptor = descriptors.get(descriptorId);

		if(descriptor != null){
			mBlueToothGatt.readDescriptor(descriptor);
		}
	}
	
	/**
	 * The value is set on the cached characteristic object and the write is queued; a false return
	 * is only logged, and onCharacteristicWrite only logs failures, so Unity gets no message about
	 * writes.
	 */
	public void writeCharacteristicWithIdentifiers(String deviceAddress, String serviceId, String characteristicId, byte[] data) {
		if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled())
		{
			Log.i(TAG, "11.writeCharacteristicWithIdentifiers");
			return;
		}

		if(deviceAddress == null || serviceId == null || characteristicId==null) return;
		
				BluetoothGattCharacteristic _characteristic = characteristics.get(characteristicId);

				if(_characteristic != null){
					_characteristic.setValue(data);

					boolean isResult = mBlueToothGatt.writeCharacteristic(_characteristic);
					if(isResult == false){
						Log.i(TAG, "6.writeCharacteristicWithIdentifiers");
					}
				}
	}

	/**
	 * Uses the same lookup rule as readDescriptorWithIdentifiers; data replaces the descriptor
	 * value before the write is queued, and success is reported through onDescriptorWrite.
	 */
	public void writeDescriptorWithIdentifiers(String deviceAddress, String serviceId, String characteristicId, String descriptorId, byte[] data, int length) {
		if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled()) {
			return;
		}

		if(deviceAddress == null || serviceId == null || characteristicId==null) return;

		BluetoothGattDescriptor _descriptor = descriptors.get(descriptorId);

		if(_descriptor != null){
			_descriptor.setValue(data);
			mBlueToothGatt.writeDescriptor(_descriptor);
		}
	}

	/**
	 * Returns 1 only when the adapter is on and a connection is marked up; otherwise it returns 0.
	 */
	public int isEnabled() {
		if (((mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled()) && isConnect )
			return 1;
		else
			return 0;
	}

	// Forwards GATT events to Unity.
	@SuppressLint("DefaultLocale")
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

			// A connect event is accepted only during an attempt started by
			// connectToPeripheralWithIdentifier; otherwise the flags are cleared and Unity gets
			// OnConnectFail with address "00:00:00:00:00:00" and name "PETRONE".
			if(newState == BluetoothProfile.STATE_CONNECTED){
				if(isTryConnect && mBlueToothDevice != null){
					isConnect = true;
					isTryConnect = false;
						
					// Discovery starts before OnConnectedPeripheral is sent; its result comes back
					// in onServicesDiscovered, which fills the caches. The RSSI field in this
					// message is the fixed text "-70".
					mBlueToothGatt.discoverServices();

					String sAddress = mBlueToothGatt.getDevice().getAddress();
					String sName = mBlueToothGatt.getDevice().getName();
					String sRssi = "-70";
					
					String message = String.format("%d:%s%d:%s%d:%s",
							sAddress.length(), sAddress,
							sName.length(), sName,
							sRssi.length(), sRssi);
				        
					UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnConnectedPeripheral", message );
				}
				else{
					isConnect = false;
					isTryConnect = false;
					
					String sAddress = "00:00:00:00:00:00";
					String sName = "PETRONE";
					String sRssi = "-70";
							
					String message = String.format("%d:%s%d:%s%d:%s",
						sAddress.length(), sAddress,
						sName.length(), sName,
						sRssi.length(), sRssi);

					UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnConnectFail", message );
				}
			}else if(newState == BluetoothProfile.STATE_DISCONNECTED){
				// Clean disconnect: when a handle exists, it is closed and its real address and
				// name are reported.
				if(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED){
					//연결 종료
					String sAddress = "00:00:00:00:00:00";
					String sName = "PETRONE";
					String sRssi = "-70";
					
					if(mBlueToothGatt != null){
						sAddress = mBlueToothGatt.getDevice().getAddress();
						sName = mBlueToothGatt.getDevice().getName();
						sRssi = "-70";

						mBlueToothGatt.close();
					}

					isConnect = false;
					isTryConnect = false;

					String message = String.format("%d:%s%d:%s%d:%s",
						sAddress.length(), sAddress,
						sName.length(), sName,
						sRssi.length(), sRssi);

					UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnDisconnectedPeripheral", message );
				}
				else if(status == 133){
					// Retry the connection once.
					if(!isRetryConnect){
						// connectToPeripheralWithIdentifier resets isRetryConnect to false, so
						// setting it to true must come after that call; a second status 133 then
						// takes the else branch and reports OnConnectFail for
						// connectPetroneAddress.
						connectToPeripheralWithIdentifier(connectPetroneAddress);
						isRetryConnect = true;
					}
					else{
						// The retry failed too: the handle is released and the game told.
						if(mBlueToothGatt != null) mBlueToothGatt.close();
						isTryConnect = false;

						String sAddress = connectPetroneAddress;
						String sName = "PETRONE";
						String sRssi = "-70";

						String message = String.format("%d:%s%d:%s%d:%s",
								sAddress.length(), sAddress,
								sName.length(), sName,
								sRssi.length(), sRssi);

						UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnConnectFail", message);
					}
				}
				else{
					String sAddress = "00:00:00:00:00:00";
					String sName = "PETRONE";
					String sRssi = "-70";

					// A link lost with an error status (e.g. a timeout) is closed as a plain
					// disconnect is.
					if(mBlueToothGatt != null) mBlueToothGatt.close();
					isConnect = false;
					isTryConnect = false;

					String message = String.format("%d:%s%d:%s%d:%s",
							sAddress.length(), sAddress,
							sName.length(), sName,
							sRssi.length(), sRssi);

					UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnDisconnectedPeripheral", message);
				}
			}
			else{
				// Any other new state, such as connecting or disconnecting, is reported as a
				// disconnect with the fixed address, name and RSSI, without touching the flags or
				// the handle.
				String sAddress = "00:00:00:00:00:00";
				String sName = "PETRONE";
				String sRssi = "-70";
				
				String message = String.format("%d:%s%d:%s%d:%s",
						sAddress.length(), sAddress,
						sName.length(), sName,
						sRssi.length(), sRssi);
		        
				UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnDisconnectedPeripheral", message );
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Caches every characteristic and descriptor and sends one OnDiscoveredCharacteristic
			// per characteristic, with the address, service UUID and characteristic UUID.
			// OnDiscoveredComplete follows with the address only, for example
			// "17:AA:BB:CC:DD:EE:FF". On failure the connection flags are cleared and the address
			// is "Unknown", sent as "7:Unknown".
			if (status == BluetoothGatt.GATT_SUCCESS) {

				String sAddress = "Unknown";
				List<BluetoothGattService> services = gatt.getServices();

				if(mBlueToothDevice != null)
					sAddress = mBlueToothDevice.getAddress();

				for (int i = 0; i < services.size(); i++) {
					final String sUuid = services.get(i).getUuid().toString();

					List<BluetoothGattCharacteristic> serviceCharacteristics = services.get(i).getCharacteristics();

					for (int j = 0; j < serviceCharacteristics.size(); j++) {
						String cUuid = serviceCharacteristics.get(j).getUuid().toString();

						// Entries from an earlier connection are overwritten only where UUIDs
						// match; the maps are emptied only by scanForPeripheralsWithServiceUUIDs.
						characteristics.put(cUuid, serviceCharacteristics.get(j));

						String message = String.format("%d:%s%d:%s%d:%s",
								sAddress.length(), sAddress,
								sUuid.length(), sUuid,
								cUuid.length(), cUuid);


						UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnDiscoveredCharacteristic", message );

						List<BluetoothGattDescriptor> _descriptors = serviceCharacteristics.get(j).getDescriptors();

						for(int k = 0; k < _descriptors.size(); k++){
							String dUuid = _descriptors.get(k).getUuid().toString();
							descriptors.put(dUuid, _descriptors.get(k));
						}
					}
				}

				String message = String.format("%d:%s", sAddress.length(), sAddress);
				UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnDiscoveredComplete", message);
			}
			else {
				isConnect = false;
				isTryConnect = false;
				String sAddress = "Unknown";
				
				String message = String.format("%d:%s", sAddress.length(), sAddress);
				
				UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnDiscoveredComplete", message );
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendCharacteristicUpdate(gatt, characteristic);
			}
			else{
				Log.i(TAG, "onCharacteristicRead() : failed : "+ status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){

			// Each notification or indication goes to Unity the same way a read result does.
			sendCharacteristicUpdate(gatt, characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "3.onCharacteristicWrite : failed : " + status);
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Sends four fields: the address, the characteristic UUID, the descriptor UUID and the
			// Base64 value, which ends with a newline counted in its length, as characteristic
			// values do.
			BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

			String dValue = Base64.encodeToString(descriptor.getValue(), Base64.DEFAULT);

			String message = String.format("%d:%s%d:%s%d:%s%d:%s",
					gatt.getDevice().getAddress().length(), gatt.getDevice().getAddress(),
					characteristic.getUuid().toString().length(), characteristic.getUuid().toString(),
					descriptor.getUuid().toString().length(), descriptor.getUuid().toString(),
					dValue.length(), dValue);
			
			UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnDescriptorRead", message);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

				String sAddress = gatt.getDevice().getAddress();
				
				String message = String.format("%d:%s%d:%s%d:%s",
						sAddress.length(), sAddress,
						characteristic.getUuid().toString().length(), characteristic.getUuid().toString(),
						descriptor.getUuid().toString().length(), descriptor.getUuid().toString());

				UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnDidWriteDescriptor", message);
			}
			else {
				Log.i(TAG, "onDescriptorWrite() : failed : " + status);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				String sRssi = Integer.toString(rssi);
				
				// The address comes from mBlueToothDevice, the device chosen by the last connect,
				// not from gatt.
				String message = String.format("%d:%s%d:%s",
						mBlueToothDevice.getAddress().length(), mBlueToothDevice.getAddress(),
						sRssi.length(), sRssi);
				
				UnityPlayer.UnitySendMessage(Bridge.gameObjectName, "OnRssiUpdate", message);
			}
		}
	};


	/**
	 * Gives two lowercase hex digits and a space per byte, with a newline after every 20th byte;
	 * null or empty input gives null. Example: {0x0A, (byte)0xFF} gives "0a ff ", since 0x0A
	 * becomes "0a" after prefixing "0" and keeping the last two characters, and 0xff & -1 is 255,
	 * "0ff", trimmed to "ff".
	 */
	public String byteArrayToHex(byte[] bArray) {
		if (bArray == null || bArray.length == 0) return null;

		StringBuffer sb = new StringBuffer(bArray.length * 2);
		int idx = 1;
		for (int x = 0; x < bArray.length; x++) {
			String hexNumber = "0" + Integer.toHexString(0xff & bArray[x]);
			sb.append(hexNumber.substring(hexNumber.length() - 2));
			sb.append(" ");
			if(idx%20 == 0){
				sb.append("\n");
			}
			idx++;
		}
		return sb.toString();
	}

	/**
	 * Gives signed decimal values, each followed by a colon, so {1, (byte)0xFF} gives "1:-1:". An
	 * empty array gives "", and null throws NullPointerException at bArray.length.
	 */
	public String byteArrayToString(byte[] bArray){
		StringBuffer sb = new StringBuffer(bArray.length*2);
		for(int i = 0; i < bArray.length; i++){
			sb.append(bArray[i]);
			sb.append(":");
		}
		return sb.toString();
	}

	public void isEnabledCheckDelay(boolean isEnabled) {
	}
}
