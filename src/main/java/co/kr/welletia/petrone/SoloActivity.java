/*
 * Runs the solo-play screen, where one pilot drives the drone from on-screen levers, a gamepad, a
 * keyboard or a serial controller. onCreate finds the views, registers this activity and its top
 * menu as listeners on the DroneStatus, DroneController, VideoController and serial singletons,
 * and starts a 33 ms timer. On each tick the timer pushes the current stick values through
 * GamepadController whenever the drone is not in its Ready state. Drone callbacks arrive here and
 * update the take-off label, quick menu, turnover image and FPV video; they also time each flight
 * or drive and post the elapsed seconds to a server. onDestroy releases the same listeners, the
 * timer and any pending delayed tasks, so the singletons stop calling into a finished screen.
 */
package co.kr.welletia.petrone;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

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
import co.kr.welletia.common.controller.VideoController;
import co.kr.welletia.common.controller.iPetroneConnectionListener;
import co.kr.welletia.common.controller.iPetroneFPVListener;
import co.kr.welletia.common.view.PetroneQuestion;
import co.kr.welletia.common.view.PetroneSimpleTrim;
import co.kr.welletia.common.view.ViewPetroneBLEDevice;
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

/**
 * Implements every drone, video, menu and input listener interface itself, so a single instance
 * receives all the callbacks; each registration made in onCreate or onResume is matched by a
 * release or a null assignment in onDestroy.
 */
public class SoloActivity extends Activity implements iPetroneQuickListener, iPetroneQuickSettingListener, iPetroneTopmenuListener, iPetroneConnectionListener, iPetroneStatusSubListener, iPetroneSettingChangeListener, iPetroneFPVListener, ControllerListener, SerialControllerListener
{
    private static final String TAG = SoloActivity.class.getName();

    /**
     * Set to this instance in onCreate and reset to null in onDestroy, so it is non-null only
     * between those two calls.
     */
    static public Activity activity = null;

    ViewPetroneTop topMenu;     // top menu of solo play
    ViewPetroneQuickSetting quickSetting;
    ViewPetroneQuick quick;     // quick menu of solo play
    ViewPetroneLever lever;     // lever controller of solo play
    PetroneSimpleTrim trimView;
    ImageView imageFPV;
    ImageButton button_close;
    ImageButton button_record;
    ImageButton button_photo;

    ImageButton button_takeoff;
    TextView    text_takeoff;
    ImageView   image_turnover;

    FrameLayout frameSelectDevice;  // frame to select a device (BLE OR FPV)
    ViewPetroneBLEDevice bleDevice;
    ViewProgressIndicator frameProgress;

    TextView    txtRoll, txtPitch;
    /**
     * Created in onCreate with this activity as its listener; its connected-device list is read in
     * onControllerConnect, and detection stops in onDestroy.
     */
    private InputDeviceConnector connector;

    /// timer to send data to drone
    private Timer mTimer = null;

    int imageWitdh = 0;
    int imageHeight = 0;

    private ReentrantLock lock = new ReentrantLock();

    // handler to update video image
    /**
     * Update image view (real time video)
     */
    public Handler   mImageHandler = new Handler(){
        // VideoController reports a new frame through updateFrame, which may run off the UI
        // thread. Posting an empty message here moves the redraw onto the thread that built this
        // handler, the UI thread that creates the activity.
        public void handleMessage(Message msg){
            imageFPV.invalidate();
        }
    };

    /**
     * Update image view (real time video)
     */
    public Handler   mImageUpdateHandler = new Handler(){
        // Called once the video link is up (connectionCompleteFPV). It attaches the controller's
        // current bitmap and shows the view, which stopFPV hides again.
        public void handleMessage(Message msg) {
            imageFPV.setImageBitmap(VideoController.getInstance().bitmapFPV);
            imageFPV.setVisibility(View.VISIBLE);
        }
    };

    // record status
    boolean isRecord = false;

    /**
     * Save video (FPV)
     */
    public Handler   mSaveHandler = new Handler(){
        // Shared start-recording path for the on-screen button, serial input, gamepad and
        // keyboard. The button's selected state is the record toggle that each of those paths
        // reads to decide between start and stop, so it must be set here together with isRecord.
        public void handleMessage(Message msg){
            VideoController.getInstance().onVideoRecordStart();
            isRecord = true;
            button_record.setSelected(true);
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////
    // Event
    ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Android App Life-cycle function
     */
    @Override
    protected void onResume() {
        // Re-registers the same listeners that onCreate set, so the singletons call back into this
        // activity's views each time it returns to the foreground, not only after creation.
        super.onResume();
        Log.d(TAG, "||||||||| SoloActivity.onResume()");

        topMenu.setTopmenuListener(this);
        DroneStatus.getInstance().setPetroneControlListener(topMenu);
        DroneController.getInstance().setPetroneConnectionListener(this);
    }

    /**
     * Android App Life-cycle function
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ////////////////////////////////////////////////////////////////////////////////////////////////////////
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below; those calls would return null
        // without it.
        setContentView(R.layout.activity_solo);

        Log.d(TAG, "||||||||| SoloActivity.onCreate()");

        // Published before the controllers start, so code that reads the static field sees this
        // screen while it is alive.
        activity = this;

        ///////////////////////////////////////////////////////////////////////////
        // CONNECT TO CC2531
        ///////////////////////////////////////////////////////////////////////////
        CC2531SerialController.getInstance().setPetroneSerialListener(this);
        // Device detection starts before the views are looked up; onControllerConnect uses only
        // connector, so it does not depend on the GUI fields being set.
        connector = new InputDeviceConnector(getApplicationContext(), this);
        connector.startDetectingDevices();

        ///////////////////////////////////////////////////////////////////////////
        // GUI
        ///////////////////////////////////////////////////////////////////////////
        imageFPV = (ImageView) findViewById(R.id.view_solo_fpv);

        // top menu
        topMenu = (ViewPetroneTop) findViewById(R.id.view_solo_top);
        // Top-menu clicks (setting, pairing, my info, mode, sign-in, log-out, quit) are routed to
        // the on...Click methods of this class.
        topMenu.setTopmenuListener(this);
        DroneStatus.getInstance().setPetroneControlListener(topMenu);
        // Status, mode, turnover and firmware updates from DroneStatus come back through
        // UpdatePetroneStatus, UpdatePetroneMode, UpdatePetroneTurnover and the others below.
        DroneStatus.getInstance().setPetroneStatusSubListener(this);

        // quick menu
        quick = (ViewPetroneQuick) findViewById(R.id.view_solo_quickmenu);
        // The quick menu's setting and petrone-type callbacks land in onClickSettingMenu and
        // onClickPetroneType.
        quick.setQuickListener(this);

        // lever
        lever = (ViewPetroneLever) findViewById(R.id.view_solo_controller);

        // buttons
        button_close = (ImageButton) findViewById(R.id.button_solo_back);
        button_record = (ImageButton) findViewById(R.id.button_solo_video);
        button_photo = (ImageButton) findViewById(R.id.button_solo_photo);

        button_takeoff = (ImageButton) findViewById(R.id.button_solo_takeoff);
        text_takeoff = (TextView) findViewById(R.id.text_solo_takeoff);
        image_turnover = (ImageView) findViewById(R.id.view_solo_turnover);

        // Every button shares mTouchListener, which switches on the view id when the finger is
        // released.
        button_close.setOnTouchListener(mTouchListener);
        button_record.setOnTouchListener(mTouchListener);
        button_photo.setOnTouchListener(mTouchListener);
        button_takeoff.setOnTouchListener(mTouchListener);

        // select device frame
        frameSelectDevice = (FrameLayout) findViewById(R.id.view_solo_selectDevice);
        ((ImageButton) findViewById(R.id.button_solo_ble)).setOnTouchListener(mTouchListener);
        ((ImageButton) findViewById(R.id.button_solo_fpv)).setOnTouchListener(mTouchListener);

        // quick setting menu
        quickSetting = (ViewPetroneQuickSetting) findViewById(R.id.view_solo_quicksetting);
        // Quick-setting changes call back into changeControlMode, changeControlMethod,
        // changeVideoMode and UpdatePetroneAbsolute.
        quickSetting.setQuickSettingListener(this);

        // BLE device list
        bleDevice = (ViewPetroneBLEDevice) findViewById(R.id.view_solo_BLEList);

        // frame progress
        frameProgress = (ViewProgressIndicator) findViewById(R.id.solo_progress);

        ///////////////////////////////////////////////////////////////////////////
        //  start solo play
        ///////////////////////////////////////////////////////////////////////////
        //  to get the petrone connection events
        DroneController.getInstance().setPetroneConnectionListener(this);

        // timer for sending control info.
        if(mTimer == null) {
            // The guard keeps a single timer. onCloseSoloPlay sets the field back to null after
            // cancelling, and onDestroy cancels it if it is still set.
            mTimer = new Timer();
            // scheduleAtFixedRate with a 33 ms period gives about 30 ticks per second (1000 / 33 ≈
            // 30.3). The task runs on the Timer's own background thread, not on the UI thread.
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // UpdatePress runs on every tick, even while the drone is idle; only the
                    // sending below depends on the drone's state.
                    GamepadController.getInstance().UpdatePress();
                    // Control packets go out only while the drone is active. In flight mode that
                    // is any flight status other than Ready; in drive mode, any drive status other
                    // than Ready. So nothing is streamed while the drone sits idle.
                    if (DroneStatus.getInstance().isFlightMode()) {
                        if (DroneStatus.getInstance().getFlightStatus() != DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
                            GamepadController.getInstance().sendControl();
                    }
                    else {
                        if (DroneStatus.getInstance().getDriveStatus() != DroneStatus.DroneDriveStatus.DroneDriveStatusReady)
                            GamepadController.getInstance().sendControl();
                    }
                }
            }, 0, 33);
        }

        // In FPV mode the video starts after a delay: 3000 ms when the connection has to be opened
        // first, 2000 ms when it is already open. startFPV then retries every 2 s until
        // VideoController reports a connection.
        if (DroneStatus.getInstance().isFPVMode())
        {
            if (!VideoController.getInstance().isConnected()) {
                VideoController.getInstance().onConnect();
                mDelayHandler.postDelayed(new Runnable(){
                    public void run(){
                        startFPV();
                    }
                },3000);
            }
            else {
                mDelayHandler.postDelayed(new Runnable(){
                    public void run(){
                        startFPV();
                    }
                },2000);
            }

            // Record and photo buttons are shown only in FPV mode, because they act on the video
            // stream. UpdatePetroneMode and startFPV toggle them again when the mode changes.
            button_record.setVisibility(View.VISIBLE);
            button_photo.setVisibility(View.VISIBLE);
        }
        else {
            button_record.setVisibility(View.INVISIBLE);
            button_photo.setVisibility(View.INVISIBLE);
        }

        // Sets the take-off/landing label and quick-menu visibility from the current state.
        // Because petroneStatus starts at 0, a status value of 0 returns early and leaves the
        // layout defaults in place.
        if (DroneStatus.getInstance().isFlightMode()) {
            UpdatePetroneStatus(DroneStatus.DroneFlightStatus.toInt(DroneStatus.getInstance().getFlightStatus()));
        }
        else {
            UpdatePetroneStatus(DroneStatus.DroneDriveStatus.toInt(DroneStatus.getInstance().getDriveStatus()));
        }

        // Opens the on-screen lever controller. UpdatePetroneMode and the setting callbacks later
        // call lever.changeController to rebuild it for the current mode.
        lever.openController();

        trimView = (PetroneSimpleTrim) findViewById(R.id.view_petrone_simple);
        // Looked up here, after the other views, and refreshed again on each mode change in
        // UpdatePetroneMode.
        trimView.refreshTrim();

        // Keeps the display awake for as long as this window is shown, so the screen does not dim
        // during a flight.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Show the FPV video once the video connection is ready, retrying every 2 seconds
     */
    private void startFPV() {
        // The FPV-mode check runs on each retry, so leaving FPV mode stops the retry chain:
        // control goes to the else branch, which only hides the buttons. Each attempt restarts the
        // progress indicator, and only a successful connection stops it. All pending retries are
        // dropped by mDelayHandler.removeCallbacksAndMessages in onDestroy.
        if (DroneStatus.getInstance().isFPVMode()) {
            onStartProgress();
            if (VideoController.getInstance().isConnected()) {
                imageFPV.setImageBitmap(VideoController.getInstance().bitmapFPV);
                button_record.setVisibility(View.VISIBLE);
                button_photo.setVisibility(View.VISIBLE);
                // Registering as FPV listener from this point makes VideoController call
                // updateFrame and connectionCompleteFPV; onDestroy sets it back to null.
                VideoController.getInstance().setFPVListener(this);

                onStopProgress();
            } else
                mDelayHandler.postDelayed(new Runnable() {
                    public void run() {
                        startFPV();
                    }
                }, 2000);
        }
        else {
            button_record.setVisibility(View.INVISIBLE);
            button_photo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hide the FPV video
     */
    private void stopFPV()
    {
        // Hides the view and detaches the bitmap, so no stale frame shows if video later restarts
        // through startFPV or connectionCompleteFPV.
        imageFPV.setVisibility(View.INVISIBLE);
        imageFPV.setImageBitmap(null);
    }

    /**
     * Take a photo from the FPV video and add it to the gallery
     */
    public void onPressPhoto() {
        // The selected state is set and cleared within this single UI-thread call. The path
        // returned by onTakePhoto goes to addImageToGallery, which does nothing when it is null.
        button_photo.setSelected(true);
        addImageToGallery(VideoController.getInstance().onTakePhoto());
        button_photo.setSelected(false);
    }

    /**
     * Register an image file in the media store
     */
    public void addImageToGallery(final String filePath) {

        // A null path means no photo file to register, so no media-store row is inserted.
        if (filePath == null)
            return;

        ContentValues values = new ContentValues();

        // DATE_TAKEN is in milliseconds since the epoch. DATA points the media-store row at the
        // existing file path, and the MIME type is fixed to PNG whatever the file holds.
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.DATA, filePath);

        // Inserting into the external images table is what makes the photo appear in gallery apps;
        // the file itself is not copied or moved.
        getBaseContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Android App Life-cycle function
     */
    @Override
    protected void onDestroy()
    {
        // Teardown detaches from each singleton that onCreate or startFPV registered with, so
        // their callbacks cannot reach views of a destroyed activity.
        stopFPV();

        CC2531SerialController.getInstance().setPetroneSerialListener(null);
        connector.stopDetectingDevices();
        DroneStatus.getInstance().releasePetroneControlListener(topMenu);
        DroneStatus.getInstance().releasePetroneStatusSubListener(this);

        VideoController.getInstance().setFPVListener(null);
        DroneController.getInstance().releasePetroneConnectionListener(this);
        // mTimer is already null here when onCloseSoloPlay cancelled it first.
        if(mTimer != null) mTimer.cancel();
        // Drops pending startFPV retries and delayed VideoController.onConnect calls that would
        // otherwise run after the activity is gone.
        mDelayHandler.removeCallbacksAndMessages(null);

        // Cleared before super.onDestroy, matching the assignment in onCreate.
        activity = null;
        super.onDestroy();
    }

    /**
     * onShowBLEDeviceList
     */
    private void onShowBLEDeviceList() {
        // Adds a new full-screen device-list view on top of the content and makes it the BLE
        // listener before scanning starts, so scan results reach that view from the first
        // callback.
        ViewPetroneBLEDevice bleDevice = new ViewPetroneBLEDevice(getBaseContext());
        this.addContentView(bleDevice, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        PetroneBleManager.getInstance().setPetroneBLEListener(bleDevice);
        PetroneBleManager.getInstance().onStartScan();
    }

    /**
     * onCloseSoloPlay
     */
    private void onCloseSoloPlay() {
        // cancel stops future ticks and purge drops the cancelled task. Setting the field to null
        // makes the check in onDestroy skip a second cancel.
        if(mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        // Zeroes all four stick values, so no leftover stick input remains in GamepadController
        // after this screen closes.
        GamepadController.getInstance().setControl(0, 0, 0, 0);

        finish();
    }

    /**
     * onUnpairing
     */
    private void onUnpairing(View v) {
        // Disconnects first, then removes the dialog. v is the OK button, v.getParent() is the
        // PetroneQuestion view, and its parent is the content frame that addContentView added it
        // to. This relies on the button sitting exactly two levels below that frame.
        DroneController.getInstance().onDisconnect();

        ViewGroup parent = (ViewGroup) v.getParent().getParent();
        parent.removeView((View) v.getParent());
    }

    /**
     * View.OnTouchListener
     */
    public View.OnTouchListener mTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent)
        {
            // Every event is consumed (the method returns true), so the buttons act only through
            // this listener. Actions other than down and up change nothing.
            if(v != null)
            {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // The hovered state gives press feedback between finger down and finger up.
                    v.setHovered(true);
                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    v.setHovered(false);
                    // getX/getY are relative to the view, so width is right minus left. A release
                    // outside the view counts as a cancelled press: the event is consumed with no
                    // sound and no action.
                    if(motionEvent.getX() < 0 || motionEvent.getY() < 0 || motionEvent.getX() >= (v.getRight() - v.getLeft()) || motionEvent.getY() >= (v.getBottom() - v.getTop()))
                    {
                        return true;
                    }

                    // The OK sound plays for every release inside a view, before the id switch,
                    // including ids that have no case below.
                    PetroneSoundManager.getInstance().playOK();

                    switch(v.getId())
                    {
                        // solo
                        case R.id.button_solo_back:
                        {
                            // Leaving is allowed only when the lever motion is off and the drone
                            // is either disconnected or Ready in the current mode. So the screen
                            // cannot be closed while the drone is flying or driving.
                            if(!lever.isMotionON()) {
                                if (DroneController.getInstance().isConnected()) {
                                    if (DroneStatus.getInstance().isFlightMode()) {
                                        if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
                                            onCloseSoloPlay();
                                    } else {
                                        if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
                                            onCloseSoloPlay();
                                        }
                                    }
                                } else {
                                    onCloseSoloPlay();
                                }
                            }
                            break;
                        }
                        case R.id.button_solo_video:
                        {
                            // The button's selected state is the record toggle: selected means
                            // recording, so a tap ends it; otherwise mSaveHandler starts recording
                            // and selects the button.
                            if(v.isSelected())
                            {
                                v.setSelected(false);
                                isRecord = false;
                                VideoController.getInstance().onVideoRecordEnd();
                            }
                            else
                            {
                                mSaveHandler.sendEmptyMessage(0);
                            }
                            break;
                        }
                        case R.id.button_solo_photo:
                            onPressPhoto();
                            break;
                        case R.id.button_solo_takeoff:
                        {
                            // Flight mode: with the reverse flag set, a tap always sends take-off.
                            // Otherwise Ready sends take-off, Flight sends landing, and any other
                            // flight status sends nothing. Drive mode: Ready sends drive-start and
                            // every other status sends drive-stop.
                            if (DroneStatus.getInstance().isFlightMode()) {
                                if (DroneStatus.getInstance().isReverse()) {
                                    DroneController.getInstance().sendTakeoff();
                                } else {
                                    if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                                        DroneController.getInstance().sendTakeoff();
                                    } else if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusFlight) {
                                        DroneController.getInstance().sendLanding();
                                    }
                                }
                            }
                            else {
                                if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
                                    DroneController.getInstance().sendDriveStart();
                                } else {
                                    DroneController.getInstance().sendDriveStop();
                                }
                            }
                            break;
                        }
                        // select device
                        case R.id.button_solo_ble:
                        {
                            // Hides the chooser and opens the BLE device list overlay, where
                            // scanning starts.
                            frameSelectDevice.setVisibility(View.INVISIBLE);
                            onShowBLEDeviceList();
                            break;
                        }
                        case R.id.button_solo_fpv:
                        {
                            // Hides the chooser, starts the network connection and shows progress.
                            // The indicator is stopped by onPetroneConnected,
                            // onPetroneDisconnected or onPetroneFPVConnectionError.
                            frameSelectDevice.setVisibility(View.INVISIBLE);
                            NetworkManager.getInstance().startConnect();
                            onStartProgress();
                            break;
                        }

                        // alert view
                        case R.id.button_question_ok:
                        {
                            // The OK button of a PetroneQuestion dialog reaches this case through
                            // setOKTouchListener in onPairingClick and onPetroneDisconnected. Both
                            // branches remove the dialog. When no drone is connected, the else
                            // branch also starts a new connection attempt over BLE or the network,
                            // whichever DroneController reports.
                            if (DroneController.getInstance().isConnected()) {
                                // do unpairing
                                onUnpairing(v);
                            }
                            else {
                                // do retry
                                onUnpairing(v);
                                if (DroneController.getInstance().isBluetooth()) {
                                    onShowBLEDeviceList();
                                }
                                else {
                                    NetworkManager.getInstance().startConnect();
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // Returning true for every event means no other touch or click handling runs for these
            // views.
            return true;
        }
    };

    /**
     * onSettingClick
     */
    @Override
    public void onSettingClick() {
        // Opening the quick settings also turns the lever motion off.
        quickSetting.setVisibility(View.VISIBLE);
        lever.offMotion();
    }

    /**
     * onPairingClick
     */
    @Override
    public void onPairingClick() {
        // When a drone is connected, a dialog asks about unpairing and its OK runs the
        // button_question_ok case; otherwise the BLE/FPV chooser frame is shown.
        if (DroneController.getInstance().isConnected()) {
            PetroneQuestion question = new PetroneQuestion(getBaseContext());
            this.addContentView(question, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            question.setMessage(R.string.messageUnpairing);
            question.setOKTouchListener(mTouchListener);
        }
        else {
            frameSelectDevice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onMyInfoClick
     */
    @Override
    public void onMyInfoClick() {
        // Added over the whole content area with addContentView; nothing here removes it again.
        ViewPetroneMyInfo myinfo = new ViewPetroneMyInfo(getBaseContext());
        this.addContentView(myinfo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * onModeChangeClick
     */
    @Override
    public void onModeChangeClick() {
        // Mode change is offered only with a connected drone; onClickPetroneType checks the
        // connection again itself.
        if (DroneController.getInstance().isConnected()) {
            onClickPetroneType();
        }
    }

    /**
     * onSignInClick
     */
    @Override
    public void onSignInClick() {
        // The login screen starts before this one finishes, so the app always has a screen in
        // front.
        Intent myIntent = new Intent(this, login.class);
        this.startActivity(myIntent);

        this.finish();
    }

    /**
     * onLogOutClick
     */
    @Override
    public void onLogOutClick() {
        // Log-out disconnects the drone and blanks the stored email and password before opening
        // the login screen. commit writes synchronously, so the preferences are cleared before the
        // new activity starts.
        DroneController.getInstance().onDisconnect();

        SharedPreferences loginInfo = getSharedPreferences("petrone_login", MODE_PRIVATE);
        SharedPreferences.Editor editor = loginInfo.edit();
        editor.putString("login_email", "");
        editor.putString("login_password", "");
        editor.commit();

        Intent myIntent = new Intent(this, login.class);
        this.startActivity(myIntent);

        this.finish();
    }

    /**
     * onQuitClick
     */
    @Override
    public void onQuitClick() {
        // finishAffinity closes this task's activities, then System.exit ends the process, so the
        // singleton controllers go too.
        ActivityCompat.finishAffinity(this);
        System.exit(0);
    }

    @Override
    public void onClickSettingMenu(int index) {
        // Each call adds a new settings overlay opened at the given index. Its changes come back
        // through the iPetroneSettingChangeListener methods of this class.
        ViewPetroneSetting setting = new ViewPetroneSetting(getBaseContext());
        this.addContentView(setting, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setting.openSetting(index);
        setting.setPetroneSettingChangeListener(this);
    }

    @Override
    public void onClickPetroneType() {
        // The overlay depends on the link type: the BLE mode view over Bluetooth, the FPV mode
        // view otherwise. Without a connection nothing is shown.
        if (DroneController.getInstance().isConnected()) {
            if (DroneController.getInstance().isBluetooth()) {
                ViewPetroneModeBLE modeBle = new ViewPetroneModeBLE(getBaseContext());
                this.addContentView(modeBle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            else {
                ViewPetroneModeFPV modeFPV = new ViewPetroneModeFPV(getBaseContext());
                this.addContentView(modeFPV, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    @Override
    public void onPetroneConnected() {
        // Stops the indicator that the FPV button or a retry started, then shows the mode overlay
        // for the current link.
        onStopProgress();

        /////////////////////////////////////////////////////////////
        // RELOAD CONTROLLER
        /////////////////////////////////////////////////////////////
        if (DroneController.getInstance().isConnected()) {
            if (DroneController.getInstance().isBluetooth()) {
                ViewPetroneModeBLE modeBle = new ViewPetroneModeBLE(getBaseContext());
                this.addContentView(modeBle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            else {
                ViewPetroneModeFPV modeFPV = new ViewPetroneModeFPV(getBaseContext());
                this.addContentView(modeFPV, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // Init Video (FPV)
                mDelayHandler.postDelayed(new Runnable(){
                    public void run(){
                        VideoController.getInstance().onConnect();
                    }
                },2000);
            }
        }
    }

    @Override
    public void onPetroneDisconnected() {
        // Resets the top menu to the no-mode state and calls onDisconnect on the drone controller.
        // For a non-BLE link it also hides and closes the video.
        onStopProgress();

        topMenu.UpdatePetroneMode(DroneStatus.DroneModeNone);

        DroneController.getInstance().onDisconnect();

        if (!DroneController.getInstance().isBluetooth()) {
            stopFPV();

            VideoController.getInstance().onDisconnect();
        }
        // The dialog's OK goes to the button_question_ok case. With the drone now disconnected,
        // that branch removes the dialog and tries to reconnect.
        PetroneQuestion question = new PetroneQuestion(getBaseContext());
        this.addContentView(question, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        question.setMessage(R.string.messageDisconnection);
        question.setOKTouchListener(mTouchListener);
    }

    @Override
    public void onPetroneFPVConnectionError() {
        // Stops progress and overlays the FPV connection help view; nothing here retries the
        // connection.
        onStopProgress();
        ViewPetroneFPVManual alert = new ViewPetroneFPVManual(getBaseContext());
        this.addContentView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    /**
     * Handler for delayed tasks
     */
    Handler mDelayHandler = new Handler();

    /**
     * Handler to start (0) or stop (1) the progress indicator
     */
    public Handler   handlerProgress = new Handler(){
        // Progress changes go through this handler, so onStartProgress and onStopProgress can be
        // called from any thread while the indicator itself is touched on the UI thread. what 0
        // starts it, 1 stops it, and other values are ignored.
        public void handleMessage(Message msg){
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
     * Last status passed to UpdatePetroneStatus, so repeated reports of the same status do
     * nothing.
     */
    int petroneStatus = 0;

    /**
     * time when the current flight or drive started
     */
    long mPetroneStarttime = 0;

    /**
     * update the petrone status
     */
    @Override
    public void UpdatePetroneStatus(int status) {
        // Status values above 1 count as active (flying or driving); 0 and 1 count as idle.
        // Example: the clock starts at 10:00:00.000 and the drone goes idle at 10:01:05.400,
        // giving 65400 ms / 1000 = 65 s to report. Under one second the integer division gives 0.
        // The start time is then kept, so the next active spell does not restart the clock and the
        // short span is counted into it.
        if (petroneStatus != status) {
            petroneStatus = status;
            if (DroneStatus.getInstance().isFlightMode()) {
                // While flying, the button offers landing and the quick menu is hidden.
                if (status > 1) {
                    // The clock runs only when uid is above 0, and starts only when none runs, so
                    // take-off to landing is timed whole.
                    if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime == 0)
                        mPetroneStarttime = System.currentTimeMillis();

                    text_takeoff.setText(R.string.status_landing);
                    quick.setVisibility(View.INVISIBLE);
                } else {
                    if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime > 0) {
                        // The millisecond difference is divided by 1000 and cast to int, so
                        // fractions of a second are dropped.
                        int time = (int) ((System.currentTimeMillis() - mPetroneStarttime) / 1000);
                        if (time > 0) {
                            // The report goes out asynchronously. The local flight total below
                            // grows by the same seconds whatever the request's outcome.
                            onUpdatePlayTime(true, time);
                            DroneStatus.getInstance().onlineFlightTime += time;
                            mPetroneStarttime = 0;
                        }
                    }

                    // Back to idle: the button offers take-off and the quick menu returns.
                    text_takeoff.setText(R.string.status_takeoff);
                    quick.setVisibility(View.VISIBLE);
                }
            } else {
                // Drive mode works the same way with the start/stop labels, the drive endpoint and
                // onlineDriveTime; mPetroneStarttime is shared between both modes.
                if (status > 1) {
                    if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime == 0)
                        mPetroneStarttime = System.currentTimeMillis();

                    text_takeoff.setText(R.string.status_stop);
                    quick.setVisibility(View.INVISIBLE);
                } else {
                    if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime > 0) {
                        int time = (int) ((System.currentTimeMillis() - mPetroneStarttime) / 1000);
                        if (time > 0) {
                            onUpdatePlayTime(false, time);
                            DroneStatus.getInstance().onlineDriveTime += time;
                            mPetroneStarttime = 0;
                        }
                    }

                    text_takeoff.setText(R.string.status_start);
                    quick.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // for HTTP Request
    ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * onUpdatePlayTime
     */
    public void onUpdatePlayTime(boolean isFlight, int time) {
        // Sends uid and whole seconds as request parameters.
        RequestParams params = new RequestParams();
        params.put("uid", DroneStatus.getInstance().uid);
        params.put("time", time);

        // The template's %s becomes "flight" or "drive" after AddressSetting.map is applied to the
        // template.
        String urlString = String.format(AddressSetting.map("http://203.0.113.10:8000/petrone/%s"), isFlight ? "flight" : "drive");

        AsyncHttpClient client = new AsyncHttpClient();
        client.setEnableRedirects(true);
        // The client runs the POST asynchronously, so UpdatePetroneStatus returns without waiting
        // for the server.
        client.post(urlString, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String strJson = new String(responseBody);
                // Bodies of 5 characters or fewer are not parsed. Parse errors are ignored, and so
                // is any failure status.
                if (strJson != null && strJson.length() > 5) {
                    try {
                        JSONObject object = new JSONObject(strJson);

                        int result = object.getInt("result");
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * UpdatePetroneFirmware
     */
    @Override
    public void UpdatePetroneFirmware(int main, int sub, String mainURL, String subURL) {
    }

    /**
     * Last mode passed to UpdatePetroneMode; starts at 0.
     */
    private int droneMode = 0;

    /**
     * UpdatePetroneMode
     */
    @Override
    public void UpdatePetroneMode(int mode) {
        // The FPV check compares the old mode in droneMode with the current FPV state, so it must
        // run before droneMode is overwritten. Leaving an FPV mode hides the video; entering FPV
        // from a non-FPV mode starts it with retries.
        if (droneMode != mode) {
            if (droneMode == DroneStatus.DroneModeFlightFPV || droneMode == DroneStatus.DroneModeDriveFPV) {
                if (!DroneStatus.getInstance().isFPVMode()) {
                    stopFPV();
                }
            }
            else {
                if (DroneStatus.getInstance().isFPVMode())
                    startFPV();
            }

            droneMode = mode;

            // Each real mode change rebuilds the lever layout and refreshes the trim view.
            lever.changeController();
            trimView.refreshTrim();

            if (DroneStatus.getInstance().isFlightMode()) {
                // When the drone is Ready after a mode switch, sticks are zeroed and lever motion
                // turned off, so leftover values are not streamed once the drone becomes active. A
                // non-Ready status instead shows landing (or stop in drive mode) and hides the
                // quick menu.
                if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                    text_takeoff.setText(R.string.status_takeoff);
                    quick.setVisibility(View.VISIBLE);

                    GamepadController.getInstance().setControl(0, 0, 0, 0);
                    lever.offMotion();
                } else {
                    text_takeoff.setText(R.string.status_landing);
                    quick.setVisibility(View.INVISIBLE);
                }

                // The turnover image is only shown here; UpdatePetroneTurnover hides it when the
                // turnover clears.
                if (DroneStatus.getInstance().isReverse()) {
                    image_turnover.setVisibility(View.VISIBLE);
                }
            } else {
                if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
                    text_takeoff.setText(R.string.status_start);
                    quick.setVisibility(View.VISIBLE);

                    GamepadController.getInstance().setControl(0, 0, 0, 0);
                    lever.offMotion();

                } else {
                    text_takeoff.setText(R.string.status_stop);
                    quick.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    boolean isTurnover = false;

    /**
     * UpdatePetroneTurnover
     */
    @Override
    public void UpdatePetroneTurnover(boolean isTurnover) {
        // Acts only on changes. A turnover hides the take-off label only in flight mode, while
        // clearing it always restores the label and hides the image in either mode.
        if (this.isTurnover != isTurnover) {
            this.isTurnover = isTurnover;

            if (this.isTurnover) {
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
     * UpdatePetroneAbsolute
     */
    @Override
    public void UpdatePetroneAbsolute(boolean isAbsolute) {
        // Each of these setting callbacks hands the change to lever.changeController.
        lever.changeController();
    }

    /**
     * RecvPetroneIR
     */
    @Override
    public void RecvPetroneIR(byte[] irdata) {
    }

    /**
     * changeControlMode
     */
    @Override
    public void changeControlMode() {
        lever.changeController();
    }

    /**
     * changeControlMethod
     */
    @Override
    public void changeControlMethod() {
        lever.changeController();
    }

    /**
     * changeVideoMode
     */
    @Override
    public void changeVideoMode() {
        // In FPV mode the video is hidden and disconnected, then reconnected 2000 ms later.
        // Outside FPV mode nothing happens.
        if (DroneStatus.getInstance().isFPVMode()) {
            stopFPV();
            VideoController.getInstance().onDisconnect();
            mDelayHandler.postDelayed(new Runnable(){
                public void run(){
                    VideoController.getInstance().onConnect();
                }
            },2000);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // iPetroneFPVListener Event
    ///////////////////////////////////////////////////////////////////////////////////////

    /*
     * void updateFrame()
     */
    @Override
    public void updateFrame() {
        // May be called from the video side's thread, so the redraw is posted to mImageHandler on
        // the UI thread.
        mImageHandler.sendEmptyMessage(0);
    }
    /*
     * void connectionCompleteFPV()
     */
    @Override
    public void connectionCompleteFPV() {
        // Posts to mImageUpdateHandler, which attaches the bitmap and makes the video view
        // visible.
        mImageUpdateHandler.sendEmptyMessage(0);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // GAMEPAD
    ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onControllerChange(DeviceController mController)
    {
        // Controller callbacks only log; stick values come from onGenericMotionEvent and onKeyUp
        // instead.
        Log.v("PETRONE", "CONTROLLER CHANGED");
    }

    @Override
    public void onControllerConnect(DeviceController mController)
    {
        Log.v("PETRONE", "CONTROLLER CONNECT");

        // Walks every connected device, not just the new one, logging the type of each gamepad or
        // keyboard.
        DeviceController[] mControllers = connector.getConnectedDevicesList();
        for(int i = 0; i < mControllers.length; i++)
        {
            if(mControllers[i].getType() == DeviceInputType.GAMEPAD) {
                Log.v("PETRONE", "GAMEPAD CONNECT");
            }
            else if(mControllers[i].getType() == DeviceInputType.KEYBOARD) {
                Log.v("PETRONE", "KEYBOARD CONNECT");
            }
        }
    }

    @Override
    public void onControllerDisconnect(int id)
    {
        Log.v("PETRONE", "CONTROLLER DISCONNECT");
    }

    @Override
    public void sendRecordSerial() {
        // Serial record and photo requests act only in FPV mode. Recording uses the same
        // button-selected toggle as the touch handler.
        if (DroneStatus.getInstance().isFPVMode()) {
            if(button_record.isSelected()) {
                button_record.setSelected(false);
                isRecord = false;
                VideoController.getInstance().onVideoRecordEnd();
            }
            else
                mSaveHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void sendPhotoSerial() {
        if (DroneStatus.getInstance().isFPVMode()) {
            onPressPhoto();
        }
    }

    @Override
    public void sendTakeoffSerial() {
        // Serial take-off works only in flight mode: Ready sends take-off, any other flight status
        // sends landing.
        if (DroneStatus.getInstance().isFlightMode()) {
            if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
                DroneController.getInstance().sendTakeoff();
            else {
                DroneController.getInstance().sendLanding();
            }
        }
    }

    @Override
    public void sendEmStopSerial() {
        // Serial emergency stop goes through GamepadController.buttonEMStop, like the keyboard V
        // key, not DroneController.sendEMStop.
        GamepadController.getInstance().buttonEMStop();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only joystick events from a known device are handled; anything else goes straight to the
        // default handling.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK || event.getDevice() == null)
            return super.onGenericMotionEvent(event);

        float leftX = event.getAxisValue(MotionEvent.AXIS_X);
        float leftY = event.getAxisValue(MotionEvent.AXIS_Y);
        float rightX = 0;
        float rightY = 0;

        // The right-stick axes depend on the device's vendor ID: 1118 reports RX/RY, while 1356
        // and every other vendor use Z/RZ.
        switch (event.getDevice().getVendorId()) {
            // XBOX
            case 1118:
                rightX = event.getAxisValue(MotionEvent.AXIS_RX);
                rightY = event.getAxisValue(MotionEvent.AXIS_RY);
                break;
            // Sony
            case 1356:
                rightX = event.getAxisValue(MotionEvent.AXIS_Z);
                rightY = event.getAxisValue(MotionEvent.AXIS_RZ);
                break;
            default:
                rightX = event.getAxisValue(MotionEvent.AXIS_Z);
                rightY = event.getAxisValue(MotionEvent.AXIS_RZ);
                break;
        }

        // dead zone, then scale to the control range
        if (Math.abs(leftX) < 0.1f)
            leftX = 0;
        else
            leftX *= 140;

        if (Math.abs(leftY) < 0.1f)
            leftY = 0;
        else
            leftY *= 140;

        if (Math.abs(rightX) < 0.1f)
            rightX = 0;
        else
            rightX *= 140;

        if (Math.abs(rightY) < 0.1f)
            rightY = 0;
        else
            rightY *= 140;

        if (DroneStatus.getInstance().isFlightMode()) {
            GamepadController.getInstance().setLeftPos(leftX, leftY);
            GamepadController.getInstance().setRightPos(rightX, rightY);
        }
        else {
            GamepadController.getInstance().setLeftPos(leftX, leftY);
            GamepadController.getInstance().setRightPos(rightX, rightY);
        }
        // The event is passed on after the stick values are stored.
        return super.onGenericMotionEvent(event);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses from a real gamepad (device id not -1) are consumed here, so their actions
        // run only on key up in onKeyUp.
        if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) ==
                InputDevice.SOURCE_GAMEPAD) {

            if(event.getDeviceId() != -1) {
                return true;
            }
        }
        else {
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK: {
                    // The back key from a non-gamepad source is not passed to super.onKeyDown,
                    // which is where Activity begins its default back handling.
                    return false;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stick values for keyboard driving, held between key events: -40, 0 or 40 per axis, changed
     * by the keys handled in onKeyUp.
     */
    private int leftX = 0;
    private int leftY = 0;
    private int rightX = 0;
    private int rightY = 0;


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Button mapping depends on vendor ID: 1118 and 1356 have their own layouts, and every
        // other gamepad uses START/SELECT/L1/R1. Every key from a known gamepad is consumed,
        // whether or not it is mapped.
        if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) ==
                InputDevice.SOURCE_GAMEPAD) {

            if(event.getDeviceId() != -1) {
                InputDevice mDevice = event.getDevice();
                int venderID = mDevice.getVendorId();

                if(venderID == 1118) {
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                        // Flight mode: Ready sends take-off, any other status sends landing after
                        // lever motion is switched off. Drive mode: Ready sends drive-start,
                        // otherwise drive-stop after lever motion is switched off.
                        if (DroneStatus.getInstance().isFlightMode()) {
                            if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                                DroneController.getInstance().sendTakeoff();
                            } else {
                                if (lever.isMotionON())
                                    lever.offMotion();

                                DroneController.getInstance().sendLanding();
                            }
                        } else {
                            if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
                                DroneController.getInstance().sendDriveStart();
                            } else {
                                if (lever.isMotionON())
                                    lever.offMotion();

                                DroneController.getInstance().sendDriveStop();
                            }
                        }

                        return true;
                    }

                    // R1 sends the emergency stop directly through DroneController.
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                        DroneController.getInstance().sendEMStop();
                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
                        onPressPhoto();
                        return true;
                    }

                    // Z toggles recording with the same button-selected state as the on-screen
                    // button.
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_Z) {
                        if (button_record.isSelected()) {
                            button_record.setSelected(false);
                            isRecord = false;
                            VideoController.getInstance().onVideoRecordEnd();
                            return true;
                        }
                        else {
                            mSaveHandler.sendEmptyMessage(0);
                        }
                    }

                    return true;
                }
                else if(venderID == 1356) {
                    // Same take-off/landing and start/stop toggle as above on L2, but this branch
                    // leaves the lever motion unchanged.
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
                        if (DroneStatus.getInstance().isFlightMode()) {
                            if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                                DroneController.getInstance().sendTakeoff();
                            } else {
                                DroneController.getInstance().sendLanding();
                            }
                        }
                        else {
                            if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
                                DroneController.getInstance().sendDriveStart();
                            } else {
                                DroneController.getInstance().sendDriveStop();
                            }
                        }

                        return true;
                    }

                    // R2 sends the emergency stop.
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
                        DroneController.getInstance().sendEMStop();
                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
                        onPressPhoto();
                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_BUTTON_Z) {
                        if (button_record.isSelected()) {
                            button_record.setSelected(false);
                            isRecord = false;
                            VideoController.getInstance().onVideoRecordEnd();
                            return true;
                        }
                        else {
                            mSaveHandler.sendEmptyMessage(0);
                        }
                    }

                    return true;
                }
                else {
                    // Gamepads of any other vendor: START toggles take-off/landing or drive
                    // start/stop, and SELECT sends the emergency stop.
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_START) {
                        if (DroneStatus.getInstance().isFlightMode()) {
                            if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                                DroneController.getInstance().sendTakeoff();
                            } else {
                                DroneController.getInstance().sendLanding();
                            }
                        }
                        else {
                            if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
                                DroneController.getInstance().sendDriveStart();
                            } else {
                                DroneController.getInstance().sendDriveStop();
                            }
                        }

                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
                        DroneController.getInstance().sendEMStop();
                        return true;
                    }

                    // Face buttons are consumed here without any action.
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_X || keyCode == KeyEvent.KEYCODE_BUTTON_Y ||
                            keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                        return true;
                    }

                    // On these gamepads L1 takes a photo and R1 toggles recording.
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                        onPressPhoto();
                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                        if (button_record.isSelected()) {
                            button_record.setSelected(false);
                            isRecord = false;
                            VideoController.getInstance().onVideoRecordEnd();
                            return true;
                        } else {
                            mSaveHandler.sendEmptyMessage(0);
                        }
                    }
                    return true;
                }
            }
        }
        else {
            // keyboard: letter keys move the virtual sticks
            if(keyCode == KeyEvent.KEYCODE_W)
            {
                // Keyboard keys act on release. W, X, A and D set the left stick to ±40 and start
                // control; E, Z, Q and C set one axis back to 0 and call checkControl. Example: W
                // then A gives left (-40, -40); a following E gives (-40, 0).
                leftY = -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            }
            else if(keyCode == KeyEvent.KEYCODE_E)
            {
                leftY = 0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_X)
            {
                leftY = 40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            }
            else if(keyCode == KeyEvent.KEYCODE_Z)
            {
                leftY = 0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_A)
            {
                leftX = -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            }
            else if(keyCode == KeyEvent.KEYCODE_Q)
            {
                leftX = 0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_D)
            {
                leftX = 40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            }
            else if(keyCode == KeyEvent.KEYCODE_C)
            {
                leftX = 0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_J)
            {
                // The right stick uses J/H for Y (-40/+40) with N or R resetting it, and Y/U for X
                // with T or F resetting it.
                rightY = -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            }
            else if(keyCode == KeyEvent.KEYCODE_N)
            {
                rightY = 0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_H)
            {
                rightY = 40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            }
            else if(keyCode == KeyEvent.KEYCODE_R)
            {
                rightY = 0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_Y)
            {
                rightX = -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            }
            else if(keyCode == KeyEvent.KEYCODE_T)
            {
                rightX = 0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_U)
            {
                rightX = 40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            }
            else if(keyCode == KeyEvent.KEYCODE_F)
            {
                rightX = 0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_I) // video record
            {
                if (button_record.isSelected()) {
                    button_record.setSelected(false);
                    isRecord = false;
                    VideoController.getInstance().onVideoRecordEnd();
                }
                else
                    mSaveHandler.sendEmptyMessage(0);
            }
            else if(keyCode == KeyEvent.KEYCODE_K) // photo
            {
                onPressPhoto();
            }
            else if(keyCode == KeyEvent.KEYCODE_G) // takeoff / landing
            {
                // G toggles take-off and landing only in flight mode; drive mode ignores it.
                if (DroneStatus.getInstance().isFlightMode()) {
                    if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                        DroneController.getInstance().sendTakeoff();
                    } else {
                        DroneController.getInstance().sendLanding();
                    }
                }
            }
            else if(keyCode == KeyEvent.KEYCODE_V) // emergency stop
            {
                // V triggers the emergency stop through GamepadController.
                GamepadController.getInstance().buttonEMStop();
            }
        }

        // Keyboard keys, mapped or not, also go on to the default key-up handling.
        return super.onKeyUp(keyCode, event);
    }

    public void onStartProgress() {
        // Posts message 0 so the indicator starts on the UI thread, whichever thread calls.
        handlerProgress.sendEmptyMessage(0);
    }

    public void onStopProgress() {
        // Posts message 1 to stop the indicator. onPetroneConnected, onPetroneDisconnected,
        // onPetroneFPVConnectionError and a successful startFPV use this.
        handlerProgress.sendEmptyMessage(1);
    }
}
