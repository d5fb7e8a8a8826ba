/*
 * Runs the offline drone battle screen: a lobby where the player picks a team and character, then
 * a battle view driven by touch, gamepad, keyboard and serial buttons. The team and character are
 * packed into the four-byte irData field, which shots send out and which incoming IR hits are
 * checked against so that own-team hits are skipped. Item use and enemy hits add timed effects to
 * effectList under a lock. A 50 ms Timer thread folds those effects into reverse, lock, rate and
 * speed modifiers on GamepadController before sending each control frame. Effects count down by
 * 0.05 per tick, and when one expires the timer also undoes its team, shot or IR change.
 */
package co.kr.welletia.petrone;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.BattleItemInfo;
import co.kr.welletia.common.controller.BattleItemManager;
import co.kr.welletia.common.controller.CC2531SerialController;
import co.kr.welletia.common.controller.ControllerListener;
import co.kr.welletia.common.controller.DeviceController;
import co.kr.welletia.common.controller.DeviceInputType;
import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.GamepadController;
import co.kr.welletia.common.controller.InputDeviceConnector;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.common.controller.SerialControllerListener;
import co.kr.welletia.common.controller.iPetroneConnectionListener;
import co.kr.welletia.common.view.BattlePlayer;
import co.kr.welletia.common.view.ViewBattleBottom;
import co.kr.welletia.common.view.ViewBattleInfo;
import co.kr.welletia.common.view.ViewBattleLobbyBottom;
import co.kr.welletia.common.view.ViewItemInventory;
import co.kr.welletia.common.view.ViewPetroneFPVManual;
import co.kr.welletia.common.view.ViewPetroneLever;
import co.kr.welletia.common.view.ViewPetroneModeBLE;
import co.kr.welletia.common.view.ViewPetroneModeFPV;
import co.kr.welletia.common.view.ViewPetroneSelectCharacter;
import co.kr.welletia.common.view.ViewPetroneTop;
import co.kr.welletia.common.view.iBattleBottomListener;
import co.kr.welletia.common.view.iBattleLobbyListener;
import co.kr.welletia.common.view.iPetroneBattleInfoListener;
import co.kr.welletia.common.view.iPetroneCharacterSelectListener;
import co.kr.welletia.common.view.iPetroneInventoryListener;
import co.kr.welletia.common.view.iPetroneStatusSubListener;
import co.kr.welletia.common.view.iPetroneTopmenuListener;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements callbacks for the top menu, drone connection, drone status, character picker, lobby,
 * battle bottom bar, inventory, battle info, input-device changes and serial buttons; the activity
 * registers itself with each of these sources in onCreate.
 */
public class BattleOfflineActivity extends Activity implements
        iPetroneTopmenuListener,
        iPetroneConnectionListener,
        iPetroneStatusSubListener,
        iPetroneCharacterSelectListener,
        iBattleLobbyListener,
        iBattleBottomListener,
        iPetroneInventoryListener,
        iPetroneBattleInfoListener,
        ControllerListener,
        SerialControllerListener
{

    // byte RED_BLUE
    // 1 : RED
    // 2 : BLUE
    private static byte TeamRED = 1;
    /**
     * Both team codes are used shifted left by four bits, so red appears as 0x10 and blue as 0x20,
     * both in irData[0] and in the first byte of received IR.
     */
    private static byte TeamBLUE = 2;

    // byte CHARACTER
    // 1 : Tiger
    // 2 : Rhino
    // 3 : Wolf
    private static byte CharacterTiger = 1;
    private static byte CharacterRhino = 2;
    /**
     * The same codes go into irData[2] and GamepadController, and calcurateDamage switches on them
     * to pick the attacker's strength: 1 gives 100, 2 gives 75, 3 gives 50.
     */
    private static  byte CharacterWolf = 3;

    /**
     * Outgoing IR identity of this drone: index 0 holds the shifted team code, index 2 the
     * character code and index 3 the active item ID (18 while that effect runs, otherwise 0). The
     * whole array goes out with each shot, and RecvPetroneIR compares index 0 with the sender's
     * first byte to skip own-team hits.
     */
    byte[] irData = new byte[4];

    LinearLayout layout_lobby;

    ImageButton button_blueteam;
    ImageButton button_redteam;

    ImageButton button_takeoff;
    ImageButton button_close;
    TextView text_takeoff;

    BattlePlayer player;

    ViewPetroneLever lever;

    ViewItemInventory inventory;

    ViewPetroneSelectCharacter selectCharacter;

    ViewBattleLobbyBottom bottomLobby;

    ViewBattleBottom bottomBattle;
    ViewBattleInfo battleInfo;

    FrameLayout frameProgress;

    ViewPetroneTop topMenu;
    ViewPetroneModeBLE modeBle;
    ViewPetroneModeFPV modeFPV;

    /**
     * Watches for gamepads and keyboards and reports them through the ControllerListener
     * callbacks; onDestroy stops it.
     */
    private InputDeviceConnector connector;

    /**
     * Drives the 50 ms control loop; onCloseBattlePlay sets it to null, which is why onDestroy
     * checks for null before cancelling.
     */
    private Timer mTimer;
    /**
     * Guards effectList, which the timer thread reads and prunes while onItemClicked and
     * RecvPetroneIR add effects and a cleansing item removes them.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Timer ticks since the last white flash; it only counts while at least one effect is active.
     */
    private int flickerCount  = 0;

    ImageView image_turnover;

    private float deltaTime = 0f;
    private long prevTime = 0;
    /**
     * Keyboard stick state kept between key events, so changing one axis resends the other axis's
     * last value with it.
     */
    private int leftX = 0;
    private int leftY = 0;
    private int rightX = 0;
    private int rightY = 0;

    /**
     * One slot per item button. onCreate fills all four with empty BattleItemInfo objects, and
     * onUpdateInventoryItems only replaces a slot that is non-null, so that first fill is what
     * lets equipped items arrive.
     */
    private BattleItemInfo[] equipedItem = new BattleItemInfo[4];
    /**
     * Active timed effects from used items and enemy hits; the timer ticks each one down and drops
     * it once isTimeOver reports true.
     */
    private ArrayList<BattleItemInfo> effectList = new ArrayList<BattleItemInfo>();

    /**
     * Created with the activity on the main thread, so flash steps that sendFlickerWhite posts
     * from the timer thread run on the main looper.
     */
    final Handler  delayHandler = new Handler();

    /**
     * Detaches this activity and its top menu from the singletons onCreate registered them with,
     * stops device detection, and cancels the timer if onCloseBattlePlay has not already done so.
     */
    @Override
    protected void onDestroy() {

        CC2531SerialController.getInstance().setPetroneSerialListener(null);
        connector.stopDetectingDevices();
        if(mTimer != null) mTimer.cancel();

        DroneStatus.getInstance().releasePetroneControlListener(topMenu);
        DroneStatus.getInstance().releasePetroneStatusSubListener(this);

        super.onDestroy();
    }

    /**
     * Wires up views and listeners, starts device detection and the 50 ms control timer, then sets
     * the lobby defaults of red team and Tiger and fills the item slots.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battle_offline);

        topMenu = (ViewPetroneTop)findViewById(R.id.view_battleoffline_top);
        topMenu.setTopmenuListener(this);

        // The top menu itself, not this activity, is the control listener, and onDestroy releases
        // that same object.
        DroneStatus.getInstance().setPetroneControlListener(topMenu);
        DroneStatus.getInstance().setPetroneStatusSubListener(this);

        CC2531SerialController.getInstance().setPetroneSerialListener(this);

        connector = new InputDeviceConnector(getApplicationContext(), this);
        connector.startDetectingDevices();

        lever = (ViewPetroneLever)findViewById(R.id.view_battleoffline_controller);

        button_close = (ImageButton)findViewById(R.id.button_battleoffline_back);
        button_close.setOnTouchListener(mTouchListener);

        button_takeoff = (ImageButton)findViewById(R.id.button_battleoffline_takeoff);
        button_takeoff.setOnTouchListener(mTouchListener);
        text_takeoff = (TextView)findViewById(R.id.text_battleoffline_takeoff);
        image_turnover = (ImageView)findViewById(R.id.view_battleoffline_turnover);

        findViewById(R.id.battleoffline_start).setOnTouchListener(mTouchListener);

        frameProgress = (FrameLayout)findViewById(R.id.battleoffline_progress);

        bottomLobby = (ViewBattleLobbyBottom)findViewById(R.id.battleoffline_bottom_lobby);

        bottomBattle = (ViewBattleBottom)findViewById(R.id.battleoffline_bottom);

        inventory = (ViewItemInventory)findViewById(R.id.battleoffline_inventory);

        // The picker is built in code and laid over the whole screen; each character callback
        // hides it and onCharacterClicked shows it again.
        selectCharacter = new ViewPetroneSelectCharacter(getBaseContext());
        addContentView(selectCharacter, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        selectCharacter.setCharacterSelectListener(this);

        // DroneController Singleton 초기화,
        DroneController.getInstance().setPetroneConnectionListener(this);

        // 화면 켜짐 유지 옵션 켜기
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        connector.stopDetectingDevices();
        connector = new InputDeviceConnector(getApplicationContext(), this);
        connector.startDetectingDevices();

        if (mTimer == null) {

            mTimer = new Timer();

            // Runs on the Timer's background thread every 50 ms, starting at once. Each tick
            // applies pressed buttons, combines the active effects into stick modifiers and calls
            // sendControl once, about 20 times a second.
            mTimer.scheduleAtFixedRate(new TimerTask() {

                public void run() {

                    // 눌려진 버튼이 있으면 등록
                    GamepadController.getInstance().UpdatePress();

                    // With no active effects, the else branch resets every modifier to neutral on
                    // each tick, so effects drop out of control on the tick after the list
                    // empties.
                    if(effectList != null && effectList.size() > 0) {

                        // Flashes the arms white about every 3 s while any effect is active: the
                        // flash fires on the 61st tick, and 61 ticks of 50 ms is 3.05 s.
                        flickerCount++;
                        if(flickerCount > 60) {
                            flickerCount = 0;
                            sendFlickerWhite();
                        }

                        // Reverse and lock flags are ORed over all effects, so a single effect
                        // with a flag set is enough to turn that flag on.
                        boolean throttleDirection = false;
                        boolean yawDirection = false;
                        boolean rollDirection = false;
                        boolean pitchDirection = false;

                        boolean throttleLock = false;
                        boolean yawLock = false;
                        boolean rollLock = false;
                        boolean pitchLock = false;

                        // Rates multiply and speeds add across effects, starting from neutral 1.0
                        // and 0.0. Two effects with throttle rates 0.5 and 0.8 give 0.4, and
                        // throttle speeds 10 and -4 give 6.
                        float throttleRate = 1.0f;
                        float yawRate = 1.0f;
                        float rollRate = 1.0f;
                        float pitchRate = 1.0f;
                        float throttleSpeed = 0.0f;
                        float yawSpeed = 0.0f;
                        float rollSpeed = 0.0f;
                        float pitchSpeed = 0.0f;

                        // Expired IDs are collected during the scan and removed afterwards, so the
                        // scan's indices stay valid.
                        ArrayList<Integer> removeList = new ArrayList<Integer>();

                        // Held across both the scan and the removal, so an add from the UI side
                        // cannot interleave with them.
                        lock.lock();
                        int i = 0;
                        for(i = 0; i < effectList.size(); i++) {

                            BattleItemInfo effect = effectList.get(i);
                            if(effect != null) {

                                // 역조종 아이템 체크
                                if(effect.getThrottleDirection()) throttleDirection = true;
                                if(effect.getYawDirection()) yawDirection = true;
                                if(effect.getRollDirection())  rollDirection = true;
                                if(effect.getPitchDirection()) pitchDirection = true;

                                // 잠금 아이템 체크
                                if(effect.getThrottleLock()) throttleLock = true;
                                if(effect.getYawLock()) yawLock = true;
                                if(effect.getRollLock()) rollLock = true;
                                if(effect.getPitchLock()) pitchLock = true;

                                // 변속 아이템 체크
                                throttleRate *= effect.getThrottleRate();
                                yawRate *= effect.getYawRate();
                                rollRate *= effect.getRollRate();
                                pitchRate *= effect.getPitchRate();

                                throttleSpeed += effect.getThrottleSpeed();
                                yawSpeed += effect.getYawSpeed();
                                rollSpeed += effect.getRollSpeed();
                                pitchSpeed += effect.getPitchSpeed();

                                // 시간 차감
                                float deltaTime = 0.05f;
                                // 0.05 is the 50 ms timer period in seconds, handed to the
                                // effect's own countdown.
                                effect.updateDeltaTime(deltaTime);

                                // 기능 해제 아이템 목록 저장
                                if(effect.isTimeOver()) {
                                    Log.d("PETRONE", "TimeOver " + effect.getItemID());
                                    // An expiring effect also undoes what it changed when it was
                                    // applied: item 18 clears the IR item byte, a no-shot effect
                                    // re-enables shooting, and a team-swap effect restores the
                                    // real team.
                                    removeList.add(effect.getItemID());

                                    // 18번 아이템 해제시 IR 데이터 제거
                                    if(effect.getItemID() == 18) {
                                        irData[3] = 0;
                                        GamepadController.getInstance().setBattleItem((byte)0);
                                    }
                                    if(effect.getDisableAttack()) {
                                        // Shooting was disabled by RecvPetroneIR when this effect
                                        // began.
                                        GamepadController.getInstance().setDisableShot(false);
                                    }
                                    if(effect.getChangeTeam()) {
                                        // The swap never changed player's own team, only irData[0]
                                        // and the gamepad team, so rebuilding both from
                                        // player.getTeam() restores the original side.
                                        irData[0] = player.getTeam() ? (byte)(TeamRED << 4) : (byte)(TeamBLUE << 4);
                                        GamepadController.getInstance().setBattleTeam(player.getTeam());
                                    }
                                }
                            }
                        }

                        // 시간 초과한 아이템 제거
                        for(i = 0; i < removeList.size(); i++) {

                            // Entries are matched by item ID against each expired ID.
                            int removeItem = removeList.get(i);

                            for(int j = 0; j < effectList.size(); j++) {
                                BattleItemInfo effect = effectList.get(j);
                                if(effect != null && effect.getItemID() == removeItem) {
                                    effectList.remove(effect);
                                }
                            }
                        }
                        // Released before the GamepadController calls, so the UI side is not kept
                        // waiting on them.
                        lock.unlock();

                        // 변속 아이템 설정
                        GamepadController.getInstance().reverseController(throttleDirection, yawDirection, pitchDirection, rollDirection);
                        GamepadController.getInstance().lockController(throttleLock, yawLock, pitchLock, rollLock);
                        GamepadController.getInstance().rateSpeedController(throttleRate, yawRate, pitchRate, rollRate, throttleSpeed, yawSpeed, pitchSpeed, rollSpeed);
                    }
                    else {
                        GamepadController.getInstance().reverseController(false, false, false, false);
                        GamepadController.getInstance().lockController(false, false, false, false);
                        GamepadController.getInstance().rateSpeedController(1.0f, 1.0f, 1.0f, 1.0f, 0f, 0f, 0f, 0f);
                    }

                    // Called on every tick, whether or not effects are active.
                    GamepadController.getInstance().sendControl();
                }
            }, 0, 50);
        }

        button_redteam = (ImageButton)findViewById(R.id.battleoffline_red);
        button_blueteam = (ImageButton)findViewById(R.id.battleoffline_blue);

        button_redteam.setOnTouchListener(mTouchListener);
        button_blueteam.setOnTouchListener(mTouchListener);

        layout_lobby = (LinearLayout)findViewById(R.id.battleoffline_lobby);

        // 캐릭터 설정
        // 디폴트로 레드팀, 타이거
        button_redteam.setSelected(true);
        // The lobby default is red team and Tiger, matching the red button shown as selected; a
        // team value of true means red throughout this class.
        player = new BattlePlayer();
        player.setTeam(true);
        player.setPlayer(CharacterTiger);

        GamepadController.getInstance().setBattleTeam(player.getTeam());
        GamepadController.getInstance().setBattleCharacter(CharacterTiger);



        bottomLobby.setBattleLobbyListener(this);

        bottomBattle.setBattleBottomListener(this);

        inventory.SetPetroneInventoryListener(this);

        battleInfo = (ViewBattleInfo)findViewById(R.id.view_battleoffline_info);
        battleInfo.setPetroneBattleInfoListener(this);

        // Non-null placeholders, so onUpdateInventoryItems can swap in real items and
        // onItemClicked can read their IDs.
        for(int i = 0; i < 4; i++) {
            equipedItem[i] = new BattleItemInfo();
        }
    }

    /**
     * The three character callbacks differ only in the code they use. Each hides the picker,
     * stores the code in player and irData[2], resends the drone colors and updates
     * GamepadController.
     */
    @Override
    public void onTigerClicked() {

        selectCharacter.setVisibility(View.INVISIBLE);

        player.setPlayer(CharacterTiger);
        irData[2] = CharacterTiger;

        onSendBattleColor();

        GamepadController.getInstance().setBattleCharacter(CharacterTiger);
    }

    @Override
    public void onRhinoClicked() {

        selectCharacter.setVisibility(View.INVISIBLE);

        player.setPlayer(CharacterRhino);
        irData[2] = CharacterRhino;

        onSendBattleColor();

        GamepadController.getInstance().setBattleCharacter(CharacterRhino);

    }

    @Override
    public void onWolfClicked() {

        selectCharacter.setVisibility(View.INVISIBLE);

        player.setPlayer(CharacterWolf);
        irData[2] = CharacterWolf;

        onSendBattleColor();

        GamepadController.getInstance().setBattleCharacter(CharacterWolf);
    }

    /**
     * Rebuilds irData[0] from the player's team and sends a team-based arm value and a
     * character-based eye value to the drone. A character outside 1 to 3 leaves eye at 0. Because
     * irData[0] is rebuilt from player, calling this while a team-swap effect runs puts the real
     * team back into the outgoing IR.
     */
    private void onSendBattleColor() {

        irData[0] = player.getTeam() ? (byte)(TeamRED << 4) : (byte)(TeamBLUE << 4);

        int eye = 0;
        int arm = player.getTeam() ? 0x72 : 0x09;

        switch(player.getCharacter()) {

            case 1: { //Tiger

                eye = 0x88;

            } break;

            case 2: { //Rhino

                eye = 0x70;

            } break;

            case 3: { //Wolf

                eye = 0x8B;

            } break;
        }

        DroneController.getInstance().onSendPetroneColor(eye, arm);
    }

    @Override
    public void onInventoryClicked() {
        inventory.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCharacterClicked() {
        selectCharacter.setVisibility(View.VISIBLE);
    }

    /**
     * Finds the equipped slot holding itemNum and uses the item only if the player has the TP it
     * costs and both HP and TP are at or above its percentage thresholds. A use spends TP and
     * plays a sound. It then either throws the item by IR or applies it to this drone, and finally
     * shows its icon and flashes the arms in team color.
     */
    @Override
    public void onItemClicked(int itemNum) {

        // 장착한 아이템 중에서 선택한 아이템을 찾아
        // 사용 TP 와 HP TP 조건을 체크한 다음 통과하면 사용한다.
        for(int i = 0; i < 4; i++) {

            if(equipedItem != null && equipedItem[i] != null && equipedItem[i].getItemID() == itemNum) {

                // 장착한 아이템일경우 사용 조건을 체크한다.
                boolean useTP = (equipedItem[i].getUseTP() <= player.getTP());
                // Thresholds are percentages of the maximum: a checkHP of 30 with a max HP of 1000
                // needs HP of at least 300, and a threshold of 0 passes for any non-negative
                // value.
                boolean checkHP = (equipedItem[i].getCheckHP()*player.getMaxHP()/100 <= player.getHP()); //HP 비교 기준을 전체 HP의 몇%를 기준으로 한다.
                boolean checkTP = (equipedItem[i].getCheckTP()*player.getMaxTP()/100 <= player.getTP()); //TP 체크 기준을 전체 TP의 몇%를 기준으로 한다.

                if(useTP && checkHP && checkTP) {

                    // 조건이 맞으면 아이템 사용
                    battleInfo.addTP(-equipedItem[i].getUseTP());

                    // TP is taken from both the on-screen gauge and the player model, so the next
                    // use's check sees the reduced value.
                    player.addTP(-equipedItem[i].getUseTP());

                    // Next, a range other than 1 throws the item as one int: irData[0] in bits 0
                    // to 7, irData[1] in bits 8 to 15, the character in bits 16 to 23 and the item
                    // in bits 24 to 31. After picking Tiger on red, throwing item 5 sends
                    // 0x05010010. A range of 1 applies the item to this drone instead.
                    PetroneSoundManager.getInstance().playItemUse();

                    // 아이템 위치가 투척
                    if(equipedItem[i].getRange() != 1) {
                        // 팀, 캐릭터, 아이템 정보를 하나의 IR 값으로 묶어 쏜다.
                        DroneController.getInstance().onSendIR(player.getTeam(), DroneStatus.getInstance().isFlightMode(), irData[0] | irData[1] << 8 | irData[2] << 16 | itemNum << 24);

                    }
                    else {
                        // HP, TP 업데이트
                        if(equipedItem[i].getHpUpDown() != 0 || equipedItem[i].getTpUpDown() != 0) {

                            // A self-applied item with a non-zero HP or TP change updates both the
                            // gauge and the player model.
                            battleInfo.setUpDownHPTP(equipedItem[i].getHpUpDown(), equipedItem[i].getTpUpDown());
                            player.updateMHP(equipedItem[i].getHpUpDown());
                            player.updateMTP(equipedItem[i].getTpUpDown());
                        }

                        // 디버프 해제
                        if(equipedItem[i].getClearDebuff()) {

                            // Cleansing removes every effect with applyRange above 2, under the
                            // lock and in two passes, so the scan's indices stay valid.
                            lock.lock();

                            ArrayList<BattleItemInfo> removeList = new ArrayList<BattleItemInfo>();
                            for(int j = 0; j < effectList.size(); j++) {

                                BattleItemInfo info = effectList.get(j);
                                if(info != null) {

                                    if(info.getApplyRange() > 2) {
                                        removeList.add(info);
                                    }
                                }
                            }

                            for(int j = 0; j < removeList.size(); j++) {
                                effectList.remove(removeList.get(j));
                            }

                            lock.unlock();
                        }

                        // 효과 발생한다.
                        if(equipedItem[i].getDurationTime() > 0) {

                            // Only items with a positive duration become timed effects; instant
                            // items end after the HP/TP change and the cleanse above.
                            BattleItemInfo newEffect = new BattleItemInfo(equipedItem[i]);

                            lock.lock();
                            effectList.add(newEffect);
                            lock.unlock();

                            // 18번 아이템은 IR 정보도 바꾸어야함
                            if(newEffect.getItemID() == 18) {

                                // While this effect runs, shots carry 18 in irData[3] and in
                                // GamepadController's item byte; the timer sets both back to 0
                                // when the effect expires.
                                irData[3] = 18;
                                GamepadController.getInstance().setBattleItem((byte)18);
                            }
                        }
                    }

                    // 아이템 아이콘을 표시하고 팀 색으로 번쩍인다.
                    int idIcon = this.getResources().getIdentifier(equipedItem[i].getIconSprite(), "drawable", getBaseContext().getPackageName());
                    // The icon is looked up by its drawable resource name; getIdentifier returns 0
                    // when no drawable has that name.
                    battleInfo.useItem(idIcon);
                    sendFlicker();
                }

                // Ends the loop after the first slot holding itemNum, whether or not the use
                // conditions passed.
                i = 4;
            }
        }
    }

    /**
     * Blinks the arms once in team color: off at 100 ms, then full red or full blue at 200 ms,
     * both posted to delayHandler. It uses red when getTeam() is true.
     */
    private void sendFlicker() {

        if(player.getTeam()) {

            //Red
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DroneController.getInstance().onSendPetroneColorArm(0x00, 0x00, 0x00);
                }
            }, 100L);

            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DroneController.getInstance().onSendPetroneColorArm(0xFF, 0x00, 0x00);
                }
            }, 200L);
        }
        else {
            //Blue
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DroneController.getInstance().onSendPetroneColorArm(0x00, 0x00, 0x00);
                }
            }, 100L);

            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DroneController.getInstance().onSendPetroneColorArm(0x00, 0x00, 0xFF);
                }
            }, 200L);
        }
    }


    /**
     * Same two-step blink, but white at 100 ms before returning to team color at 200 ms. It is
     * called from the timer thread, and posting to delayHandler moves the drone calls onto the
     * main thread.
     */
    private void sendFlickerWhite() {

        if(player.getTeam()) {

            //Red
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DroneController.getInstance().onSendPetroneColorArm(0xFF, 0xFF, 0xFF);
                }
            }, 100L);

            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DroneController.getInstance().onSendPetroneColorArm(0xFF, 0x00, 0x00);
                }
            }, 200L);
        }
        else {
            //Blue
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DroneController.getInstance().onSendPetroneColorArm(0xFF, 0xFF, 0xFF);
                }
            }, 100L);

            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DroneController.getInstance().onSendPetroneColorArm(0x00, 0x00, 0xFF);
                }
            }, 200L);
        }
    }

    @Override
    public void onTakeoffClicked() {

    }

    public View.OnTouchListener mButtonListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);

                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (float)(v.getRight() - v.getLeft()) && event.getY() < (float)(v.getBottom() - v.getTop())) {
                        switch (v.getId()) {


                        }
                    }
                }
            }

            return true;
        }
    };

    /**
     * Handles every lobby and battle button on release. Returning true consumes the whole gesture,
     * so these buttons receive ACTION_UP without needing a click listener.
     */
    public View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (v != null) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    v.setHovered(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {

                    v.setHovered(false);

                    // ACTION_UP coordinates are relative to the view, so this compares against its
                    // width and height. A release outside the view does nothing.
                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (float)(v.getRight() - v.getLeft()) && event.getY() < (float)(v.getBottom() - v.getTop())) {


                        switch (v.getId()) {

                            // With a drone connected, leaving is allowed only when the lever's
                            // motion is off and the drone reports ready in its current flight or
                            // drive mode; otherwise the press only plays the cancel sound. Without
                            // a connection the screen closes at once.
                            case R.id.button_battleoffline_back: { // 닫기

                                PetroneSoundManager.getInstance().playCancel();

                                if(DroneController.getInstance().isConnected() == true) {

                                    if(lever.isMotionON() == false &&
                                            ((DroneStatus.getInstance().isFlightMode() == true && DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) ||
                                            (DroneStatus.getInstance().isFlightMode() == false && DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady)))

                                        onCloseBattlePlay();
                                }
                                else {

                                    onCloseBattlePlay();
                                }

                            } break;

                            // In flight mode, a reverse state always sends takeoff; otherwise
                            // ready sends takeoff, flying sends landing and any other flight state
                            // does nothing. Drive mode uses the same takeoff and landing commands,
                            // keyed on the drive ready and driving states.
                            case R.id.button_battleoffline_takeoff: {

                                if(DroneStatus.getInstance().isFlightMode()) {

                                    if(DroneStatus.getInstance().isReverse()) {

                                        DroneController.getInstance().sendTakeoff();
                                    }
                                    else {
                                        if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {

                                            DroneController.getInstance().sendTakeoff();
                                        } else if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusFlight) {

                                            DroneController.getInstance().sendLanding();
                                        }
                                    }

                                    // Returning here keeps the drive-mode checks below from
                                    // running in flight mode.
                                    return true;
                                }

                                if(DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {

                                    DroneController.getInstance().sendTakeoff();
                                }
                                else if(DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusDrive) {

                                    DroneController.getInstance().sendLanding();
                                }

                            } break;

                            case R.id.battleoffline_start : {

                                // Goes through mGameHandler, which swaps the lobby for the battle
                                // layout.
                                mGameHandler.sendEmptyMessage(0);

                            } break;

                            // The team buttons act as a pair: one is selected and the other
                            // cleared, then the team goes to player, GamepadController and the
                            // drone colors.
                            case R.id.battleoffline_blue : {

                                // 블루팀을 선택한다.
                                button_redteam.setSelected(false);
                                button_blueteam.setSelected(true);

                                player.setTeam(false);

                                GamepadController.getInstance().setBattleTeam(player.getTeam());

                                onSendBattleColor();

                            } break;

                            case R.id.battleoffline_red : {

                                // 레드팀을 선택한다.
                                button_redteam.setSelected(true);
                                button_blueteam.setSelected(false);

                                player.setTeam(true);

                                GamepadController.getInstance().setBattleTeam(player.getTeam());

                                onSendBattleColor();

                            } break;
                        }
                    }
                }
            }

            return true;
        }
    };

    /**
     * Bound to the main looper when the activity is constructed. Any message, whatever its what
     * value, switches to battle: it shows the lever in battle mode, hides the lobby, resets the
     * bottom bar with no items, fills the gauges to max HP and TP and readies the battle.
     */
    private Handler mGameHandler = new Handler() {

        // 핸들 메시지를 처리한다.
        @Override
        public void handleMessage(Message msg) {

            lever.setVisibility(View.VISIBLE);
            lever.changeControllerBattle();
            lever.openControllerBattle();

            layout_lobby.setVisibility(View.INVISIBLE);
            bottomBattle.setVisibility(View.VISIBLE);
            bottomBattle.initItems(null);

            battleInfo.setVisibility(View.VISIBLE);
            battleInfo.setHPTP(player.getMaxHP(), player.getMaxTP());
            battleInfo.offBattleMember();

            battleInfo.readyForBattle();
        }
    };


    /**
     * Stops the control timer and ends the battle before finishing; mTimer is set to null so
     * onDestroy does not cancel it again.
     */
    private void onCloseBattlePlay() {

        if(mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        if(battleInfo != null) {
            battleInfo.endBattle();
            battleInfo = null;
        }

        finish();
    }

    /**
     * Opens the mode overlay that matches the link type: the BLE view when DroneController reports
     * Bluetooth, the FPV view otherwise. Each call adds a new overlay.
     */
    @Override
    public void onClickPetroneType() {

        if(DroneController.getInstance().isBluetooth()) {
            modeBle = new ViewPetroneModeBLE(getBaseContext());
            addContentView(modeBle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        else {
            modeFPV = new ViewPetroneModeFPV(getBaseContext());
            addContentView(modeFPV, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * A new connection shows the same overlay as tapping the drone type in the top menu.
     */
    @Override
    public void onPetroneConnected() {

        if(DroneController.getInstance().isBluetooth()) {
            modeBle = new ViewPetroneModeBLE(getBaseContext());
            addContentView(modeBle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        else {
            modeFPV = new ViewPetroneModeFPV(getBaseContext());
            addContentView(modeFPV, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onPetroneDisconnected() {

        topMenu.UpdatePetroneMode(0x00); // 알수 없음
    }

    @Override
    public void onPetroneFPVConnectionError() {

        ViewPetroneFPVManual alert = new ViewPetroneFPVManual(getBaseContext());
        addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void UpdatePetroneStatus(int nStatus) {

        if(bottomBattle != null) {

            bottomBattle.UpdatePetroneStatus(nStatus);
        }
    }

    @Override
    public void UpdatePetroneFirmware(int nMainVersion, int nSubVersion, String mainURL, String subURL) {

    }

    /**
     * Redoes the lever layout only when the reported mode differs from the last one stored in
     * droneMode.
     */
    @Override
    public void UpdatePetroneMode(int nMode) {

        if(droneMode != nMode) {
            droneMode = nMode;
            lever.changeControllerBattle();
        }
    }

    @Override
    public void UpdatePetroneTurnover(boolean isTurnOver) {

        if(bottomBattle != null) {

            bottomBattle.UpdatePetroneTurnover(isTurnOver);
        }
    }


    @Override
    public void UpdatePetroneAbsolute(boolean isAbsolute) {

        lever.changeControllerBattle();
    }

    /**
     * Reads both sticks from a gamepad motion event, scales them and hands them to
     * GamepadController. It returns the superclass result, so this method does not itself mark the
     * event handled.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {

        float xpos = event.getAxisValue(MotionEvent.AXIS_X);
        float ypos = event.getAxisValue(MotionEvent.AXIS_Y);
        float rxpos = 0;
        float rypos = 0;

        // The vendor IDs 1356 and 1118 are the decimal forms of 0x054C and 0x045E, which onKeyUp
        // labels PlayStation and Xbox. Only the 1118 case reads a different right stick.
        switch(event.getDevice().getVendorId()) {

            default:
            {
                rxpos = event.getAxisValue(MotionEvent.AXIS_Z);
                rypos = event.getAxisValue(MotionEvent.AXIS_RZ);
            } break;

            case 1356: {

                rxpos = event.getAxisValue(MotionEvent.AXIS_Z);
                rypos = event.getAxisValue(MotionEvent.AXIS_RZ);
            } break;

            case 1118: {

                rxpos = event.getAxisValue(MotionEvent.AXIS_RX);
                rypos = event.getAxisValue(MotionEvent.AXIS_RY);
            } break;
        }

        // Dead zone, then scaling: an axis below 0.1 in magnitude becomes 0, and any other value
        // is multiplied by 140. So 0.05 gives 0, 0.1 gives 14 and full deflection of 1.0 gives
        // 140.
        if (Math.abs(xpos) < 0.1f) xpos = 0;
        else xpos *= 140;
        if (Math.abs(ypos) < 0.1f) ypos = 0;
        else ypos *= 140;
        if (Math.abs(rxpos) < 0.1f) rxpos = 0;
        else rxpos *= 140;
        if (Math.abs(rypos) < 0.1f) rypos = 0;
        else rypos *= 140;

        GamepadController.getInstance().setLeftPos(xpos, ypos);

        if(DroneStatus.getInstance().isFlightMode() == true) {
            GamepadController.getInstance().setLeftPos(xpos, ypos);
            GamepadController.getInstance().setRightPos(rxpos, rypos);
        }
        else {
            GamepadController.getInstance().setLeftPos(xpos, ypos);
            GamepadController.getInstance().setRightPos(rxpos, rypos);
        }

        return super.onGenericMotionEvent(event);
    }

    /**
     * Last mode seen by UpdatePetroneMode; starts at 0.
     */
    private int droneMode = 0;

    /**
     * Accepts only a four-entry array. An entry of 0 leaves that slot's previous item in place,
     * and a positive ID that differs from the current one replaces the slot with an item from
     * BattleItemManager. Both bottom bars are refreshed even when the array is rejected.
     */
    @Override
    public void onUpdateInventoryItems(int[] inventory) {

        // 선택된 캐릭터별 보유 아이템 설정
        if (inventory != null && inventory.length == 4) {

            for (int i = 0; i < 4; i++) {

                int itemID = inventory[i];

                // 0보다 크면 장착했다는 의미, 0은 빈슬롯
                if (itemID > 0) {

                    // 기존 장착한 아이템과 다르다면
                    if (equipedItem[i] != null && equipedItem[i].getItemID() != itemID) {

                        equipedItem[i] = new BattleItemInfo(BattleItemManager.getInstance().getItem(itemID));
                    }
                }
            }
        }

        bottomLobby.initItems(equipedItem);
        bottomBattle.initItems(equipedItem);
    }

    /**
     * Stores the reported status, orders a landing and hides the battle buttons.
     */
    @Override
    public void onUpdateStatus(int nStatus) {

        petroneStatus = nStatus;

        DroneController.getInstance().sendLanding();

        bottomBattle.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the TP field directly rather than through addTP, so the battle gauge is not updated
     * from here.
     */
    @Override
    public void onUpdateTp(int nValue) {

        player.mTP = nValue;
    }

    /**
     * Formats bytes as one hex line after a running call number: a first call with {0x10, 0x01}
     * returns "0 >>> 10 01 ". Masking with 0xff prints a negative byte as two digits, so -1
     * becomes ff.
     */
    String byteArrayToHex(byte[] inBuff) {

        StringBuilder sb = new StringBuilder();

        sb.append(String.format("%d >>> ", ircount++));

        for (byte b : inBuff) {

            sb.append(String.format("%02x ", b & 0xff));
        }

        return sb.toString();
    }

    int ircount = 0;

    Random rnd = new Random();

    /**
     * Handles an IR hit. The parameter shadows the field, so this.irData is this drone's identity
     * and irData is the sender's. Frames whose first byte is neither team code are dropped, as are
     * frames from the team in this.irData[0]. Otherwise damage is applied based on the sender's
     * character, and a sender item with a positive duration starts a timed effect here, swapping
     * teams or blocking shots at once if the item says so.
     */
    @Override
    public void RecvPetroneIR(byte[] irData) {

        // 해당 IR데이터가 팀정보를 가지고 있어야함.
        if(irData[0] == (byte)(TeamRED << 4) || irData[0] == (byte)(TeamBLUE << 4)) {

            // 내팀은 무시!
            if(irData[0] != this.irData[0]) {

                // 데미지 적용
                int damage = calcurateDamage(irData[2], irData[3]);
                battleInfo.recvDamage(damage);

                // 아이템 발동?
                if(irData[3] > 0) {

                    BattleItemInfo item = BattleItemManager.getInstance().getItem(irData[3]);
                    if(item != null) {

                        // Instant items from an enemy deal only the damage above.
                        if(item.getDurationTime() > 0) {

                            // 팀변화
                            if(item.getChangeTeam()) {

                                // Swaps only the outgoing team byte and the gamepad team; player
                                // keeps its real team so the timer can restore it on expiry. While
                                // the swap lasts, this.irData[0] matches the other team, so hits
                                // from that team are skipped.
                                this.irData[0] = player.getTeam() ? (byte)(TeamBLUE << 4) : (byte)(TeamRED << 4);
                                GamepadController.getInstance().setBattleTeam(!player.getTeam());
                            }

                            // 발사금지여부
                            if(item.getDisableAttack()) {
                                GamepadController.getInstance().setDisableShot(true);
                            }

                            prevTime = 0;
                            BattleItemInfo newitem = new BattleItemInfo(item);

                            lock.lock();
                            // Added under the lock because the timer thread iterates the list.
                            effectList.add(newitem);
                            lock.unlock();

                        }
                    }
                }
            }
        }
    }


    /**
     * Attack comes from the attacker's character (100, 75 or 50, and 0 for any other code). A
     * random 0 to 9 is added and half the player's defence subtracted, then the total is halved
     * and negated. Example: Rhino with a roll of 4 against defence 20 gives -(75 + 4 - 10) * 0.5 =
     * -34.5, which the cast truncates to -34.
     */
    private int calcurateDamage(int character, int itemId) {

        int enemyATK = 0;

        switch(character) {

            case 1: {

                enemyATK = 100;
            } break;

            case 2: {

                enemyATK = 75;
            } break;

            case 3: {

                enemyATK = 50;
            } break;
        }

        return (int)(-(enemyATK + rnd.nextInt(10) - player.getDEF()*0.5f)*0.5f);
    }

    @Override
    public void onControllerChange(DeviceController deviceController) {

        Log.v("PETRONE", "CONTROLLER CHANGED");

    }

    /**
     * On each connect, logs the type of every connected device; nothing else is set up here.
     */
    @Override
    public void onControllerConnect(DeviceController deviceController) {

        Log.v("PETRONE", "CONTROLLER CONNECT");

        DeviceController[] deviceArray = connector.getConnectedDevicesList();

        for (DeviceController device : deviceArray) {

            if (device.getType() == DeviceInputType.GAMEPAD) {

                Log.v("PETRONE", "GAMEPAD CONNECT");


            } else if (device.getType() == DeviceInputType.KEYBOARD) {

                Log.v("PETRONE", "KEYBOARD CONNECT");

            }
        }
    }

    @Override
    public void onControllerDisconnect(int controllerNumber) {

        Log.v("PETRONE", "CONTROLLER DISCONNECT");

    }

    boolean isTurnover = false;

    int petroneStatus = 0;

    /**
     * Time stamp shared by both serial shot buttons and the gamepad shot keys, so a press on one
     * and a press on another inside the window count as a double tap.
     */
    long doubleTapCheckTimer = 0;

    @Override
    public void sendRecordSerial() {

        // Double-tap gate. A first press only stamps the time. A second press 50 to 200 ms later
        // fires. Presses within the first 50 ms are ignored without restamping.
        // doubleTapCheckTimer starts at 0, so the very first press always just stamps.
        long timer = System.currentTimeMillis() - doubleTapCheckTimer;

        if(timer > 50) {
            if(timer < 200) {

                // 빵빵 쏴~
                if(DroneStatus.getInstance().isFlightMode()) {
                    PetroneSoundManager.getInstance().playShot();
                }
                else {
                    PetroneSoundManager.getInstance().playShotDrive();
                }

                // After a shot, the stamp moves to 600 ms in the future, because the old stamp
                // plus timer equals now. The next press then needs more than 650 ms to pass the 50
                // ms gate: a press 650 to 800 ms after the shot fires at once, and a later press
                // only restamps.
                doubleTapCheckTimer += 600 + timer;

                // Sends the raw four-byte identity, unlike thrown items, which send a packed int.
                DroneController.getInstance().onSendIR(true, true, irData);
            }
            else {
                doubleTapCheckTimer = System.currentTimeMillis();
            }
        }
    }

    /**
     * Same double-tap shot gate as sendRecordSerial, sharing doubleTapCheckTimer.
     */
    @Override
    public void sendPhotoSerial() {

        long timer = System.currentTimeMillis() - doubleTapCheckTimer;

        if(timer > 50) {
            if(timer < 200) {

                // 빵빵 쏴~
                if(DroneStatus.getInstance().isFlightMode()) {
                    PetroneSoundManager.getInstance().playShot();
                }
                else {
                    PetroneSoundManager.getInstance().playShotDrive();
                }

                doubleTapCheckTimer += 600 + timer;

                DroneController.getInstance().onSendIR(true, true, irData);
            }
            else {
                doubleTapCheckTimer = System.currentTimeMillis();
            }
        }
    }

    /**
     * Acts in flight mode only: ready sends takeoff and any other flight state sends landing. In
     * drive mode the button does nothing.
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
     * The emergency stop goes through GamepadController here, while the gamepad stop buttons in
     * onKeyUp call DroneController directly.
     */
    @Override
    public void sendEmStopSerial() {

        GamepadController.getInstance().buttonEMStop();
    }

    /**
     * Gamepad key releases are mapped per vendor and consumed; other key releases drive the
     * keyboard mapping and then go to the superclass. A gamepad event whose device ID is -1 falls
     * through to the superclass with no action.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {


        if(((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) {

            if(event.getDeviceId() != -1) {

                int vendorid = event.getDevice().getVendorId();

                if(vendorid == 0x045E) // Xbox
                {
                    // On this pad, L1 toggles takeoff and landing in flight mode or drive start
                    // and stop in drive mode, R1 is the emergency stop, and Y or Z shoots through
                    // the double-tap gate.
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
                    }

                    // R1 버튼 눌렀을때 비상정지
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                        DroneController.getInstance().sendEMStop();
                    }

                    if(keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_BUTTON_Z) {

                        long timer = System.currentTimeMillis() - doubleTapCheckTimer;

                        if(timer > 50) {
                            if(timer < 200) {

                                // 빵빵 쏴~
                                if(DroneStatus.getInstance().isFlightMode()) {
                                    PetroneSoundManager.getInstance().playShot();
                                }
                                else {
                                    PetroneSoundManager.getInstance().playShotDrive();
                                }

                                doubleTapCheckTimer += 600 + timer;

                                DroneController.getInstance().onSendIR(true, true, irData);
                            }
                            else {
                                doubleTapCheckTimer = System.currentTimeMillis();
                            }
                        }
                    }
                }
                else if(vendorid == 0x054C) // for play station
                {
                    // This pad uses L2 for the same toggle, R2 for the emergency stop, and Y or Z
                    // to shoot.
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
                    }

                    if (keyCode ==  KeyEvent.KEYCODE_BUTTON_R2) {
                        DroneController.getInstance().sendEMStop();
                    }

                    if(keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_BUTTON_Z) {

                        long timer = System.currentTimeMillis() - doubleTapCheckTimer;

                        if(timer > 50) {
                            if(timer < 200) {

                                // 빵빵 쏴~
                                if(DroneStatus.getInstance().isFlightMode()) {
                                    PetroneSoundManager.getInstance().playShot();
                                }
                                else {
                                    PetroneSoundManager.getInstance().playShotDrive();
                                }

                                doubleTapCheckTimer += 600 + timer;

                                DroneController.getInstance().onSendIR(true, true, irData);
                            }
                            else {
                                doubleTapCheckTimer = System.currentTimeMillis();
                            }
                        }
                    }
                }
                else {
                    // Any other pad: START toggles, SELECT stops, and any of the four shoulder
                    // buttons shoots.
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
                    }

                    if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
                        DroneController.getInstance().sendEMStop();
                    }

                    if(keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode == KeyEvent.KEYCODE_BUTTON_L2
                            || keyCode == KeyEvent.KEYCODE_BUTTON_R1 || keyCode == KeyEvent.KEYCODE_BUTTON_R2) {

                        long timer = System.currentTimeMillis() - doubleTapCheckTimer;

                        if(timer > 50) {
                            if(timer < 200) {

                                // 빵빵 쏴~
                                if(DroneStatus.getInstance().isFlightMode()) {
                                    PetroneSoundManager.getInstance().playShot();
                                }
                                else {
                                    PetroneSoundManager.getInstance().playShotDrive();
                                }

                                doubleTapCheckTimer += 600 + timer;

                                DroneController.getInstance().onSendIR(true, true, irData);
                            }
                            else {
                                doubleTapCheckTimer = System.currentTimeMillis();
                            }
                        }
                    }
                }

                // Consumes every gamepad key release from a device with a known ID, including keys
                // with no mapping.
                return true;
            }
        }
        else {

            // The keyboard acts on release. W/X/A/D set one left-stick axis to -40 or 40 and start
            // control, and E/Z/Q/C set that axis back to 0 and call checkControl. J/H/Y/U and
            // N/R/T/F do the same for the right stick, always resending the stored value of the
            // other axis.
            if (keyCode == KeyEvent.KEYCODE_W) { //Forward
                leftY = -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            } else if (keyCode == KeyEvent.KEYCODE_E) {
                leftY = 0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_X) { //Backward
                leftY = 40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            } else if (keyCode == KeyEvent.KEYCODE_Z) {
                leftY = 0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_A) { //Left
                leftX = -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            } else if (keyCode == KeyEvent.KEYCODE_Q) {
                leftX = 0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_D) { //Right
                leftX = 40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            } else if (keyCode == KeyEvent.KEYCODE_C) {
                leftX = 0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_J) { //Forward
                rightY = -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            } else if (keyCode == KeyEvent.KEYCODE_N) {
                rightY = 0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_H) { //Backward
                rightY = 40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            } else if (keyCode == KeyEvent.KEYCODE_R) {
                rightY = 0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_Y) { //Left
                rightX = -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            } else if (keyCode == KeyEvent.KEYCODE_T) {
                rightX = 0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_U) { //Right
                rightX = 40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            } else if (keyCode == KeyEvent.KEYCODE_F) {
                rightX = 0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_G) {

                // G toggles takeoff and landing in flight mode only; V triggers the emergency
                // stop.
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
        }

        // Keyboard releases also reach the superclass, so the default Activity handling still runs
        // for them.
        return super.onKeyUp(keyCode, event);
    }

}
