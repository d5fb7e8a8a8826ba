/*
 * Manages one native video link: it connects the link, runs a background thread that decodes
 * frames into a shared bitmap, and records the stream to a file or saves a still from it.
 * onConnect starts the frame thread. That thread copies each decoded frame into bitmapFPV and
 * posts to frameHandler, so the listener's updateFrame runs on the handler's thread. onDisconnect
 * stops the thread before it releases the bitmap and the native link. connectStatus is the state
 * both paths check, and lockWrite keeps the native file open, write and close steps from
 * overlapping between the frame thread and other callers.
 */
package co.kr.welletia.common.controller;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.locks.ReentrantLock;

public class VideoController
{
	//FPV
	public enum STATUS_TYPE
	{
		FPV_DISCONNECTED,
		FPV_CONNECTING,
		FPV_CONNECTED,
		FPV_DISCONNECTING,
	}
	
	private static VideoController mInstance;
	private static final String TAG = VideoController.class.getName();
	
	/**
	 * Held around every native recording call, so a frame write never runs while the file is being
	 * opened or closed.
	 */
	private ReentrantLock		lockWrite = new ReentrantLock();
	FPVThread		threadMain;			// Main thread
	
	/**
	 * The frame thread reads this on each pass; once it leaves FPV_CONNECTED, the thread stops.
	 */
	STATUS_TYPE connectStatus = STATUS_TYPE.FPV_DISCONNECTED;
	boolean isRecord = false;
	
	// FPV Bitmap
	public Bitmap				bitmapFPV;
	
	// FPV Native Definition
	private native boolean connect();
	private native void disconnect();
	private native boolean getFrameData(Bitmap mBufferVideo);
	public native boolean isConnected();
	private native int decodeFrame();
	
	// Video Recording Native Definition
	private native int openVideoFile(int w, int h, String name);
	private native int writeVideoFile();
	private native void closeVideoFile();

	public native int getFrameWidth();
	public native int getFrameHeight();
	public native int getPictureSize();

	// iPetrone 이벤트 리스너 변수
	private iPetroneFPVListener fpvListener;
	
	// Frame Handler
	Handler frameHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(fpvListener != null ) 
            {
            	fpvListener.updateFrame();
            	switch (SettingController.getInstance().getControl().cameraMode) {
                case 0:
                	if(getFrameHeight() != 720) {}
                    break;
                case 1:
                	if(getFrameHeight() != 480) {}
                    break;
                case 2:
                	if(getFrameHeight() != 320) {}
                    break;
	            }
            }
            return true;
        }
    });
	
	// Load native library
	static
	{
		System.loadLibrary("video-lib");
	}
	
	public VideoController()
	{
		// Turns on StrictMode's default detection policies, which report disk and network work
		// done on the main thread.
		StrictMode.enableDefaults();
	}
	
	/**
	 * Creates the shared instance lazily; synchronized so two first callers cannot each build one.
	 */
	public synchronized static VideoController getInstance()
	{
		if ( mInstance == null )
		{
			mInstance = new VideoController();
		}
		return mInstance;
	}
	/**
	 * Makes sure the Movies folder exists, then opens a file named from the seconds clock mod
	 * 1,000,000, e.g. 5,432,109,876 ms gives 5,432,109 s and suffix 432109. If the folder cannot
	 * be made, recording does not start.
	 */
	public Handler mSaveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			boolean success = true;
			if (!folder.exists()) {
				success = folder.mkdirs();
			}
			if (success) {
				int fileSuffix = (int) (((System.currentTimeMillis() / 1000)) % 1000000);
				String filename = String.format("%s/petrone_%d.mp4", folder, fileSuffix);
				onVideoRecordStart(filename);
			}
		}
	};
	
	// 사진 찍기
	public String onTakePhoto() 
	{
		// Returned as null when no frame has arrived yet or the Pictures folder cannot be made;
		// once set, it is returned even if the write then fails.
		String filename = null;
		
		if(bitmapFPV != null)
		{
			FileOutputStream out = null;
			try {
				File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				boolean success = true;
				if (!folder.exists()) {
					success = folder.mkdirs();
				}
				if (success) {
					// Tenths of a second mod 1,000,000, e.g. 5,432,109,876 ms gives 54,321,098 and
					// suffix 321098.
					int fileSuffix = (int) (((System.currentTimeMillis() / 100)) % 1000000);
					filename = String.format("%s/petrone_%d.png", folder, fileSuffix);
					out = new FileOutputStream(filename);
					bitmapFPV.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			} catch (Exception e) {
				Log.v(TAG, "Save error1 : " + e.toString());
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						Log.v(TAG, "Save error2 : " + e.toString());
					}
				}
			}
		}
		return filename;
	}
	
	public void onVideoRecordStart()
	{
		// Posts to mSaveHandler, so the folder work and file open run on that handler's thread.
		mSaveHandler.sendEmptyMessage(0);
	}
	private void onVideoRecordStart(String filename)
	{
		lockWrite.lock();
		// A zero return means the file opened; only then does isRecord turn on and the frame
		// thread start writing.
		if(openVideoFile(getFrameWidth(), getFrameHeight(), filename) == 0)
		{
			isRecord = true;
		}
		lockWrite.unlock();
	}
	
	private void onVideoRecordUpdate()
	{
		lockWrite.lock();
		writeVideoFile();
		lockWrite.unlock();
	}
	
	public void onVideoRecordEnd()
	{
		// Taking the lock waits out any write in progress before the native file is closed.
		lockWrite.lock();
		closeVideoFile();
		isRecord = false;
		lockWrite.unlock();
	}
	
	
	public void onConnect()
	{
		// Repeated calls while a link is coming up or already up do nothing.
		if(connectStatus == STATUS_TYPE.FPV_CONNECTING || connectStatus == STATUS_TYPE.FPV_CONNECTED) return;
		// wait disconnecting
		while(connectStatus == STATUS_TYPE.FPV_DISCONNECTING)
		{
			try
			{
				// Spins until a running disconnect finishes; interrupts are ignored.
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}
		
		connectStatus = STATUS_TYPE.FPV_CONNECTING;
		
		
		if(connect())
		{
			connectStatus = STATUS_TYPE.FPV_CONNECTED;
			
			// Drops the previous session's bitmap so the frame thread builds a new one sized for
			// the current camera mode.
			if(bitmapFPV != null)
			{
				bitmapFPV.recycle();
				bitmapFPV = null;
			}
			
			threadMain = new FPVThread();
			// Daemon, so the frame thread does not keep the process alive.
			threadMain.setDaemon(true);
			threadMain.start();
		}
		else
		{
			connectStatus = STATUS_TYPE.FPV_DISCONNECTED;
		}
	}
	
	public void onDisconnect()
	{
		if(connectStatus == STATUS_TYPE.FPV_CONNECTED)
		{
			// Set first, so onConnect waits and the frame thread's status check ends its loop.
			connectStatus = STATUS_TYPE.FPV_DISCONNECTING;
			
			// Recording closes while the thread may still be running; the lock keeps the close
			// from overlapping a write.
			if(isRecord)
			{
				onVideoRecordEnd();
			}
			
			try
			{
				threadMain.interrupt();
				// Join waits for the thread to exit, so the bitmap is not recycled while
				// getFrameData may still be filling it.
				threadMain.join();
				threadMain = null;
				
				bitmapFPV.recycle();
				bitmapFPV = null;
			}
			catch (Exception ex)
			{
				Log.e(TAG, ex.toString());
			}
			
			disconnect();
			connectStatus = STATUS_TYPE.FPV_DISCONNECTED;
		}
	}

	//-----------------------------------------------------
	// FPV Thread
	//-----------------------------------------------------
	class FPVThread extends Thread
	{
		@Override
		public void run()
		{
			while (!Thread.interrupted())
			{
				// Needed besides interrupted(): an interrupt that lands during sleep is caught
				// below and clears the flag, so this check is what ends the loop.
				if(connectStatus != STATUS_TYPE.FPV_CONNECTED) break;

				// Zero from decodeFrame means a new frame is ready; otherwise the pass just
				// sleeps.
				if(decodeFrame() == 0)
				{
					if(bitmapFPV == null)
					{
						// Built on the first decoded frame after connect and sized by camera mode:
						// 0 gives 1280x720, 1 gives 720x480, 2 gives 480x320.
						// connectionCompleteFPV then fires once.
						switch (SettingController.getInstance().getControl().cameraMode) {
                        case 0:
                        	bitmapFPV = Bitmap.createBitmap(1280, 720, Bitmap.Config.RGB_565);
                            break;
                        case 1:
                        	bitmapFPV = Bitmap.createBitmap(720, 480, Bitmap.Config.RGB_565);
                            break;
                        case 2:
                        	bitmapFPV = Bitmap.createBitmap(480, 320, Bitmap.Config.RGB_565);
                            break;
                        }
						if(fpvListener != null) fpvListener.connectionCompleteFPV();
					}
					
					if(getFrameData(bitmapFPV))
					{
						// Hands notification to frameHandler's thread instead of calling the
						// listener here.
						frameHandler.sendEmptyMessage(0);
					}
					else
					{
						Log.v(TAG, "Get Frame error");
					}
					
					if(isRecord)
					{
						onVideoRecordUpdate();
					}
				}
				try {
					// Paces the loop at about 20 ms between passes.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setFPVListener( iPetroneFPVListener listener )
	{
		fpvListener = listener;
	}
}
