/*
 * Connects to a USB serial device and turns its incoming packets into stick values and button
 * callbacks. initController registers a broadcast receiver for permission, attach and detach
 * events, then posts a message to mUSBConnectHandler. That handler probes for drivers and either
 * asks for permission or opens the first port at 115200 8N1 and starts SerialMonitorThread. The
 * thread reads the port, sleeping 50 ms between reads, and hands each read to parseBuffer.
 * parseBuffer either decodes a gamepad report or updates mRoll, mYaw, mThrottle and mPitch and
 * calls the listener when a button is released. The reader and the detach path share mPort under
 * lockWrite.
 */
package co.kr.welletia.common.controller;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import co.kr.welletia.usbserial.driver.UsbSerialDriver;
import co.kr.welletia.usbserial.driver.UsbSerialPort;
import co.kr.welletia.usbserial.driver.UsbSerialProber;
import co.kr.welletia.usbserial.driver.XBox360Driver;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class CC2531SerialController
{
    /**
     * Single shared instance, created on the first getInstance call; all the state below lives on
     * it.
     */
    private static CC2531SerialController mInstance;
    
    /**
     * Synchronized so that two threads calling first at once still get one instance. Construction
     * also builds mUSBConnectHandler, which binds to the Looper of the calling thread, so the
     * first call must come from a thread that has one, such as the main thread.
     */
    public static synchronized CC2531SerialController getInstance() {
        if (null == mInstance) {
            mInstance = new CC2531SerialController();
        }
        return mInstance;
    }
    
    private static final String TAG = CC2531SerialController.class.getName();    
    private Context mContext;
    private SerialMonitorThread mSerialThread;    
    /**
     * Action of the permission PendingIntent; the receiver's filter uses the same string, so the
     * grant or denial comes back to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "co.kr.welletia.petrone.USB_PERMISSION";
    private PendingIntent mPermissionIntent;
    
    /**
     * Open port, or null before the first open and after a detach; the reader thread and the
     * detach branch use it while holding lockWrite.
     */
    UsbSerialPort mPort;
    protected SerialControllerListener serialListener;
    
    /**
     * Guards mPort between the reader thread and the detach handling in mUsbReceiver.
     */
    private ReentrantLock lockWrite = new ReentrantLock();    
    /**
     * Set true when the reader thread starts and false on detach; isConnected reports it.
     */
    private boolean mConnected = false;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG,  "Action " + action);

            // A grant probes the devices again, now allowed to open the port; a denial is only
            // logged.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);                    

                    if (usbDevice != null) {
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            Log.d(TAG,  "permission granted for device " + usbDevice);
                            mUSBConnectHandler.sendEmptyMessage(0);
                        }
                        else {
                            Log.d(TAG,  "permission denied for device " + usbDevice);
                        }
                    }
                    else {
                        Log.d(TAG,  "unknown device ");
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Any detached device with a device extra tears down the open port, whichever
                // device it was: the reader is stopped first, then the port is closed and cleared.
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                
                if(usbDevice != null) {
                    if(mPort != null) {                        
                        stopThread();
                        mConnected = false;
                        
                        // Taken as the reader takes it, so the port is not closed under a read.
                        lockWrite.lock();
                        try {
                            mPort.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }    
                        mPort = null;
                        lockWrite.unlock();
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                
                if(usbDevice != null) {
                    // The handler does not read message.obj and probes all drivers again, so an
                    // attach and a permission grant lead to the same work.
                    Message message = mUSBConnectHandler.obtainMessage();                    
                    message.obj = usbDevice;                    
                    mUSBConnectHandler.sendMessage(message);                 
                }
            }
        }
    };

    /**
     * USB 장치 연결 핸들러
     */
    Handler mUSBConnectHandler = new Handler() {
        // Runs for both message kinds and does the whole open sequence on the handler's thread.
        @Override
        public void handleMessage(Message msg) {            
            Log.d(TAG, "start avaliable usb serial device");
            UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

            // Finds every serial driver on the bus; an empty list ends the attempt until the next
            // attach or grant.
            final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

            if(drivers.isEmpty()){
                Log.d(TAG, "NO avaliable usb serial device");
                return;
            }
            else {
                Log.d(TAG, ">>>> avaliable usb serial device list " + drivers.size());
                
                for(Object driverObject : drivers) {
                    Log.d(TAG, ">>>> " + driverObject.toString());
                }
            }
            
            // With several devices attached only the first one found is used; the list is
            // non-empty here, so get(0) exists.
            UsbSerialDriver driver = drivers.get(0);
            
            if (driver != null){
                Log.d(TAG, "UsbSerialDriver avaliable usb serial device");
            }
            else {
                Log.d(TAG, "UsbSerialDriver avaliable usb serial device");
            }
            
            // Without permission the port can't be opened yet: the reply arrives later as an
            // ACTION_USB_PERMISSION broadcast, whose grant probes again.
            if (!usbManager.hasPermission(driver.getDevice())) {
                usbManager.requestPermission(driver.getDevice(), mPermissionIntent);
                return;
            }
            
            UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());

            // openDevice gives null when the device can't be opened; nothing is retried until the
            // next attach or grant.
            if(connection == null){
                Log.d(TAG, "NO avaliable usb serial device drivers");
                return;
            }

            // Only the driver's first port is used. If open or configuration throws, the
            // IOException is only logged and no reader thread starts.
            mPort = driver.getPorts().get(0);
            try {                
                mPort.open(connection);
                // 115200 baud, 8 data bits, 1 stop bit, no parity; DTR and RTS are raised after
                // this.
                mPort.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                mPort.setDTR(true);
                mPort.setRTS(true);
                
                // Started only once the port is configured; startThread also sets mConnected.
                startThread();
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            }
        }
    };
    
    /**
     * Gamepad button states toggled by parseBuffer: a flag flips on each report in which that
     * button is the first match, so every second such report logs the release.
     */
    boolean KEY_X = false;
    boolean KEY_Y = false;
    boolean KEY_A = false;
    boolean KEY_B = false;   
    
    boolean KEY_L1 = false;
    boolean KEY_R1 = false;
    
    boolean KEY_START = false;
    boolean KEY_SELECT = false;    
    
	/**
	 * Button bits from the last 12-byte packet; a callback fires when one goes from set to clear.
	 */
	boolean mPressS = false;
	boolean mPressP = false;
	boolean mPressVideo = false;
	boolean mPressPhoto = false;
	/**
	 * Stick values centred on 0, in -128..128 after the optional negation in parseBuffer. They are
	 * written by the reader thread and read through the getters.
	 */
	int mRoll = 0;
	int mYaw = 0;
	int mThrottle = 0;
	int mPitch = 0;

    /**
     * Init serial controller
     * 
     * @param ctx Context (Activity)
     */
    public void initController(Context ctx) {
        // Must run before any handler message, since the handler reads mContext and
        // mPermissionIntent. The application's context outlives the activity that calls this,
        // and a second call in the same application replaces the first one's registrations.
        if (mContext == ctx.getApplicationContext()) mContext.unregisterReceiver(mUsbReceiver);
        mContext = ctx.getApplicationContext();
        // Request code and flags are 0; the intent carries only the action, which is what the
        // receiver's filter matches.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        IntentFilter attachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        IntentFilter detachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);         

        // The same receiver is registered once per filter, so a single unregisterReceiver call
        // removes all three.
        mContext.registerReceiver(mUsbReceiver, filter);
        mContext.registerReceiver(mUsbReceiver, attachedFilter);
        mContext.registerReceiver(mUsbReceiver, detachedFilter);       
        
        // Probes devices that are already attached, since no attach broadcast arrives for them.
        mUSBConnectHandler.sendEmptyMessage(0);
    }
    
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Start serial receiver thread
     */
    private void startThread() {
        // Does nothing while a reader exists, so a second open does not start a second thread.
        if (mSerialThread == null) {
            mSerialThread = new SerialMonitorThread();
            mSerialThread.start();
            mConnected = true;
        }
    }

    /**
     * Stop serial receiver thread
     */
    private void stopThread() {
        // interrupt ends the loop at its next check or wakes it from sleep, and the kill sign
        // catches a pass already past both. Clearing the field lets a later startThread create a
        // new thread.
        if (mSerialThread != null) {
            if(mSerialThread.isAlive()) {
                mSerialThread.interrupt();
            }
        }
        if (mSerialThread != null) {
            mSerialThread.setKillSign(true);
            mSerialThread = null;
        }
    }

    /**
     * Parses a packet read from the serial port: Xbox 360 gamepad reports,
     * otherwise 12-byte controller packets with stick values and buttons.
     */
    protected void parseBuffer(byte[] data, int numBytes) {
        // The decoding is chosen by the driver class of the open port. The reader calls this only
        // after checking mPort under lockWrite.
        if(mPort.getDriver().getClass() == XBox360Driver.class) {
            
            short keycode = 0;
            short keycode0 = 0;
            short keycode1 = 0;            
            short axisX = 0;
            short axisY = 0;
            short axisZ = 0;
            short axisRZ = 0;
            
            // Buttons form a big-endian 16-bit mask from bytes 2 and 3: bytes 0x00 0x10 give
            // 0x0010, the A bit.
            keycode0 = (short) (data[2] & 0xFF);
            keycode1 = (short) (data[3] & 0xFF);
            
            keycode = (short) ((keycode0 << 8) | keycode1);
            
            // Each axis is a big-endian signed 16-bit pair from bytes 6 to 13: bytes 0x01 0x00
            // give 256, and 0xFF 0xFF give -1 after the short cast.
            axisX = (short) ((data[6] & 0xFF));
            axisX = (short) ((axisX << 8) | (data[7] & 0xFF));
            
            axisY = (short) ((data[8] & 0xFF));
            axisY = (short) ((axisY << 8) | (data[9] & 0xFF));
            
            axisZ = (short) ((data[10] & 0xFF));
            axisZ = (short) ((axisZ << 8) | (data[11] & 0xFF));
            
            axisRZ = (short) ((data[12] & 0xFF));
            axisRZ = (short) ((axisRZ << 8) | (data[13] & 0xFF));                 
            
            Log.d(TAG, " X = " + axisX + " | Y = " + axisY + " | Z = " + axisZ + " | RZ = " + axisRZ);                         

            // Only the first set bit in this order is handled per report: with A and B both down
            // (0x0030), only KEY_A changes.
            if((keycode & 0x0010) != 0) {
                if(KEY_A == false) {
                    KEY_A = true;
                }
                else {
                    KEY_A = false;
                    Log.d(TAG, " PRESS UP A");
                }
            }
            else if((keycode & 0x0020) != 0) {
                if(KEY_B == false) {
                    KEY_B = true;
                }
                else {
                    KEY_B = false;
                    Log.d(TAG, " PRESS UP B");
                }
            }
            else if((keycode & 0x0040) != 0) {
                if(KEY_X == false) {
                    KEY_X = true;
                }
                else {
                    KEY_X = false;                                // PRESS UP "X"                          
                    Log.d(TAG, " PRESS UP X");
                }
            }
            else if((keycode & 0x0080) != 0) {
                if(KEY_Y == false) {
                    KEY_Y = true;
                }
                else {
                    KEY_Y = false;                                // PRESS UP "Y"                          
                    Log.d(TAG, " PRESS UP Y");
                }
            }
            else if((keycode & 0x0001) != 0) {
                if(KEY_L1 == false) {
                    KEY_L1 = true;
                }
                else {
                    KEY_L1 = false;
                    Log.d(TAG, " PRESS UP L1");
                }
            }
            else if((keycode & 0x0002) != 0) {
                if(KEY_R1 == false) {
                    KEY_R1 = true;
                }
                else {
                    KEY_R1 = false;
                    Log.d(TAG, " PRESS UP R1");
                }
            }
            else if((keycode & 0x1000) != 0) {
                if(KEY_SELECT == false) {
                    KEY_SELECT = true;
                }
                else {
                    KEY_SELECT = false;
                    Log.d(TAG, " PRESS UP SELECT");
                }
            }
            else if((keycode & 0x2000) != 0) {
                if(KEY_START == false) {
                    KEY_START = true;
                }
                else {
                    KEY_START = false;
                    Log.d(TAG, " PRESS UP START");
                }
            }
        }
        else {
            // Reads that are not whole 12-byte packets are dropped; with 24 bytes, only the first
            // packet's bytes are decoded.
            if (numBytes % 12 != 0) {
                return;
            }

            // Each stick byte is centred by subtracting 128 and sometimes negated: byte 0x80 gives
            // 0, and byte 0x00 gives -(0-128) = 128. The control modes from SettingController
            // choose which of bytes 3 to 6 feeds which axis and with which sign.
            if (DroneStatus.getInstance().isFlightMode()) {
				if (SettingController.getInstance().getControl().flightControlMode != 0) {
					mRoll = -((data[3] & 0xff) - 128);
					mYaw = ((data[4] & 0xff) - 128);
					mThrottle = -((data[5] & 0xff) - 128);
					mPitch = ((data[6] & 0xff) - 128);
				} else {
					mRoll = -((data[3] & 0xff) - 128);
					mYaw = ((data[4] & 0xff) - 128);
					mPitch = -((data[5] & 0xff) - 128);
					mThrottle = ((data[6] & 0xff) - 128);
				}
			} else {
				// Drive mode 0 maps like flight with a nonzero flightControlMode. Modes 1 and 2
				// set only roll and throttle, so yaw and pitch keep their last values; any other
				// mode changes none.
				if (SettingController.getInstance().getControl().driveControlMode == 0) {
					mRoll = -((data[3] & 0xff) - 128);
					mYaw = ((data[4] & 0xff) - 128);
					mThrottle = -((data[5] & 0xff) - 128);
					mPitch = ((data[6] & 0xff) - 128);
				} else if (SettingController.getInstance().getControl().driveControlMode == 1) {
					mRoll = ((data[4] & 0xff) - 128);
					mThrottle = -((data[5] & 0xff) - 128);
				} else if (SettingController.getInstance().getControl().driveControlMode == 2) {
					mRoll = -((data[3] & 0xff) - 128);
					mThrottle = ((data[6] & 0xff) - 128);
				}
			}
            
		Log.d(TAG, mYaw + " / " + mThrottle + " / "  + mRoll + " / " + mPitch);

			// Each button acts on release: a set bit sets the flag, and the first packet with the
			// bit clear calls the listener once. Holding a button over many packets gives one
			// call.
			if ((data[1] & 0x02) != 0) {
				mPressVideo = true;
			} else {
				if (mPressVideo) {
					mPressVideo = false;
					if (serialListener != null) {
						serialListener.sendRecordSerial();
					}
				}
			}

			// Same release pattern for bit 0x04 of byte 1, calling sendPhotoSerial.
			if ((data[1] & 0x04) != 0) {
				mPressPhoto = true;
			} else {
				if (mPressPhoto) {
					mPressPhoto = false;
					if (serialListener != null) {
						serialListener.sendPhotoSerial();
					}
				}
			}

			// Byte 2 carries two more buttons with the same release pattern: 0x08 calls
			// sendTakeoffSerial and 0x04 calls sendEmStopSerial.
			if ((data[2] & 0x08) != 0) {
				mPressP = true;
			} else {
				if (mPressP) {
					mPressP = false;
					if (serialListener != null) {
						serialListener.sendTakeoffSerial();
					}
				}
			}

			if ((data[2] & 0x04) != 0) {
				mPressS = true;
			} else {
				if (mPressS) {
					mPressS = false;
					if (serialListener != null) {
						serialListener.sendEmStopSerial();
					}
				}
			}

        }
    }

    /**
     * roll value from the last received packet
     */
    public int getRoll() {
        return mRoll;
    }
    
    /**
     * yaw value from the last received packet
     */
    public int getYaw() {
        return mYaw;
    }
    
    /**
     * throttle value from the last received packet
     */
    public int getThrottle() {
        return mThrottle;
    }
    
    /**
     * pitch value from the last received packet
     */
    public int getPitch() {
        return mPitch;
    }

    /**
     * Serial receiver thread
     */
    public class SerialMonitorThread extends Thread {

        /**
         * Checked once per loop pass, after the sleep; set by stopThread or by a read failure.
         */
        private boolean mKillSign = false;
        
        private void initializeThread() {
        }

        private void finalizeThread() {
        }

        public void setKillSign(boolean killSign) {
            mKillSign = killSign;
        }

        @Override
        public void run() {
            // One 2048-byte buffer is reused for every read; parseBuffer gets the count actually
            // read.
            final int maxRead = 2048;
            byte[] data = new byte[maxRead];
            Log.v(TAG, "Running Serial thread");

            while (true) {
                // interrupted() also clears the flag; this check runs before the lock is taken, so
                // breaking here never leaves it held.
                if (Thread.interrupted()) {
                    break;
                }
                
                // mPort is null after detach; the loop then only sleeps until it is stopped. The
                // lock keeps a detach from closing the port during the read and parse.
                lockWrite.lock();
                if(mPort != null) {
                    int numBytesRead = 0;
                    try {
                        // Waits up to 200 ms for data; a result of 0 means nothing arrived and
                        // nothing is parsed.
                        numBytesRead = mPort.read(data, 200);

                        if(numBytesRead > 0) {
                            parseBuffer(data, numBytesRead);
                        }
                    } catch (IOException e) {
                        // A read failure ends the thread after this pass. The port itself is left
                        // open.
                        mKillSign = true;
                    }
                }
                lockWrite.unlock();
                
                try {
                    // Sleeping outside the lock lets a detach take it between reads.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }

                if (mKillSign) {
                    break;
                }
            }

            finalizeThread();
        }
    }

    /**
     * Receives the button-release callbacks from parseBuffer; with null, releases are still
     * tracked but nothing is called.
     */
    public void setPetroneSerialListener(SerialControllerListener petroneSerialListener) {
        serialListener = petroneSerialListener;
    }
}
