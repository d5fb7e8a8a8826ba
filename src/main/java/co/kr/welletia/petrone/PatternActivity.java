/*
 * Runs a screen where the user draws a path on a pattern view and plays it back to steer a drone,
 * alongside on-screen levers, hardware gamepads, keyboard keys and a serial controller. A
 * fixed-rate timer sends one control frame every 40 ms, but only while the drone is out of its
 * Ready state. The pattern view gets the first chance to send, and the gamepad controller sends
 * only when the pattern view declines. Connection callbacks from the DroneController singleton
 * stack full-screen overlays (device list, mode views, a question dialog) on top of the layout,
 * and their buttons are dispatched by view id through the shared touch listeners. DroneStatus
 * callbacks keep the takeoff label and turnover image in step with the drone. Listeners and the
 * timer start in onCreate, are registered again in onResume, and are released or cancelled in
 * onDestroy.
 */
package co.kr.welletia.petrone;

import android.animation.Animator;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.common.controller.VideoController;
import co.kr.welletia.common.controller.iPetroneConnectionListener;
import co.kr.welletia.common.view.GamepadLever;
import co.kr.welletia.common.view.GamepadLeverListener;
import co.kr.welletia.common.view.PetronePatternView;
import co.kr.welletia.common.view.PetroneQuestion;
import co.kr.welletia.common.view.ViewPetroneBLEDevice;
import co.kr.welletia.common.view.ViewPetroneFPVManual;
import co.kr.welletia.common.view.ViewPetroneModeBLE;
import co.kr.welletia.common.view.ViewPetroneModeFPV;
import co.kr.welletia.common.view.ViewPetroneTop;
import co.kr.welletia.common.view.ViewProgressIndicator;
import co.kr.welletia.common.view.iPetroneStatusSubListener;
import co.kr.welletia.common.view.iPetroneTopmenuListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class PatternActivity extends Activity
        implements iPetroneTopmenuListener, iPetroneConnectionListener, iPetroneStatusSubListener, PetronePatternView.OnPatternListener, SeekBar.OnSeekBarChangeListener, ControllerListener, SerialControllerListener {

    private final static String TAG = PatternActivity.class.getName();
    private static final long DURATION_ANIMATION = 350;    // 애니메이션 지속시간(ms)
    /**
     * Delay before the drawn pattern is cleared.
     */
    private static final int CLEAR_PATTERN_DELAY_MILLI = 60000;

    /**
     * On-screen levers and the images that mark their touch points; changeController sets their
     * artwork and visibility from the current flight or drive control mode.
     */
    GamepadLever leftLever;
    GamepadLever rightLever;
    ImageView pointLeft;
    ImageView pointRight;

    private float dpi = 0.0f;
    /**
     * Virtual stick offsets driven by keyboard keys in onKeyUp, each -40, 0 or 40. They persist
     * across key events, so changing one axis resends the other axis unchanged.
     */
    private int leftX = 0;
    private int leftY = 0;
    private int rightX = 0;
    private int rightY = 0;

    /**
     * Drives the 40 ms control loop started in onCreate; onCloseSoloPlay cancels it and sets it to
     * null, and onDestroy cancels it only if it is still set.
     */
    private Timer mTimer = null;

    int imageWitdh = 0;
    int imageHeight = 0;

    private InputDeviceConnector connector;


    /**
     * Holds the live instance from onCreate until onDestroy resets it to null.
     */
    public static Activity activity;

    PetronePatternView mPatternView;
    ViewPetroneTop topMenu;

    Button button_fpv;
    ImageButton button_draw;
    ImageButton button_cancel;
    ImageButton button_play;

    ImageButton button_close;
    ImageButton button_takeoff;
    TextView text_takeoff;

    ImageView image_turnover;

    FrameLayout frameSelectDevice;
    ViewPetroneBLEDevice bleDevice;

    ViewProgressIndicator frameProgress;


    private ReentrantLock lock = new ReentrantLock();


    /**
     * Posted on mPatternView by postClearPatternRunnable, so it runs on the view's UI thread after
     * the delay unless removeClearPatternRunnable cancels it first.
     */
    private final Runnable clearPatternRunnable = new Runnable() {
        public void run() {
            mPatternView.clearPattern();
        }
    };

    boolean isRecord = false;

    /**
     * Handles the four pattern buttons: press feedback on touch-down, and on a release inside the
     * button it acts according to the button's view id.
     */
    public View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Hover state plus a 100 ms scale to 110% gives press feedback; withLayer
                    // draws the view on a hardware layer while it animates.
                    v.setHovered(true);
                    // 터치시 확대요청처리
                    v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(100).setListener(new Animator.AnimatorListener() {

                        public void onAnimationStart(Animator animator) {
                        }

                        public void onAnimationRepeat(Animator animator) {
                        }

                        public void onAnimationEnd(Animator animator) {
                        }


                        public void onAnimationCancel(Animator animator) {
                        }

                    }).withLayer();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Scales the button back to 100% on release, whether or not the finger is
                    // still over it.
                    v.setHovered(false);
                    // 버트을 터치를 해제한 경우 원상복귀요청처리
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).setListener(new Animator.AnimatorListener() {

                        public void onAnimationStart(Animator animator) {
                        }

                        public void onAnimationRepeat(Animator animator) {
                        }

                        public void onAnimationEnd(Animator animator) {
                        }


                        public void onAnimationCancel(Animator animator) {
                        }

                    }).withLayer();
                    // The release counts only if it lies inside the view, in view-local
                    // coordinates.
                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())) {
                        // 해당 위치에서 터치를 해제한 경우
                        switch (v.getId()) {
                            // Draw toggles whether the pattern view accepts drawing: a selected
                            // button becomes unselected and disables the view, otherwise it is
                            // selected and enables the view.
                            case R.id.button_pattern_draw:
                                // This enable is always overwritten by one of the two branches
                                // below.
                                mPatternView.setEnabled(true);

                                if (v.isSelected() == true) {
                                    mPatternView.setEnabled(false);
                                    v.setSelected(false);

                                } else {
                                    mPatternView.setEnabled(true);
                                    v.setSelected(true);
                                }
                                break;
                            // Play starts the view's animation and returns at once, so the drawn
                            // path survives and is not cleared below.
                            case R.id.button_pattern_play:
                                mPatternView.PlayAnimation();
                                return true;
                            // Cancel only breaks out of the switch, so its whole effect is the
                            // clearPattern call after it.
                            case R.id.button_pattern_cancel:
                                break;
                            // Any other id, such as the FPV button, returns without clearing the
                            // pattern.
                            default:
                                return true;
                        }
                        // Reached only by draw and cancel, so toggling draw mode also wipes any
                        // pattern already drawn.
                        mPatternView.clearPattern();
                    }
                }
            }
            // Returning true consumes every event, which keeps the view receiving the gesture
            // through ACTION_UP, where the action is taken.
            return true;
        }

    };

    /**
     * Handles the solo-play buttons and the overlay buttons routed here, such as the question
     * dialog's OK button. It acts only on a release that stays inside the view.
     */
    public View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    v.setHovered(false);
                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())) {
                        // 해당 위치에서 터치를 해제한 경우
                        switch (v.getId()) {
                            case R.id.button_question_ok:
                                // 연결
                                if (DroneController.getInstance().isConnected() == false) {
                                    // 연결 해제 (화면 제거)
                                    onUnpairing(v);
                                    // By now the dialog has been removed and the link dropped. A
                                    // Bluetooth link shows the BLE device list; any other link
                                    // starts a network connection.
                                    if (DroneController.getInstance().isBluetooth() == true) {
                                        onShowBLEDeviceList();
                                    } else {
                                        // 연결과정을 보여주기
                                        NetworkManager.getInstance().startConnect();
                                    }
                                } else {
                                    // 연결 해제 (화면 제거)
                                    onUnpairing(v);
                                }
                                break;
                            // Hides the device-type chooser and opens the BLE device list over the
                            // screen.
                            case R.id.button_solo_ble:
                                frameSelectDevice.setVisibility(View.INVISIBLE);
                                onShowBLEDeviceList();
                                break;
                            // Starts a network connection and shows the spinner;
                            // onPetroneConnected, onPetroneDisconnected or
                            // onPetroneFPVConnectionError stops it.
                            case R.id.button_solo_fpv:
                                frameSelectDevice.setVisibility(View.INVISIBLE);
                                NetworkManager.getInstance().startConnect();
                                onStartProgress();
                                break;
                            // Leaving is allowed only when no drone is connected, or when the
                            // connected drone is Ready in its current mode. A drone that is flying
                            // or driving ignores the tap.
                            case R.id.button_solo_back:
                                // 종료 처리
                                if (DroneController.getInstance().isConnected() == true) {
                                    if (DroneStatus.getInstance().isFlightMode() == true) {
                                        if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                                            onCloseSoloPlay();
                                        }
                                    } else {
                                        if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
                                            onCloseSoloPlay();
                                        }
                                    }
                                } else {
                                    onCloseSoloPlay();
                                }
                                break;
                            // One button toggles the drone. In flight mode, Ready sends takeoff
                            // and Flight sends landing; any other flight status sends nothing. In
                            // drive mode, Ready sends start and every other status sends stop.
                            case R.id.button_solo_takeoff:
                                if (DroneStatus.getInstance().isFlightMode() == true) {
                                    // While the drone is marked reversed, takeoff is sent whatever
                                    // the flight status.
                                    if (DroneStatus.getInstance().isReverse() == true) {
                                        DroneController.getInstance().sendTakeoff();
                                    } else {

                                        if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                                            DroneController.getInstance().sendTakeoff();
                                        } else if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusFlight) {
                                            DroneController.getInstance().sendLanding();
                                        }
                                    }

                                } else {

                                    if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
                                        DroneController.getInstance().sendDriveStart();
                                    } else {
                                        DroneController.getInstance().sendDriveStop();
                                    }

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
     * Last turnover flag and status value received, so the status callbacks touch the views only
     * when a value changes.
     */
    boolean isTurnover = false;
    int petroneStatus = 0;

    /**
     * Created during construction on the main thread, so runnables posted to it run there.
     */
    Handler mDelayHandler = new Handler();

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "||||||||| PatternActivity.onResume()");
        topMenu.setTopmenuListener(this);
        DroneStatus.getInstance().setPetroneControlListener(topMenu);
        DroneController.getInstance().setPetroneConnectionListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_pattern);

        Resources r = getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        dpi = metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

        leftLever = (GamepadLever) findViewById(R.id.leverLeft);
        rightLever = (GamepadLever) findViewById(R.id.leverRight);
        // Each lever gets its own listener instance, and setOnTouchPoint links it to the image
        // that follows the touch.
        leftLever.setOnButtonActionListener(new GamepadLeverListener());
        rightLever.setOnButtonActionListener(new GamepadLeverListener());

        pointLeft = (ImageView) findViewById(R.id.leftPoint);
        pointRight = (ImageView) findViewById(R.id.rightPoint);
        leftLever.setOnTouchPoint(pointLeft);
        rightLever.setOnTouchPoint(pointRight);

        Log.d(TAG, "||||||||| PatternActivity.onCreate()");
        // Publishes this instance through the static field; onDestroy resets it.
        activity = this;

        mPatternView = (PetronePatternView) findViewById(R.id.petronePatternView);
        mPatternView.setOnPatternListener(this);
        // Drawing stays off until the draw button is toggled on.
        mPatternView.setEnabled(false);

        topMenu = (ViewPetroneTop) findViewById(R.id.view_solo_top);
        topMenu.setTopmenuListener(this);
        // topMenu receives control updates and this activity receives status updates; onDestroy
        // releases both.
        DroneStatus.getInstance().setPetroneControlListener(topMenu);
        DroneStatus.getInstance().setPetroneStatusSubListener(this);

        button_close = (ImageButton) findViewById(R.id.button_solo_back);
        button_takeoff = (ImageButton) findViewById(R.id.button_solo_takeoff);
        text_takeoff = (TextView) findViewById(R.id.text_solo_takeoff);

        button_fpv = (Button) findViewById(R.id.button_pattern_fpv);
        button_draw = (ImageButton) findViewById(R.id.button_pattern_draw);
        button_cancel = (ImageButton) findViewById(R.id.button_pattern_cancel);
        button_play = (ImageButton) findViewById(R.id.button_pattern_play);
        // All four pattern buttons share one listener, which tells them apart by view id.
        button_fpv.setOnTouchListener(mButtonTouchListener);
        button_draw.setOnTouchListener(mButtonTouchListener);
        button_cancel.setOnTouchListener(mButtonTouchListener);
        button_play.setOnTouchListener(mButtonTouchListener);

        image_turnover = (ImageView) findViewById(R.id.view_solo_turnover);

        // Close and takeoff go through mTouchListener, as do the BLE and FPV buttons of the device
        // chooser.
        button_close.setOnTouchListener(mTouchListener);
        button_takeoff.setOnTouchListener(mTouchListener);

        frameSelectDevice = (FrameLayout) findViewById(R.id.view_solo_selectDevice);

        ImageButton button_solo_ble = (ImageButton) findViewById(R.id.button_solo_ble);
        button_solo_ble.setOnTouchListener(mTouchListener);

        ImageButton button_solo_fpv = (ImageButton) findViewById(R.id.button_solo_fpv);
        button_solo_fpv.setOnTouchListener(mTouchListener);

        bleDevice = (ViewPetroneBLEDevice) findViewById(R.id.view_solo_BLEList);

        // progress
        frameProgress = (ViewProgressIndicator) findViewById(R.id.pattern_progress);


        // Seek bar changes reach onProgressChanged, which sets the pattern playback speed.
        throttleBar = (SeekBar) findViewById(R.id.seekbar_progress);
        throttleBar.setOnSeekBarChangeListener(this);
        txtProgress = (TextView) findViewById(R.id.txt_pattern_progress);

        DroneController.getInstance().setPetroneConnectionListener(this);

        // Serial controller button events arrive through the SerialControllerListener callbacks
        // sendTakeoffSerial and sendEmStopSerial.
        CC2531SerialController.getInstance().setPetroneSerialListener(this);

        // 컨트롤러 연결
        connector = new InputDeviceConnector(this.getApplicationContext(), this);
        // Device detection reports through the onController* callbacks of this activity.
        connector.startDetectingDevices();

        // Starts the loop only once, since mTimer is null on first creation.
        if (mTimer == null) {
            mTimer = new Timer();
            // No initial delay and a 40 ms period, about 25 ticks per second. TimerTask runs on
            // the Timer's background thread, not the UI thread.
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    // Gamepad button state is refreshed on every tick, even when no control is
                    // sent.
                    GamepadController.getInstance().UpdatePress();

                    // controls are only sent while the drone is not in the ready state
                    if (DroneStatus.getInstance().isFlightMode() == false) {
                        if (DroneStatus.getInstance().getDriveStatus() != DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
                            // The pattern view sends first; a false result lets the gamepad
                            // controller send instead. A drone in Ready gets neither.
                            if (mPatternView.sendControl() == false) {
                                GamepadController.getInstance().sendControl();
                            }
                        }
                    } else {
                        // In flight mode the same rule applies, gated on the flight status instead
                        // of the drive status.
                        if (DroneStatus.getInstance().getFlightStatus() != DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                            if (mPatternView.sendControl() == false) {
                                GamepadController.getInstance().sendControl();
                            }
                        }
                    }
                }
            }, 0, 40);
        }


        // Sets the takeoff label from the current status by passing the enum's int value into
        // UpdatePetroneStatus.
        if (DroneStatus.getInstance().isFlightMode() == true) {
            UpdatePetroneStatus(DroneStatus.DroneFlightStatus.toInt(DroneStatus.getInstance().getFlightStatus()));
        } else {
            UpdatePetroneStatus(DroneStatus.DroneDriveStatus.toInt(DroneStatus.getInstance().getDriveStatus()));
        }
    }

    /**
     * Sets lever artwork and visibility from the active mode and the saved control setting, then
     * invalidates all four views so they redraw.
     */
    public void changeController() {
        if (DroneStatus.getInstance().isFlightMode() == true) {
            // 비행 모드
            if (SettingController.getInstance().getControl().flightControlMode == 0) {
                // 전용
                leftLever.setImageResource(R.drawable.lever_right_2);
                rightLever.setImageResource(R.drawable.lever_left_2);
            } else {
                // 2, 3 모드
                leftLever.setImageResource(R.drawable.lever_left_1);
                rightLever.setImageResource(R.drawable.lever_right_1);
            }
            leftLever.setVisibility(View.VISIBLE);
            rightLever.setVisibility(View.VISIBLE);
            pointLeft.setVisibility(View.VISIBLE);
            pointRight.setVisibility(View.VISIBLE);
            pointLeft.setImageDrawable(getResources().getDrawable(R.drawable.joystick_flight));
            pointRight.setImageDrawable(getResources().getDrawable(R.drawable.joystick_flight));

        } else {
            // 주행 모드
            switch (SettingController.getInstance().getControl().driveControlMode) {
                case 0:
                    // 전용
                    leftLever.setImageResource(R.drawable.lever_left_drive);
                    rightLever.setImageResource(R.drawable.lever_right_drive);
                    leftLever.setVisibility(View.VISIBLE);
                    rightLever.setVisibility(View.VISIBLE);
                    pointLeft.setVisibility(View.VISIBLE);
                    pointRight.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // 1모드
                    leftLever.setImageResource(R.drawable.lever_right_1);
                    rightLever.setImageResource(R.drawable.lever_right_drive);
                    leftLever.setVisibility(View.VISIBLE);
                    rightLever.setVisibility(View.INVISIBLE);
                    pointLeft.setVisibility(View.VISIBLE);
                    pointRight.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    // 2 모드
                    leftLever.setImageResource(R.drawable.lever_left_drive);
                    rightLever.setImageResource(R.drawable.lever_right_1);
                    leftLever.setVisibility(View.INVISIBLE);
                    rightLever.setVisibility(View.VISIBLE);
                    pointLeft.setVisibility(View.INVISIBLE);
                    pointRight.setVisibility(View.VISIBLE);
                    break;
            }
            pointLeft.setImageDrawable(getResources().getDrawable(R.drawable.joystic_drive));
            pointRight.setImageDrawable(getResources().getDrawable(R.drawable.joystic_drive));
        }

        leftLever.invalidate();
        rightLever.invalidate();
        pointLeft.invalidate();
        pointRight.invalidate();
    }

    /**
     * Cancels a pending auto-clear; onPatternCleared calls it so no stale clear is left after a
     * manual clear.
     */
    protected void removeClearPatternRunnable() {
        mPatternView.removeCallbacks(clearPatternRunnable);
    }

    /**
     * Removes any pending clear before posting, so at most one is queued and the pattern clears 60
     * s after the last call.
     */
    protected void postClearPatternRunnable() {
        removeClearPatternRunnable();
        mPatternView.postDelayed(clearPatternRunnable, CLEAR_PATTERN_DELAY_MILLI);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // key presses are not consumed; controls are handled in onKeyUp
        return false;
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity from the serial controller and stops device detection before the
        // other releases.
        CC2531SerialController.getInstance().setPetroneSerialListener(null);
        connector.stopDetectingDevices();

        DroneStatus.getInstance().releasePetroneControlListener(topMenu);
        DroneStatus.getInstance().releasePetroneStatusSubListener(this);


        VideoController.getInstance().setFPVListener(null);
        DroneController.getInstance().releasePetroneConnectionListener(this);
        // mTimer is already null if onCloseSoloPlay ran, so it is cancelled only when still set.
        if (mTimer != null) mTimer.cancel();

        // The static reference is cleared before the platform teardown in super.onDestroy.
        activity = null;

        super.onDestroy();
    }

    SeekBar throttleBar;
    TextView txtProgress;

    /**
     * Adds a new full-screen device-list view on each call, makes it the BLE manager's listener
     * and starts scanning. The list view handles its own results.
     */
    private void onShowBLEDeviceList() {
        ViewPetroneBLEDevice bleDevice = new ViewPetroneBLEDevice(getBaseContext());
        addContentView(bleDevice, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        PetroneBleManager.getInstance().setPetroneBLEListener(bleDevice);
        PetroneBleManager.getInstance().onStartScan();
    }

    /**
     * Cancels and purges the timer and sets it to null so onDestroy skips it, then finishes the
     * activity.
     */
    private void onCloseSoloPlay() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        PatternActivity.this.finish();
    }

    /**
     * Drops the drone link and removes the overlay holding the button. It requires v's parent to
     * be the overlay and the overlay's parent to be a ViewGroup; otherwise the cast fails.
     */
    private void onUnpairing(View v) {
        DroneController.getInstance().onDisconnect();

        ViewGroup vg = (ViewGroup) v.getParent().getParent();
        vg.removeView((View) v.getParent());
    }

    // =====================================================
    // Controller Topmenu iPetroneTopmenuListener

    @Override
    public void onClickPetroneType() {
    }

    // =====================================================
    // iPetroneConnectionListener

    @Override
    public void onPetroneConnected() {

        // The spinner is stopped first, whatever the connection state turns out to be.
        onStopProgress();

        // The mode overlay matches the link type: a BLE mode view for Bluetooth, otherwise an FPV
        // mode view followed by a delayed video connect.
        if (DroneController.getInstance().isConnected() == true) {
            if (DroneController.getInstance().isBluetooth() == true) {
                // 블루클투인 경우
                ViewPetroneModeBLE modeBLE = new ViewPetroneModeBLE(getBaseContext());
                addContentView(modeBLE, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            } else {
                // fpv 인 경우
                ViewPetroneModeFPV modeFPV = new ViewPetroneModeFPV(getBaseContext());
                addContentView(modeFPV, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                // The video connection starts 2000 ms after the FPV mode overlay is added.
                // mDelayHandler is bound to the main thread, so onConnect runs there.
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

        topMenu.UpdatePetroneMode(DroneStatus.DroneModeNone);
        DroneController.getInstance().onDisconnect();

        PetroneQuestion question = new PetroneQuestion(getBaseContext());
        addContentView(question, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        question.setMessage(R.string.messageDisconnection);
        // The dialog's OK goes to mTouchListener's button_question_ok case, which removes the
        // dialog and reconnects when no drone is connected.
        question.setOKTouchListener(mTouchListener);
    }


    @Override
    public void onPetroneFPVConnectionError() {

        onStopProgress();

        ViewPetroneFPVManual alert = new ViewPetroneFPVManual(getBaseContext());
        addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    // =====================================================
    // iPetroneStatusSubListener

    @Override
    public void UpdatePetroneStatus(int status) {

        if (petroneStatus != status) {
            petroneStatus = status;
            if (DroneStatus.getInstance().isFlightMode() == true) {

                if (status > 1) {
                    text_takeoff.setText(R.string.status_landing);
                } else {
                    text_takeoff.setText(R.string.status_takeoff);
                }
            } else {
                if (status > 1) {
                    text_takeoff.setText(R.string.status_stop);
                } else {
                    text_takeoff.setText(R.string.status_start);
                }
            }
        }
    }

    @Override
    public void UpdatePetroneFirmware(int mainVersion, int subVersion, String mainURL, String subURL) {


    }

    /**
     * Last mode value seen by UpdatePetroneMode, so a repeated mode does nothing.
     */
    private int droneMode = 0;

    @Override
    public void UpdatePetroneMode(int mode) {

        if (droneMode != mode) {
            droneMode = mode;


            if(DroneStatus.getInstance().isFlightMode() == true) {
                if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                    text_takeoff.setText(R.string.status_takeoff);
                } else {
                    text_takeoff.setText(R.string.status_landing);
                }

                // A reversed drone in flight mode shows the turnover image; this method never
                // hides it.
                if (DroneStatus.getInstance().isReverse() == true) {
                    image_turnover.setVisibility(View.VISIBLE);
                }
            } else {
                if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
                    text_takeoff.setText(R.string.status_start);
                } else {
                    text_takeoff.setText(R.string.status_stop);
                }
            }
        }
    }

    @Override
    public void UpdatePetroneTurnover(boolean isUpdate) {

        if (isTurnover != isUpdate) {
            isTurnover = isUpdate;
            if (isUpdate == true) {
                if (DroneStatus.getInstance().isFlightMode() == true) {
                    image_turnover.setVisibility(View.VISIBLE);
                    text_takeoff.setVisibility(View.INVISIBLE);
                }
            } else {
                image_turnover.setVisibility(View.INVISIBLE);
                text_takeoff.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void UpdatePetroneAbsolute(boolean isAbsolute) {

    }

    @Override
    public void RecvPetroneIR(byte[] data) {

    }

    // =======================================================================
    // Pattern View Listener

    @Override
    public void onPatternStart() {
        // Every new stroke is drawn in the Correct display mode.
        mPatternView.setDisplayMode(PetronePatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCellAdded(List<PetronePatternView.Cell> cells) {

    }

    @Override
    public void onPatternDetected(List<PetronePatternView.Cell> pattern) {
    }

    @Override
    public void onPatternCleared() {
        // A manual clear cancels any pending auto-clear.
        removeClearPatternRunnable();
    }


    // SeekBar Listener

    @Override
    public void onProgressChanged(SeekBar v, int progress, boolean b) {
        // The displayed value and the speed are offset by 20, so progress 0 gives 20 and progress
        // 80 gives 100.
        txtProgress.setText(Integer.toString(progress + 20));

        if (throttleBar != null) {
            mPatternView.setSpeed(progress + 20);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Only logs; selecting the device is left to the connector.
     */
    @Override
    public void onControllerChange(DeviceController deviceController) {
        Log.v("PETRONE", "CONTROLLER CHANGED");
    }

    /**
     * Logs the type of each device currently listed by the connector; gamepads and keyboards get
     * their own log line.
     */
    @Override
    public void onControllerConnect(DeviceController deviceController) {

        Log.v("PETRONE", "CONTROLLER CONNECT");

        //Check for connected controllers
        DeviceController[] connectedDevices = connector.getConnectedDevicesList();

        // An empty list logs nothing further.
        for (int i = 0; i < connectedDevices.length; i++) {

            DeviceController tempDevice = connectedDevices[i];

            DeviceInputType inputType = tempDevice.getType();
            if (inputType == DeviceInputType.GAMEPAD) {
                Log.v("PETRONE", "GAMEPAD CONNECT");
            } else if (inputType == DeviceInputType.KEYBOARD) {
                Log.v("PETRONE", "KEYBOARD CONNECT");
            }

        }
    }

    @Override
    public void onControllerDisconnect(int i) {
        Log.v("PETRONE", "CONTROLLER DISCONNECT");
    }

    @Override
    public void sendRecordSerial() {
    }

    @Override
    public void sendPhotoSerial() {

    }

    /**
     * Flight mode only: Ready sends takeoff, every other flight status sends landing. In drive
     * mode the button is ignored.
     */
    @Override
    public void sendTakeoffSerial() {
        if (DroneStatus.getInstance().isFlightMode() == true) {
            if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                DroneController.getInstance().sendTakeoff();
            } else {
                DroneController.getInstance().sendLanding();
            }
        }
    }

    /**
     * Emergency stop goes through the gamepad controller, as the V key does.
     */
    @Override
    public void sendEmStopSerial() {
        GamepadController.getInstance().buttonEMStop();
    }

    /**
     * Turns joystick axis motion into stick positions for the gamepad controller.
     */
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Motion without a joystick source, or without a device to read a vendor id from, goes
        // straight to the platform.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK || event.getDevice() == null)
            return super.onGenericMotionEvent(event);

        float xAxis = 0;
        float xAxisRight = 0;
        float yAxis = 0;
        float yAxisRight = 0;


        int vendorId = event.getDevice().getVendorId();
        // The right stick's axes depend on the vendor id. The left stick is always AXIS_X and
        // AXIS_Y.
        switch (vendorId) {
            // Vendor 1356 and unknown vendors read the right stick from AXIS_Z and AXIS_RZ; vendor
            // 1118 reads it from AXIS_RX and AXIS_RY.
            case 1356:

                xAxisRight = event.getAxisValue(MotionEvent.AXIS_Z);
                yAxisRight = event.getAxisValue(MotionEvent.AXIS_RZ);

                break;
            case 1118:

                xAxisRight = event.getAxisValue(MotionEvent.AXIS_RX);
                yAxisRight = event.getAxisValue(MotionEvent.AXIS_RY);

                break;
            default:

                xAxisRight = event.getAxisValue(MotionEvent.AXIS_Z);
                yAxisRight = event.getAxisValue(MotionEvent.AXIS_RZ);

                break;

        }

        xAxis = event.getAxisValue(MotionEvent.AXIS_X);
        yAxis = event.getAxisValue(MotionEvent.AXIS_Y);

        // Each axis gets a dead zone below 0.1 and a scale of 140: 0.05 gives 0, 0.5 gives 70, and
        // -1.0 gives -140.
        if (Math.abs(xAxis) < 0.1f) {
            xAxis = 0.0f;
        } else {
            xAxis = xAxis * 140;
        }

        if (Math.abs(yAxis) < 0.1f) {
            yAxis = 0.0f;
        } else {
            yAxis = yAxis * 140;
        }

        if (Math.abs(xAxisRight) < 0.1f) {
            xAxisRight = 0.0f;
        } else {
            xAxisRight = xAxisRight * 140;
        }

        if (Math.abs(yAxisRight) < 0.1f) {
            yAxisRight = 0.0f;
        } else {
            yAxisRight = yAxisRight * 140;
        }
        GamepadController.getInstance().setLeftPos(xAxis, yAxis);

        // Flight and drive mode both pass the same left and right positions.
        if (DroneStatus.getInstance().isFlightMode() == false) {
            // drive
            GamepadController.getInstance().setLeftPos(xAxis, yAxis);
            GamepadController.getInstance().setRightPos(xAxisRight, yAxisRight);
        } else {
            // flight
            GamepadController.getInstance().setLeftPos(xAxis, yAxis);
            GamepadController.getInstance().setRightPos(xAxisRight, yAxisRight);
        }
        Log.v("PAD CONTROLLER", xAxis + "," + yAxis + "," + xAxisRight + "," + yAxisRight);

        // The event is still passed to the platform, so this method does not itself consume it.
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean bFlag = false;

        // The gamepad branch is taken only when every SOURCE_GAMEPAD bit is set on the event's
        // source.
        if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
            // Id -1 means no physical input device, so getDevice below is called only for a real
            // one.
            if (event.getDeviceId() != -1) {

                int venderId = event.getDevice().getVendorId();
                // Vendor 1118 uses L1 and R1, vendor 1356 uses L2 and R2, and any other vendor
                // uses START and SELECT for toggle and emergency stop.
                switch (venderId) {
                    case 1118:
                        // xbox
                        if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                            if (DroneStatus.getInstance().isFlightMode() == true) {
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
                        }

                        break;
                    case 1356:
                        // PS3
                        if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
                            if (DroneStatus.getInstance().isFlightMode() == true) {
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
                        }
                        break;
                    default:

                        if (keyCode == KeyEvent.KEYCODE_BUTTON_START) {
                            if (DroneStatus.getInstance().isFlightMode() == true) {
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
                        }

                        break;

                }


                // Every key from a real gamepad counts as handled here, even an unmapped one, so
                // super.onKeyUp is skipped.
                bFlag = true;

            }

        } else {
            // Keys come in set and reset pairs: W/X set left Y to -40/40 and E/Z reset it; A/D set
            // left X and Q/C reset it; J/H set right Y and N/R reset it; Y/U set right X and T/F
            // reset it. Setting a key starts control; resetting one calls checkControl.
            if (keyCode == KeyEvent.KEYCODE_W) {
                leftY = -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            }
            else if(keyCode == KeyEvent.KEYCODE_E){
                leftY =  0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_X){
                leftY =  40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            }
            else if(keyCode == KeyEvent.KEYCODE_Z){
                leftY =  0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_A){
                leftX = -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            }
            else if(keyCode == KeyEvent.KEYCODE_Q){
                leftX =  0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_D){
                leftX =  40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            }
            else if(keyCode == KeyEvent.KEYCODE_C){
                leftX =  0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_J){
                rightY =  -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            }
            else if(keyCode == KeyEvent.KEYCODE_N){
                rightY =  0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_H){
                rightY =  40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            }
            else if(keyCode == KeyEvent.KEYCODE_R){
                rightY =  0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_Y){
                rightX = -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            }
            else if(keyCode == KeyEvent.KEYCODE_T){
                rightX =  0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_U){
                rightX =  40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            }
            else if(keyCode == KeyEvent.KEYCODE_F){
                rightX =  0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            }
            else if(keyCode == KeyEvent.KEYCODE_G) {
                if (DroneStatus.getInstance().isFlightMode() == true) {
                    if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                        DroneController.getInstance().sendTakeoff();
                    } else {
                        DroneController.getInstance().sendLanding();
                    }
                }

            }
            else if(keyCode == KeyEvent.KEYCODE_V) {
                GamepadController.getInstance().buttonEMStop();
            }

        }
        // Keyboard keys and id -1 gamepad events go on to the platform, which supplies the return
        // value.
        if (bFlag == false) {
            bFlag = super.onKeyUp(keyCode, event);
        }
        return bFlag;
    }

    /**
     * Goes through handlerProgress, so callers on any thread have the spinner changed on the
     * thread that created the handler.
     */
    public void  onStartProgress()
    {
        handlerProgress.sendEmptyMessage(0);
    }

    public void  onStopProgress()
    {
        handlerProgress.sendEmptyMessage(1);
    }


    /**
     * Created during construction on the main thread. Message 0 starts the progress indicator,
     * message 1 stops it, and any other value is ignored.
     */
    public Handler handlerProgress = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // 프로그레스 시작
                    frameProgress.onStartPorgress();
                    break;
                case 1:
                    frameProgress.onStopProgress();
                    break;
                default:
                    break;
            }
        }
    };

}
