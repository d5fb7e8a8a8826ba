/*
 * Runs the follow-me control screen for a flying or driving drone. Touch buttons, gamepads,
 * keyboard keys and serial-controller events all become takeoff, landing, drive, record and photo
 * commands sent through the DroneController and GamepadController singletons. A 33 ms timer pushes
 * the current stick values whenever the drone is not in its Ready status. When follow-me is on and
 * the drone is flying or driving, each grayscale camera frame is compared with the previous one in
 * a native routine, and the signed result is turned into a stick position. DroneStatus and
 * connection callbacks keep labels, overlays, video and the follow-me toggle in step. onCreate
 * must run first because it looks up every view and registers the listeners, which onDestroy
 * releases.
 */
package co.kr.welletia.petrone;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.kr.welletia.common.controller.AddressSetting;
import co.kr.welletia.common.controller.CC2531SerialController;
import co.kr.welletia.common.controller.ControllerListener;
import co.kr.welletia.common.controller.DeviceController;
import co.kr.welletia.common.controller.DeviceInputType;
import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.GamepadController;
import co.kr.welletia.common.controller.InputDeviceConnector;
import co.kr.welletia.common.controller.NetworkManager;
import co.kr.welletia.common.controller.PetroneBleManager;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.common.controller.SerialControllerListener;
import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.common.controller.VideoController;
import co.kr.welletia.common.controller.iPetroneConnectionListener;
import co.kr.welletia.common.controller.iPetroneFPVListener;
import co.kr.welletia.common.view.PetroneQuestion;
import co.kr.welletia.common.view.PetroneSimpleTrim;
import co.kr.welletia.common.view.ViewPetroneBLEDevice;
import co.kr.welletia.common.view.ViewPetroneDirection;
import co.kr.welletia.common.view.ViewPetroneFPVManual;
import co.kr.welletia.common.view.ViewPetroneLever;
import co.kr.welletia.common.view.ViewPetroneModeBLE;
import co.kr.welletia.common.view.ViewPetroneModeFPV;
import co.kr.welletia.common.view.ViewPetroneMyInfo;
import co.kr.welletia.common.view.ViewPetroneQuick;
import co.kr.welletia.common.view.ViewPetroneQuickSetting;
import co.kr.welletia.common.view.ViewPetroneSetting;
import co.kr.welletia.common.view.ViewPetroneTop;
import co.kr.welletia.common.view.ViewProgressIndicator;
import co.kr.welletia.common.view.iPetroneQuickListener;
import co.kr.welletia.common.view.iPetroneQuickSettingListener;
import co.kr.welletia.common.view.iPetroneSettingChangeListener;
import co.kr.welletia.common.view.iPetroneStatusSubListener;
import co.kr.welletia.common.view.iPetroneTopmenuListener;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

@SuppressWarnings("deprecation")
public class FollowMeActivity extends Activity implements iPetroneQuickListener, iPetroneQuickSettingListener, iPetroneTopmenuListener, iPetroneConnectionListener, iPetroneStatusSubListener, iPetroneSettingChangeListener, iPetroneFPVListener, CvCameraViewListener2, ControllerListener, SerialControllerListener {

	// Native libraries for OpenCV and the follow-me image analysis
	static {
		// Loaded once when the class is initialised; onFindDirection is declared native, so it can
		// only be called once one of these libraries has bound it.
		System.loadLibrary("opencv_java3");
		System.loadLibrary("petrone_followme");
	}

	private static final String TAG = FollowMeActivity.class.getName();
	/**
	 * Reference to the live instance, set in onCreate and cleared in onDestroy; it is null before
	 * creation and after destruction.
	 */
	public static Activity activity;
	
	/**
	 * Shows VideoController's FPV bitmap; mImageUpdateHandler and startFPV set it, and stopFPV
	 * hides it and drops the bitmap.
	 */
	ImageView imageFPV;
	ViewPetroneTop topMenu;
	ViewPetroneQuick quick;
	/**
	 * On-screen stick controller; its motion is switched off before landing, drive stop and
	 * opening quick settings, so it no longer feeds stick values.
	 */
	ViewPetroneLever lever;

	ImageButton button_close;
	ImageButton button_record;
	ImageButton button_photo;
	ImageButton button_takeoff;
	/**
	 * Its selected state mirrors isFollowMe; both are cleared together whenever the drone returns
	 * to an idle status.
	 */
	ImageButton button_followme;

	/**
	 * Takeoff button label: it reads landing or stop while the drone is active, and takeoff or
	 * start while it is idle.
	 */
	TextView text_takeoff;	
	ImageView image_turnover;

	/**
	 * Device choice panel shown by onPairingClick when nothing is connected; it is hidden again
	 * once BLE or FPV is picked.
	 */
	FrameLayout frameSelectDevice;
	
	ViewPetroneQuickSetting quickSetting;
	ViewPetroneBLEDevice bleDevice;
	ViewProgressIndicator frameProgress;

	private InputDeviceConnector connector;
	
	PetroneSimpleTrim trimView;
	
	/**
	 * Arrow animation for the follow-me turn direction; onCalcurateImageFlow starts it, and every
	 * path that ends follow-me or sees zero flow stops it.
	 */
	private ViewPetroneDirection mDirection;
	private CameraBridgeViewBase mOpenCvCameraView;
	/**
	 * Latest analysed grayscale frame, returned by onCameraFrame; it is null until the first
	 * analysed frame and keeps the last one while analysis is paused.
	 */
	private Mat matOrigin;
	/**
	 * Frame analysed just before matOrigin; the first analysed frame seeds it from the same input
	 * frame.
	 */
	private Mat matPrev;
	
	/**
	 * Keyboard state for the left stick, kept between key events so that releasing one axis leaves
	 * the other unchanged; each value is -40, 0 or 40.
	 */
	private int leftX = 0;
	private int leftY = 0;

	/**
	 * Keyboard state for the right stick, with the same -40, 0 or 40 values as the left.
	 */
	private int rightX = 0;
	private int rightY = 0;


	/**
	 * Periodic stick sender created in onCreate; onCloseFollowMe cancels it and sets it back to
	 * null.
	 */
	private Timer mTimer = null;
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * Created during construction on the main thread, so it is bound to the main looper;
	 * updateFrame posts here so the redraw runs on the UI thread.
	 */
	public Handler mImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			imageFPV.invalidate();
		}
	};	
	
	/**
	 * Runs on the UI thread after connectionCompleteFPV: it attaches VideoController's bitmap to
	 * the image view and makes the view visible.
	 */
	public Handler mImageUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			imageFPV.setImageBitmap(VideoController.getInstance().bitmapFPV);
			imageFPV.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * True while recording; every stop path clears it together with the record button's selected
	 * state, and mSaveHandler sets it.
	 */
	boolean isRecord = false;
	/**
	 * Every start-recording path (touch, serial, gamepad and keyboard) sends a message here, so
	 * the start and the button update happen on the main thread.
	 */
	public Handler mSaveHandler = new Handler() {
	   	@Override
	   	public void handleMessage(Message msg) {
	   		VideoController.getInstance().onVideoRecordStart();
	   		isRecord = true;
	   		button_record.setSelected(true);
	   	}
	};	
	
	/**
	 * Shared by every screen button and by the OK button of PetroneQuestion overlays; it
	 * dispatches on the view id and returns true, consuming each touch.
	 */
	public View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A null view consumes the touch without any action.
			if (v == null) return true;

			// Down only shows the hover highlight; the action itself fires on up.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setHovered(true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setHovered(false);
				
				// only react when the touch is released inside the view
			    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {
					switch (v.getId()) {
					case R.id.button_followme_video:
						PetroneSoundManager.getInstance().playOK();
						// Selected means recording is active, so a touch stops it; otherwise
						// recording starts through mSaveHandler.
						if (v.isSelected()) {
					   		v.setSelected(false);
					   		isRecord = false;
					   		VideoController.getInstance().onVideoRecordEnd();
						}
						else
							mSaveHandler.sendEmptyMessage(0);
						
						break;
					case R.id.button_followme_photo:
						PetroneSoundManager.getInstance().playOK();
						onPressPhoto();
						break;
					case R.id.button_followme_takeoff:
						PetroneSoundManager.getInstance().playOK();
						// In flight mode with the drone reversed, the button sends takeoff;
						// otherwise Ready sends takeoff, Flight sends landing, and any other
						// flight status does nothing.
						if (DroneStatus.getInstance().isFlightMode()) {
							if (DroneStatus.getInstance().isReverse()) {
								DroneController.getInstance().sendTakeoff();
							} else {
								if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
									DroneController.getInstance().sendTakeoff();
								} else if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusFlight) {
									// Motion control is switched off before landing so the lever
									// stops supplying stick values.
									if (lever.isMotionON()) lever.offMotion();
									DroneController.getInstance().sendLanding();
								}
							}
						} else {
							// Drive mode toggles: Ready starts driving, and any other drive status
							// stops it.
							if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
								DroneController.getInstance().sendDriveStart();
							} else {
								if (lever.isMotionON()) lever.offMotion();
								DroneController.getInstance().sendDriveStop();
							}
						}
						break;
					case R.id.button_followme_back:
						PetroneSoundManager.getInstance().playCancel();
						// While connected, back closes the screen only when lever motion is off
						// and the drone is in Ready, so it does nothing mid-flight or mid-drive;
						// when disconnected it always closes.
						if (DroneController.getInstance().isConnected()) {
							if (lever.isMotionON() == false) {
								if (DroneStatus.getInstance().isFlightMode()) {
									if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
										FollowMeActivity.this.onCloseFollowMe();
									}
								} else {
									if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
										FollowMeActivity.this.onCloseFollowMe();
									}
								}
							}
						} else {
							FollowMeActivity.this.onCloseFollowMe();
						}
						break;
					case R.id.button_followme_ble:
						PetroneSoundManager.getInstance().playOK();
						// The device choice is hidden before the scan list overlay is added on
						// top.
						frameSelectDevice.setVisibility(View.INVISIBLE);
						FollowMeActivity.this.onShowBLEDeviceList();
						break;
					case R.id.button_followme_fpv:
						PetroneSoundManager.getInstance().playOK();
						frameSelectDevice.setVisibility(View.INVISIBLE);
						// Starts the network link; the progress indicator stays up until
						// onPetroneConnected, onPetroneDisconnected or onPetroneFPVConnectionError
						// stops it.
						NetworkManager.getInstance().startConnect();
						onStartProgress();
						break;
						
					// OK on a PetroneQuestion overlay: onUnpairing disconnects and removes the
					// overlay. When the drone is not connected (the disconnection message), it
					// then reconnects over the same kind of link, either by BLE scan or by
					// network.
					case R.id.button_question_ok:
						PetroneSoundManager.getInstance().playOK();
						if (DroneController.getInstance().isConnected()) {
							onUnpairing(v);
						} else {
							onUnpairing(v);
							if (DroneController.getInstance().isBluetooth()) {
								FollowMeActivity.this.onShowBLEDeviceList();
							} else {
								NetworkManager.getInstance().startConnect();
							}
						}
						break;
					// Toggles follow-me: enabling the camera view starts frame delivery to
					// onCameraFrame, and disabling it stops the frames and clears the direction
					// arrow.
					case R.id.button_followme_start:
					{
						PetroneSoundManager.getInstance().playOK();
						if(isFollowMe) {
							button_followme.setSelected(false);		
							isFollowMe = false;
							mOpenCvCameraView.disableView();
							mDirection.onStopAnimation();
						} else {
							button_followme.setSelected(true);
							isFollowMe = true;
							mOpenCvCameraView.enableView();
						}
						break;
					}
					}
			    }
			}
			return true;
		}
	};

	/**
	 * Last turnover state reported; UpdatePetroneTurnover acts only when it changes.
	 */
	boolean isTurnover = false;

	/**
	 * Last status passed to UpdatePetroneStatus; it starts at 0, so a first status of 0 counts as
	 * unchanged and causes no UI update.
	 */
	int petroneStatus = 0;
	
	/**
	 * Last mode handled by UpdatePetroneMode, starting at 0; the method compares against it before
	 * overwriting it.
	 */
	private int droneMode = 0;
	/**
	 * Start of the current active period in epoch milliseconds, or 0 when no period is being
	 * timed; it is only set when DroneStatus.uid is positive.
	 */
	long mPetroneStarttime = 0;
	
	/**
	 * Runs the delayed FPV start and video reconnect steps on the main thread; onDestroy removes
	 * all its pending callbacks so none runs after teardown.
	 */
	Handler mDelayHandler = new Handler();
	
	/**
	 * Written on the UI thread by the follow-me button and by status changes, and read in
	 * onCameraFrame for every frame.
	 */
	private boolean isFollowMe = false;

	/**
	 * On success it enables the camera view, which opens the camera and starts frame callbacks;
	 * other statuses go to the base class handling.
	 */
	private BaseLoaderCallback  mLoaderCallback = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
			case LoaderCallbackInterface.SUCCESS:
			{
				Log.i(TAG, "OpenCV loaded successfully");

				mOpenCvCameraView.enableView();
			} break;
			default:
			{
				super.onManagerConnected(status);
			} break;
			}
		}
	};

	/**
	 * The listener slots live on shared singletons, so registering again here lets this activity
	 * receive the callbacks after returning to the foreground. initDebug tries the OpenCV library
	 * bundled in the app; if that fails, initAsync asks the OpenCV Manager. Both paths end in
	 * mLoaderCallback enabling the camera view, whatever the state of the follow-me toggle.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "||||||||| FollowMeActivity.onResume()");

		topMenu.setTopmenuListener(this);
		DroneStatus.getInstance().setPetroneControlListener(topMenu);
		DroneController.getInstance().setPetroneConnectionListener(this);
		
		if (!OpenCVLoader.initDebug()) {
			Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback);
		} else {
			Log.d(TAG, "OpenCV library found inside package. Using it!");
			mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
		}
	}
		
	/**
	 * Builds the screen: it looks up views, wires the shared touch listener, registers for serial
	 * and input-device events, starts the stick timer and sets up the camera view. It then syncs
	 * the UI with the current DroneStatus and, in FPV mode, starts video after a delay.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow_me);

		// The display stays on while this screen is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		 
		Log.d(TAG, "||||||||| FollowMeActivity.onCreate()");

		activity = this;

		imageFPV = (ImageView)findViewById(R.id.view_followme_fpv);

		topMenu = (ViewPetroneTop)findViewById(R.id.view_followme_top);
		DroneStatus.getInstance().setPetroneControlListener(topMenu);		

		quick = (ViewPetroneQuick)findViewById(R.id.view_followme_quickmenu);
		lever = (ViewPetroneLever)findViewById(R.id.view_followme_controller);

		button_close = (ImageButton)findViewById(R.id.button_followme_back);
		button_record = (ImageButton)findViewById(R.id.button_followme_video);
		button_photo = (ImageButton)findViewById(R.id.button_followme_photo);
		button_takeoff = (ImageButton)findViewById(R.id.button_followme_takeoff);
		button_followme = (ImageButton)findViewById(R.id.button_followme_start);
			
		text_takeoff = (TextView)findViewById(R.id.text_followme_takeoff);
		image_turnover = (ImageView)findViewById(R.id.view_followme_turnover);
						
		button_close.setOnTouchListener(mTouchListener);
		button_record.setOnTouchListener(mTouchListener);
		button_photo.setOnTouchListener(mTouchListener);
		button_takeoff.setOnTouchListener(mTouchListener);
		button_followme.setOnTouchListener(mTouchListener);
		
		frameSelectDevice = (FrameLayout)findViewById(R.id.view_followme_selectDevice);
		
		ImageButton button_ble = (ImageButton)findViewById(R.id.button_followme_ble);
		button_ble.setOnTouchListener(mTouchListener);
		
		ImageButton button_fpv = (ImageButton)findViewById(R.id.button_followme_fpv);
		button_fpv.setOnTouchListener(mTouchListener);
		
		quickSetting = (ViewPetroneQuickSetting)findViewById(R.id.view_followme_quicksetting);
		bleDevice = (ViewPetroneBLEDevice)findViewById(R.id.view_followme_BLEList);
		
		frameProgress = (ViewProgressIndicator)findViewById(R.id.followme_progress);		

		// Serial-controller buttons arrive through sendRecordSerial, sendPhotoSerial,
		// sendTakeoffSerial and sendEmStopSerial below.
		CC2531SerialController.getInstance().setPetroneSerialListener(this);
		// Watches for gamepads and keyboards; connects and disconnects are reported through
		// onControllerConnect and onControllerDisconnect.
		connector = new InputDeviceConnector(getApplicationContext(), this);
		connector.startDetectingDevices();

		if (mTimer == null) {
			mTimer = new Timer();
			// Runs on the Timer's own thread every 33 ms, about 30 times a second. Stick values go
			// out only while the drone is not in its Ready status. The timer is cancelled in
			// onCloseFollowMe and onDestroy.
			mTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {		
					// UpdatePress runs on every tick, including ticks where no control packet is
					// sent.
					GamepadController.getInstance().UpdatePress();

					if (DroneStatus.getInstance().isFlightMode()) {
						if (DroneStatus.getInstance().getFlightStatus() != DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
							GamepadController.getInstance().sendControl();
					} else {
						if (DroneStatus.getInstance().getDriveStatus() != DroneStatus.DroneDriveStatus.DroneDriveStatusReady)
							GamepadController.getInstance().sendControl();
					}
				} 
			}, 0, 33);		
		}
		lever.openController();
		
		trimView = (PetroneSimpleTrim)findViewById(R.id.view_petrone_simple);

		mDirection = (ViewPetroneDirection)findViewById(R.id.view_petrone_direction);

		
		mOpenCvCameraView = (CameraBridgeViewBase)findViewById(R.id.view_opencv_camera);
		mOpenCvCameraView.setCvCameraViewListener(this);
		// The camera picks a preview size no larger than 320 by 320, so the frames handed to
		// onFindDirection stay small.
		mOpenCvCameraView.setMaxFrameSize(320, 320);
		// Index 0 selects the first camera the device lists.
		mOpenCvCameraView.setCameraIndex(0);
		mOpenCvCameraView.setFocusable(false);
		mDirection.onStopAnimation();


		topMenu.setTopmenuListener(this);
		quick.setQuickListener(this);
		quickSetting.setQuickSettingListener(this);
		DroneStatus.getInstance().setPetroneStatusSubListener(this);
		DroneController.getInstance().setPetroneConnectionListener(this);

		// The current status is applied once so labels and the quick menu match the drone on
		// entry; later changes arrive through the same method.
		if(DroneStatus.getInstance().isFlightMode()) {
			UpdatePetroneStatus(DroneStatus.DroneFlightStatus.toInt(DroneStatus.getInstance().getFlightStatus()));
		} else {
			UpdatePetroneStatus(DroneStatus.DroneDriveStatus.toInt(DroneStatus.getInstance().getDriveStatus()));
		}

		// In FPV mode the video link needs time to come up. startFPV is scheduled 3 s after a new
		// connect, or 2 s if the link is already up, and it retries itself every 2 s until the
		// link reports connected.
		if(DroneStatus.getInstance().isFPVMode()) {
			if (VideoController.getInstance().isConnected() == false) {
				VideoController.getInstance().onConnect();
	
				mDelayHandler.postDelayed(new Runnable() { 
					public void run() { 
						startFPV();
					} 
				}, 3000);
			} else {
				mDelayHandler.postDelayed(new Runnable() { 
					public void run() { 
						startFPV();
					} 
				}, 2000);
			}
			
			button_record.setVisibility(View.VISIBLE);
			button_photo.setVisibility(View.VISIBLE);

		} else {
			button_record.setVisibility(View.INVISIBLE);
			button_photo.setVisibility(View.INVISIBLE);
		}
		
		// From Android 6.0 the camera permission must be granted at runtime before the OpenCV view
		// can open the camera.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&	checkSelfPermission(Manifest.permission.CAMERA) !=	PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
				Toast.makeText(this, "AUDIO permission for voice control", Toast.LENGTH_SHORT).show();

			requestPermissions( new String[] { Manifest.permission.CAMERA }, 0);
			return;
		}
	}
	
	/**
	 * Returns false for every key without calling the superclass; all key actions are taken in
	 * onKeyUp.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode)
		{
		}
		
		return false;
	}		

	/**
	 * Shows the progress indicator, then either attaches to a connected video link or retries 2 s
	 * later. Attaching shows the record and photo buttons and registers for frame callbacks. The
	 * retry loop continues while FPV mode holds and the link is down; outside FPV mode the method
	 * only hides the two buttons.
	 */
	private void startFPV() {

		if (DroneStatus.getInstance().isFPVMode()) {

			onStartProgress();

			if(VideoController.getInstance().isConnected()) {
				imageFPV.setImageBitmap(VideoController.getInstance().bitmapFPV);

				button_record.setVisibility(View.VISIBLE);
				button_photo.setVisibility(View.VISIBLE);
			
				VideoController.getInstance().setFPVListener(this);

				onStopProgress();

			} else {
				mDelayHandler.postDelayed(new Runnable() { 
					public void run() { 
						startFPV();
					} 
				}, 2000);
			}
		} else {
			button_record.setVisibility(View.INVISIBLE);
			button_photo.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Only hides the image view and drops its bitmap; callers that also need the link closed call
	 * VideoController.onDisconnect themselves.
	 */
	private void stopFPV() {
		imageFPV.setVisibility(View.INVISIBLE);
		imageFPV.setImageBitmap(null);
	}	

	/**
	 * Only in FPV mode: takes a photo from the video stream and registers the returned file with
	 * the gallery. The button is selected and deselected within the same call, so it is never left
	 * selected.
	 */
	public void onPressPhoto() {

		if (DroneStatus.getInstance().isFPVMode()) {
			button_photo.setSelected(true);		
			addImageToGallery(VideoController.getInstance().onTakePhoto());
			button_photo.setSelected(false);		
		}
	}
	
	/**
	 * Inserts a MediaStore row pointing at an existing file so gallery apps list it; a null path
	 * adds nothing. The MIME type is always recorded as PNG.
	 */
	public void addImageToGallery(String filePath) {

		if(filePath != null) { 
			ContentValues values = new ContentValues();

			values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
			values.put(Images.Media.MIME_TYPE, "image/png");
			values.put(MediaStore.MediaColumns.DATA, filePath);

			getBaseContext().getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		}
	}
	
	/**
	 * Releases every listener this activity set on the shared singletons so none calls into a
	 * destroyed activity. It also stops the stick timer and drops pending delayed FPV steps before
	 * the superclass runs.
	 */
	@Override
	protected void onDestroy() {
		stopFPV();

		CC2531SerialController.getInstance().setPetroneSerialListener(null);
		connector.stopDetectingDevices();
		DroneStatus.getInstance().releasePetroneControlListener(topMenu);
		DroneStatus.getInstance().releasePetroneStatusSubListener(this);

		VideoController.getInstance().setFPVListener(null);
		DroneController.getInstance().releasePetroneConnectionListener(this);
		if (mTimer != null) mTimer.cancel();
		mDelayHandler.removeCallbacksAndMessages(null);
		activity = null;
		
		super.onDestroy();
	}

	/**
	 * Each call adds a fresh device list overlay and makes it the BLE scan listener before the
	 * scan starts, so results reach the new list.
	 */
	private void onShowBLEDeviceList() {

		ViewPetroneBLEDevice bleDevice = new ViewPetroneBLEDevice(getBaseContext());
		addContentView(bleDevice, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		PetroneBleManager.getInstance().setPetroneBLEListener(bleDevice);
		PetroneBleManager.getInstance().onStartScan();
	}

	/**
	 * Cancels and clears the stick timer before finishing, so no control packets are sent after
	 * leaving; purge drops the cancelled task from the timer queue.
	 */
	private void onCloseFollowMe() {
		if ( mTimer != null ) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		
		FollowMeActivity.this.finish();

	}
	/**
	 * Disconnects and removes the overlay holding v: v's parent is the overlay, and its
	 * grandparent is the container the overlay was added to. This relies on the OK button being a
	 * direct child of the overlay's root.
	 */
	private void onUnpairing(View v) {

		DroneController.getInstance().onDisconnect();

		ViewGroup parent = ((ViewGroup)v.getParent().getParent());
		parent.removeView((View)v.getParent());
	}
	
	// PetroneQuickListener
	@Override
	public void onSettingClick() {
		// Shows quick settings and stops lever motion, so no lever stick input is applied while
		// the panel is open.
		quickSetting.setVisibility(View.VISIBLE);
		lever.offMotion();
	}
	
	/**
	 * When connected, it asks whether to unpair; the question's OK goes through the
	 * button_question_ok branch of mTouchListener. When not connected, it shows the device choice
	 * panel.
	 */
	@Override
	public void onPairingClick() {
		if (DroneController.getInstance().isConnected()) {
			
			PetroneQuestion question = new PetroneQuestion(getBaseContext());
			addContentView(question, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			question.setMessage(R.string.messageUnpairing);
			question.setOKTouchListener(mTouchListener);

		} else {
			frameSelectDevice.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onMyInfoClick() {
		ViewPetroneMyInfo myinfo = new ViewPetroneMyInfo(getBaseContext());
		addContentView(myinfo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * The mode picker only opens while connected; onClickPetroneType checks the connection again.
	 */
	@Override
	public void onModeChangeClick() {
		if (DroneController.getInstance().isConnected()) {
			onClickPetroneType();
		}
	}
	
	/**
	 * Opens login and finishes this screen; the stick timer is then cancelled in onDestroy.
	 */
	@Override
	public void onSignInClick() {
		Intent myIntent = new Intent(this, login.class);
		startActivity(myIntent);		
		finish();
	}

	/**
	 * Disconnects, overwrites the stored email and password with empty strings, and returns to
	 * login. commit writes synchronously, so the cleared values are stored before the login screen
	 * starts.
	 */
	@Override
	public void onLogOutClick() {
		
		DroneController.getInstance().onDisconnect();
		
		// CLEAR SAVED LOGIN DATA
		SharedPreferences loginInfo = getSharedPreferences("petrone_login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = loginInfo.edit();
		editor.putString("login_email", "");
		editor.putString("login_password", "");
		editor.commit();

		Intent myIntent = new Intent(this, login.class);
		startActivity(myIntent);
		finish();
	}

	
	/**
	 * finishAffinity finishes this activity and those below it in the task that share its
	 * affinity; System.exit then ends the whole process at once.
	 */
	@Override
	public void onQuitClick() {
		ActivityCompat.finishAffinity(this);
		System.exit(0);
	}
	
	/**
	 * Adds a settings overlay opened on the chosen menu and registers this activity as its change
	 * listener.
	 */
	@Override
	public void onClickSettingMenu(int menuNo) {
		ViewPetroneSetting setting = new ViewPetroneSetting(getBaseContext());
		addContentView(setting, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setting.openSetting(menuNo);
		setting.setPetroneSettingChangeListener(this);
	}

	
	/**
	 * Shows the mode picker that matches the link type, BLE or FPV, and only while connected.
	 */
	@Override
	public void onClickPetroneType() {

		if (DroneController.getInstance().isConnected()) {
			if (DroneController.getInstance().isBluetooth()) {
				ViewPetroneModeBLE modeBle = new ViewPetroneModeBLE(getBaseContext());
				addContentView(modeBle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			} else {
				ViewPetroneModeFPV modeFPV = new ViewPetroneModeFPV(getBaseContext());
				addContentView(modeFPV, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
		}
	}
	
	// START iPetroneConnectionListener
	@Override
	public void onPetroneConnected() {

		// A link is up: the progress indicator ends and the matching mode picker is shown. For the
		// non-Bluetooth link, the video stream is connected 2 s later through mDelayHandler.
		onStopProgress();

		if (DroneController.getInstance().isConnected()) {
			if (DroneController.getInstance().isBluetooth()) {
				ViewPetroneModeBLE modeBle = new ViewPetroneModeBLE(getBaseContext());
				addContentView(modeBle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			} else {
				ViewPetroneModeFPV modeFPV = new ViewPetroneModeFPV(getBaseContext());
				addContentView(modeFPV, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				
				mDelayHandler.postDelayed(new Runnable() { 
					public void run() { 
						VideoController.getInstance().onConnect();
					} 
				}, 2000);
			}
		}
	}
	
	/**
	 * Resets the top menu mode and disconnects, and for the non-Bluetooth link also stops the
	 * video. It then shows a disconnection question whose OK reconnects through mTouchListener.
	 */
	@Override
	public void onPetroneDisconnected() {

		onStopProgress();

		topMenu.UpdatePetroneMode(DroneStatus.DroneModeNone);

		DroneController.getInstance().onDisconnect();
		
		if(DroneController.getInstance().isBluetooth() == false) {
			stopFPV();
			VideoController.getInstance().onDisconnect();
		}
		
		
		PetroneQuestion question = new PetroneQuestion(getBaseContext());
		addContentView(question, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		question.setMessage(R.string.messageDisconnection);
		question.setOKTouchListener(mTouchListener);
	}
	
	/**
	 * When the FPV connection fails, the progress indicator stops and the FPV manual overlay is
	 * shown.
	 */
	@Override
	public void onPetroneFPVConnectionError() {

		onStopProgress();

		ViewPetroneFPVManual alert = new ViewPetroneFPVManual(getBaseContext());
		addContentView(alert, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	// END iPetroneConnectionListener
	
	// START iPetroneStatusSubListener
	@Override
	public void UpdatePetroneStatus(int status) {

		// Acts only on a change of status. Values above 1 count as active (flying or driving), and
		// 0 or 1 as idle. Entering active hides the quick menu and starts the session clock.
		// Returning to idle reports the elapsed whole seconds, shows the quick menu and ends
		// follow-me.
		if (petroneStatus != status) {

			petroneStatus = status;
	
			if(DroneStatus.getInstance().isFlightMode()) {

				// Only the first active status starts the clock, because mPetroneStarttime must
				// still be 0.
				if (status > 1) {

					if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime == 0) {						
						mPetroneStarttime = System.currentTimeMillis();
					}
					
					text_takeoff.setText(R.string.status_landing);
					quick.setVisibility(View.INVISIBLE);		
				} else {
	
					if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime > 0) {
						// Example: start at 10000 ms, idle again at 75500 ms gives result 65500
						// and time 65, which is posted, added to onlineFlightTime, and resets the
						// start to 0.
						long result = System.currentTimeMillis() - mPetroneStarttime;
						int time = (int)(result/1000);
						// A period under one second rounds to 0 and is not reported;
						// mPetroneStarttime then stays set, so the next active period is timed
						// from this earlier start.
						if (time > 0) {
							onUpdatePlayTime(true, time);
							DroneStatus.getInstance().onlineFlightTime += time;
							mPetroneStarttime = 0;
						}
					}
	
					text_takeoff.setText(R.string.status_takeoff);
					quick.setVisibility(View.VISIBLE);

					// Returning to idle always ends follow-me and stops camera frames, so analysis
					// does not resume on its own at the next takeoff.
					button_followme.setSelected(false);
					isFollowMe = false;

					if (mOpenCvCameraView != null)
						mOpenCvCameraView.disableView();
										
					mDirection.onStopAnimation();										

				}
				
			} else {
	
				// Drive mode uses the same timing rules as flight mode, adding the time to
				// onlineDriveTime and reporting it to the drive path.
				if (status > 1) {

					if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime == 0) {						
						mPetroneStarttime = System.currentTimeMillis();
					}
					
					text_takeoff.setText(R.string.status_stop);
	
					quick.setVisibility(View.INVISIBLE);
				} else {
	
					if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime > 0) {
						long result = System.currentTimeMillis() - mPetroneStarttime;
						int time = (int)(result/1000);
						if (time > 0) {
							onUpdatePlayTime(false, time);
							DroneStatus.getInstance().onlineDriveTime += time;
							mPetroneStarttime = 0;
						}
					}
	
					text_takeoff.setText(R.string.status_start);
						
					quick.setVisibility(View.VISIBLE);

					button_followme.setSelected(false);		
					isFollowMe = false;
					mOpenCvCameraView.disableView();
					mDirection.onStopAnimation();										
					
				}
			}
		}
	}

	
	/**
	 * Posts uid and the session seconds as form parameters; isFlightMode picks the flight or drive
	 * path, and the URL goes through AddressSetting.map first. The post is asynchronous, and the
	 * handler runs when the server answers.
	 */
	public void onUpdatePlayTime(boolean isFlightMode, int time) {
		
		RequestParams params = new RequestParams();
		params.put("uid", DroneStatus.getInstance().uid);
		params.put("time", time);
		
		String urlString = String.format(AddressSetting.map("http://203.0.113.10:8000/petrone/%s"), isFlightMode ? "flight" : "drive");
	    
		AsyncHttpClient client = new AsyncHttpClient();
        client.setEnableRedirects(true);
        
        
	    client.post(urlString, params, new AsyncHttpResponseHandler() {
	 
	            @Override
	            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

	            	String strJson = new String(response);
	            	
	            	// Bodies of 5 characters or fewer are skipped before JSON parsing.
	            	if(strJson != null && strJson.length() > 5) {
		            	try 
		            	{
			            	JSONObject jObj = new JSONObject(strJson);

			            	int result = jObj.getInt("result");
			            	
		            	} catch (JSONException e) {

		                }		            	
	            	}
	            }
	     
	            @Override
	            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
	            }                
	    });
	    
	}

	@Override
	public void UpdatePetroneFirmware(int main, int sub, String mainURL, String subURL) {
		
	}
		
	/**
	 * Acts only on a mode change. Video follows the FPV flag: leaving an FPV mode hides the video
	 * if DroneStatus no longer reports FPV, and coming from any other mode starts it if FPV is now
	 * set. This check reads the old droneMode, so it has to run before droneMode is overwritten.
	 * The lever and labels are then rebuilt from the current status.
	 */
	@Override
	public void UpdatePetroneMode(int mode) {

		if (droneMode != mode) {
			
			if (droneMode == DroneStatus.DroneModeFlightFPV || droneMode == DroneStatus.DroneModeDriveFPV) {
				if (!DroneStatus.getInstance().isFPVMode())
					stopFPV();
			} else {
				if (DroneStatus.getInstance().isFPVMode())
					startFPV();
			}
	
			droneMode = mode;
			lever.changeController();
			
			if(DroneStatus.getInstance().isFlightMode()) {
				if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
					text_takeoff.setText(R.string.status_takeoff);
					quick.setVisibility(View.VISIBLE);		
					lever.offMotion();
				} else {
					text_takeoff.setText(R.string.status_landing);
					quick.setVisibility(View.INVISIBLE);
				}
				// A reversed drone in flight mode shows the turnover image here; hiding it is done
				// in UpdatePetroneTurnover.
				if (DroneStatus.getInstance().isReverse()) {
					image_turnover.setVisibility(View.VISIBLE);
				}
		
			} else {
				if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
					text_takeoff.setText(R.string.status_start);
					quick.setVisibility(View.VISIBLE);		
					lever.offMotion();
				} else {
					text_takeoff.setText(R.string.status_stop);
					quick.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Acts only when turnover changes. Setting it shows the image and hides the label in flight
	 * mode only; clearing it always hides the image and restores the label.
	 */
	@Override
	public void UpdatePetroneTurnover(boolean isTurnover) {
		if (this.isTurnover != isTurnover) {
			this.isTurnover = isTurnover;
			
			if (isTurnover) {
				if (DroneStatus.getInstance().isFlightMode()) {
					image_turnover.setVisibility(View.VISIBLE);
					text_takeoff.setVisibility(View.INVISIBLE);
				}
			} else {
				image_turnover.setVisibility(View.INVISIBLE);
				text_takeoff.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Any change reported here rebuilds the lever controller.
	 */
	@Override
	public void UpdatePetroneAbsolute(boolean isAbsolute) {
		lever.changeController();
	}

	@Override
	public void RecvPetroneIR(byte[] irdata) {

	}
	
	@Override
	public void changeControlMode() {
		lever.changeController();
	}

	@Override
	public void changeControlMethod() {
		lever.changeController();
	}
	
	/**
	 * In FPV mode it restarts the video link: hide and disconnect now, then reconnect 2 s later
	 * through mDelayHandler.
	 */
	@Override
	public void changeVideoMode() {
		if (DroneStatus.getInstance().isFPVMode()) {
			stopFPV();
			VideoController.getInstance().onDisconnect();
			
			mDelayHandler.postDelayed(new Runnable() { 
				public void run() { 
					VideoController.getInstance().onConnect();
				} 
			}, 2000);
		}
	}
	
	
	// START IPetroneFPVListener
	@Override
	public void updateFrame() {		
		// Only an invalidate is posted, so the image view redraws the bitmap it already holds from
		// VideoController.
		mImageHandler.sendEmptyMessage(0);
	}

	/**
	 * Signals that the video link is up; the bitmap is attached on the UI thread by
	 * mImageUpdateHandler.
	 */
	@Override
	public void connectionCompleteFPV() {
		mImageUpdateHandler.sendEmptyMessage(0);
	}
	// END iPetroneFPVListener

	// START PetroneController Listener	
	
	@Override
	public void onControllerChange(DeviceController controller) {
		Log.v("PETRONE", "CONTROLLER CHANGED");
	}

	@Override
	public void onControllerConnect(DeviceController controller) {

		Log.v("PETRONE", "CONTROLLER CONNECT");
		
		// Each connect walks every connected input device and only logs its type; control values
		// arrive through onGenericMotionEvent and onKeyUp.
		DeviceController[] devices = connector.getConnectedDevicesList();

        for (DeviceController device : devices) {
            if (device.getType() == DeviceInputType.GAMEPAD) {
                Log.v("PETRONE", "GAMEPAD CONNECT");
            } else if (device.getType() == DeviceInputType.KEYBOARD) {
                Log.v("PETRONE", "KEYBOARD CONNECT");
            }
        } 
	}
	
	@Override
	public void onControllerDisconnect(int device) {
		Log.v("PETRONE", "CONTROLLER DISCONNECT");		
	}
	
	/**
	 * The serial record button toggles recording only in FPV mode, using the record button's
	 * selected state to decide between stop and start.
	 */
	@Override
	public void sendRecordSerial() {
		if(DroneStatus.getInstance().isFPVMode()) {		
		    if( button_record.isSelected() ) {
		   		button_record.setSelected(false);
				   isRecord = false;
				   VideoController.getInstance().onVideoRecordEnd();
		    }
		   	else {
		   		mSaveHandler.sendEmptyMessage(0);
		   	}
		}
	}

	@Override
	public void sendPhotoSerial() {
		onPressPhoto();
	}

	/**
	 * Serial takeoff acts only in flight mode: Ready sends takeoff, and any other flight status
	 * sends landing.
	 */
	@Override
	public void sendTakeoffSerial() {
		if (DroneStatus.getInstance().isFlightMode()) {
			if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
				DroneController.getInstance().sendTakeoff();
			} else {
				DroneController.getInstance().sendLanding();
			}
		}
	}
	
	/**
	 * Emergency stop goes through GamepadController rather than straight to DroneController.
	 */
	@Override
	public void sendEmStopSerial() {
		GamepadController.getInstance().buttonEMStop();
	}	
	// END PetroneController Listener


	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Only joystick events with an attached device are read; everything else goes straight to
		// the superclass.
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK || event.getDevice() == null)
			return super.onGenericMotionEvent(event);
		float xAxis = event.getAxisValue(MotionEvent.AXIS_X);
		float yAxis = event.getAxisValue(MotionEvent.AXIS_Y);

		float zAxis = 0;
		float rzAxis = 0;
		
		// The right stick's axes differ by vendor: vendor id 1118 reports them on AXIS_RX and
		// AXIS_RY, and every other vendor on AXIS_Z and AXIS_RZ.
		switch (event.getDevice().getVendorId()) {
		case 1118:
			zAxis = event.getAxisValue(MotionEvent.AXIS_RX);
			rzAxis = event.getAxisValue(MotionEvent.AXIS_RY);
			break;
		case 1356:
			zAxis = event.getAxisValue(MotionEvent.AXIS_Z);
			rzAxis = event.getAxisValue(MotionEvent.AXIS_RZ);
			break;
		default:
			zAxis = event.getAxisValue(MotionEvent.AXIS_Z);
			rzAxis = event.getAxisValue(MotionEvent.AXIS_RZ);
		}
								
		// Dead zone, then scale: an axis in -1..1 becomes 0 below 0.1 in magnitude and is
		// multiplied by 140 otherwise, so 0.05 gives 0, 0.5 gives 70 and -1 gives -140.
		if(Math.abs(xAxis) < 0.1f) {
			xAxis = 0;
		} else {
			xAxis *= 140;
		}
		if(Math.abs(yAxis) < 0.1f) {
			yAxis = 0;
		} else {
			yAxis *= 140;
		}
		
		if(Math.abs(zAxis) < 0.1f) {
			zAxis = 0;
		} else {
			zAxis *= 140;
		}
		if(Math.abs(rzAxis) < 0.1f) {
			rzAxis = 0;
		} else {
			rzAxis *= 140;
		}
				
		GamepadController.getInstance().setLeftPos(xAxis, yAxis);
		
		if (DroneStatus.getInstance().isFlightMode()) {
			// Both modes set the same sticks: x and y to the left stick, z and rz to the right.
			GamepadController.getInstance().setLeftPos(xAxis, yAxis);
			GamepadController.getInstance().setRightPos(zAxis, rzAxis);
		} else {
			GamepadController.getInstance().setLeftPos(xAxis, yAxis);
			GamepadController.getInstance().setRightPos(zAxis, rzAxis);	
		}
		
		Log.v("PAD CONTROLLER", xAxis + ","+yAxis+","+zAxis+","+rzAxis);				
		// The event still reaches the superclass after its values are used.
		return super.onGenericMotionEvent(event);
	}	
	
	/**
	 * Gamepad buttons act on release and are mapped per vendor; other keys work as a keyboard
	 * stick and shortcuts.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {

			// -1 is the device id of the virtual keyboard; such gamepad-sourced events skip this
			// block and reach the superclass.
			if (event.getDeviceId() != -1) {

				// button layout depends on the gamepad vendor
				int vendorId = event.getDevice().getVendorId();
				switch(vendorId) {
					// Vendor 1118: L1 toggles takeoff/landing or drive start/stop, R1 is emergency
					// stop, Y takes a photo and Z toggles recording.
					case 1118:
						if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
							if (DroneStatus.getInstance().isFlightMode()) {
								if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
									DroneController.getInstance().sendTakeoff();
								} else {
									DroneController.getInstance().sendLanding();
								}
							} else {
								if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
									DroneController.getInstance().sendDriveStart();
								} else {
									DroneController.getInstance().sendDriveStop();
								}
							}
						} else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
							DroneController.getInstance().sendEMStop();
						} else if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
							onPressPhoto();
						} else if (keyCode == KeyEvent.KEYCODE_BUTTON_Z) {
						    if( button_record.isSelected() ) {
						   		button_record.setSelected(false);
								   isRecord = false;
								   VideoController.getInstance().onVideoRecordEnd();
						    }
						   	else {
						   		mSaveHandler.sendEmptyMessage(0);
						   	}
						}
						
						break;
					// Vendor 1356 maps the same actions but uses L2 and R2 for the first two.
					case 1356:
						if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
							if (DroneStatus.getInstance().isFlightMode()) {
								if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
									DroneController.getInstance().sendTakeoff();
								} else {
									DroneController.getInstance().sendLanding();
								}
							} else {
								if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
									DroneController.getInstance().sendDriveStart();
								} else {
									DroneController.getInstance().sendDriveStop();
								}
							}
						} else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
							DroneController.getInstance().sendEMStop();
						} else if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
							onPressPhoto();
						} else if (keyCode == KeyEvent.KEYCODE_BUTTON_Z) {
						    if( button_record.isSelected() ) {
						   		button_record.setSelected(false);
								   isRecord = false;
								   VideoController.getInstance().onVideoRecordEnd();
						    }
						   	else {
						   		mSaveHandler.sendEmptyMessage(0);
						   	}
						}
						
						break;
					// Other gamepads use Start, Select, L1 and R1 for takeoff toggle, emergency
					// stop, photo and record.
					default:
						if (keyCode == KeyEvent.KEYCODE_BUTTON_START) {
							if (DroneStatus.getInstance().isFlightMode()) {
								if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
									DroneController.getInstance().sendTakeoff();
								} else {
									DroneController.getInstance().sendLanding();
								}
							} else {
								if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
									DroneController.getInstance().sendDriveStart();
								} else {
									DroneController.getInstance().sendDriveStop();
								}
							}
						} else if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
							DroneController.getInstance().sendEMStop();
						} else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
							onPressPhoto();
						} else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
						    if( button_record.isSelected() ) {
						   		button_record.setSelected(false);
								   isRecord = false;
								   VideoController.getInstance().onVideoRecordEnd();
						    }
						   	else {
						   		mSaveHandler.sendEmptyMessage(0);
						   	}
						}
						break;
				}

				// Gamepad key-ups from a real device are consumed here and do not reach the
				// superclass.
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_W) {
			// keyboard: one key sets a stick axis, its paired key releases it
			leftY = -40;
        	// startControl(true) comes before the new position, and release keys zero the axis and
        	// call checkControl. The pairs are W/E and X/Z for left Y, A/Q and D/C for left X, J/N
        	// and H/R for right Y, and Y/T and U/F for right X. For example, W then E sets leftY
        	// to -40 and then 0, while leftX keeps its value.
        	GamepadController.getInstance().startControl(true);
			GamepadController.getInstance().setLeftPos(leftX, leftY);
		} else if (keyCode == KeyEvent.KEYCODE_E) {
			leftY = 0;
        	GamepadController.getInstance().setLeftPos(leftX, leftY);
			GamepadController.getInstance().checkControl();
		} else if (keyCode == KeyEvent.KEYCODE_X) {
			leftY = 40;
        	GamepadController.getInstance().startControl(true);
			GamepadController.getInstance().setLeftPos(leftX, leftY);
		} else if (keyCode == KeyEvent.KEYCODE_Z) {
			leftY = 0;
        	GamepadController.getInstance().setLeftPos(leftX, leftY);
			GamepadController.getInstance().checkControl();
		} else if (keyCode == KeyEvent.KEYCODE_A) {
			leftX = -40;
        	GamepadController.getInstance().startControl(true);
			GamepadController.getInstance().setLeftPos(leftX, leftY);
		} else if (keyCode == KeyEvent.KEYCODE_Q) {
			leftX = 0;
        	GamepadController.getInstance().setLeftPos(leftX, leftY);
			GamepadController.getInstance().checkControl();
		} else if (keyCode == KeyEvent.KEYCODE_D) {
			leftX = 40;
        	GamepadController.getInstance().startControl(true);
			GamepadController.getInstance().setLeftPos(leftX, leftY);
		} else if (keyCode == KeyEvent.KEYCODE_C) {
			leftX = 0;
        	GamepadController.getInstance().setLeftPos(leftX, leftY);
			GamepadController.getInstance().checkControl();
		} else if (keyCode == KeyEvent.KEYCODE_J) {
			rightY = -40;
        	GamepadController.getInstance().startControl(true);
			GamepadController.getInstance().setRightPos(rightX, rightY);
		} else if (keyCode == KeyEvent.KEYCODE_N) {
			rightY = 0;
        	GamepadController.getInstance().setRightPos(rightX, rightY);
			GamepadController.getInstance().checkControl();
		} else if (keyCode == KeyEvent.KEYCODE_H) {
			rightY = 40;
        	GamepadController.getInstance().startControl(true);
			GamepadController.getInstance().setRightPos(rightX, rightY);
		} else if (keyCode == KeyEvent.KEYCODE_R) {
			rightY = 0;
        	GamepadController.getInstance().setRightPos(rightX, rightY);
			GamepadController.getInstance().checkControl();
		} else if (keyCode == KeyEvent.KEYCODE_Y) {
			rightX = -40;
        	GamepadController.getInstance().startControl(true);
			GamepadController.getInstance().setRightPos(rightX, rightY);
		} else if (keyCode == KeyEvent.KEYCODE_T) {
			rightX = 0;
        	GamepadController.getInstance().setRightPos(rightX, rightY);
			GamepadController.getInstance().checkControl();
		} else if (keyCode == KeyEvent.KEYCODE_U) {
			rightX = 40;
        	GamepadController.getInstance().startControl(true);
			GamepadController.getInstance().setRightPos(rightX, rightY);
		} else if (keyCode == KeyEvent.KEYCODE_F) {
			rightX = 0;
        	GamepadController.getInstance().setRightPos(rightX, rightY);
			GamepadController.getInstance().checkControl();
		} else if (keyCode == KeyEvent.KEYCODE_I) {
			if( button_record.isSelected() ) {
		   		button_record.setSelected(false);
				   isRecord = false;
				   VideoController.getInstance().onVideoRecordEnd();
		    }
		   	else {
		   		mSaveHandler.sendEmptyMessage(0);
		   	}
		} else if (keyCode == KeyEvent.KEYCODE_K) {
			onPressPhoto();
		} else if (keyCode == KeyEvent.KEYCODE_G) {

			if (DroneStatus.getInstance().isFlightMode()) {
				if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
					DroneController.getInstance().sendTakeoff();
				} else {
					DroneController.getInstance().sendLanding();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_V) {

			GamepadController.getInstance().buttonEMStop();
		}
		
		// Keyboard keys still reach the superclass after being handled.
		return super.onKeyUp(keyCode, event);
	}
	
	
	// FOLLOW ME: IMAGE ANALYSIS OF THE CAMERA FRAMES
	
	@Override
	public void onCameraViewStarted(int width, int height) {
		
	}

	@Override
	public void onCameraViewStopped() {

	}

	/**
	 * Frames are analysed only while follow-me is on and the drone is actually flying or driving.
	 * Otherwise the last analysed frame is returned for display, or null before any frame has been
	 * analysed.
	 */
	@Override
	public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
		
		if (isFollowMe) {
			if (DroneStatus.getInstance().isFlightMode()) {
				if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusFlight) {
					onCalcurateImageFlow(inputFrame);
				}
			} else {
				if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusDrive) {
					onCalcurateImageFlow(inputFrame);
				}
			}
		}
		
		return matOrigin;
	}

    /**
     * Compares the new grayscale frame with the previous one natively to get a signed flow. Its
     * sign picks the arrow direction, and its size sets the stick value through onSendControl;
     * zero flow centres the right stick.
     */
    private void onCalcurateImageFlow(CvCameraViewFrame inputFrame) {

		// gray gives the single-channel luminance image of the frame.
		matOrigin = inputFrame.gray();
								
		// matPrev is null only for the first analysed frame and is never reset, so after a pause
		// the next frame is compared with the last frame from before the pause.
		if (matPrev == null) {
			matPrev = inputFrame.gray();
		}
		
		// The native side receives the addresses of the two Mat objects, so both must stay alive
		// for the duration of the call.
		double imageFlow = onFindDirection(matOrigin.getNativeObjAddr(), matPrev.getNativeObjAddr());
		
		matPrev = matOrigin;
		
		// Sign-change smoothing: with a stored prevFlow of 4, a reading of -2 becomes (4 + -2) / 2
		// = 1 and clears the store, while a reading of 6 just replaces the stored value.
		if(prevFlow != 0) {
			if (prevFlow > 0) {
				if (imageFlow < 0) {
					imageFlow = (prevFlow + imageFlow) / 2.0;
					prevFlow = 0;
				}
				else {
					prevFlow = imageFlow;
				}
			}
			else {
				if (imageFlow > 0) {
					imageFlow = (prevFlow + imageFlow) / 2.0;
					prevFlow = 0;
				}
				else {
					prevFlow = imageFlow;
				}
			}
		}
		
		Log.d(TAG, "SEND imageFlow >> "+imageFlow);
		
		// The flow maps to a stick value with an offset of 30 in its own direction. A flow of 10
		// gives 10*2.5+30 = 55, and -4 gives -10-30 = -40, so any nonzero flow moves the stick at
		// least 30. The int cast truncates toward zero, so 0.3 gives 30.75 and then 30.
		if (imageFlow > 0){
			mDirection.onStartAnimation(false);
			onSendControl((int)((imageFlow * 2.5) + 30));
		}
		else if (imageFlow < 0){
			mDirection.onStartAnimation(true);
			onSendControl((int)((imageFlow * 2.5) - 30));
		}
		else
		{
			// Zero flow centres the right stick and stops the arrow.
			GamepadController.getInstance().setRightPos(0, 0);
			mDirection.onStopAnimation();			
		}
    }
	
	/**
	 * Writes yPos to the Y axis of the stick chosen by the control setting, with X always 0. In
	 * flight, mode 0 uses the left stick and any other mode the right. In drive, modes 0 and 1 use
	 * the left, 2 uses the right, and other values send nothing.
	 */
	private void onSendControl(int yPos) {
		
		if (DroneStatus.getInstance().isFlightMode()) {
			
			int flightControlMode = SettingController.getInstance().getControl().flightControlMode; // FLIGHT CONTROL MODE
			
			if (flightControlMode == 0) {
				GamepadController.getInstance().setLeftPos(0, yPos);
			} else {
				GamepadController.getInstance().setRightPos(0, yPos);
			}
			
		} else {
			int driveControlMode = SettingController.getInstance().getControl().driveControlMode; // DRIVE CONTROL MODE
			switch(driveControlMode) {
			
				case 0:
				case 1:
					GamepadController.getInstance().setLeftPos(0, yPos);
					break;
				
				case 2:
					GamepadController.getInstance().setRightPos(0, yPos);
					break;
			}
		}
	}	
	
	boolean processImage = false;
	double prevFlow = 0;
	Handler handlerFollowme = new Handler();
	
	/**
	 * Implemented in a library loaded by the static block; it takes the native addresses of the
	 * current and previous Mat and returns the signed flow.
	 */
	public native double onFindDirection(long imageOrigin, long imagePrev);


	// PROGRESS CONTROL
	
	public Handler handlerProgress = new Handler() {
		// Message what 0 starts and 1 stops the progress indicator; routing through this
		// main-thread handler lets onStartProgress and onStopProgress be called from any thread.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				frameProgress.onStartPorgress();
				break;
			case 1:
				frameProgress.onStopProgress();
				break;
			}
		}
	};

	
	/**
	 * Queues the start rather than showing the indicator directly, so it runs on the UI thread in
	 * order with any queued stop.
	 */
	public void onStartProgress() {
		handlerProgress.sendEmptyMessage(0);
	}

	public void onStopProgress() {
		handlerProgress.sendEmptyMessage(1);
	}

}
