/*
 * Runs a drone control screen where spoken phrases, on-screen buttons, a gamepad or keyboard, and
 * a serial controller all steer one drone through shared controller singletons. Speech results are
 * mapped to command keys by SettingController. Takeoff and landing are sent at once. Movement
 * commands become timed stick values, which a 33 ms timer task feeds to GamepadController while
 * the drone is active. Status, mode and connection callbacks from DroneStatus, DroneController and
 * VideoController update the takeoff label, the quick menu, FPV video and full-screen overlays
 * added with addContentView. onCreate registers the listeners and starts the timer, onResume
 * registers some of them again, and onDestroy releases them; the voice command fields are shared
 * between the recognizer callbacks and the timer thread.
 */
package co.kr.welletia.petrone;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import co.kr.welletia.common.controller.SettingTrim;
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
import co.kr.welletia.common.view.ViewVoiceListen;
import co.kr.welletia.common.view.ViewVoiceRegist;
import co.kr.welletia.common.view.iPetroneQuickListener;
import co.kr.welletia.common.view.iPetroneQuickSettingListener;
import co.kr.welletia.common.view.iPetroneSettingChangeListener;
import co.kr.welletia.common.view.iPetroneStatusSubListener;
import co.kr.welletia.common.view.iPetroneTopmenuListener;
import co.kr.welletia.common.view.iPetroneVoiceRegistListener;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every listener interface it registers with the singletons, so speech, menu,
 * connection, status, settings, video, input-device and serial callbacks all land in this class;
 * video frame callbacks are passed through Handlers before they touch views.
 */
public class VoiceActivity extends Activity implements RecognitionListener, iPetroneVoiceRegistListener, iPetroneQuickListener, iPetroneQuickSettingListener, iPetroneTopmenuListener, iPetroneConnectionListener, iPetroneStatusSubListener, iPetroneSettingChangeListener, iPetroneFPVListener, ControllerListener, SerialControllerListener {

    private static final String TAG = SoloActivity.class.getName();

    /**
     * Holds the instance from onCreate until its onDestroy sets it back to null.
     */
    public static Activity activity = null;
    private SpeechRecognizer speechRecognizer;
    /**
     * Built once in onCreate and reused by every startListening call, with the free-form language
     * model and the device's default locale.
     */
    Intent recognizerIntent;
    ImageButton voiceStart;
    ViewVoiceListen voice;
    ViewVoiceRegist voiceRegist;
    ImageView image_turnover;
    TextView text_takeoff;

    private InputDeviceConnector connector;
    /**
     * Voice commands the timer can apply. The timer turns the current value into stick input on
     * each tick; NONE means no timed input.
     */
    enum enVoiceCommend {
        NONE, TAKE_OFF, LANDING, STOP, HOVER,UP, DOWN,FRONT, BACK, LEFT, RIGHT, TURN_LEFT, TURN_RIGHT
    }

    /**
     * Keyboard stick positions written by onKeyUp. They are kept between key events so that
     * changing one axis resends the other axis unchanged.
     */
    private int leftX = 0;
    private int leftY = 0;
    private int rightX = 0;
    private int rightY = 0;

    /**
     * Fixed-rate control loop. It is null after onCloseSoloPlay cancels it, so the null check in
     * onDestroy does not cancel it again.
     */
    private Timer mTimer = null;

    SettingTrim trim = null;
    private ReentrantLock lock = new ReentrantLock();

    ImageView imageFPV;
    ViewPetroneTop topMenu;
    ViewPetroneQuick quick;
    ViewPetroneLever lever;
    ImageButton button_close;
    ImageButton button_record;
    ImageButton button_photo;
    ImageButton button_takeoff;
    FrameLayout frameSelectDevice;
    ViewPetroneQuickSetting quickSetting;
    ViewPetroneBLEDevice bleDevice;
    PetroneQuestion question = null;
    ViewProgressIndicator frameProgress;
    TextView txtRoll;
    TextView txtPitch;
    PetroneSimpleTrim trimView;

    /**
     * Written by onResults on the main thread, then read and reset to NONE by the timer thread.
     */
    private enVoiceCommend commandVoice = enVoiceCommend.NONE;
    /**
     * Seconds left for the current voice command. Each accepted phrase sets it to 1.0, and each
     * timer tick subtracts deltaTime.
     */
    private float commandTimeRemain;
    /**
     * Seconds between the two latest ticks. It stays 0 on a command's first tick because prevTime
     * is 0 then.
     */
    private float deltaTime = 0;
    private long prevTime = 0;

    //region < Listener >

    public View.OnTouchListener mImageButtonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_DOWN only marks the view hovered; the action fires on ACTION_UP and only if
            // the finger lifts inside the view. For example, a 100-pixel-wide button accepts x
            // from 0 up to just under 100, so sliding off cancels. The listener returns true so it
            // receives the whole gesture.
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);
                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {
                        PetroneSoundManager.getInstance().playMenu();
                        switch (v.getId()) {
                            case R.id.button_voice: {
                                // Starts one recognition session. The listening view is shown by
                                // onReadyForSpeech, and the candidates arrive in onResults.
                                speechRecognizer.startListening(recognizerIntent);
                                break;
                            }
                        }
                    }
                }
            }
            return true;
        }
    };

    /**
     * Handled on the main thread that created it. updateFrame posts here so the video listener
     * never touches the view directly.
     */
    public Handler mImageHandler = new Handler() {

        public void handleMessage(Message msg) {
            imageFPV.invalidate();
        }
    };

    /**
     * Shows the video bitmap once the video link reports it is complete; connectionCompleteFPV
     * posts here.
     */
    public Handler mImageUpdateHandler = new Handler() {

        public void handleMessage(Message msg) {
            imageFPV.setImageBitmap(VideoController.getInstance().bitmapFPV);
            imageFPV.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Mirrors the record button's selected state. mSaveHandler sets it, and every path that ends a
     * recording clears it.
     */
    boolean isRecord = false;

    /**
     * Starts recording and selects the record button. The touch, serial and I-key paths post here
     * to start a recording; they end a recording inline.
     */
    public Handler mSaveHandler = new Handler() {
        public void handleMessage(Message msg) {
            VideoController.getInstance().onVideoRecordStart();
            isRecord = true;
            button_record.setSelected(true);
        }
    };

    /**
     * OK handler for the dialog built in onShowVoiceReset. It clears the stored recognition data,
     * reopens the registration view from a blank state, then closes the dialog and drops the
     * reference to it.
     */
    public View.OnTouchListener mResetListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);
                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {
                        SettingController.getInstance().resetRecognizedData();
                        voiceRegist.setVisibility(View.VISIBLE);
                        voiceRegist.onReset();
                        if(question != null){
                            question.onClose();
                            question = null;
                        }

                    }
                }
            }
            return true;
        }
    };

    /**
     * Shared handler for the screen buttons and for the OK button of the unpair and disconnection
     * dialogs, chosen by view id. It uses the same release-inside-bounds rule as
     * mImageButtonTouchListener.
     */
    public View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);
                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {

                        switch (v.getId()) {
                            // Both branches unpair and remove the dialog. With no drone connected,
                            // it also starts a new connection: a BLE scan overlay for Bluetooth, a
                            // network connect otherwise.
                            case R.id.button_question_ok:
                                if(DroneController.getInstance().isConnected()){
                                    onUnpairing(v);
                                }else{
                                    onUnpairing(v);
                                    if (DroneController.getInstance().isBluetooth()) onShowBLEDeviceList();
                                    else NetworkManager.getInstance().startConnect();
                                }

                                if(question != null){
                                    question.onClose();
                                    question = null;
                                }
                                break;
                            case R.id.button_voice_back:
                                PetroneSoundManager.getInstance().playCancel();
                                // Leaving is allowed only with lever motion off and the drone
                                // idle: flight status Ready in flight mode, drive status Ready
                                // otherwise. In any other state the press only plays the cancel
                                // sound.
                                if(!lever.isMotionON()){
                                    if(DroneStatus.getInstance().isFlightMode()){
                                        if(DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady){
                                            onCloseSoloPlay();
                                        }
                                    }else{
                                        if(DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady){
                                            onCloseSoloPlay();
                                        }
                                    }
                                }
                                break;
                            case R.id.button_voice_video:
                                // Toggles recording. A selected button ends the recording here; an
                                // unselected one starts it through mSaveHandler.
                                if (v.isSelected()) {
                                    v.setSelected(false);
                                    isRecord = false;
                                    VideoController.getInstance().onVideoRecordEnd();
                                } else mSaveHandler.sendEmptyMessage(0);
                                break;

                            case R.id.button_voice_photo:
                                onPressPhoto();
                                break;
                            case R.id.button_voice_takeoff:
                                // When DroneStatus reports reverse, takeoff is sent whatever the
                                // flight status. Otherwise Ready takes off, Flight turns lever
                                // motion off and lands, and any other status does nothing.
                                if (DroneStatus.getInstance().isFlightMode()) {
                                    if (DroneStatus.getInstance().isReverse())
                                        DroneController.getInstance().sendTakeoff();
                                    else {
                                        if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                                            DroneController.getInstance().sendTakeoff();
                                        } else if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusFlight) {
                                            if(lever.isMotionON()){
                                                lever.offMotion();
                                            }
                                            DroneController.getInstance().sendLanding();
                                        }
                                    }
                                } else {
                                    // Drive mode: Ready starts driving. Any other status turns
                                    // lever motion off first, then stops driving.
                                    if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
                                        DroneController.getInstance().sendDriveStart();
                                    } else{
                                        if(lever.isMotionON()){
                                            lever.offMotion();
                                        }
                                        DroneController.getInstance().sendDriveStop();
                                    }
                                }

                                break;

                            //region < 설정값 초기화 >
                            case R.id.button_voice_reset: onShowVoiceReset(); break;
                            //endregion
                            
                            //region < 디바이스 선택>
                            case R.id.button_voice_ble:
                                // Hides the device picker before opening the BLE list. The FPV
                                // path also shows the progress spinner, which onPetroneConnected
                                // or onPetroneFPVConnectionError stops.
                                frameSelectDevice.setVisibility(View.INVISIBLE);
                                onShowBLEDeviceList();
                                break;
                            case R.id.button_voice_fpv:
                                frameSelectDevice.setVisibility(View.INVISIBLE);
                                NetworkManager.getInstance().startConnect();
                                onStartProgress();
                                break;
                            //endregion
                        }
                    }
                }
            }
            return true;
        }
    };

    //endregion < > 리스너

    boolean isTurnover = false;
    /**
     * Last status value passed to UpdatePetroneStatus; it starts at 0. A status is handled only
     * when it differs from this value.
     */
    int petroneStatus = 0;
    /**
     * Mode seen by the previous UpdatePetroneMode call, used to detect moving into or out of an
     * FPV mode.
     */
    private int droneMode = 0;
    /**
     * Wall-clock start of the current active session in ms, or 0 when no session is being timed.
     */
    long mPetroneStarttime = 0;
    /**
     * Main-thread handler for delayed video steps. onDestroy removes everything pending, which
     * also ends the startFPV retry chain.
     */
    Handler mDelayHandler = new Handler();

    //region < Handler Progress >
    public Handler handlerProgress = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message with what 0 starts the progress indicator and 1 stops it. onStartProgress
            // and onStopProgress post here, so they can be called from any thread and the view is
            // still changed on the main thread.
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
    //endrgion

    //region < Life Cycle >
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "||||||||| SoloActivity.onResume()");

        // Re-registered on every resume, not only in onCreate, so these singletons report to this
        // screen each time it comes back to the foreground.
        topMenu.setTopmenuListener(this);
        DroneStatus.getInstance().setPetroneControlListener(topMenu);
        DroneController.getInstance().setPetroneConnectionListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice);

        // The recognizer is built on the application context and reports to this activity's
        // RecognitionListener methods; onDestroy destroys it.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
        speechRecognizer.setRecognitionListener(this);

        voiceStart = (ImageButton) findViewById(R.id.button_voice);

        voice = (ViewVoiceListen) findViewById(R.id.voice_listen);
        voiceRegist = (ViewVoiceRegist) findViewById(R.id.view_voice_regist);
        voiceRegist.setPetroneVoiceRegistListener(this);

        voiceStart.setOnTouchListener(mImageButtonTouchListener);
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());

        // Until voice phrases are registered, the registration view is visible. While it is
        // visible, onResults passes the top candidate to it instead of running commands.
        if( !SettingController.getInstance().isRecognizeComplete()){
            voiceRegist.setVisibility(View.VISIBLE);
        }

        activity = this;

        imageFPV = (ImageView) findViewById(R.id.view_voice_fpv);
        topMenu = (ViewPetroneTop) findViewById(R.id.view_voice_top);
        topMenu.setTopmenuListener(this);
        DroneStatus.getInstance().setPetroneControlListener(topMenu);
        DroneStatus.getInstance().setPetroneStatusSubListener(this);
        quick = (ViewPetroneQuick) findViewById(R.id.view_voice_quickmenu);
        quick.setQuickListener(this);
        lever = (ViewPetroneLever) findViewById(R.id.view_voice_controller);
        button_close = (ImageButton) findViewById(R.id.button_voice_back);
        button_record = (ImageButton) findViewById(R.id.button_voice_video);
        button_photo = (ImageButton) findViewById(R.id.button_voice_photo);
        button_takeoff = (ImageButton) findViewById(R.id.button_voice_takeoff);
        text_takeoff = (TextView) findViewById(R.id.text_voice_takeoff);
        image_turnover = (ImageView) findViewById(R.id.view_voice_turnover);

        button_close.setOnTouchListener(mTouchListener);
        button_record.setOnTouchListener(mTouchListener);
        button_photo.setOnTouchListener(mTouchListener);
        button_takeoff.setOnTouchListener(mTouchListener);

        frameSelectDevice = (FrameLayout) findViewById(R.id.view_voice_selectDevice);

        ImageButton btnSoloReset = (ImageButton) findViewById(R.id.button_voice_reset);
        btnSoloReset.setOnTouchListener(mTouchListener);

        ImageButton btnSoloBLE = (ImageButton) findViewById(R.id.button_voice_ble);
        btnSoloBLE.setOnTouchListener(mTouchListener);
        ImageButton btnSoloFPV = (ImageButton) findViewById(R.id.button_voice_fpv);
        btnSoloFPV.setOnTouchListener(mTouchListener);
        quickSetting = (ViewPetroneQuickSetting) findViewById(R.id.view_voice_quicksetting);
        quickSetting.setQuickSettingListener(this);

        bleDevice = (ViewPetroneBLEDevice) findViewById(R.id.view_voice_BLEList);

        frameProgress = (ViewProgressIndicator) findViewById(R.id.voice_progress);

        DroneController.getInstance().setPetroneConnectionListener(this);
        CC2531SerialController.getInstance().setPetroneSerialListener(this);

        // Detects gamepads and keyboards, with this activity as its ControllerListener; onDestroy
        // stops the detection.
        connector = new InputDeviceConnector(getApplicationContext(), this);
        connector.startDetectingDevices();

        // The null check keeps one timer per instance. The task runs on the timer's own thread
        // every 33 ms, about 30 times a second, and starts at once.
        if (mTimer == null) {
            mTimer = new Timer();
            // Sends control every 33 ms; an active voice command is applied as stick input until its time runs out
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Polled on every tick, even while the drone is idle, before any mode check.
                    GamepadController.getInstance().UpdatePress();

                    if (DroneStatus.getInstance().isFlightMode()) {

                        // No control is sent while the flight status is Ready, so voice movement
                        // only takes effect once the drone has left Ready.
                        if(DroneStatus.getInstance().getFlightStatus()!= DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
                        {
                            if (commandVoice!=enVoiceCommend.NONE) {
                                // On a command's first tick prevTime is 0, so deltaTime keeps its
                                // reset value of 0 and nothing is subtracted.
                                if (prevTime!=0)
                                    deltaTime = (System.currentTimeMillis() - prevTime) / 1000.0f;

                                // Example: starting at 1.0 s and losing about 0.033 s per tick, a
                                // command lasts roughly 30 ticks before it falls back to NONE.
                                commandTimeRemain -= deltaTime;
                                // The tick that expires the command still runs the switch below
                                // with NONE, which sets all-zero sticks.
                                if (commandTimeRemain<=0) commandVoice = enVoiceCommend.NONE;

                                prevTime = System.currentTimeMillis();


                                // Each tick starts from zero sticks and each command sets one
                                // axis. STOP, HOVER and NONE match no case, so they give neutral
                                // input.
                                int throttle = 0;
                                int yaw = 0;
                                int pitch = 0;
                                int roll = 0;

                                switch (commandVoice) {
                                    case UP:
                                        // UP maps to negative throttle and DOWN to positive. The
                                        // linear axes use 30 in size, and yaw uses 90 for a
                                        // stronger turn.
                                        throttle = -30;
                                        break;
                                    case DOWN:
                                        throttle = 30;
                                        break;
                                    case FRONT:
                                        pitch = -30;
                                        break;
                                    case BACK:
                                        pitch = 30;
                                        break;
                                    case LEFT:
                                        roll = -30;
                                        break;
                                    case RIGHT:
                                        roll = 30;
                                        break;
                                    case TURN_LEFT:
                                        yaw = -90;
                                        break;
                                    case TURN_RIGHT:
                                        yaw = 90;
                                        break;
                                }
                                // Overwrites whatever stick values were set before this tick while
                                // a command is being applied.
                                GamepadController.getInstance().setControl(throttle, yaw, pitch, roll);
                            }
                            else{
                                // With no command, the timing is cleared so the next command
                                // counts down from its own first tick.
                                prevTime = 0;
                                deltaTime = 0;
                            }

                            // Sent on every non-Ready tick and carries whatever GamepadController
                            // holds, whether it came from voice, gamepad or keyboard.
                            GamepadController.getInstance().sendControl();
                        }
                    } else {
                        // In drive mode voice commands are not applied here; control is forwarded
                        // only while the drive status is not Ready.
                        if(DroneStatus.getInstance().getDriveStatus()!= DroneStatus.DroneDriveStatus.DroneDriveStatusReady)
                        GamepadController.getInstance().sendControl();
                    }
                }
            }, 0, 33);
        }

        // FPV mode: if video is not connected yet, it connects and starts the display 3 s later;
        // otherwise it starts after 2 s. startFPV then retries every 2 s until the link is up.
        if(DroneStatus.getInstance().isFPVMode()){
            if (!VideoController.getInstance().isConnected()) {
                VideoController.getInstance().onConnect();
                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFPV();
                    }
                }, 3000);
            }else{
                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFPV();
                    }
                }, 2000);
            }
            button_record.setVisibility(View.VISIBLE);
            button_photo.setVisibility(View.VISIBLE);
        }else{
            button_record.setVisibility(View.INVISIBLE);
            button_photo.setVisibility(View.INVISIBLE);
        }

        if(DroneStatus.getInstance().isFlightMode()){
            // Runs the current status through the normal status handling. petroneStatus starts at
            // 0, so a current status of 0 changes nothing.
            UpdatePetroneStatus(DroneStatus.DroneFlightStatus.toInt(DroneStatus.getInstance().getFlightStatus()));
        }else{
            UpdatePetroneStatus(DroneStatus.DroneDriveStatus.toInt(DroneStatus.getInstance().getDriveStatus()));
        }

        lever.openController();

        trimView = (PetroneSimpleTrim) findViewById(R.id.view_petrone_simple);

        // Android 6.0 and later need a runtime grant of RECORD_AUDIO for recognition. A short
        // toast explains why when the system asks for a rationale, and the request uses code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.RECORD_AUDIO) ) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ) {
                    Toast.makeText(this, "AUDIO permission for voice control", Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            }
        }
    }

    /**
     * Returns false without calling super, so no key-down is consumed and the framework's default
     * key-down handling, including back-key tracking, is skipped. Keys are handled on release in
     * onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Each call shows progress. When video is connected it binds the bitmap and the FPV listener
     * and stops progress; otherwise it schedules itself again in 2 s for as long as FPV mode
     * lasts.
     */
    private void startFPV() {
        if(DroneStatus.getInstance().isFPVMode()){
            onStartProgress();
            if(VideoController.getInstance().isConnected()) {
                imageFPV.setImageBitmap(VideoController.getInstance().bitmapFPV);
                button_record.setVisibility(View.VISIBLE);
                button_photo.setVisibility(View.VISIBLE);
                VideoController.getInstance().setFPVListener(this);
                onStopProgress();
            }else{
                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFPV();
                    }
                }, 2000);
            }
        }else{
            button_record.setVisibility(View.INVISIBLE);
            button_photo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the video view and clears its bitmap; the video link itself is left as it is.
     */
    private void stopFPV() {
        imageFPV.setVisibility(View.INVISIBLE);
        imageFPV.setImageBitmap(null);
    }

    /**
     * The button is selected only while the synchronous photo call runs; the returned path is then
     * added to the gallery.
     */
    public void onPressPhoto() {
        button_photo.setSelected(true);
        addImageToGallery(VideoController.getInstance().onTakePhoto());
        button_photo.setSelected(false);
    }

    /**
     * A null path adds nothing. Otherwise a MediaStore row is inserted with a PNG MIME type, the
     * current time as date taken, and the file path.
     */
    public void addImageToGallery(String filePath) {
        if(filePath != null){
            ContentValues values = new ContentValues();
            values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(Images.Media.MIME_TYPE, "image/png");
            values.put(Images.ImageColumns.DATA, filePath);
            getBaseContext().getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters from every singleton before super.onDestroy so none of them calls back into
        // a destroyed screen. The timer, pending delayed runnables and the recognizer are stopped
        // as well.
        stopFPV();
        CC2531SerialController.getInstance().setPetroneSerialListener(null);
        connector.stopDetectingDevices();
        DroneStatus.getInstance().releasePetroneControlListener(topMenu);
        DroneStatus.getInstance().releasePetroneStatusSubListener(this);
        VideoController.getInstance().setFPVListener(null);
        DroneController.getInstance().releasePetroneConnectionListener(this);
        if (mTimer != null) mTimer.cancel();
        mDelayHandler.removeCallbacksAndMessages(null);
        speechRecognizer.destroy();
        activity = null;
        super.onDestroy();
    }
    //endregion




    private void onShowVoiceReset() {
        // Confirmation overlay that covers the whole content. Its OK goes to mResetListener, and
        // the reference is kept in question so that listener can close it.
        question = new PetroneQuestion(getBaseContext());
        addContentView(question, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        question.setMessage(R.string.messageResetVoice);
        question.setOKTouchListener(mResetListener);
    }

    /**
     * Adds a full-screen device list and makes it the BLE manager's listener before the scan
     * starts, so scan results reach the new view.
     */
    private void onShowBLEDeviceList() {
        ViewPetroneBLEDevice bleDevice = new ViewPetroneBLEDevice(getBaseContext());
        addContentView(bleDevice, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        PetroneBleManager.getInstance().setPetroneBLEListener(bleDevice);
        PetroneBleManager.getInstance().onStartScan();
    }

    /**
     * Stops the timer before zeroing the sticks, so no later tick can resend old input, then
     * finishes. purge drops the cancelled task from the timer's queue.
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
     * v is the dialog's OK button. The drone link is dropped first, then the button's parent is
     * removed from its own parent.
     */
    private void onUnpairing(View v) {
        DroneController.getInstance().onDisconnect();
        ViewGroup parent = (ViewGroup) v.getParent().getParent();
        parent.removeView((View) v.getParent());
    }


    @Override
    public void onSettingClick() {
        // Lever motion is switched off while quick settings are open.
        quickSetting.setVisibility(View.VISIBLE);
        lever.offMotion();
    }

    @Override
    public void onPairingClick() {
        // Connected: asks for confirmation before unpairing, and the OK goes to mTouchListener.
        // Not connected: shows the BLE/FPV device picker.
        if(DroneController.getInstance().isConnected()){
            question = new PetroneQuestion(getBaseContext());
            addContentView(question, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            question.setMessage(R.string.messageUnpairing);
            question.setOKTouchListener(mTouchListener);
        }else {
            frameSelectDevice.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMyInfoClick() {
        // Full-screen user info overlay, added on top of the current content.
        ViewPetroneMyInfo myinfo = new ViewPetroneMyInfo(getBaseContext());
        addContentView(myinfo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onModeChangeClick() {
        // The mode picker opens only while a drone is connected; onClickPetroneType checks this
        // again.
        if(DroneController.getInstance().isConnected()) {
            onClickPetroneType();
        }
    }

    @Override
    public void onSignInClick() {
        // Opens the login screen and finishes this one, so going back from login does not return
        // here.
        Intent myIntent = new Intent(this,login.class);
        startActivity(myIntent);
        finish();
    }

    @Override
    public void onLogOutClick() {
        DroneController.getInstance().onDisconnect();
        // Login data is overwritten with empty strings, and commit writes it before the login
        // screen opens.
        SharedPreferences loginInfo= getSharedPreferences("petrone_login", MODE_PRIVATE);
        SharedPreferences.Editor edit = loginInfo.edit();
        edit.putString("login_email", "");
        edit.putString("login_password", "");
        edit.commit();

        Intent myIntent = new Intent(this,login.class);
        startActivity(myIntent);
        finish();
    }

    @Override
    public void onQuitClick() {
        // Finishes every activity in this task's affinity, then ends the whole process.
        ActivityCompat.finishAffinity(this);
        System.exit(0);
    }

    @Override
    public void onClickSettingMenu(int index) {
        // Opens the settings overlay on page index, with this activity as its change listener. The
        // listener methods below rebuild the lever or reconnect video.
        ViewPetroneSetting setting = new ViewPetroneSetting(getBaseContext());
        addContentView(setting, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setting.openSetting(index);
        setting.setPetroneSettingChangeListener(this);
    }

    @Override
    public void onClickPetroneType() {
        // The picker depends on the link type: the BLE mode view for Bluetooth, the FPV mode view
        // otherwise.
        if(DroneController.getInstance().isConnected()) {
            if (DroneController.getInstance().isBluetooth()) {
                ViewPetroneModeBLE modeBle = new ViewPetroneModeBLE(getBaseContext());
                addContentView(modeBle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            } else {
                ViewPetroneModeFPV modeFPV = new ViewPetroneModeFPV(getBaseContext());
                addContentView(modeFPV, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }



    @Override
    public void onPetroneConnected() {
        // Clears the connect spinner and shows the mode picker. A non-Bluetooth link also starts
        // the video connection 2 s later.
        onStopProgress();
        if(DroneController.getInstance().isConnected()) {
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
        onStopProgress();
        // DroneModeNone resets the top menu. Video is shut down only for a non-Bluetooth link,
        // then a dialog offers to reconnect through its OK button.
        topMenu.UpdatePetroneMode(DroneStatus.DroneModeNone);
        DroneController.getInstance().onDisconnect();
        if (!DroneController.getInstance().isBluetooth()) {
            stopFPV();
            VideoController.getInstance().onDisconnect();

        }

        // OK on this dialog reaches the button_question_ok case. With the drone now disconnected,
        // that case unpairs and starts a new connection.
        question = new PetroneQuestion(getBaseContext());
        addContentView(question, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        question.setMessage(R.string.messageDisconnection);
        question.setOKTouchListener(mTouchListener);
    }
    @Override
    public void onPetroneFPVConnectionError() {
        // Stops the spinner and shows a full-screen manual overlay in place of the video.
        onStopProgress();
        ViewPetroneFPVManual alert = new ViewPetroneFPVManual(getBaseContext());
        addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void UpdatePetroneStatus(int status) {
        // Runs only when the status changes, and values above 1 count as active. Becoming active
        // stamps the start time if uid is above 0, then switches the button to land or stop.
        // Falling back to 0 or 1 closes the timed session.
        if(petroneStatus != status){
            petroneStatus = status;
            if(DroneStatus.getInstance().isFlightMode()){
                if(status > 1){
                    if(DroneStatus.getInstance().uid > 0 && mPetroneStarttime == 0) mPetroneStarttime = System.currentTimeMillis();
                    text_takeoff.setText(R.string.status_landing);
                    quick.setVisibility(View.INVISIBLE);
                }else{
                    if(DroneStatus.getInstance().uid > 0 && mPetroneStarttime > 0){
                        // Whole seconds elapsed, e.g. 95,400 ms gives 95. Under 1000 ms gives 0;
                        // then nothing is reported and the start stamp stays, so the short span
                        // counts toward the next session.
                        int time = (int) ((System.currentTimeMillis() - mPetroneStarttime)/1000);
                        if(time > 0){
                            // Reported to the server and added to the local flight total; the
                            // start stamp is reset only after that.
                            onUpdatePlayTime(true, time);

                            DroneStatus.getInstance().onlineFlightTime += time;
                            mPetroneStarttime = 0;
                        }
                    }
                    text_takeoff.setText(R.string.status_takeoff);
                    quick.setVisibility(View.VISIBLE);
                    // Idle again: the quick menu returns and lever motion is switched off.
                    lever.offMotion();
                }
            }else {
                // Drive mode mirrors the flight branch, with start and stop labels and the drive
                // total.
                if(status > 1){
                    if(DroneStatus.getInstance().uid > 0 && mPetroneStarttime == 0) mPetroneStarttime = System.currentTimeMillis();
                    text_takeoff.setText(R.string.status_stop);
                    quick.setVisibility(View.INVISIBLE);
                }else{
                    if(DroneStatus.getInstance().uid > 0 && mPetroneStarttime > 0){
                        int time = (int) ((System.currentTimeMillis() - mPetroneStarttime)/1000);
                        if(time > 0){
                            onUpdatePlayTime(false, time);

                            DroneStatus.getInstance().onlineDriveTime += time;
                            mPetroneStarttime = 0;
                        }
                    }
                    text_takeoff.setText(R.string.status_start);
                    quick.setVisibility(View.VISIBLE);
                    lever.offMotion();
                }
            }
        }
    }

    public void onUpdatePlayTime(boolean isFlight, int time){
        // Posts uid and seconds as form fields. The address template goes through
        // AddressSetting.map, and %s becomes flight or drive.
        RequestParams params = new RequestParams();
        params.put("uid", DroneStatus.getInstance().uid);
        params.put("time", time);
        String urlString = String.format(AddressSetting.map("http://203.0.113.10:8000/petrone/%s"), isFlight ? "flight" : "drive");

        AsyncHttpClient client = new AsyncHttpClient();
        client.setEnableRedirects(true);
        // Asynchronous: the call returns before any reply, and the callbacks below run later
        // without changing anything on this screen.
        client.post(urlString, params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String strJson = new String(responseBody);

                // Bodies of five characters or fewer are not parsed. Longer ones are read as JSON
                // for a result field, and a JSONException is caught with no further action.
                if(strJson != null && strJson.length() > 5){
                    try {
                        JSONObject job = new JSONObject(strJson);
                        job.getInt("result");
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    @Override
    public void UpdatePetroneFirmware(int main, int sub, String mainURL, String subURL) {

    }

    @Override
    public void UpdatePetroneMode(int mode) {

        // Compares the new state with the previous mode. Leaving an FPV mode for a non-FPV one
        // stops video, and moving from a non-FPV mode into FPV starts it. FPV to FPV, or non-FPV
        // to non-FPV, leaves video alone.
        if(droneMode != mode){
            if(droneMode == DroneStatus.DroneModeFlightFPV || droneMode == DroneStatus.DroneModeDriveFPV){
                if(!DroneStatus.getInstance().isFPVMode()){
                    stopFPV();
                }
            }else{
                if(DroneStatus.getInstance().isFPVMode()){
                    startFPV();
                }
            }

            droneMode = mode;
            // After the mode is stored, the lever layout and the takeoff or start label are
            // rebuilt for it. The turnover image can be shown here but is never hidden here.
            lever.changeController();
            if(DroneStatus.getInstance().isFlightMode()){
                if(DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady){
                    text_takeoff.setText(R.string.status_takeoff);
                    quick.setVisibility(View.VISIBLE);
                }else{
                    text_takeoff.setText(R.string.status_landing);
                    quick.setVisibility(View.INVISIBLE);
                }
                if(DroneStatus.getInstance().isReverse()){
                    image_turnover.setVisibility(View.VISIBLE);
                }
            }else{
                if(DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady){
                    text_takeoff.setText(R.string.status_start);
                    quick.setVisibility(View.VISIBLE);
                }else{
                    text_takeoff.setText(R.string.status_stop);
                    quick.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void UpdatePetroneTurnover(boolean isTurnover) {

        // Acts only on a change. In flight mode a turnover shows its image in place of the takeoff
        // label; clearing it restores the label in every mode.
        if(this.isTurnover != isTurnover){
            this.isTurnover = isTurnover;
            if(isTurnover){
                if(DroneStatus.getInstance().isFlightMode()) {
                    image_turnover.setVisibility(View.VISIBLE);
                    text_takeoff.setVisibility(View.INVISIBLE);
                }
            }else{
                image_turnover.setVisibility(View.INVISIBLE);
                text_takeoff.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void UpdatePetroneAbsolute(boolean isAbsolute) {
        // Absolute or relative control changes the lever layout, so the layout is rebuilt; the
        // flag itself is not read.
        lever.changeController();
    }

    @Override
    public void RecvPetroneIR(byte[] irdata) {
    }



    @Override
    public void changeControlMode() {
        // Control mode and control method changes both rebuild the lever layout.
        lever.changeController();
    }

    @Override
    public void changeControlMethod() {
        lever.changeController();
    }

    @Override
    public void changeVideoMode() {
        // Drops and reopens the video link with a 2 s gap so the new video mode is used; outside
        // FPV mode nothing happens.
        if(DroneStatus.getInstance().isFPVMode()){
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

    @Override
    public void updateFrame() {
        // Only posts a message, so the redraw runs on the main thread. It redraws the bitmap set
        // earlier by startFPV or mImageUpdateHandler.
        mImageHandler.sendEmptyMessage(0);
    }

    @Override
    public void connectionCompleteFPV() {
        // Posts so the bitmap is bound and the view shown on the main thread.
        mImageUpdateHandler.sendEmptyMessage(0);

    }

    @Override
    public void onControllerChange(DeviceController controller) {
        // Only logs; no controller state changes here.
        Log.v("PETRONE", "CONTROLLER CHANGED");
    }

    @Override
    public void onControllerConnect(DeviceController controller) {
        Log.v("PETRONE", "CONTROLLER CONNECT");

        // Goes through every connected input device, not just the new one, and logs gamepads and
        // keyboards; other types are skipped.
        DeviceController devices[] = connector.getConnectedDevicesList();

        for(DeviceController device : devices) {
            if(device.getType() == DeviceInputType.GAMEPAD) {
                Log.v("PETRONE", "GAMEPAD CONNECT");
            } else if(device.getType() == DeviceInputType.KEYBOARD) {
                Log.v("PETRONE", "KEYBOARD CONNECT");
            }
        }
    }

    @Override
    public void onControllerDisconnect(int id) {
        Log.v("PETRONE", "CONTROLLER DISCONNECT");
    }

    @Override
    public void sendRecordSerial() {
        // Same record toggle as the on-screen button, triggered from the serial controller.
        if (button_record.isSelected()) {
            button_record.setSelected(false);
            isRecord = false;
            VideoController.getInstance().onVideoRecordEnd();
        } else mSaveHandler.sendEmptyMessage(0);
    }

    @Override
    public void sendPhotoSerial() {
        onPressPhoto();
    }

    @Override
    public void sendTakeoffSerial() {
        // Acts only in flight mode: Ready takes off and any other status lands. Drive mode ignores
        // it.
        if (DroneStatus.getInstance().isFlightMode()) {
            if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                DroneController.getInstance().sendTakeoff();
            } else {
                DroneController.getInstance().sendLanding();
            }
        }
    }

    @Override
    public void sendEmStopSerial() {
        // Emergency stop goes through GamepadController, as the V key does.
        GamepadController.getInstance().buttonEMStop();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only joystick sources are read here; other events go straight to the default handling.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK)
            return super.onGenericMotionEvent(event);
        float xaxis = event.getAxisValue(MotionEvent.AXIS_X);
        float yaxis = event.getAxisValue(MotionEvent.AXIS_Y);
        float zaxis = event.getAxisValue(MotionEvent.AXIS_Z);
        float rzaxis = event.getAxisValue(MotionEvent.AXIS_RZ);

        // Axes arrive in the range -1 to 1. Values smaller than 0.1 in size count as centred, and
        // the rest are scaled by 140, e.g. 0.5 becomes 70 and -1 becomes -140.
        if(Math.abs(xaxis) < 0.1f) xaxis = 0.0f;
        else xaxis *= 140.0f;

        if(Math.abs(yaxis) < 0.1f) yaxis = 0.0f;
        else yaxis *= 140.0f;

        if(Math.abs(zaxis) < 0.1f) zaxis = 0.0f;
        else zaxis *= 140.0f;

        if(Math.abs(rzaxis) < 0.1f) rzaxis = 0.0f;
        else rzaxis *= 140.0f;

        // X and Y drive the left stick, and Z and RZ drive the right stick, in both flight and
        // drive mode.
        GamepadController.getInstance().setLeftPos(xaxis, yaxis);

        if(DroneStatus.getInstance().isFlightMode()) {
            GamepadController.getInstance().setLeftPos(xaxis, yaxis);
            GamepadController.getInstance().setRightPos(zaxis, rzaxis);
        } else {
            GamepadController.getInstance().setLeftPos(xaxis, yaxis);
            GamepadController.getInstance().setRightPos(zaxis, rzaxis);
        }

        Log.v("PAD CONTROLLER", xaxis + "," + yaxis + "," + zaxis + "," + rzaxis);

        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys act on release. W/X set left Y to -40/40 and E/Z recentre it; A/D and Q/C do the
        // same for left X, J/H and N/R for right Y, Y/U and T/F for right X. Setting keys call
        // startControl before moving; recentring keys call checkControl afterwards.
        if (keyCode == KeyEvent.KEYCODE_W) {
            leftY = -40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setLeftPos(leftX, leftY);
        }
        else if (keyCode == KeyEvent.KEYCODE_E) {
            leftY = 0;
            GamepadController.getInstance().setLeftPos(leftX, leftY);
            GamepadController.getInstance().checkControl();
        }

        else if (keyCode == KeyEvent.KEYCODE_X) {
            leftY = 40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setLeftPos(leftX, leftY);
        }else if (keyCode == KeyEvent.KEYCODE_Z) {
            leftY = 0;
            GamepadController.getInstance().setLeftPos(leftX, leftY);
            GamepadController.getInstance().checkControl();
        }
        else if (keyCode == KeyEvent.KEYCODE_A) {
            leftX = -40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setLeftPos(leftX, leftY);
        }
        else if (keyCode == KeyEvent.KEYCODE_Q) {
            leftX = 0;
            GamepadController.getInstance().setLeftPos(leftX, leftY);
            GamepadController.getInstance().checkControl();
        }
        else if (keyCode == KeyEvent.KEYCODE_D) {
            leftX = 40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setLeftPos(leftX, leftY);
        }else if (keyCode == KeyEvent.KEYCODE_C) {
            leftX = 0;
            GamepadController.getInstance().setLeftPos(leftX, leftY);
            GamepadController.getInstance().checkControl();
        }
        else if (keyCode == KeyEvent.KEYCODE_J) {
            rightY = -40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setRightPos(rightX, rightY);
        }
        else if (keyCode == KeyEvent.KEYCODE_N) {
            rightY = 0;
            GamepadController.getInstance().setRightPos(rightX, rightY);
            GamepadController.getInstance().checkControl();
        }
        else if (keyCode == KeyEvent.KEYCODE_H) {
            rightY = 40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setRightPos(rightX, rightY);
        }else if (keyCode == KeyEvent.KEYCODE_R) {
            rightY = 0;
            GamepadController.getInstance().setRightPos(rightX, rightY);
            GamepadController.getInstance().checkControl();
        }
        else if (keyCode == KeyEvent.KEYCODE_Y) {
            rightX = -40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setRightPos(rightX, rightY);
        }
        else if (keyCode == KeyEvent.KEYCODE_T) {
            rightX = 0;
            GamepadController.getInstance().setRightPos(rightX, rightY);
            GamepadController.getInstance().checkControl();
        }
        else if (keyCode == KeyEvent.KEYCODE_U) {
            rightX = 40;
            GamepadController.getInstance().startControl(true);
            GamepadController.getInstance().setRightPos(rightX, rightY);
        }else if (keyCode == KeyEvent.KEYCODE_F) {
            rightX = 0;
            GamepadController.getInstance().setRightPos(rightX, rightY);
            GamepadController.getInstance().checkControl();
        }
        else if (keyCode == KeyEvent.KEYCODE_I) {
            if (button_record.isSelected()) {
                button_record.setSelected(false);
                isRecord = false;
                VideoController.getInstance().onVideoRecordEnd();
            } else mSaveHandler.sendEmptyMessage(0);
        }
        else if (keyCode == KeyEvent.KEYCODE_K) {
            onPressPhoto();
        }
        else if (keyCode == KeyEvent.KEYCODE_G) {
            if (DroneStatus.getInstance().isFlightMode()) {
                if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                    DroneController.getInstance().sendTakeoff();
                } else {
                    DroneController.getInstance().sendLanding();
                }
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_V) {
            GamepadController.getInstance().buttonEMStop();
        }
        // super still runs for every key, whether mapped or not.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        // The listening view appears once the recognizer is ready; onEndOfSpeech and onError hide
        // it again.
        voice.setVisibility(View.VISIBLE);
        voice.startUpdates();
    }

    @Override
    public void onBeginningOfSpeech() {
        voice.startUpdates();
    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {
        voice.stopUpdates();
        voice.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onError(int error) {

        voice.stopUpdates();
        voice.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResults(Bundle results) {
        // Candidate transcriptions from the recognizer, with the most likely first.
        ArrayList<String> rsts = (ArrayList<String>) results.get(SpeechRecognizer.RESULTS_RECOGNITION);

        if(rsts.size()>0) {
            // While registering, only the top candidate goes to the registration view and no
            // command runs.
            if (voiceRegist.getVisibility()==View.VISIBLE) {
                voiceRegist.onUpdateValue(rsts.get(0));
            } else {
                // Every candidate is tried in order, so when several map to commands the last
                // match wins. getKeyStringFromVoice turns a heard phrase into a stored key string;
                // null or empty means no match.
                for (int i = 0; i < rsts.size(); i++) {
                    String result = SettingController.getInstance().getKeyStringFromVoice(rsts.get(i));
                    if (result != null && result.length() > 0) {

                        // Any non-empty key restarts the 1.0 s window, even one that matches no
                        // command below, which extends a command already running.
                        commandTimeRemain = 1.0f;

                        // Takeoff and landing are sent at once and leave commandVoice unchanged.
                        // The other commands only set commandVoice for the timer to apply.
                        if (getString(R.string.voice_takeoff).compareTo(result) == 0)
                            DroneController.getInstance().sendTakeoff();
                        else if (getString(R.string.voice_landing).compareTo(result) == 0)
                            DroneController.getInstance().sendLanding();
                        else if (getString(R.string.voice_stop).compareTo(result) == 0)
                            commandVoice = enVoiceCommend.STOP;
                        else if (getString(R.string.voice_hover).compareTo(result) == 0)
                            commandVoice = enVoiceCommend.HOVER;
                        else if (getString(R.string.voice_up).compareTo(result) == 0)
                            commandVoice = enVoiceCommend.UP;
                        else if (getString(R.string.voice_down).compareTo(result) == 0)
                            commandVoice = enVoiceCommend.DOWN;
                        else if (getString(R.string.voice_front).compareTo(result) == 0)
                            commandVoice = enVoiceCommend.FRONT;
                        else if (getString(R.string.voice_back).compareTo(result) == 0)
                            commandVoice = enVoiceCommend.BACK;
                        else if (getString(R.string.voice_left).compareTo(result) == 0)
                            commandVoice = enVoiceCommend.LEFT;
                        else if (getString(R.string.voice_right).compareTo(result) == 0)
                            commandVoice = enVoiceCommend.RIGHT;
                        else if (getString(R.string.voice_turnleft).compareTo(result) == 0)
                            commandVoice = enVoiceCommend.TURN_LEFT;
                        else if (getString(R.string.voice_turnright).compareTo(result) == 0)
                            commandVoice = enVoiceCommend.TURN_RIGHT;
                    }
                }

            }
        }

        // Logs every candidate, in both registration and command mode.
        for (int i = 0; i < rsts.size(); i++) {
            Log.d("Voice result", rsts.get(i) + "\n");
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    private String CheckVoiceRecognition(String inputString) {
        for (int i=0; i < SettingController.getInstance().voiceDatas.size(); i++) {

        }

        return "";
    }

    @Override
    public void onStartListener() {
        // Called by the registration view to capture the next phrase, with the same intent the
        // voice button uses.
        speechRecognizer.startListening(recognizerIntent);
    }
    /**
     * Posts to handlerProgress, so it can be called from any thread.
     */
    public void onStartProgress() {
        handlerProgress.sendEmptyMessage(0);
    }

    public void onStopProgress() {
        handlerProgress.sendEmptyMessage(1);
    }
}
