/*
 * Keeps one Bluetooth LE link to a drone and turns app commands into queued packets. Scanning
 * fills mDeviceList and reports each device to the listener. connectDevice connects through
 * PetroneBleHelper and retries up to three times; onConnect then starts a 25 ms timer that writes
 * one queued packet per tick and queues an ack request every 15 counted ticks. Each command method
 * builds its packet with a native method and passes it to onSend, which stores it Base64-encoded
 * in bufferQueue; the timer thread reads that queue under bufferLock. Notifications go to
 * onRecvPacket, and a remote drop or stopConnect cancels the timer and swaps in a newly bound
 * helper.
 */
package co.kr.welletia.common.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import co.kr.welletia.common.ble.BleCallback;
import co.kr.welletia.common.ble.BluetoothHelper;
import co.kr.welletia.common.ble.ConnectCallback;
import co.kr.welletia.common.ble.constant.BleConnectState;
import co.kr.welletia.common.ble.constant.ConnectError;
import co.kr.welletia.common.ble.utils.BleLog;
import co.kr.welletia.common.view.iPetroneBLEDetectListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PetroneBleManager extends PetroneBaseController implements BluetoothHelper.OnBindListener {
    private static final String TAG = PetroneBleManager.class.getName();

    protected iPetroneBLEDetectListener bleListener;
    private PetroneBleHelper mBleHelper = null;
	private PetroneBleDevice mBleDevice ;
	private Context context = null;
	/**
	 * Scanned devices, keyed by the small integer ids handed to the listener; emptied when
	 * scanning stops and by both teardown paths.
	 */
	HashMap<Integer, BluetoothDevice> mDeviceList = new HashMap<Integer, BluetoothDevice>();
	private BleCallback mBleCallback = new BleCallback(){

		@Override
		public void onFailed(String msg) {
		}

		@Override
		public void onDescriptorWrite(UUID uuid, int status) {
		}

		@Override
		public void onCharacteristicRead(UUID uuid, byte[] data) {
		}

		@Override
		public void onCharacteristicNotification(UUID uuid, byte[] data) {
			// Incoming notification bytes are passed straight to onRecvPacket.
			onRecvPacket(data);
		}

		@Override
		public void onCharacteristicWrite(UUID uuid, int status) {
		}

		@Override
		public void onConnectionStateChange(int status, int newState) {
			BleConnectState bleStat = BleConnectState.getBleConnectState(newState);
			// A state that BleConnectState reports as needing a connection is treated as a remote
			// disconnect, so the timer and helper are torn down and rebuilt.
			if(bleStat.needConnect())
				disconnectByRemote();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
				Log.v(TAG, "onServicesDiscovered: "+gatt.getServices());
			}
			else {
				Log.v(TAG, "onServicesDiscovered: discover services fail");
			}
		}

	};
	private String mDeviceName;
	private String mDeviceAddress;
	/**
	 * Failed connect attempts since the last success; reconnect stops once it reaches 3, and
	 * onConnectSuccess resets it to 0.
	 */
	private int reconnectCount = 0;


	/**
	 * Leaves mBleHelper null, so isReady returns false until initManager creates and binds a
	 * helper.
	 */
	public PetroneBleManager() {}
    public PetroneBleManager(Context context) {
        StrictMode.enableDefaults();

        this.context = context;

		mBleHelper = new PetroneBleHelper((context.getApplicationContext()));

		mBleHelper.setBleCallback(mBleCallback);

		mBleHelper.bindService(this);
    }

    public boolean isReady() {
        return mBleHelper != null;
    }

    /**
     * Only fills in what is missing: an existing context is kept, and a helper is built, given the
     * callback and bound only when none exists, so repeated calls do nothing more.
     */
    public void initManager(Context context) {
        if(this.context == null)
            this.context = context;

        if (mBleHelper == null) {
            mBleHelper = new PetroneBleHelper((context.getApplicationContext()));

            mBleHelper.setBleCallback(mBleCallback);

            if (mBleHelper.bindService(this)) {
                Log.v(TAG, "Bind success");
            }
            else {
                Log.v(TAG, "Bind failed");
            }
        }
    }

    private static PetroneBleManager mInstance;
    /**
     * Creates the shared instance lazily through the no-argument constructor, so callers must run
     * initManager before any scan or connect. Synchronized so two threads cannot create two
     * instances; BleLog printing is switched off once, at creation.
     */
    public synchronized static PetroneBleManager getInstance() {
        if(mInstance == null) {
            mInstance = new PetroneBleManager();

            BleLog.setPrintLog(false);
        }

        return mInstance;
    }

	/**
	 * A new address gets the next id: the loop leaves key at the highest existing key plus one, or
	 * 0 on an empty map (keys 0, 1 and 4 give 5). A known address keeps its id: the listener is
	 * asked to update it and, if onUpdateDevice returns false, to add it again under that same id.
	 */
	public void onBleScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		Integer key = 0;
		for(Map.Entry<Integer, BluetoothDevice> elem : mDeviceList.entrySet()){
			if (elem.getKey() >= key)
				key = elem.getKey().intValue()+1;

			if(elem.getValue().getAddress().equals(device.getAddress())) {
				if(bleListener != null) {
					if (bleListener.onUpdateDevice(elem.getKey(), rssi) == false)
						bleListener.onAddDevice(device, rssi, elem.getKey());
				}

				return;
			}
		}

		mDeviceList.put(key, device);

		if(bleListener != null)
			bleListener.onAddDevice(device, rssi, key);
	}
	/**
	 * Ids restart from 0 at the next scan because the map is emptied here.
	 */
	public void onStopScan() {
		mBleHelper.stopScanDevice();
		mDeviceList.clear();
	}
    /**
     * Scanning begins one second later on mDelayHandler's thread, binding the helper first if it
     * is not bound.
     */
    public void onStartScan() {
        mDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onBLEScanStart();
            }
        }, 1000);
	}

    private void onBLEScanStart() {
		if (!mBleHelper.isBinded()) {
			if (mBleHelper.bindService(this)) {
				Log.v(TAG, "Bind success");
			} else {
				Log.v(TAG, "Bind failed");
			}
		}

		mBleHelper.startScanDevice();
	}

	@Override
	public void onServiceConnected() {
	}
    /**
     * Retries the last address only while fewer than three retries have been made and an address
     * is set. stopConnect clears the address, so a deliberate stop is never retried. Trace: the
     * first attempt fails at count 0, and retries raise the count to 1, 2, then 3, after which
     * further failures stop. That makes one attempt plus three retries.
     */
    @Override
    public void reconnect() {
        if(reconnectCount < 3) {
            if(mDeviceAddress != null && mDeviceAddress.length() > 0) {
				if (!mBleHelper.isBinded()) {
					if (mBleHelper.bindService(this)) {
						Log.v(TAG, "Bind success");
					} else {
						Log.v(TAG, "Bind failed");
					}
				}

                connectDevice(mDeviceAddress);

                reconnectCount++;
            }
        }
    }
	/**
	 * Records the address before connecting so reconnect and isFirstConnect can use it. On success
	 * the retry count resets and onConnect runs on the instance returned by getInstance.
	 */
	public void connectDevice(String deviceMac) {
        mDeviceAddress = deviceMac;

        mBleHelper.connectDevice(deviceMac, new ConnectCallback() {
            @Override
            public void onConnectSuccess() {
                reconnectCount = 0;

                PetroneBleManager.getInstance().onConnect();
            }

            @Override
            public void onConnectFailed(ConnectError error) {
				Log.v(TAG, "connectDevice failed "+error.toString());
				if (reconnectCount < 3)
					reconnect();
            }
        });
	}

    protected void onConnected() {
    }

	@Override
	public void onConnect() {
		super.onConnect();

		if(bufferQueue != null)
			bufferQueue.clear();

        mBleHelper.readFromCharacteristic(serviceUUID, readUUID);

		// Only one timer per session; both teardown paths set mTimer back to null, so the next
		// connect starts a new one.
		if(mTimer == null) {
			mTimer = new Timer();
            // Each 25 ms tick, while connected, sends at most one packet. tickTimer counts ticks,
            // and at 15 (about 375 ms with an empty queue) an ack request is queued and ackTick is
            // incremented. onSend takes bufferLock again from inside this block, which works
            // because Java monitors are reentrant.
            mTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if(isConnected()) {
						synchronized(bufferLock) {
							if(bufferQueue.peek()!=null) {
								byte[] sendbyte = toByteArray(bufferQueue.poll());
								if(sendbyte != null) {
									mBleHelper.writeCharacteristic(serviceUUID, charactUUID, sendbyte);

									if(sendbyte[0] != 146) {
										tickTimer++;
									}
								}
							} else {
								tickTimer++;
							}

							if(tickTimer==15) {
								byte[] sendByte = requestAck();
								onSend(sendByte);

								tickTimer=0;
								ackTick++;
							}
						}
					}
				}
			}, 0, 25);
		}
		
		// Registers this manager with DroneController as the active controller.
		DroneController.getInstance().setPetroneController(this);

        // Asks for all trim values twice, at 530 ms and at 1030 ms after connecting.
        mDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onRequestTrimAll();
            }
        }, 530);

		mDelayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onRequestTrimAll();
			}
		}, 1030);
	}

	@Override
	public boolean isBluetooth() {
		return true;
	}

    @Override
    public void startConnect() {

    }
    @Override
    public void stopConnect() {
        mDeviceAddress = null;
        if(mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        mBleHelper.release();
        onDisconnect();

        mDeviceList.clear();

        mBleHelper = null;

        mBleHelper = new PetroneBleHelper((context.getApplicationContext()));
        mBleHelper.setBleCallback(mBleCallback);
        if (mBleHelper.bindService(this)) {
            Log.v(TAG, "Bind success");
        }
        else {
            Log.v(TAG, "Bind failed");
        }
	}

	@Override
	public void onDisconnect() {
		super.onDisconnect();

		if(DroneController.getInstance().onNeedGyroReset()) {
			mDelayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					connectDevice(DroneController.getInstance().getPrevPetroneID());
				}
			}, 1500);
		}
	}

    /**
     * Same teardown as stopConnect, but mDeviceAddress is kept, so reconnect can still reach the
     * last device.
     */
    private void disconnectByRemote() {
        if(mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        mBleHelper.release();
        onDisconnect();

        mDeviceList.clear();

        mBleHelper = null;

        mBleHelper = new PetroneBleHelper((context.getApplicationContext()));
        mBleHelper.setBleCallback(mBleCallback);
        if (mBleHelper.bindService(this)) {
            Log.v(TAG, "Bind success");
        }
        else {
            Log.v(TAG, "Bind failed");
        }
    }

    public boolean isFirstConnect() {
        return SettingController.getInstance().isFirstConnect(mDeviceAddress);
    }

	/**
	 * Packets are dropped when no helper exists. They are stored as Base64 strings so pending ones
	 * can be compared by content, and a packet identical to one already queued is discarded. For
	 * example, two equal control packets queued before the timer runs produce one write.
	 */
	public void onSend(byte[] sendbyte) {
		if(mBleHelper != null) {
            String sendObj = toBase64(sendbyte);
			synchronized(bufferLock){
                for(String iteratorValue : bufferQueue){
                    if (iteratorValue.compareTo(sendObj) == 0)
                        return;
                }

                bufferQueue.add(sendObj);
			}
		}
	}

	/**
	 * A null string gives null, and the timer's null check then skips the write.
	 */
	private byte[] toByteArray(String sendObj){
		return sendObj != null ?  Base64.decode(sendObj, Base64.NO_WRAP) : null;
	}

	private String toBase64(byte[] sendbyte){
		return Base64.encodeToString(sendbyte, Base64.NO_WRAP);
	}
	// ----------
	// SEND COMMAND
	// ----------
    @Override
    public void onRequest() {
	}
    @Override
    public void onRequestInformation() {
    }
    @Override
    public void onRequestUpdate(byte[] buffer, int size) {
        // Resets the ack counter that the timer increments with each ack request.
        onSend(requestUpdate(buffer, size));

        ackTick = 0;
    }
	/**
	 * Queues the main lookup now and the sub lookup 50 ms later.
	 */
	public void onSendPetroneFirmwareVersion() {
        onSend(requestLookupMain());

        mDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onSend(requestLookupSub());
            }
        }, 50);
	}
    public void onRequestTrimAll() {
        onSend(requestTrimAll());
	}

	public void onRequestFlightCount() {
        // Queued 100 ms later through mDelayHandler rather than at once; onRequestDriveCount does
        // the same.
        mDelayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onSend(requestFlight());
			}
		}, 100);
	}
    public void onRequestDriveCount() {
        mDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onSend(requestDrive());
            }
        }, 100);
    }

	public void onSendPetroneMode(int mode) {
        onSend(setPetroneMode(mode));
	}
	public void onSendControl(int yaw, int throttle, int roll, int pitch) {
        onSend(requestControl(yaw, throttle, roll, pitch));
	}
	public void onSendControlTakeoff() {
        onSend(requestTakeoff());
	}
	public void onSendControlLanding() {
        onSend(requestLanding());
	}
	public void onSendControlEMStop() {
        onSend(requestEmStop());
	}
	public void onSendControlDriveStart() {
        // The two packets differ, so the duplicate check keeps both, and the timer sends them in
        // this order.
        onSend(requestControl(0, 0, 10, 10));
        onSend(requestControl(0, 0, -10, -10));
	}
    public void onSendControlDriveStop() {
        onSend(requestDriveStop());
    }
	public void onSendPetroneAxis(boolean axisMode) {
        onSend(setAxisMode(axisMode));
	}
	/**
	 * Queues the requested trim, then 250 ms later queues a second packet built from the trim
	 * stored in SettingController.
	 */
	public void onSendPetroneTrim(int throttle, int pitch, int roll, int yaw, int wheel) {
        onSend(setTrimMode(throttle, pitch, roll, yaw, wheel));

        Log.v(TAG, "setTrimMode 1 "+throttle+", "+pitch+", "+roll+", "+yaw+", "+wheel);

        mDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // second call!!!
                SettingTrim trim = new SettingTrim(SettingController.getInstance().getTrim());
                onSend(setTrimMode(trim.flightUpDown, trim.flightFrontRear, trim.flightLeftRight, trim.flightTurn, trim.driveLeftRight));

                Log.v(TAG, "setTrimMode 2 "+trim.flightUpDown+", "+trim.flightFrontRear+", "+trim.flightLeftRight+", "+trim.flightTurn+", "+trim.driveLeftRight);
            }
        }, 250);
	}
	public void onSendPetroneColorArm(int r, int g, int b) {
        onSend(requestChangeColorArm(r, g, b));
	}
	public void onSendPetroneColorEye(int r, int g, int b) {
        onSend(requestChangeColorEye(r, g, b));
	}
	public void onSendPetroneColor(int eye, int arm) {
        onSend(requestLEDColor(eye, arm));
	}
	public void onSendPetroneColor(int arm_r, int arm_g, int arm_b, int eye_r, int eye_g, int eye_b) {
        onSend(requestChangeColor(eye_r, eye_g, eye_b, arm_r, arm_g, arm_b));
	}
	public void onSendIR(boolean isRed, boolean isFlight, byte[] dataHex) {
        onSend(requestIR(isRed, isFlight, dataHex));
	}
	/**
	 * Picks one of four native builders by color and by flight or drive mode.
	 */
	public void onSendIR(boolean isRed, boolean isFlight, int dataInt) {
		if(isRed) {
			if(isFlight) {
                onSend(requestIRIntRedFlight(dataInt));
			} else {
                onSend(requestIRIntRedDrive(dataInt));
			}
		} else {
			if(isFlight) {
                onSend(requestIRIntBlueFlight(dataInt));
			} else {
                onSend(requestIRIntBlueDrive(dataInt));
			}
		}
	}
	
	public void onSendAbsoulute() {
        onSend(sendAbsoulute());
	}
	public void onSendRotate() {
        onSend(sendTurn());
	}
	public void onResetGyro() {
        onSend(resetGyro());
	}
	
	
	// ----------
	// VARIABLE
	// ----------
	private Timer mTimer;

	/**
	 * The service that holds both characteristics below: the timer writes to charactUUID, and
	 * readUUID is read once at connect.
	 */
	UUID serviceUUID = UUID.fromString("C320DF00-7891-11E5-8BCF-FEFF819CDC9F");

	UUID charactUUID = UUID.fromString("C320DF02-7891-11E5-8BCF-FEFF819CDC9F");

	UUID readUUID = UUID.fromString("C320DF01-7891-11E5-8BCF-FEFF819CDC9F");
	
	/**
	 * LinkedList is not thread-safe; onSend and the timer access it under bufferLock.
	 */
	Queue<String> bufferQueue = new LinkedList<String>();
	Object bufferLock = new Object();
	
	/**
	 * Bound to the Looper of the thread that constructs the manager, so delayed tasks run on that
	 * thread.
	 */
	Handler mDelayHandler = new Handler();
	
	private int ackTick = 0;
	/**
	 * Counts ticks since the last ack request and goes back to 0 when it reaches 15.
	 */
	private int tickTimer = 0;

	/**
	 * Native packet builders; a send method passes the bytes each one returns to onSend.
	 */
	public native byte[] requestLookupMain();
	public native byte[] requestLookupSub();
	public native byte[] requestAck();
	public native byte[] requestTrimAll();
	public native byte[] resetGyro();
	public native byte[] requestDrive();
	public native byte[] requestFlight();
	public native byte[] setTrimMode(int throttle, int pitch, int roll, int yaw, int wheel);
	public native byte[] setPetroneMode(int mode);
	public native byte[] requestControl(int yaw, int throttle, int roll, int pitch);
	public native byte[] sendTurn();
	public native byte[] sendAbsoulute();
	public native byte[] setAxisMode(boolean axisMode);
	public native byte[] requestChangeColor(int eye_r,int eye_g,int eye_b, int arm_r, int arm_g, int arm_b);
	public native byte[] requestIR(boolean isRed, boolean isFlight, byte[] data);
	public native byte[] requestIRIntRedFlight(int data);
	public native byte[] requestIRIntBlueFlight(int data);
	public native byte[] requestIRIntRedDrive(int data);
	public native byte[] requestIRIntBlueDrive(int data);
	public native byte[] requestChangeColorEye(int r, int g, int b);
	public native byte[] requestChangeColorArm(int r, int g, int b);
	public native byte[] requestUpdate(byte[] sendBuffer, int sendBufferLen);
	public native byte[] requestEmStop();
	public native byte[] requestTakeoff();
	public native byte[] requestLanding();
	public native byte[] requestDriveStop();
	public native byte[] requestLEDColor(int eyeColor, int bodyColor);

	/**
	 * Loads ble-lib when the class is initialized, before any native builder can be called.
	 */
	static 
	{
        System.loadLibrary("ble-lib");
	}

    public void setPetroneBLEListener(iPetroneBLEDetectListener listener) {
        this.bleListener = listener;
    }

	/**
	 * Returns the current device address, which is null before a connect and after stopConnect.
	 */
	public String toString() {
        return mDeviceAddress;
    }
}
