/*
 * Shows the live FPV frame in two side-by-side image views and turns on-screen buttons, joystick
 * motion, gamepad and keyboard key-ups and serial commands into calls on the shared singletons
 * GamepadController, DroneController and VideoController. onCreate registers this activity with
 * DroneStatus, DroneController, CC2531SerialController and an InputDeviceConnector. It starts a 33
 * ms timer that pushes stick values to the drone, and it schedules startFPV after a delay so the
 * video link can come up first. Status and mode callbacks from DroneStatus start or stop the video
 * and time play sessions, whose length is posted to a server. onDestroy releases these listeners,
 * cancels the timer and drops any pending delayed runnables.
 */
package co.kr.welletia.petrone;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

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
import co.kr.welletia.common.controller.SerialControllerListener;
import co.kr.welletia.common.controller.VideoController;
import co.kr.welletia.common.controller.iPetroneConnectionListener;
import co.kr.welletia.common.controller.iPetroneFPVListener;
import co.kr.welletia.common.view.PetroneQuestion;
import co.kr.welletia.common.view.PetroneSimpleTrim;
import co.kr.welletia.common.view.ViewPetroneBLEDevice;
import co.kr.welletia.common.view.ViewPetroneFPVManual;
import co.kr.welletia.common.view.ViewPetroneModeBLE;
import co.kr.welletia.common.view.ViewPetroneModeFPV;
import co.kr.welletia.common.view.ViewProgressIndicator;
import co.kr.welletia.common.view.iPetroneSettingChangeListener;
import co.kr.welletia.common.view.iPetroneStatusSubListener;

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
 * Implements six listener interfaces so one object receives connection, status, setting, video,
 * input-device and serial events; the singletons hold a reference to it until onDestroy releases
 * them.
 */
public class VRActivity extends Activity implements iPetroneConnectionListener, iPetroneStatusSubListener,
        iPetroneSettingChangeListener, iPetroneFPVListener, ControllerListener, SerialControllerListener {

    /**
     * Holds the running instance from onCreate until onDestroy sets it back to null, so code that
     * reads it must handle null.
     */
    public static Activity activity;

    private static final String TAG = VRActivity.class.getName();

    ImageView viewLeft;
    ImageView viewRight;
    ImageButton button_close;
    ImageButton button_photo;
    ImageButton button_record;

    ViewProgressIndicator frameProgress;
    PetroneSimpleTrim trimView;

    private InputDeviceConnector connector;

    /**
     * Keyboard stick state kept between key-ups, so changing one axis keeps the others; the
     * keyboard handler only ever stores -40, 0 or 40 here. The joystick handler uses local floats
     * with the same names and leaves these fields untouched.
     */
    private int leftX = 0;
    private int leftY = 0;
    private int rightX = 0;
    private int rightY = 0;

    /**
     * Created once in onCreate; onCloseSoloPlay cancels it and nulls it, and onDestroy cancels it
     * if it is still set.
     */
    private Timer mTimer = null;
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Bound to the main thread's looper because the activity is built there, so updateFrame can
     * post here from any thread. The views hold bitmapFPV by reference, so invalidate redraws
     * whatever that bitmap holds right now.
     */
    public Handler mImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            viewLeft.invalidate();
            viewRight.invalidate();
        }
    };

    /**
     * Runs when the video link reports it is ready: it rebinds both views to the current bitmapFPV
     * and makes them visible again after stopFPV hid them.
     */
    public Handler mImageUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            viewLeft.setImageBitmap(VideoController.getInstance().bitmapFPV);
            viewRight.setImageBitmap(VideoController.getInstance().bitmapFPV);

            viewLeft.setVisibility(View.VISIBLE);
            viewRight.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Re-registers on every resume so this activity takes the singleton's connection callbacks
     * back after another screen has set its own listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "||||||||| VRActivity.onResume()");

        DroneController.getInstance().setPetroneConnectionListener(this);

    }

    /**
     * Mirrors the record button's selected state; each start path sets it to true and each stop
     * path sets it to false.
     */
    boolean isRecord = false;
    public Handler mSaveHandler = new Handler() {       // 동영상 녹화 시작
        @Override
        public void handleMessage(Message msg) {
            // Recording starts before the button is marked selected; every toggle path reads
            // button_record.isSelected() to decide between start and end, so that selection is the
            // record flag.
            VideoController.getInstance().onVideoRecordStart();
            isRecord = true;
            button_record.setSelected(true);
        }
    };


    /**
     * Shared by the three screen buttons and by the OK button of the disconnection dialog; the
     * hover state gives press feedback on down and clears on up.
     */
    public View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);
                    // The action fires only if the finger lifts inside the view's own bounds, so
                    // dragging off the button cancels it. For example, on a 100 px wide button,
                    // lifting at x=120 does nothing.
                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {
                        switch (v.getId()) {
                            case R.id.button_vr_back:
                                onCloseSoloPlay();
                                break;
                            // Both branches first disconnect and remove the dialog. When no link
                            // exists, a new attempt starts: BLE mode opens the device list, and
                            // any other mode asks NetworkManager to connect.
                            case R.id.button_question_ok:
                                if (DroneController.getInstance().isConnected())
                                    onUnpairing(v);
                                else {
                                    onUnpairing(v);
                                    if (DroneController.getInstance().isBluetooth()) {
                                        onShowBLEDeviceList();
                                    } else {
                                        NetworkManager.getInstance().startConnect();
                                    }
                                }
                                break;
                            // Selected means recording, so a press ends the recording. Starting
                            // goes through mSaveHandler, which marks the button selected after
                            // recording begins.
                            case R.id.button_vr_video:
                                if (v.isSelected()) {
                                    v.setSelected(false);
                                    isRecord = false;
                                    VideoController.getInstance().onVideoRecordEnd();
                                } else
                                    mSaveHandler.sendEmptyMessage(0);
                                break;
                            case R.id.button_vr_photo:
                                onPressPhoto();
                                break;
                        }
                    }
                }
            }
            // Returning true for ACTION_DOWN is needed for Android to deliver the matching
            // ACTION_UP to this listener.
            return true;
        }
    };

    /**
     * Last turnover flag reported by UpdatePetroneTurnover.
     */
    boolean isTurnover = false;

    /**
     * Last status seen by UpdatePetroneStatus; it starts at 0, so the first call in onCreate
     * counts as a change for any status other than 0.
     */
    int petroneStatus = 0;

    /**
     * Last mode seen by UpdatePetroneMode; its previous value decides whether the video is started
     * or stopped.
     */
    private int droneMode = 0;

    /**
     * Start of the current play session in milliseconds; 0 means no session clock is running.
     */
    long mPetroneStarttime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vr);

        Window window = this.getWindow();
        // Keeps the display awake while this screen is showing, because flying or driving gives no
        // touch input to hold it awake.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d(TAG, "||||||||| VRActivity.onCreate()");

        activity = this;

        viewLeft = (ImageView) findViewById(R.id.view_vr_fpv_left);
        viewRight = (ImageView) findViewById(R.id.view_vr_fpv_right);

        DroneStatus.getInstance().setPetroneStatusSubListener(this);

        button_close = (ImageButton) findViewById(R.id.button_vr_back);
        button_record = (ImageButton) findViewById(R.id.button_vr_video);
        button_photo = (ImageButton) findViewById(R.id.button_vr_photo);

        button_close.setOnTouchListener(mTouchListener);
        button_record.setOnTouchListener(mTouchListener);
        button_photo.setOnTouchListener(mTouchListener);

        frameProgress = (ViewProgressIndicator) findViewById(R.id.vr_progress);

        DroneController.getInstance().setPetroneConnectionListener(this);
        // Zeroes the shared stick values so positions left over from an earlier screen are not
        // sent by the timer below.
        GamepadController.getInstance().setControl(0, 0, 0, 0);
        CC2531SerialController.getInstance().setPetroneSerialListener(this);
        // The connector reports gamepads and keyboards to this activity through
        // onControllerConnect, onControllerChange and onControllerDisconnect.
        connector = new InputDeviceConnector(getApplicationContext(), this);
        connector.startDetectingDevices();

        // Ticks every 33 ms, about 30 times a second, on the Timer's own thread rather than the UI
        // thread. UpdatePress runs on every tick, but sendControl is skipped while the current
        // flight or drive status is Ready, so stick values reach the drone only when it is active.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    GamepadController.getInstance().UpdatePress();
                    if (DroneStatus.getInstance().isFlightMode()) {
                        if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
                            return;
                    } else {
                        if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady)
                            return;
                    }
                    GamepadController.getInstance().sendControl();
                }
            }, 0, 33);
        }

        // If the video is not connected yet, it connects first and waits 3000 ms; if it is already
        // connected, it waits 2000 ms. startFPV retries on its own while the link is still down.
        if (DroneStatus.getInstance().isFPVMode()) {
            if (!VideoController.getInstance().isConnected()) {
                VideoController.getInstance().onConnect();
                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFPV();
                    }
                }, 3000);
            } else {
                mDelayHandler.postDelayed(new Runnable() {
                    @Override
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

        // Seeds the status tracking with the current status. Because petroneStatus starts at 0, a
        // drone that is already active (status above 1) starts the play clock right away.
        if (DroneStatus.getInstance().isFlightMode())
            UpdatePetroneStatus(DroneStatus.DroneFlightStatus.toInt(DroneStatus.getInstance().getFlightStatus()));
        else
            UpdatePetroneStatus(DroneStatus.DroneDriveStatus.toInt(DroneStatus.getInstance().getDriveStatus()));

        trimView = (PetroneSimpleTrim) findViewById(R.id.view_petrone_simple);



    }

    /**
     * Returns false for every key, so key-down is never consumed; every action in this activity
     * happens in onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            default:
                return false;
        }
    }

    /**
     * While in FPV mode with no video link, it reposts itself every 2000 ms with no retry limit
     * until the link is up or onDestroy clears mDelayHandler. The FPV listener is registered only
     * once the link is up, so frame callbacks arrive only after that.
     */
    private void startFPV() {
        if (DroneStatus.getInstance().isFPVMode()) {
            if (VideoController.getInstance().isConnected()) {
                viewLeft.setImageBitmap(VideoController.getInstance().bitmapFPV);
                viewRight.setImageBitmap(VideoController.getInstance().bitmapFPV);

                button_record.setVisibility(View.VISIBLE);
                button_photo.setVisibility(View.VISIBLE);

                VideoController.getInstance().setFPVListener(this);
            } else {
                mDelayHandler.postDelayed(new Runnable() {
                    @Override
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
     * Only hides and clears the views and leaves the video link open; callers that need a
     * disconnect call VideoController.onDisconnect themselves.
     */
    private void stopFPV() {
        viewLeft.setVisibility(View.INVISIBLE);
        viewRight.setVisibility(View.INVISIBLE);

        viewLeft.setImageBitmap(null);
        viewRight.setImageBitmap(null);
    }

    /**
     * The highlight is set and cleared within one call on the UI thread. The returned path goes
     * straight to the gallery step, which ignores null.
     */
    public void onPressPhoto() {

        button_photo.setSelected(true);
        String filepath = VideoController.getInstance().onTakePhoto();
        addImageToGallery(filepath);
        button_photo.setSelected(false);
    }

    public void addImageToGallery(final String filePath) {       // 사진 찍을 경우 갤러리에 등록

        // No MediaStore row is inserted when onTakePhoto returns null. Otherwise the row points
        // DATA at the saved file and records the current time as the capture time.
        if (filePath != null) {

            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.DATA, filePath);

            getBaseContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * Undoes the registrations made in onCreate. Clearing mDelayHandler stops any pending startFPV
     * or reconnect runnable from running against views that are being destroyed.
     */
    @Override
    protected void onDestroy() {

        stopFPV();

        CC2531SerialController.getInstance().setPetroneSerialListener(null);
        connector.stopDetectingDevices();

        DroneStatus.getInstance().releasePetroneStatusSubListener(this);

        VideoController.getInstance().setFPVListener(null);
        DroneController.getInstance().releasePetroneConnectionListener(this);
        if (mTimer != null) mTimer.cancel();
        mDelayHandler.removeCallbacksAndMessages(null);

        activity = null;

        super.onDestroy();
    }

    /**
     * The overlay is set as the BLE listener before the scan starts, so scan results reach it from
     * the first device found.
     */
    private void onShowBLEDeviceList() {
        ViewPetroneBLEDevice bleDevice = new ViewPetroneBLEDevice(getBaseContext());
        addContentView(bleDevice, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        PetroneBleManager.getInstance().setPetroneBLEListener(bleDevice);
        PetroneBleManager.getInstance().onStartScan();
    }

    /**
     * Cancels the timer before zeroing the sticks, so no later tick can resend the old values.
     * Nulling mTimer turns the later cancel in onDestroy into a no-op.
     */
    private void onCloseSoloPlay() {

        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();

            mTimer = null;
        }

        GamepadController.getInstance().setControl(0, 0, 0, 0);
        finish();
    }

    /**
     * The view must sit directly inside an overlay added with addContentView, such as the OK
     * button in PetroneQuestion. That overlay, which is v's parent, is removed from its own
     * parent.
     */
    private void onUnpairing(View v) {
        DroneController.getInstance().onDisconnect();

        ViewGroup parent = (ViewGroup) v.getParent().getParent();
        parent.removeView((View) v.getParent());
    }

    // iPetroneConnectionListener
    @Override
    public void onPetroneConnected() {

        // Acts only when the link is really up. BLE shows the BLE mode view. Any other link shows
        // the FPV mode view and opens the video link 2000 ms later.
        if (DroneController.getInstance().isConnected()) {

            if (DroneController.getInstance().isBluetooth()) {
                ViewPetroneModeBLE modeBle = new ViewPetroneModeBLE(getBaseContext());
                addContentView(modeBle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            } else {
                ViewPetroneModeFPV modeFPV = new ViewPetroneModeFPV(getBaseContext());
                addContentView(modeFPV, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        VideoController.getInstance().onConnect();
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onPetroneDisconnected() {
        // Calls onDisconnect again to tear the link down on this side as well. Video is stopped
        // only for non-BLE links, because only those carry FPV.
        DroneController.getInstance().onDisconnect();

        if (!DroneController.getInstance().isBluetooth()) {
            stopFPV();
            VideoController.getInstance().onDisconnect();
        }

        // The dialog's OK button uses mTouchListener, so the button_question_ok case there decides
        // whether to reconnect.
        PetroneQuestion question = new PetroneQuestion(getBaseContext());
        addContentView(question, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        question.setMessage(R.string.messageDisconnection);
        question.setOKTouchListener(mTouchListener);
    }

    /**
     * Covers the whole screen with a manual view when the video link reports an error.
     */
    @Override
    public void onPetroneFPVConnectionError() {
        ViewPetroneFPVManual alert = new ViewPetroneFPVManual(getBaseContext());
        addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Main-thread handler for every delayed runnable here. Field initializers run before onCreate,
     * so it already exists when onCreate posts to it despite being declared further down.
     */
    Handler mDelayHandler = new Handler();

    @Override
    public void UpdatePetroneStatus(int status) {

        // A change into any status above 1 starts the play clock when none runs and uid is above 0.
        // A change to 1 or below reports the whole seconds since then. For example, 2500 ms sends
        // 2. Under 1000 ms sends nothing and leaves the start time as it is.
        if (petroneStatus != status) {
            petroneStatus = status;

            // 상태가 바뀌면 플레이 시작 시각을 기록하고, 멈추면 경과 시간(초)을 서버에 전송
            if (DroneStatus.getInstance().isFlightMode()) {
                // The flight and drive branches differ only in the endpoint chosen and in which
                // DroneStatus counter grows.
                if (status > 1) {
                    if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime == 0) {
                        mPetroneStarttime = System.currentTimeMillis();
                    }
                } else {
                    if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime > 0) {
                        long eltime = System.currentTimeMillis() - mPetroneStarttime;
                        // Integer division drops the leftover milliseconds. For example, 61900 ms
                        // sends 61, and the extra 900 ms are lost when the clock resets.
                        int sendtime = (int) (eltime / 1000);
                        if (sendtime > 0) {
                            onUpdatePlayTime(true, sendtime);
                            // The local total grows at once, whether or not the asynchronous POST
                            // later succeeds.
                            DroneStatus.getInstance().onlineFlightTime += sendtime;
                            mPetroneStarttime = 0;
                        }
                    }
                }
            } else {
                if (status > 1) {
                    if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime == 0) {
                        mPetroneStarttime = System.currentTimeMillis();
                    }
                } else {
                    if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime > 0) {
                        long eltime = System.currentTimeMillis() - mPetroneStarttime;
                        int sendtime = (int) (eltime / 1000);
                        if (sendtime > 0) {
                            onUpdatePlayTime(false, sendtime);
                            // Same as the flight case, but it adds to the drive total and posts to
                            // the drive endpoint.
                            DroneStatus.getInstance().onlineDriveTime += sendtime;
                            mPetroneStarttime = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts uid and time as form parameters. The URL template passes through AddressSetting.map,
     * and its %s becomes flight or drive. A new client is built for each call, and the request
     * runs asynchronously, so this method returns before any reply.
     */
    public void onUpdatePlayTime(boolean isFlight, int time) {

        RequestParams params = new RequestParams();
        params.put("uid", DroneStatus.getInstance().uid);
        params.put("time", time);

        String urlString = String.format(AddressSetting.map("http://203.0.113.10:8000/petrone/%s"), isFlight ? "flight" : "drive");

        AsyncHttpClient client = new AsyncHttpClient();
        client.setEnableRedirects(true);

        client.post(urlString, params, new AsyncHttpResponseHandler() {
            // Async 방식 Success, Failure
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String strJson = new String(responseBody);

                // Bodies of five characters or fewer are not parsed. A body that is not JSON or
                // lacks an integer result is caught and ignored, and a failed request does nothing
                // here.
                if (strJson != null && strJson.length() > 5) {
                    try {
                        JSONObject object = new JSONObject(strJson);
                        int result = object.getInt("result");
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { }
        });
    }

    @Override
    public void UpdatePetroneFirmware(int main, int sub, String mainURL, String subURL) {

    }

    /**
     * Compares the previous mode with the current FPV flag of DroneStatus rather than the
     * argument. For example, if droneMode was DroneModeFlightFPV and isFPVMode() is now false, the
     * video stops; if the previous mode was not FPV and isFPVMode() is now true, startFPV runs.
     */
    @Override
    public void UpdatePetroneMode(int mode) {

        if (droneMode != mode) {

            if (droneMode == DroneStatus.DroneModeFlightFPV || droneMode == DroneStatus.DroneModeDriveFPV) {
                if (!DroneStatus.getInstance().isFPVMode()) {
                    stopFPV();
                }
            } else {
                if (DroneStatus.getInstance().isFPVMode()) {
                    startFPV();
                }
            }

            droneMode = mode;

            // After a mode switch into a Ready status, the shared sticks are zeroed so old
            // positions are not sent when the drone becomes active again.
            if (DroneStatus.getInstance().isFlightMode()) {
                if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
                    GamepadController.getInstance().setControl(0, 0, 0, 0);
            } else {
                if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady)
                    GamepadController.getInstance().setControl(0, 0, 0, 0);
            }
        }
    }

    @Override
    public void UpdatePetroneTurnover(boolean isTurnover) {

        if (this.isTurnover != isTurnover) this.isTurnover = isTurnover;
    }


    @Override
    public void UpdatePetroneAbsolute(boolean isAbsolute) {

    }

    @Override
    public void RecvPetroneIR(byte[] irdata) {
    }

    @Override
    public void changeControlMode() {
    }

    @Override
    public void changeControlMethod() {

    }

    /**
     * Reconnects the video 2000 ms after dropping it. Only mImageUpdateHandler makes the views
     * visible again, so they stay hidden until connectionCompleteFPV arrives.
     */
    @Override
    public void changeVideoMode() {
        if (DroneStatus.getInstance().isFPVMode()) {
            stopFPV();

            VideoController.getInstance().onDisconnect();
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VideoController.getInstance().onConnect();
                }
            }, 2000);

        }
    }

    /**
     * Posts instead of invalidating the views directly, so the caller may be on a non-UI thread.
     */
    @Override
    public void updateFrame() {

        mImageHandler.sendEmptyMessage(0);
    }

    @Override
    public void connectionCompleteFPV() {
        mImageUpdateHandler.sendEmptyMessage(0);
    }

    @Override
    public void onControllerChange(DeviceController device) {
        Log.v("PETRONE", "CONTROLLER CHANGED");
    }

    /**
     * Logs the input type of each device the connector currently lists, not just the one passed
     * in.
     */
    @Override
    public void onControllerConnect(DeviceController device) {
        Log.v("PETRONE", "CONTROLLER CONNECT");
        DeviceController[] controllers = connector.getConnectedDevicesList();
        for (int i = 0; i < controllers.length; i++) {
            if (controllers[i].getType() == DeviceInputType.GAMEPAD) {
                Log.v("PETRONE", "GAMEPAD CONNECT");
            } else if (controllers[i].getType() == DeviceInputType.KEYBOARD) {
                Log.v("PETRONE", "KEYBOARD CONNECT");
            }
        }
    }

    @Override
    public void onControllerDisconnect(int controllerId) {
        Log.v("PETRONE", "CONTROLLER DISCONNECT");
    }

    /**
     * Same record toggle as the on-screen button, driven by a serial command.
     */
    @Override
    public void sendRecordSerial() {
        if (button_record.isSelected()) {
            button_record.setSelected(false);
            isRecord = false;
            VideoController.getInstance().onVideoRecordEnd();
        } else
            mSaveHandler.sendEmptyMessage(0);
    }

    @Override
    public void sendPhotoSerial() {
        onPressPhoto();
    }

    /**
     * Acts only in flight mode: Ready sends takeoff and any other status sends landing. In drive
     * mode the command does nothing.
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
     * Serial emergency stop goes through GamepadController, while gamepad key-ups call
     * DroneController.sendEMStop directly.
     */
    @Override
    public void sendEmStopSerial() {
        GamepadController.getInstance().buttonEMStop();
    }

    /**
     * Ignores events that are not from a joystick or have no device. The left stick is AXIS_X and
     * AXIS_Y. For the right stick, vendor 1118 uses AXIS_RX and AXIS_RY, and all others use AXIS_Z
     * and AXIS_RZ.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK || event.getDevice() == null)
            return super.onGenericMotionEvent(event);
        float leftX = event.getAxisValue(MotionEvent.AXIS_X);
        float leftY = event.getAxisValue(MotionEvent.AXIS_Y);
        float rightX = 0f;
        float rightY = 0f;
        switch (event.getDevice().getVendorId()) {
            case 1118:
                rightX = event.getAxisValue(MotionEvent.AXIS_RX);
                rightY = event.getAxisValue(MotionEvent.AXIS_RY);
                break;
            case 1356:
                rightX = event.getAxisValue(MotionEvent.AXIS_Z);
                rightY = event.getAxisValue(MotionEvent.AXIS_RZ);
                break;
            default:
                rightX = event.getAxisValue(MotionEvent.AXIS_Z);
                rightY = event.getAxisValue(MotionEvent.AXIS_RZ);
                break;
        }
        // Dead zone and scale: values with magnitude under 0.1 become 0, and the rest are
        // multiplied by 140. For example, 0.05 becomes 0, 0.5 becomes 70 and -1.0 becomes -140.
        if (Math.abs(leftX) < 0.1f)
            leftX = 0f;
        else
            leftX *= 140;
        if (Math.abs(leftY) < 0.1f)
            leftY = 0f;
        else
            leftY *= 140;
        if (Math.abs(rightX) < 0.1f)
            rightX = 0f;
        else
            rightX *= 140;
        if (Math.abs(rightY) < 0.1f)
            rightY = 0f;
        else
            rightY *= 140;

        GamepadController.getInstance().setLeftPos(leftX, leftY);
        if (DroneStatus.getInstance().isFlightMode()) {
            GamepadController.getInstance().setLeftPos(leftX, leftY);
            GamepadController.getInstance().setRightPos(rightX, rightY);
        } else {
            GamepadController.getInstance().setLeftPos(leftX, leftY);
            GamepadController.getInstance().setRightPos(rightX, rightY);
        }

        Log.v("PAD CONTROLLER", leftX + "," + leftY + "," + rightX + "," + rightY);
        // Returns the superclass result, so this handler does not itself mark the motion event as
        // consumed.
        return super.onGenericMotionEvent(event);
    }

    /**
     * Key-ups from gamepads with a real device id are mapped by vendor id and consumed. Events
     * with device id -1 fall through to super without any action. Any other source goes through
     * the keyboard mapping below.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
            if (event.getDeviceId() != -1) {
                int vid = event.getDevice().getVendorId();

                if (vid == 1118) {   // Microsoft
                    // The shoulder button toggles takeoff and landing in flight mode, or drive
                    // start and stop in drive mode, according to whether the status is Ready. R1
                    // is emergency stop, Y takes a photo and Z toggles recording.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BUTTON_L1:
                            if (DroneStatus.getInstance().isFlightMode()) {
                                if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
                                    DroneController.getInstance().sendTakeoff();
                                else
                                    DroneController.getInstance().sendLanding();
                            } else {
                                if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady)
                                    DroneController.getInstance().sendDriveStart();
                                else
                                    DroneController.getInstance().sendDriveStop();
                            }
                            break;
                        case KeyEvent.KEYCODE_BUTTON_R1:
                            DroneController.getInstance().sendEMStop();
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            onPressPhoto();
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Z:
                            if (button_record.isSelected()) {
                                button_record.setSelected(false);
                                isRecord = false;
                                VideoController.getInstance().onVideoRecordEnd();
                            } else
                                mSaveHandler.sendEmptyMessage(0);
                            break;
                        default:
                            break;
                    }
                } else if (vid == 1356) {
                    // Same actions as the branch above, but takeoff is on L2 and emergency stop is
                    // on R2.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BUTTON_L2:
                            if (DroneStatus.getInstance().isFlightMode()) {
                                if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
                                    DroneController.getInstance().sendTakeoff();
                                else
                                    DroneController.getInstance().sendLanding();
                            } else {
                                if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady)
                                    DroneController.getInstance().sendDriveStart();
                                else
                                    DroneController.getInstance().sendDriveStop();
                            }
                            break;
                        case KeyEvent.KEYCODE_BUTTON_R2:
                            DroneController.getInstance().sendEMStop();
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            onPressPhoto();
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Z:
                            if (button_record.isSelected()) {
                                button_record.setSelected(false);
                                isRecord = false;
                                VideoController.getInstance().onVideoRecordEnd();
                            } else
                                mSaveHandler.sendEmptyMessage(0);
                            break;
                        default:
                            break;
                    }
                } else {
                    // START toggles takeoff or drive, SELECT is emergency stop, L1 takes a photo
                    // and R1 toggles recording.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BUTTON_START:
                            if (DroneStatus.getInstance().isFlightMode()) {
                                if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
                                    DroneController.getInstance().sendTakeoff();
                                else
                                    DroneController.getInstance().sendLanding();
                            } else {
                                if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady)
                                    DroneController.getInstance().sendDriveStart();
                                else
                                    DroneController.getInstance().sendDriveStop();
                            }
                            break;
                        case KeyEvent.KEYCODE_BUTTON_SELECT:
                            DroneController.getInstance().sendEMStop();
                            break;
                        case KeyEvent.KEYCODE_BUTTON_L1:
                            onPressPhoto();
                            break;
                        case KeyEvent.KEYCODE_BUTTON_R1:
                            if (button_record.isSelected()) {
                                button_record.setSelected(false);
                                isRecord = false;
                                VideoController.getInstance().onVideoRecordEnd();
                            } else
                                mSaveHandler.sendEmptyMessage(0);
                            break;
                        default:
                            break;
                    }
                }
                // 게임패드 버튼은 항상 소비됨
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_W) {
            leftY = -40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setLeftPos(leftX, leftY);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_E) {
            leftY = 0;
            GamepadController.getInstance().setLeftPos(leftX, leftY);
            GamepadController.getInstance().checkControl();
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_X) {
            leftY = 40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setLeftPos(leftX, leftY);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_Z) {
            leftY = 0;
            GamepadController.getInstance().setLeftPos(leftX, leftY);
            GamepadController.getInstance().checkControl();
        } else if (keyCode == KeyEvent.KEYCODE_A) {
            leftX = -40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setLeftPos(leftX, leftY);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_Q) {
            leftX = 0;
            GamepadController.getInstance().setLeftPos(leftX, leftY);
            GamepadController.getInstance().checkControl();
        } else if (keyCode == KeyEvent.KEYCODE_D) {
            leftX = 40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setLeftPos(leftX, leftY);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_C) {
            leftX = 0;
            GamepadController.getInstance().setLeftPos(leftX, leftY);
            GamepadController.getInstance().checkControl();
        } else if (keyCode == KeyEvent.KEYCODE_J) {
            rightY = -40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setRightPos(rightX, rightY);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_N) {
            rightY = 0;
            GamepadController.getInstance().setRightPos(rightX, rightY);
            GamepadController.getInstance().checkControl();
        } else if (keyCode == KeyEvent.KEYCODE_H) {
            rightY = 40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setRightPos(rightX, rightY);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_R) {
            rightY = 0;
            GamepadController.getInstance().setRightPos(rightX, rightY);
            GamepadController.getInstance().checkControl();
        } else if (keyCode == KeyEvent.KEYCODE_Y) {
            rightX = -40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setRightPos(rightX, rightY);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_T) {
            rightX = 0;
            GamepadController.getInstance().setRightPos(rightX, rightY);
            GamepadController.getInstance().checkControl();
        } else if (keyCode == KeyEvent.KEYCODE_U) {
            rightX = 40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setRightPos(rightX, rightY);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_F) {
            rightX = 0;
            GamepadController.getInstance().setRightPos(rightX, rightY);
            GamepadController.getInstance().checkControl();
        } else if (keyCode == KeyEvent.KEYCODE_I) {
            if (button_record.isSelected()) {
                button_record.setSelected(false);
                isRecord = false;
                VideoController.getInstance().onVideoRecordEnd();
            } else
                mSaveHandler.sendEmptyMessage(0);
        } else if (keyCode == KeyEvent.KEYCODE_K) {
            onPressPhoto();
        } else if (keyCode == KeyEvent.KEYCODE_G) {
            if (DroneStatus.getInstance().isFlightMode()) {
                if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
                    DroneController.getInstance().sendTakeoff();
                else
                    DroneController.getInstance().sendLanding();
            }
        } else if (keyCode == KeyEvent.KEYCODE_V) {
            GamepadController.getInstance().buttonEMStop();
        }
        return super.onKeyUp(keyCode, event);
    }
}
