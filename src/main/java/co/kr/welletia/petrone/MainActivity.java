/*
 * Runs the drone app's main lobby screen. It wires up the menu buttons, the top menu, the quick
 * menus and a progress indicator, and it routes taps to the mode screens once the permission,
 * connection, flight-mode and sign-in checks pass. Button lifts go through one shared touch
 * listener that switches on view id and posts a code to handleOpenActivity; that handler runs the
 * matching check-then-launch method, and a failed check overlays a PetroneAlert with a message
 * instead. The activity registers itself and its top menu as listeners on the shared DroneStatus,
 * DroneController and PetroneBattleController singletons, both in onCreate and on every resume.
 * Connection, battle-room and firmware callbacks from those controllers then drive the progress
 * indicator, the mode panels and the firmware alert.
 */
package co.kr.welletia.petrone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.NetworkManager;
import co.kr.welletia.common.controller.PetroneBattleController;
import co.kr.welletia.common.controller.PetroneBleManager;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.common.controller.iPetroneBattleNetworkListener;
import co.kr.welletia.common.controller.iPetroneConnectionListener;
import co.kr.welletia.common.view.PetroneAlert;
import co.kr.welletia.common.view.PetroneQuestion;
import co.kr.welletia.common.view.ViewBattleLobby;
import co.kr.welletia.common.view.ViewFirmwareAlert;
import co.kr.welletia.common.view.ViewPetroneBLEDevice;
import co.kr.welletia.common.view.ViewPetroneFPVManual;
import co.kr.welletia.common.view.ViewPetroneFirmwareAlert;
import co.kr.welletia.common.view.ViewPetroneModeBLE;
import co.kr.welletia.common.view.ViewPetroneModeFPV;
import co.kr.welletia.common.view.ViewPetroneMyInfo;
import co.kr.welletia.common.view.ViewPetroneQuick;
import co.kr.welletia.common.view.ViewPetroneQuickSetting;
import co.kr.welletia.common.view.ViewPetroneSetting;
import co.kr.welletia.common.view.ViewPetroneTop;
import co.kr.welletia.common.view.ViewPetroneUserNickname;
import co.kr.welletia.common.view.ViewProgressIndicator;
import co.kr.welletia.common.view.iPetroneProgressListener;
import co.kr.welletia.common.view.iPetroneQuickListener;
import co.kr.welletia.common.view.iPetroneQuickSettingListener;
import co.kr.welletia.common.view.iPetroneStatusSubListener;
import co.kr.welletia.common.view.iPetroneTopmenuListener;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements every listener interface, so one object receives the top-menu, quick-menu,
 * connection, battle, progress and status callbacks. The controllers and views reach it through
 * the setters called in onCreate and resetListener.
 */
public class MainActivity extends AppCompatActivity implements iPetroneQuickListener, iPetroneQuickSettingListener, iPetroneTopmenuListener, iPetroneConnectionListener, iPetroneBattleNetworkListener, iPetroneProgressListener, iPetroneStatusSubListener, EasyPermissions.PermissionCallbacks {
    private final static String TAG = MainActivity.class.getName();

    /**
     * Holds this activity so the anonymous touch listeners can pass it to EasyPermissions and
     * addContentView, since inside them this names the listener. It is set in onCreate, so it
     * stays null until then.
     */
    private AppCompatActivity mActivity = null;

    /**
     * Posts the delayed first-connect settings save from onPetroneConnected. It is built by a
     * field initializer, so its Runnables run on the thread that constructs the activity.
     */
    Handler mDelayHandler = new Handler();

    /**
     * Online battle lobby overlay. onShowOnlineBattleActivity shows it, and
     * onLoadOnlineBattleActivity hides it again once a room is joined.
     */
    ViewBattleLobby battleLobby;

    /**
     * Lobby buttons, all sharing mImageButtonTouchListener. buttonBack returns from the
     * special-content panel to the main lobby.
     */
    ImageButton buttonSolo;
    ImageButton buttonSpecial;
    ImageButton buttonBattle;
    ImageButton buttonVoice;
    ImageButton buttonPattern;
    ImageButton buttonFollow;
    ImageButton buttonVR;
    ImageButton buttonBack;

    /**
     * frameMain and frameSpecial swap visibility for the special-content menu. frameSelectDevice
     * offers the BLE or FPV connection, and frameSelectBattle offers online or offline battle.
     */
    ViewGroup frameMain;
    FrameLayout frameSpecial;
    FrameLayout frameSelectDevice;
    FrameLayout frameSelectBattle;

    /**
     * Top bar. resetListener also registers it with DroneStatus as the control listener, and
     * onPetroneDisconnected resets it to DroneModeNone.
     */
    ViewPetroneTop topMenu;
    ViewPetroneQuick quick;
    ViewPetroneQuickSetting quickSetting;

    /**
     * Circular wait indicator, driven through handlerProgress messages 0 (start) and 1 (stop).
     */
    ViewProgressIndicator frameProgress;

    /**
     * Hands the system permission result to EasyPermissions, which then calls onPermissionsGranted
     * or onPermissionsDenied on this activity with the same request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Request codes that tell onPermissionsDenied which permission group a result belongs to, so
     * it can show the matching explanation and re-request handler.
     */
    private static final int RC_PERMISSION_BLE = 9001;
    private static final int RC_PERMISSION_FPV = 9002;
    private static final int RC_PERMISSION_FOLLOW = 9003;
    private static final int RC_PERMISSION_VOICE = 9004;

    /**
     * Permission groups checked before BLE scanning, the FPV connection, Follow Me and voice mode.
     * EasyPermissions.hasPermissions passes only when every entry in the group is granted.
     */
    final String[] perms_ble = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
    };

    final String[] perms_fpv = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET
    };

    final String[] perms_follow = {
            Manifest.permission.CAMERA
    };

    final String[] perms_voice = {
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * A grant starts nothing by itself. The user taps the same button again, which now passes the
     * hasPermissions check and goes on to the mode.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

    }

    /**
     * On denial, overlays a PetroneQuestion with the message for that group; its OK touch
     * re-requests the same group through the matching permission listener. A request code other
     * than the four listed adds no overlay.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        switch (requestCode) {
            case RC_PERMISSION_BLE:
                PetroneQuestion questionBLE = new PetroneQuestion(mActivity.getBaseContext());
                mActivity.addContentView(questionBLE, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                questionBLE.setOKTouchListener(mBLEPermission);
                questionBLE.setMessage(R.string.permission_bluetooth);
                break;
            case RC_PERMISSION_FPV:
                PetroneQuestion questionFPV = new PetroneQuestion(mActivity.getBaseContext());
                mActivity.addContentView(questionFPV, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                questionFPV.setOKTouchListener(mFPVPermission);
                questionFPV.setMessage(R.string.permission_fpv_and_save);
                break;
            case RC_PERMISSION_FOLLOW:
                PetroneQuestion questionFollow = new PetroneQuestion(mActivity.getBaseContext());
                mActivity.addContentView(questionFollow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                questionFollow.setOKTouchListener(mFollowPermission);
                questionFollow.setMessage(R.string.permission_camera);
                break;
            case RC_PERMISSION_VOICE:
                PetroneQuestion questionVoice = new PetroneQuestion(mActivity.getBaseContext());
                mActivity.addContentView(questionVoice, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                questionVoice.setOKTouchListener(mVoicePermission);
                questionVoice.setMessage(R.string.permission_voice);
                break;
        }
    }

    /**
     * Runs on first start and on every return from a launched mode screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Registers the listeners again so callbacks reach this screen and its top menu each time
        // it comes back to the front.
        resetListener();
        // Stops any indicator still running, such as the one onOpenSolo starts just before
        // launching SoloActivity.
        onStopProgress();
        Log.d(TAG, "||||||||| MainActivity.onResume()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the drone link when the lobby is destroyed, which also happens after
        // onSignInClick, onLogOutClick or onQuitClick finish it.
        DroneController.getInstance().onDisconnect();

        onStopProgress();
    }

    /**
     * Points the shared singletons' connection, sub-status and battle callbacks at this activity,
     * and DroneStatus's control callback at topMenu. onCreate calls it only after the views are
     * found, because topMenu must be non-null; onResume calls it again.
     */
    private void resetListener() {
        topMenu.setTopmenuListener(this);
        DroneStatus.getInstance().setPetroneControlListener(topMenu);
        DroneStatus.getInstance().setPetroneStatusSubListener(this);
        DroneController.getInstance().setPetroneConnectionListener(this);
        PetroneBattleController.getInstance().setPetroneListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Keeps the display awake while the lobby is on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mActivity = this;

        Log.d(TAG, "||||||||| MainActivity.onCreate()");

        buttonSolo = (ImageButton) findViewById(R.id.button_main_solo);
        buttonSpecial = (ImageButton) findViewById(R.id.button_main_special);
        buttonBattle = (ImageButton) findViewById(R.id.button_main_battle);
        buttonVoice = (ImageButton) findViewById(R.id.button_main_voice);
        buttonPattern = (ImageButton) findViewById(R.id.button_main_pattern);
        buttonFollow = (ImageButton) findViewById(R.id.button_main_follow);
        buttonVR = (ImageButton) findViewById(R.id.button_main_vr);
        buttonBack = (ImageButton) findViewById(R.id.button_main_back);

        frameMain = (ViewGroup) findViewById(R.id.viewMainLobby);
        frameSpecial = (FrameLayout) findViewById(R.id.viewMainSpecial);
        frameSelectDevice = (FrameLayout) findViewById(R.id.viewMainSelectDevice);
        frameSelectBattle = (FrameLayout) findViewById(R.id.viewMainSelectBattle);

        // One listener serves every lobby button. It acts only on a lift inside the button and
        // picks the action by view id.
        buttonSolo.setOnTouchListener(mImageButtonTouchListener);
        buttonSpecial.setOnTouchListener(mImageButtonTouchListener);
        buttonBattle.setOnTouchListener(mImageButtonTouchListener);
        buttonVoice.setOnTouchListener(mImageButtonTouchListener);
        buttonPattern.setOnTouchListener(mImageButtonTouchListener);
        buttonFollow.setOnTouchListener(mImageButtonTouchListener);
        buttonVR.setOnTouchListener(mImageButtonTouchListener);
        buttonBack.setOnTouchListener(mImageButtonTouchListener);

        ((ImageButton) findViewById(R.id.button_main_ble)).setOnTouchListener(mImageButtonTouchListener);
        ((ImageButton) findViewById(R.id.button_main_fpv)).setOnTouchListener(mImageButtonTouchListener);

        ((Button) findViewById(R.id.button_main_online)).setOnTouchListener(mImageButtonTouchListener);
        ((Button) findViewById(R.id.button_main_offline)).setOnTouchListener(mImageButtonTouchListener);

        ((Button) findViewById(R.id.button_main_battle_close)).setOnTouchListener(mImageButtonTouchListener);

        topMenu = (ViewPetroneTop) findViewById(R.id.main_petrone_top);
        topMenu.setTopmenuListener(this);

        quick = (ViewPetroneQuick) findViewById(R.id.viewMainQuickmenu);
        quick.setQuickListener(this);

        quickSetting = (ViewPetroneQuickSetting) findViewById(R.id.viewMainQuicksetting);
        quickSetting.setQuickSettingListener(this);

        frameProgress = (ViewProgressIndicator) findViewById(R.id.main_progress);

        // The lobby reports its waits through this activity's onStartProgress and onStopProgress.
        battleLobby = (ViewBattleLobby) findViewById(R.id.view_battle_lobby);
        battleLobby.setOnProgressListener(this);

        // Gives the BLE manager the application context rather than the activity, before the
        // listeners are registered.
        PetroneBleManager.getInstance().initManager(getApplicationContext());
        resetListener();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // With no drone link, opens the device selection panel at once so the user can choose BLE
        // or FPV.
        if (DroneController.getInstance().isConnected() == false) {
            frameSelectDevice.setVisibility(View.VISIBLE);
        }

        // A signed-in user, meaning a non-empty loginID, who has no nickname gets the nickname
        // entry overlay on top of the layout.
        if(DroneStatus.getInstance().loginID != null && DroneStatus.getInstance().loginID.length() > 0) {
            if(DroneStatus.getInstance().nickname == null || DroneStatus.getInstance().nickname.length() < 1) {
                ViewPetroneUserNickname mNickname = new ViewPetroneUserNickname(getBaseContext());
                addContentView(mNickname, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            }
        }
    }

    /**
     * Launches Follow Me only while the drone is connected; otherwise it shows the connect alert.
     * The caller checks the camera permission before posting code 6.
     */
    private void onShowFollowMeActivity() {
        if (DroneController.getInstance().isConnected() == true) {
            Intent myIntent = new Intent(this, FollowMeActivity.class);
            this.startActivity(myIntent);
        } else {
            PetroneAlert alert = new PetroneAlert(getBaseContext());
            addContentView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            alert.setMessage(R.string.messageConnect);
        }
    }

    /**
     * VR needs both FPV mode and a live link. The FPV check comes first, so a drone that is
     * neither in FPV mode nor connected gets the FPV-mode message, not the connect one.
     */
    private void onShowVRActivity() {
        if (DroneStatus.getInstance().isFPVMode() == true) {
            if (DroneController.getInstance().isConnected() == true) {
                Intent myIntent = new Intent(this, VRActivity.class);
                this.startActivity(myIntent);
            } else {
                PetroneAlert alert = new PetroneAlert(getBaseContext());
                addContentView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                alert.setMessage(R.string.messageConnect);
            }
        } else {
            PetroneAlert alert = new PetroneAlert(getBaseContext());
            addContentView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            alert.setMessage(R.string.messageFPVMode);
        }
    }

    /**
     * Checks sign-in, then connection, then flight mode, and shows the message for the first check
     * that fails. On success it opens the battle server connection and shows the lobby; joining a
     * room later arrives as onJoinRoom.
     */
    private void onShowOnlineBattleActivity() {
        // Requires loginID to have two or more characters.
        if(DroneStatus.getInstance().loginID != null && DroneStatus.getInstance().loginID.length() > 1) {
            if (DroneController.getInstance().isConnected() == true) {
                if (DroneStatus.getInstance().isFlightMode() == true) {
                    // An existing battle connection is closed and reopened, so the lobby always
                    // starts on a new connection.
                    if (!PetroneBattleController.getInstance().isConnected()) {
                        PetroneBattleController.getInstance().onConnect();
                    } else {
                        PetroneBattleController.getInstance().connectionClose();
                        PetroneBattleController.getInstance().onConnect();
                    }
                    battleLobby.setVisibility(View.VISIBLE);
                } else {
                    PetroneAlert alert = new PetroneAlert(getBaseContext());
                    addContentView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                    alert.setMessage(R.string.messageFlightMode);
                }
            } else {
                PetroneAlert alert = new PetroneAlert(getBaseContext());
                addContentView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                alert.setMessage(R.string.messageConnect);
            }
        } else {
            PetroneAlert alert = new PetroneAlert(getBaseContext());
            addContentView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            alert.setMessage(R.string.messageSignin);
        }
    }

    /**
     * Runs on message 4 after a room is joined. Both battle overlays are hidden first, so the
     * lobby is back at its main view when the user returns.
     */
    private void onLoadOnlineBattleActivity() {
        Intent myIntent = new Intent(this, BattleOnlineActivity.class);

        battleLobby.setVisibility(View.INVISIBLE);
        frameSelectBattle.setVisibility(View.INVISIBLE);

        this.startActivity(myIntent);
    }

    /**
     * Offline battle needs a connection first and then flight mode, and each failure shows its own
     * alert.
     */
    private void onShowOfflineBattleActivity() {
        if (DroneController.getInstance().isConnected() == true) {
            if (DroneStatus.getInstance().isFlightMode() == true) {
                Intent myIntent = new Intent(this, BattleOfflineActivity.class);
                this.startActivity(myIntent);
            } else {
                PetroneAlert alert = new PetroneAlert(getBaseContext());
                addContentView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                alert.setMessage(R.string.messageFlightMode);
            }
        } else {
            PetroneAlert alert = new PetroneAlert(getBaseContext());
            addContentView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            alert.setMessage(R.string.messageConnect);
        }
    }

    /**
     * Uses the same connection-then-flight-mode gate as offline battle, then launches
     * PatternActivity.
     */
    private void onShowPatternActivity() {
        if (DroneController.getInstance().isConnected() == true) {
            if (DroneStatus.getInstance().isFlightMode() == true) {
                Intent myIntent = new Intent(this, PatternActivity.class);
                this.startActivity(myIntent);
            } else {
                PetroneAlert alert = new PetroneAlert(getBaseContext());
                addContentView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                alert.setMessage(R.string.messageFlightMode);
            }
        } else {
            PetroneAlert alert = new PetroneAlert(getBaseContext());
            addContentView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            alert.setMessage(R.string.messageConnect);
        }
    }

    /**
     * Uses the same connection-then-flight-mode gate, then launches VoiceActivity. The caller has
     * already checked the RECORD_AUDIO permission.
     */
    private void onShowVoiceActivity() {
        if (DroneController.getInstance().isConnected() == true) {
            if (DroneStatus.getInstance().isFlightMode() == true) {
                Intent myIntent = new Intent(this, VoiceActivity.class);
                this.startActivity(myIntent);
            } else {
                PetroneAlert alert = new PetroneAlert(getBaseContext());
                addContentView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                alert.setMessage(R.string.messageFlightMode);
            }
        } else {
            PetroneAlert alert = new PetroneAlert(getBaseContext());
            addContentView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            alert.setMessage(R.string.messageConnect);
        }
    }

    /**
     * Adds the device list overlay and makes it the BLE listener before starting the scan, so scan
     * results reach the view from the first one.
     */
    private void onShowBLEDeviceList() {
        ViewPetroneBLEDevice viewBLEDeviceList = new ViewPetroneBLEDevice(getBaseContext());
        addContentView(viewBLEDeviceList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        PetroneBleManager.getInstance().setPetroneBLEListener(viewBLEDeviceList);
        PetroneBleManager.getInstance().onStartScan();
    }

    /**
     * Opens offline battle directly, without the connection and flight-mode checks that
     * onShowOfflineBattleActivity makes.
     */
    private void onOpenBattleoffline() {
        Intent myIntent = new Intent(this, BattleOfflineActivity.class);
        this.startActivity(myIntent);

    }

    /**
     * Starts the wait indicator before launching SoloActivity; onResume stops it when the user
     * comes back.
     */
    private void onOpenSolo() {
        if (DroneController.getInstance().isConnected() == true) {
            onStartProgress();
            Intent myIntent = new Intent(this, SoloActivity.class);
            this.startActivity(myIntent);
        } else {
            PetroneAlert alert = new PetroneAlert(getBaseContext());
            addContentView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            alert.setMessage(R.string.messageConnect);
        }
    }

    /**
     * OK listener for the BLE permission question. It checks on every touch event it receives,
     * whatever the action, and requests only while some entry of perms_ble is still missing, so
     * events after a grant do nothing.
     */
    public View.OnTouchListener mBLEPermission = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!EasyPermissions.hasPermissions(getApplicationContext(), perms_ble)) {
                EasyPermissions.requestPermissions(mActivity, getString(R.string.label_request_permission_title), RC_PERMISSION_BLE, perms_ble);
            }
            return true;
        }
    };

    /**
     * Same pattern as mBLEPermission for the storage and internet group, using RC_PERMISSION_FPV.
     */
    public View.OnTouchListener mFPVPermission = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!EasyPermissions.hasPermissions(getApplicationContext(), perms_fpv)) {
                EasyPermissions.requestPermissions(mActivity, getString(R.string.label_request_permission_title), RC_PERMISSION_FPV, perms_fpv);
            }
            return true;
        }
    };

    /**
     * Same pattern for RECORD_AUDIO, using RC_PERMISSION_VOICE.
     */
    public View.OnTouchListener mVoicePermission = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!EasyPermissions.hasPermissions(getApplicationContext(), perms_voice)) {
                EasyPermissions.requestPermissions(mActivity, getString(R.string.label_request_permission_title), RC_PERMISSION_VOICE, perms_voice);
            }
            return true;
        }
    };

    /**
     * Same pattern for CAMERA, using RC_PERMISSION_FOLLOW.
     */
    public View.OnTouchListener mFollowPermission = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!EasyPermissions.hasPermissions(getApplicationContext(), perms_follow)) {
                EasyPermissions.requestPermissions(mActivity, getString(R.string.label_request_permission_title), RC_PERMISSION_FOLLOW, perms_follow);
            }
            return true;
        }
    };

    /**
     * Shared button handler. ACTION_DOWN marks the view hovered as pressed feedback; ACTION_UP
     * clears that and, if the lift falls inside the view, runs the action for its id. Returning
     * true consumes every event, so the view's own click handling does not run.
     */
    public View.OnTouchListener mImageButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);

                    // Coordinates here are relative to the view, so this acts only when the finger
                    // is lifted within the view's width and height. Dragging off the view before
                    // lifting cancels the action.
                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())) {
                        // Mode launches go through handleOpenActivity codes rather than direct
                        // calls. Permission-gated buttons request permissions first and play no
                        // menu sound until the permissions are granted.
                        switch (v.getId()) {
                            case R.id.button_main_solo:
                                PetroneSoundManager.getInstance().playMenu();
                                handleOpenActivity.sendEmptyMessage(0); // 솔로플레이
                                break;

                            case R.id.button_main_special: // 특별 콘텐츠
                                PetroneSoundManager.getInstance().playMenu();
                                // Swaps the lobby for the special-content panel; button_main_back
                                // reverses this.
                                frameMain.setVisibility(View.INVISIBLE);
                                frameSpecial.setVisibility(View.VISIBLE);
                                break;

                            case R.id.button_main_battle: // 배틀존
                                PetroneSoundManager.getInstance().playMenu();
                                frameSelectBattle.setVisibility(View.VISIBLE);
                                break;

                            case R.id.button_main_voice: // 음성인식
                                // Without RECORD_AUDIO, only the request is made and code 5 is not
                                // posted, so the user must tap again after granting.
                                if (!EasyPermissions.hasPermissions(getApplicationContext(), perms_voice)) {
                                    EasyPermissions.requestPermissions(mActivity, getString(R.string.label_request_permission_title), RC_PERMISSION_VOICE, perms_voice);
                                } else {
                                    PetroneSoundManager.getInstance().playMenu();
                                    handleOpenActivity.sendEmptyMessage(5);
                                }
                                break;

                            case R.id.button_main_pattern: // 패턴플레이
                                PetroneSoundManager.getInstance().playMenu();
                                handleOpenActivity.sendEmptyMessage(2);
                                break;

                            case R.id.button_main_follow:// Follow me
                                // Without CAMERA, only the request is made and code 6 is not
                                // posted.
                                if (!EasyPermissions.hasPermissions(getApplicationContext(), perms_follow)) {
                                    EasyPermissions.requestPermissions(mActivity, getString(R.string.label_request_permission_title), RC_PERMISSION_FOLLOW, perms_follow);
                                } else {
                                    PetroneSoundManager.getInstance().playMenu();
                                    handleOpenActivity.sendEmptyMessage(6);
                                }
                                break;

                            case R.id.button_main_vr:
                                PetroneSoundManager.getInstance().playMenu();
                                handleOpenActivity.sendEmptyMessage(7);
                                break;

                            case R.id.button_main_back:
                                PetroneSoundManager.getInstance().playCancel();
                                frameMain.setVisibility(View.VISIBLE);
                                frameSpecial.setVisibility(View.INVISIBLE);
                                break;


                            case R.id.button_main_ble:
                                // Once the location and Bluetooth permissions are granted, hides
                                // device selection and opens the scan list.
                                if (!EasyPermissions.hasPermissions(getApplicationContext(), perms_ble)) {
                                    EasyPermissions.requestPermissions(mActivity, getString(R.string.label_request_permission_title), RC_PERMISSION_BLE, perms_ble);
                                } else {
                                    PetroneSoundManager.getInstance().playMenu();
                                    frameSelectDevice.setVisibility(View.INVISIBLE);
                                    onShowBLEDeviceList();
                                }
                                break;

                            case R.id.button_main_fpv:
                                // Starts the network connection and the wait indicator.
                                // onPetroneConnected and onPetroneFPVConnectionError both stop the
                                // indicator.
                                if (!EasyPermissions.hasPermissions(getApplicationContext(), perms_fpv)) {
                                    EasyPermissions.requestPermissions(mActivity, getString(R.string.label_request_permission_title), RC_PERMISSION_FPV, perms_fpv);
                                } else {
                                    PetroneSoundManager.getInstance().playMenu();
                                    frameSelectDevice.setVisibility(View.INVISIBLE);
                                    NetworkManager.getInstance().startConnect();
                                    handlerProgress.sendEmptyMessage(0); // 연결 대기애니메이션
                                }
                                break;

                            case R.id.button_main_offline:
                                PetroneSoundManager.getInstance().playMenu();
                                handleOpenActivity.sendEmptyMessage(1);
                                break;

                            case R.id.button_main_online:
                                PetroneSoundManager.getInstance().playMenu();
                                handleOpenActivity.sendEmptyMessage(3);
                                break;

                            case R.id.button_main_battle_close:
                                PetroneSoundManager.getInstance().playCancel();
                                // Closes the battle choice panel without starting anything.
                                frameSelectBattle.setVisibility(View.INVISIBLE);
                                break;

                            // This id is matched for the unpairing question, which onPairingClick
                            // gives this handler as its OK listener.
                            case R.id.button_question_ok: // 페어링 해제 다이얼로그 확인버튼 클릭
                                PetroneSoundManager.getInstance().playOK();
                                onUnpairing(v);
                                break;
                        }
                    }
                }
            }
            return true;
        }
    };
    /**
     * Maps message codes to screen launches: 0 solo, 1 offline battle, 2 pattern, 3 online lobby,
     * 4 online battle start, 5 voice, 6 Follow Me, 7 VR; other codes are ignored. Codes come from
     * the button handler and, for 4, from onJoinRoom, so each launch runs on a later pass of the
     * handler's looper.
     */
    public Handler handleOpenActivity = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // 솔로모드
                    onOpenSolo();
                    break;
                case 1: // 오프라인 배틀
                    onShowOfflineBattleActivity();
                    break;
                case 2: // 패턴 모드
                    onShowPatternActivity();
                    break;
                case 3: // 온라인 배틀 (로비)
                    onShowOnlineBattleActivity();
                    break;
                case 4: // 온라인 배틀 (시작)
                    onLoadOnlineBattleActivity();
                    break;
                case 5: // 음성인식 모드
                    onShowVoiceActivity();
                    break;
                case 6: // Follow Me 액티비티 실행
                    onShowFollowMeActivity();
                    break;
                case 7: // 증강현실 액티비티
                    onShowVRActivity();
                    break;
            }
        }
    };

    /**
     * Runs the indicator's start (0) and stop (1) on this handler's thread instead of the
     * caller's; other codes are ignored.
     */
    public Handler handlerProgress = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // PROGRESS 시작
                    frameProgress.onStartPorgress();
                    break;
                case 1: // PROGRESS 정지
                    frameProgress.onStopProgress();
                    break;
            }
        }
    };

    /**
     * Disconnects, then removes the button's parent from the grandparent. This closes the question
     * overlay when the OK button is a direct child of it.
     */
    private void onUnpairing(View v) {
        DroneController.getInstance().onDisconnect();
        ViewGroup group = (ViewGroup) v.getParent().getParent();
        group.removeView((View) v.getParent());
    }

    @Override
    public void onSettingClick() {
        // Reveals the quick-settings panel that is already part of the layout.
        quickSetting.setVisibility(View.VISIBLE);
    }

    /**
     * While connected, asks for confirmation to unpair, with the shared button handler as the OK
     * listener. When not connected, goes straight to the device selection panel.
     */
    @Override
    public void onPairingClick() {
        if (DroneController.getInstance().isConnected() == true) {
            PetroneQuestion question = new PetroneQuestion(getBaseContext());
            addContentView(question, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            question.setMessage(R.string.messageUnpairing);
            question.setOKTouchListener(mImageButtonTouchListener);
        } else {
            frameSelectDevice.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMyInfoClick() {
        // Each tap adds a new info overlay on top of the content.
        ViewPetroneMyInfo mMyInfo = new ViewPetroneMyInfo(getBaseContext());
        addContentView(mMyInfo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * Shows the same BLE or FPV mode panel that onClickPetroneType shows.
     */
    @Override
    public void onModeChangeClick() {
        onClickPetroneType();
    }

    @Override
    public void onSignInClick() {
        // Finishes the lobby after starting sign-in, so Back does not return to it; onDestroy then
        // disconnects the drone.
        Intent signinintent = new Intent(this, login.class);
        this.startActivity(signinintent);
        MainActivity.this.finish();
    }

    @Override
    public void onLogOutClick() {
        // Disconnects first, then blanks the stored email and password. commit writes
        // synchronously, before the sign-in screen starts.
        DroneController.getInstance().onDisconnect();

        SharedPreferences pref = getSharedPreferences("petrone_login", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("login_email", "");
        editor.putString("login_password", "");
        editor.commit();

        Intent signinintent = new Intent(this, login.class);
        this.startActivity(signinintent);
        MainActivity.this.finish();
    }

    @Override
    public void onQuitClick() {
        // 액티비티 종료
        ActivityCompat.finishAffinity(this);
        // finishAffinity has already closed this task's activities; System.exit then ends the
        // process itself.
        System.exit(0);
    }

    @Override
    public void onClickSettingMenu(int type) {
        // Adds a settings overlay that opens on the page given by type.
        ViewPetroneSetting mSetting = new ViewPetroneSetting(getBaseContext());
        addContentView(mSetting, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mSetting.openSetting(type);
    }

    @Override
    public void onClickPetroneType() {
        // Picks the mode panel by transport: BLE when DroneController reports Bluetooth, FPV
        // otherwise.
        if (DroneController.getInstance().isBluetooth() == true) {
            ViewPetroneModeBLE mBuletooth = new ViewPetroneModeBLE(getBaseContext());
            addContentView(mBuletooth, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        } else {
            ViewPetroneModeFPV mWifi = new ViewPetroneModeFPV(getBaseContext());
            addContentView(mWifi, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
    }

    @Override
    public void onPetroneConnected() {
        handlerProgress.sendEmptyMessage(1); // 기체 연결 후 프로그래스 인디케이터 STOP
        PetroneSoundManager.getInstance().playConnected();

        // A needed gyro reset takes priority, so the firmware alert is shown instead of any mode
        // panel and the first-connect save is skipped.
        if (DroneController.getInstance().onNeedGyroReset()) {
            ViewPetroneFirmwareAlert alert = new ViewPetroneFirmwareAlert(getBaseContext());
            addContentView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        } else if (DroneController.getInstance().isBluetooth() == true) {
            ViewPetroneModeBLE mBuletooth = new ViewPetroneModeBLE(getBaseContext());
            addContentView(mBuletooth, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            // The one-time axis send and settings save runs 500 ms after connecting, on the main
            // thread through mDelayHandler.
            if (PetroneBleManager.getInstance().isFirstConnect() == true) { // 기체 연결 후 최초 1회 설정 저장
                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Sends sendPetroneAxis(false) first, then writes the current settings to
                        // the petrone_setting preferences.
                        DroneController.getInstance().sendPetroneAxis(false);
                        SettingController.getInstance().SavePreference(getApplicationContext().getApplicationContext(), getApplicationContext().getSharedPreferences("petrone_setting", Context.MODE_PRIVATE));
                    }
                }, 500);
            }
        } else {
            ViewPetroneModeFPV mWifi = new ViewPetroneModeFPV(getBaseContext());
            addContentView(mWifi, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }

        // Requested after every connection, whichever branch ran above.
        DroneController.getInstance().onRequestLookup();
    }

    @Override
    public void onPetroneDisconnected() {
        PetroneSoundManager.getInstance().playDisconnected();
        // Resets the top menu to no mode and closes any open firmware alert, so a later
        // UpdatePetroneFirmware can open a new one.
        topMenu.UpdatePetroneMode(DroneStatus.DroneModeNone);

        if(mFirmwareUpdate != null) {
            mFirmwareUpdate.onClose();
            mFirmwareUpdate = null;
        }
    }

    @Override
    public void onPetroneFPVConnectionError() {
        handlerProgress.sendEmptyMessage(1); // 기체연결오류 -> 프로그래스 인디케이터 STOP
        // Shows the FPV manual overlay after a connection failure, and closes any firmware alert
        // the same way a disconnect does.
        ViewPetroneFPVManual mFPVError = new ViewPetroneFPVManual(getBaseContext());
        addContentView(mFPVError, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        if(mFirmwareUpdate != null) {
            mFirmwareUpdate.onClose();
            mFirmwareUpdate = null;
        }
    }

    @Override
    public void onJoinRoom(String message) {
        handleOpenActivity.sendEmptyMessage(4); // 배틀 방 입장 -> 배틀 액티비티 실행
        // Only the indicator stops here; the launch itself runs when message 4 is handled.
        onStopProgress();
    }

    /**
     * Room and battle events are not acted on in the lobby; those callbacks are empty.
     */
    @Override
    public void onRecvRoominfo() {
    }

    @Override
    public void onStartBattle() {
    }

    @Override
    public void onEndBattle(boolean bRedWin) {
    }

    @Override
    public void onChangeTeam(String message) {
    }

    @Override
    public void onChangeMode(String message) {
    }

    @Override
    public void onUseItem(String message) {
    }

    @Override
    public void onReady(String message) {
    }

    @Override
    public void onDisconnectFromServer() {
        // Losing the battle server only stops the indicator; the lobby overlay stays as it is.
        onStopProgress();
    }

    @Override
    public void onStartProgress() {
        handlerProgress.sendEmptyMessage(0); // 프로그래스 인디케이터 (원형 연결 대기) 시작
    }

    @Override
    public void onStopProgress() {
        handlerProgress.sendEmptyMessage(1); // 프로그래스 인디케이터 (원형 연결 대기) 정지
    }

    /**
     * Mode and status updates from DroneStatus are not acted on here; the top menu receives
     * control updates through its own registration.
     */
    @Override
    public void UpdatePetroneMode(int mode) {

    }

    @Override
    public void UpdatePetroneStatus(int status) {

    }

    /**
     * The single firmware alert. It is non-null while an alert is shown and is cleared on
     * disconnect or FPV connection error.
     */
    ViewFirmwareAlert mFirmwareUpdate = null;
    @Override
    public void UpdatePetroneFirmware(int mainVersion, int subVersion, String mainFileURL, String subFileURL) {
        // Further notices while an alert is open are ignored, so the versions and URLs from the
        // first notice stay on screen.
        if(mFirmwareUpdate == null) {
            mFirmwareUpdate = new ViewFirmwareAlert(getBaseContext());
            addContentView(mFirmwareUpdate, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            mFirmwareUpdate.setServerVersion(mainVersion, subVersion, mainFileURL, subFileURL);
        }
    }

    @Override
    public void UpdatePetroneTurnover(boolean isTurn) {

    }

    @Override
    public void UpdatePetroneAbsolute(boolean isAbsolute) {

    }

    @Override
    public void RecvPetroneIR(byte[] byteArray) {}

}
