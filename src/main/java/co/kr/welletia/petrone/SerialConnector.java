/*
 * Connects a USB serial device to a Unity scene. Once any serial driver is probed, the USB device
 * list is scanned for vendor 1105 and product 5809. The first driver's first port is opened at
 * 115200 baud, 8N1, with DTR and RTS raised, and handed to a SerialInputOutputManager on a
 * single-thread executor. Each 12-byte frame becomes a length-prefixed string sent to the
 * GameObject named at construction. Call initialize before sendCommand, and finalize to release
 * the port; SerialMonitorThread is a polling reader over the same mPort.
 */
package co.kr.welletia.petrone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import co.kr.welletia.usbserial.driver.UsbSerialDriver;
import co.kr.welletia.usbserial.driver.UsbSerialPort;
import co.kr.welletia.usbserial.driver.UsbSerialProber;
import co.kr.welletia.usbserial.util.SerialInputOutputManager;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SerialConnect class
 * 
 */
public class SerialConnector {

	// TAG
	public static final String TAG = SerialConnector.class.getSimpleName();
	
	// Context
	private Context mContext;
	
	// USB구성요소
	private UsbSerialDriver mDriver;
	/**
	 * Set only by initialize when a matching vendor and product id is found.
	 */
	private UsbDevice mDevice;
	/**
	 * Stays null until initialize obtains a port; sendCommand and the monitor thread test it
	 * before use.
	 */
	private UsbSerialPort mPort;

	// ExecutorService
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	
	// SerialInputOutputManager
	private SerialInputOutputManager mSerialIoManager;	
	/**
	 * Passed as the target GameObject name in every UnityPlayer.UnitySendMessage call.
	 */
	private String unityDriverName;

	// SerialMonitorThread
	private SerialMonitorThread mSerialThread;

	/**
	 * constructor
	 * 
	 * @param context
	 */
	public SerialConnector(Context context, String driverName) {
		
		mContext = context;
		unityDriverName = driverName;
	}

	/**
	 * checkAvailable
	 * 
	 * @return boolean result
	 */
	public boolean checkAvailable() {

		// Stays false when no serial driver is probed or no attached device matches both ids.
		boolean result = false;

		// Usb매니저 객체 받기
		final UsbManager usb = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		// 사용 가능한 USB 시리얼포트 목록 확보
		final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usb);

		// The device list is only scanned when probing found at least one serial driver.
		if (!drivers.isEmpty()) {

			// 연결된 UsbDevice를 색출한다.
			HashMap<String,UsbDevice> devlist = usb.getDeviceList();
			Iterator<UsbDevice> deviter = devlist.values().iterator();

			while(deviter.hasNext()){
				UsbDevice d = deviter.next();
				// 원하는 UsbDevice를 찾았을 경우
				if (d.getVendorId() == 1105 && d.getProductId() == 5809) {
					// Both ids are compared as plain ints, so a device with the same vendor but
					// another product is skipped.
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * initialize
	 */
	public void initialize() {

		// Usb매니저 객체 받기
		final UsbManager usb = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		// 사용 가능한 USB 시리얼포트 목록 확보
		final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usb);
		
		if (!drivers.isEmpty()) {
			
			// 연결된 UsbDevice를 색출한다.
			HashMap<String,UsbDevice> devlist = usb.getDeviceList();
			Iterator<UsbDevice> deviter = devlist.values().iterator();

			while(deviter.hasNext()){
				UsbDevice d = deviter.next();
				// 원하는 UsbDevice를 찾았을 경우
				if (d.getVendorId() == 1105 && d.getProductId() == 5809) {
					mDevice = d;
					break;
				}
			}

			// The first probed driver is used for the matching device.
			if (mDevice != null) {

				// UsbSerialDriver 받기
				mDriver = drivers.get(0);
				
				if (mDriver != null) {

					// 커넥션 객체 오픈
					UsbDeviceConnection mConnection = usb.openDevice(mDevice);
					
					// UsbManager.openDevice returns null when the device cannot be opened, and
					// initialize then ends with no port opened.
					if (mConnection != null) {
						
						// Serial포트 받기
						mPort = mDriver.getPorts().get(0); 
						
						if (mPort != null) {

							// Open, then parameters, then DTR and RTS; any IOException closes the
							// port and returns before startIoManager, so no reader starts on a
							// half-configured port.
							try {
								
								// 커넥션 객체 얻음
								mPort.open(mConnection);
								// 파라미터 설정 (115200 baud, 8 data bits, 1 stop bit, no parity)
								mPort.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
								// Data Terminal Ready
								mPort.setDTR(true);
								// Request To Send
								mPort.setRTS(true);

							} catch (IOException e) {
								
								// A failure while closing is ignored, since setup has already
								// failed.
								try {
									
									// 시리얼포트 닫기
									mPort.close();
								
								} catch (IOException ex) {
									
								}
								
								return;
							}

							// Reached only after every configuration step succeeded.
							startIoManager(); // I/O manager용
						}
					}
				}
			}
		}
	}

	/**
	 * finalize
	 */
	@Override
	public void finalize() {

		try {

			// Clearing mDriver first makes onNewData drop frames that arrive during shutdown; the
			// manager is stopped before the port is closed.
			if (mDriver != null) {
			
			    mDriver = null;
			
			    stopIoManager();    // I/O manager용
				mPort.close();
				mPort = null;
			}
		
		} catch (Exception e) {
			
		}
	}

	/**
	 * sendCommand
	 * 
	 * @param cmd command
	 */
	@SuppressLint("DefaultLocale")
	public void sendCommand(String cmd) {
		
		// Does nothing before initialize has obtained a port.
		if (mPort == null || cmd == null) {
			return;
		}
		
		try {
			
			mPort.write(cmd.getBytes(), cmd.length());
			
		} catch (IOException ex) {
			
			String sPlace = "sendCommand";
			String sSub = "exception";
			
			// Worked example: with 2, 11, "sendCommand", 9 and "exception" the message is
			// "2:11:sendCommand9:exception", a count followed by length:value pairs.
			String message = String.format("%d:%d:%s%d:%s", 2, sPlace.length(), sPlace, sSub.length(), sSub);
			UnityPlayer.UnitySendMessage(unityDriverName, "SearchDriverResult", message);
		}
	}

	/**
	 * stop SerialInputOutputManager
	 */
	private void stopIoManager() {
		
		// Safe to call repeatedly, since the field is nulled after stop.
		if (mSerialIoManager != null) {
			mSerialIoManager.stop();
			mSerialIoManager = null;
		}
	}
	
	/**
	 * start SerialInputOutputManager
	 */
	private void startIoManager() {
		
		if (mPort != null) {
			mSerialIoManager = new SerialInputOutputManager(mPort, mSerialListener, unityDriverName);
			// The single-thread executor runs the manager off the caller's thread.
			mExecutor.submit(mSerialIoManager);
		}
	}

	/**
	 * mSerialListener Listener
	 */
	@SuppressLint("DefaultLocale")
	private final SerialInputOutputManager.Listener mSerialListener = new SerialInputOutputManager.Listener() {

		@Override
		public void onRunError(Exception e) {

			String sData = String.valueOf(-1);
			// Produces "1:2:-1", one value of length 2, which marks an error.
			String message = String.format("%d:%d:%s", 1, sData.length(), sData);
			UnityPlayer.UnitySendMessage(unityDriverName, "ReceiveSerialData", message);
		}

		@Override
		public void onNewData(final byte[] data) {
            
			// Null after finalize, so late callbacks are ignored.
			if (mDriver == null) {
				return; // 드라이버가 준비되지 않았을때.
			}
			
			// Only frames of exactly 12 bytes are forwarded; other lengths are dropped without
			// notice.
			if (data.length != 12) {
				return; // 의도하지 않는 길이. 무시.
			}

			String[] arrayData = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
			
			for (int i = 0; i < data.length; i ++) {

				// String.valueOf on a byte gives a signed decimal from -128 to 127, so each entry
				// is 1 to 4 characters.
				arrayData[i] = String.valueOf(data[i]);
			}

			// Worked example: bytes 1, -5, 0 begin "12:1:12:-51:0"; values have no separator, so
			// the receiver must split on the length prefixes.
			String message = String.format("%d:%d:%s%d:%s%d:%s%d:%s%d:%s%d:%s%d:%s%d:%s%d:%s%d:%s%d:%s%d:%s", 
					12,
					arrayData[0].length(), arrayData[0],
					arrayData[1].length(), arrayData[1],
					arrayData[2].length(), arrayData[2],
					arrayData[3].length(), arrayData[3],
					arrayData[4].length(), arrayData[4],
					arrayData[5].length(), arrayData[5],
					arrayData[6].length(), arrayData[6],
					arrayData[7].length(), arrayData[7],
					arrayData[8].length(), arrayData[8],
					arrayData[9].length(), arrayData[9],
					arrayData[10].length(), arrayData[10],
					arrayData[11].length(), arrayData[11]
					);

			UnityPlayer.UnitySendMessage(unityDriverName, "ReceiveSerialData", message);
		}

	};	
	
	// ----------------------------------------------------------------------- \\ 

	/**
	 * start SerialMonitorThread
	 */
    private void startThread() {
		
    	// At most one monitor thread exists at a time.
    	if (mSerialThread == null) {
    		mSerialThread = new SerialMonitorThread();
    		mSerialThread.start();
    	}
	}
	
	/**
	 * stop SerialMonitorThread
	 */
	private void stopThread() {
		
		// Interrupting wakes the thread from sleep; the kill sign also stops it if it is between
		// checks.
		if (mSerialThread != null && mSerialThread.isAlive()) {
			mSerialThread.interrupt();
		}
		
		if (mSerialThread != null) {
			mSerialThread.setKillSign(true);
			mSerialThread = null;			
		}
	}
	
	/**
	 * SerialMonitorThread class
	 * 
	 */
	public class SerialMonitorThread extends Thread {

	    /**
	     * Set from outside by stopThread or internally on a read error; checked once per loop
	     * pass.
	     */
	    private boolean mKillSign = false;

	    /**
	     * initializeThread
	     */
	    private void initializeThread() {
	    	
	    }
	    
	    /**
	     * finalizeThread
	     */
	    private void finalizeThread() {
	    	
	    }

	    /**
	     * set KillSign
	     * 
	     * @param isTrue
	     */ 
	    public void setKillSign(boolean isTrue) {

	    	mKillSign = isTrue;
	    }

	    /**
	     * run
	     */
	    @SuppressLint("DefaultLocale")
		@Override
	    public void run() {

	    	// Zeroed before each read so bytes from an earlier frame cannot leak into a shorter
	    	// one.
	    	byte[] buffer = new byte[2048];
	    	
	    	int numBytesRead = 0;
	    	
	    	while (true) {

	    		// Thread.interrupted clears the flag as it reads it.
	    		if (Thread.interrupted()) {
	    			break;
	    		}

	    		// 데이터수신
	            try {
	            	
	            	// With no port the loop only sleeps and rechecks.
	            	if (mPort != null) {
	            		
	            		// init
	            		Arrays.fill(buffer, (byte)0);
	            		
	            		// read
	            		numBytesRead = mPort.read(buffer, 200);
	    		
	            		// 정상수신
	            		if (numBytesRead > 0 && numBytesRead == 12) {
	                        
	            			// As in onNewData, only exact 12-byte reads are formatted and sent.
	            			String[] arrayData = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
	            			
	            			for (int i = 0; i < numBytesRead; i ++) {

	            				arrayData[i] = String.valueOf(buffer[i]);
	            			}

	            			String message = String.format("%d:%d:%s%d:%s%d:%s%d:%s%d:%s%d:%s%d:%s%d:%s%d:%s%d:%s%d:%s%d:%s%d:%s", 
	            					12,
	            					arrayData[0].length(), arrayData[0],
	            					arrayData[1].length(), arrayData[1],
	            					arrayData[2].length(), arrayData[2],
	            					arrayData[3].length(), arrayData[3],
	            					arrayData[4].length(), arrayData[4],
	            					arrayData[5].length(), arrayData[5],
	            					arrayData[6].length(), arrayData[6],
	            					arrayData[7].length(), arrayData[7],
	            					arrayData[8].length(), arrayData[8],
	            					arrayData[9].length(), arrayData[9],
	            					arrayData[10].length(), arrayData[10],
	            					arrayData[11].length(), arrayData[11]
	            					);
	            			
	            			
	            			UnityPlayer.UnitySendMessage(unityDriverName, "ReceiveSerialData", message);
	            		}
	            	}
	            	
	            } catch (IOException e) {

	            	// 드라이버가 뺏긴 상태이므로... 내가 죽자.
	                mKillSign = true;
	            }

	            try {
	            	
	            	// The 50 sleep paces the loop between reads.
	            	Thread.sleep(50);

	            } catch (InterruptedException ex) {
	   
	            	ex.printStackTrace();
	            	// An interrupt during sleep ends the loop.
	            	break;
	            }

	            // A read IOException sets the kill sign, so the thread exits after this pass.
	            if (mKillSign) {
	            	break;
	            }
	    	}

	    	// Runs however the loop ends.
	    	finalizeThread();
	    }
	}
}
