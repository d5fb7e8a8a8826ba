/*
 * Runs an online drone battle screen: it mirrors server room and battle events into the room,
 * info, bottom-bar and result views, turns touch, gamepad, keyboard and serial input into drone
 * commands, and reacts to IR hits. A 33 ms java.util.Timer loop folds the active item effects in
 * effectList into reversal, lock, rate and speed modifiers for GamepadController and sends one
 * control packet per tick. irData is the four-byte IR payload that outgoing shots carry and that
 * incoming hits are compared with. status holds the battle phase and decides which views parseInfo
 * refreshes. effectList is shared by the timer thread and the callbacks, and lock guards it.
 */
package co.kr.welletia.petrone;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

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
import co.kr.welletia.common.controller.PetroneBattleController;
import co.kr.welletia.common.controller.PetroneBleManager;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.common.controller.SerialControllerListener;
import co.kr.welletia.common.controller.iPetroneBattleNetworkListener;
import co.kr.welletia.common.controller.iPetroneConnectionListener;
import co.kr.welletia.common.view.BattlePlayer;
import co.kr.welletia.common.view.PetroneAlert;
import co.kr.welletia.common.view.PetroneQuestion;
import co.kr.welletia.common.view.ViewBattleBottom;
import co.kr.welletia.common.view.ViewBattleInfo;
import co.kr.welletia.common.view.ViewBattleResult;
import co.kr.welletia.common.view.ViewBattleRoom;
import co.kr.welletia.common.view.ViewPetroneBLEDevice;
import co.kr.welletia.common.view.ViewPetroneFPVManual;
import co.kr.welletia.common.view.ViewPetroneLever;
import co.kr.welletia.common.view.ViewPetroneModeBLE;
import co.kr.welletia.common.view.ViewPetroneTop;
import co.kr.welletia.common.view.ViewProgressIndicator;
import co.kr.welletia.common.view.iBattleBottomListener;
import co.kr.welletia.common.view.iPetroneBattleInfoListener;
import co.kr.welletia.common.view.iPetroneBattleResultListener;
import co.kr.welletia.common.view.iPetroneCharacterSelectListener;
import co.kr.welletia.common.view.iPetroneInventoryListener;
import co.kr.welletia.common.view.iPetroneProgressListener;
import co.kr.welletia.common.view.iPetroneStatusSubListener;
import co.kr.welletia.common.view.iPetroneTopmenuListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as listener for the top menu, drone connection and status, battle views,
 * battle network, progress, inventory, input devices and serial controller, so all of those
 * callbacks read and write the same fields.
 */
public class BattleOnlineActivity extends Activity implements iPetroneTopmenuListener, iPetroneConnectionListener, iPetroneStatusSubListener, iPetroneBattleInfoListener, iPetroneCharacterSelectListener, iBattleBottomListener, iPetroneBattleNetworkListener, iPetroneProgressListener, iPetroneBattleResultListener, iPetroneInventoryListener, ControllerListener, SerialControllerListener {
	ViewPetroneTop topMenu;
	
	BattlePlayer player;
	
	ViewPetroneLever lever;
	/**
	 * IR payload: byte 0 is the team code shifted into the high nibble, byte 1 the player's slot
	 * index in its team array, byte 2 the character code, byte 3 an active item id or 0.
	 */
	byte[] irData = new byte[4];
	
	//button;
	ImageButton button_close;
	
	/**
	 * Team codes are shifted left by four before being stored in irData[0], so red becomes 0x10
	 * and blue 0x20; player.getTeam() true maps to red throughout.
	 */
	private static byte TeamRED = 1;
	private static byte TeamBLUE = 2;
	
	/**
	 * Character codes are stored in irData[2], passed to player.setPlayer and matched by the
	 * switch in onSendBattleColor.
	 */
	private static byte CharacterTiger = 1;
	private static byte CharacterRhino = 2;
	private static byte CharacterWolf = 3;
	
	private InputDeviceConnector connector;
	
	ViewBattleInfo battleInfo;
	ViewBattleBottom bottomBattle;
	ViewPetroneModeBLE modeBle;
	ViewBattleRoom battleRoom;
	ViewProgressIndicator frameProgress;
	
	ViewBattleResult battleResult;
	
	private Timer mTimer;
	/**
	 * Guards effectList, which the timer thread iterates while UI and network callbacks add and
	 * remove entries.
	 */
	private ReentrantLock lock = new ReentrantLock();
	/**
	 * Counts timer ticks while at least one effect is active; it resets after passing 30, so the
	 * white arm flash fires on every 31st tick, about once per 1023 ms at 33 ms per tick.
	 */
	private int flickerCount = 0;
	
	/**
	 * Four equipped item slots, indexed 0–3 to match onUseItem(int) and the four-element inventory
	 * array; onCreate fills each slot with an empty BattleItemInfo.
	 */
	private BattleItemInfo[] equipedItem = new BattleItemInfo[4];
	
	/**
	 * Active timed effects: the player's own buffs and debuffs received from opponents, each
	 * stored as its own BattleItemInfo copy so the per-item timers are independent.
	 */
	private ArrayList<BattleItemInfo> effectList = new ArrayList<BattleItemInfo>();
	/**
	 * Seconds elapsed between timer ticks; prevTime 0 means no tick has run yet, and deltaTime
	 * then stays 0.
	 */
	private float deltaTime = 0;
	private long prevTime = 0;
	
	/**
	 * Stick positions for keyboard control, each -40, 0 or 40; they are kept in fields so that
	 * releasing one axis key leaves the other axis unchanged.
	 */
	private int leftX = 0;
	private int leftY = 0;
	private int rightX = 0;
	private int rightY = 0;
	
	@Override
    protected void onDestroy() {
    	// Releases the listeners registered in onCreate and stops the control timer.
    	CC2531SerialController.getInstance().setPetroneSerialListener(null);
    	// Stops only the connector held in the field, which is the second instance created in
    	// onCreate.
    	connector.stopDetectingDevices();
    	if(mTimer != null) mTimer.cancel();
		DroneStatus.getInstance().releasePetroneControlListener(topMenu);
		DroneStatus.getInstance().releasePetroneStatusSubListener(this);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_battle_online);
		// Keeps the screen on for the whole battle so the display does not time out while the
		// player flies.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		topMenu = (ViewPetroneTop)this.findViewById(R.id.view_battleonline_top);
		topMenu.setTopmenuListener(this);
		// From here on, serial button events arrive in sendRecordSerial, sendPhotoSerial,
		// sendTakeoffSerial and sendEmStopSerial; onDestroy clears the listener again.
		CC2531SerialController.getInstance().setPetroneSerialListener(this);
		
		connector = new InputDeviceConnector(getApplicationContext(), this);
		connector.startDetectingDevices();
		DroneStatus.getInstance().setPetroneControlListener(topMenu);
		DroneStatus.getInstance().setPetroneStatusSubListener(this);
	    
		lever = (ViewPetroneLever)findViewById(R.id.view_battleonline_controller);
		
		button_close = (ImageButton)findViewById(R.id.button_battleonline_back);
		button_close.setOnTouchListener(mTouchListener);
		
		frameProgress = (ViewProgressIndicator)findViewById(R.id.battleonline_progress);
		
		bottomBattle = (ViewBattleBottom)findViewById(R.id.battleonline_bottom);
		battleResult = (ViewBattleResult)findViewById(R.id.battleonline_result);
		
		// Routes connect, disconnect and IR callbacks (onPetroneConnected, RecvPetroneIR and
		// others) to this activity.
		DroneController.getInstance().setPetroneConnectionListener(this);
		
		// The first connector is stopped and replaced, so only this second instance remains
		// referenced and later receives the onControllerConnect callbacks that read its device
		// list.
		connector.stopDetectingDevices();
		connector = new InputDeviceConnector(getApplicationContext(), this);
		connector.startDetectingDevices();
		
		// A timer is only created when none exists; onCloseBattlePlay cancels it and sets the
		// field to null.
		if(mTimer == null)
		{
			mTimer = new Timer();
			// Fixed-rate schedule with no initial delay and a 33 ms period, about 30 ticks per
			// second; the TimerTask runs on the Timer's own background thread, not on the UI
			// thread.
			mTimer.scheduleAtFixedRate(new TimerTask() {
	            @Override
	            public void run() { 
	            	// Button state is updated before the modifiers are computed and the packet is
	            	// sent at the end of the tick.
	            	GamepadController.getInstance().UpdatePress();
	        		if(effectList != null && effectList.size() > 0) {
	        			flickerCount++;
	        			if(flickerCount > 30) {
	        				flickerCount = 0;
	        				sendFlickerWhite();
	        			}
	        			// Example: ticks 33 ms apart give diff 33 and deltaTime 0.033 s, which
	        			// each item's timer then advances by.
	        			if(prevTime != 0) {
	        				long diff = System.currentTimeMillis() - prevTime;
		        			deltaTime = (float)diff / 1000.f;
	        			}
	        			// Flags are OR-ed, so a single active effect is enough to reverse or lock
	        			// an axis; rates multiply (0.5 and 0.8 give 0.4) and speeds add.
	        			boolean isTD = false;
	        			boolean isYD = false;
	        			boolean isRD = false;
	        			boolean isPD = false;
	        			boolean isTL = false;
	        			boolean isYL = false;
	        			boolean isRL = false;
	        			boolean isPL = false;
	        			float tmpTR = 1.f;
	        			float tmpYR = 1.f;
	        			float tmpRR = 1.f;
	        			float tmpPR = 1.f;
	        			float tmpTS = 0.f;
	        			float tmpYS = 0.f;
	        			float tmpRS = 0.f;
	        			float tmpPS = 0.f;
	        			// Expired ids are collected first and removed after the scan so removals
	        			// do not shift indices while the loop is still reading the list.
	        			ArrayList<Integer> deleteIem = new ArrayList<Integer>();
	        			lock.lock();
	        			for(int i = 0; i < effectList.size(); i++)
	        			{
	        				BattleItemInfo item = effectList.get(i);
	        				if(item != null) {
	        					isTD |= item.getThrottleDirection();
		        				isYD |= item.getYawDirection();
		        				isRD |= item.getRollDirection();
		        				isPD |= item.getPitchDirection();
		        				isTL |= item.getThrottleLock();
		        				isYL |= item.getYawLock();
		        				isRL |= item.getRollLock();
		        				isPL |= item.getPitchLock();
		        				tmpTR *= item.getThrottleRate();
		        				tmpYR *= item.getYawRate();
		        				tmpRR *= item.getRollRate();
		        				tmpPR *= item.getPitchRate();
		        				tmpTS += item.getThrottleSpeed();
		        				tmpYS += item.getYawSpeed();
		        				tmpRS += item.getRollSpeed();
		        				tmpPS += item.getPitchSpeed();
		        				// The item's own timer is advanced here, and isTimeOver reports
		        				// whether its duration has now elapsed.
		        				item.updateDeltaTime(deltaTime);
		        				if(item.isTimeOver()) {
		        					deleteIem.add(item.getItemID());
		        					// Item 18 sets irData[3] and the gamepad battle item when it
		        					// is added, so its expiry clears both and later shots no
		        					// longer carry it.
		        					if(item.getItemID() == 18) {
		        						irData[3] = 0;
		        						GamepadController.getInstance().setBattleItem((byte)0);
		        					}
		        					// Each expiry step reverts a side effect applied when the
		        					// effect arrived: shooting disabled in RecvPetroneIR,
		        					// invincibility known to the server, and the team swapped in
		        					// irData[0].
		        					if(item.getDisableAttack()) {
		        						GamepadController.getInstance().setDisableShot(false);
		        					}
		        					if(item.getInvincible()) {
		        						PetroneBattleController.getInstance().onRemoveItem(item.getItemID());
		        					}
		        					if(item.getChangeTeam()) {
		        						// Restores irData[0] from the player's real team, undoing
		        						// the swap that RecvPetroneIR made for a team-change
		        						// debuff.
		        						irData[0] = player.getTeam() ? (byte)(TeamRED << 4) : (byte)(TeamBLUE << 4);
		        						GamepadController.getInstance().setBattleTeam(player.getTeam());
		        					}
		        				}
	        				}
	        			}
	        			// For each collected id only the first matching entry is removed; setting
	        			// j past the end stops the inner loop, and an id collected twice removes
	        			// two entries.
	        			for(int i = 0; i < deleteIem.size(); i++) {
	        				int id = deleteIem.get(i);
	        				for(int j = 0; j < effectList.size(); j++) {
	        					BattleItemInfo item = effectList.get(j);
	        					if(item != null && item.getItemID() == id) {
	        						effectList.remove(j);
	        						j = effectList.size() + 1;
	        					}
	        				}
	        			}
	        			// The lock is released before the GamepadController calls, so the lock is
	        			// only held while the list is read and edited.
	        			lock.unlock();
	        			// GamepadController takes axes in throttle, yaw, pitch, roll order, so
	        			// pitch and roll swap positions compared with the accumulation order
	        			// above.
	        			GamepadController.getInstance().reverseController(isTD, isYD, isPD, isRD);
	        			GamepadController.getInstance().lockController(isTL, isYL, isPL, isRL);
	        			GamepadController.getInstance().rateSpeedController(tmpTR, tmpYR, tmpPR, tmpRR, tmpTS, tmpYS, tmpPS, tmpRS);
	        		}
	        		else {
	        			// With no active effects the controller receives neutral modifiers: no
	        			// reversal, no locks, rate 1 and added speed 0.
	        			GamepadController.getInstance().reverseController(false, false, false, false);
	        			GamepadController.getInstance().lockController(false, false, false, false);
	        			GamepadController.getInstance().rateSpeedController(1.f, 1.f, 1.f, 1.f, 0.f, 0.f, 0.f, 0.f);
	        		}
					// Stamped on every tick, even without effects, so the first tick after an
					// effect appears already computes a real deltaTime.
					prevTime = System.currentTimeMillis();
	        		GamepadController.getInstance().sendControl();
	            }
	        }, 0, 33);
		}
		
		bottomBattle.setBattleBottomListener(this);
		battleInfo = (ViewBattleInfo)this.findViewById(R.id.view_battleonline_info);
		battleRoom = (ViewBattleRoom)findViewById(R.id.battleonline_room);
		battleInfo.setPetroneBattleInfoListener(this);
		battleRoom.setCharacterSelectListener(this);
		battleRoom.SetPetroneInventoryListener(this);
		battleRoom.setProgressListener(this);
		PetroneBattleController.getInstance().setPetroneListener(this);
		
		// If the server has already sent this player's info it is used and the room views are
		// refreshed; otherwise a local default is built as red team with the Tiger character.
		if(PetroneBattleController.getInstance().myinfo != null) 
		{
			player = PetroneBattleController.getInstance().myinfo;
			battleRoom.onUpdateMyinfo();
			battleRoom.onUpdateRoominfo();
		}
		else {
			player = new BattlePlayer();
			player.setTeam(true);
			player.setPlayer(CharacterTiger);
		}
		// irData is seeded from the player here; slot byte 1 stays 0 until parseInfo finds the
		// player in a team, and item byte 3 stays 0 until item 18 is used.
		irData[0] = player.getTeam() ? ((byte)(TeamRED << 4)) : ((byte)(TeamBLUE << 4));
		irData[2] = player.getCharacter();
		GamepadController.getInstance().setBattleTeam(player.getTeam());
		GamepadController.getInstance().setBattleCharacter(player.getCharacter());
		
		battleResult.setResultListener(this);
		
		// Every slot starts non-null, which onUpdateInventoryItems relies on, because it only
		// replaces slots that are non-null and hold a different id.
		for(int i = 0; i < 4; i++)
		{
			equipedItem[i] = new BattleItemInfo();
		}
	}
	
	/**
	 * Battle phase: below 1 means the room stage, 3 is set when HP reaches zero and 4 when the
	 * battle ends; onUpdateStatus only ever raises it.
	 */
	int status = 0;
	
	final Handler delayHandler = new Handler();
	
	/**
	 * Runs on the UI thread through roomhandler after each room-info message. While status is
	 * below 1 it refreshes the room, locates the player's slot and switches to the battle layout
	 * once the server status turns positive. During battle it refreshes the info view, handles
	 * death, and starts or removes HP-triggered item effects.
	 */
	private void parseInfo() {
		player = PetroneBattleController.getInstance().myinfo;
		if(status < 1)
		{
			battleRoom.onUpdateMyinfo();
			battleRoom.onUpdateRoominfo();
			for(int i = 0; i < 4; i++) {
				// The loop index is the player's position in the red or blue team array, matched
				// by UID; that index becomes irData[1] and the gamepad battle position.
				if(PetroneBattleController.getInstance().redteam != null && PetroneBattleController.getInstance().redteam[i] != null) {
					if(PetroneBattleController.getInstance().redteam[i].getUID() == player.getUID()) {
						irData[1] = (byte) i;
						GamepadController.getInstance().setBattlePos(irData[1]);
					}
					if(PetroneBattleController.getInstance().blueteam[i].getUID() == player.getUID()) {
						irData[1] = (byte) i;
						GamepadController.getInstance().setBattlePos(irData[1]);
					}
				}
			}
			// The lever visibility check makes the switch to the battle layout happen only once,
			// even though room info keeps arriving while status is still below 1.
			if(PetroneBattleController.getInstance().status > 0 && lever.getVisibility() != View.VISIBLE)
			{
				battleInfo.setHPTP(player.maxHP, player.maxTP);
				status = PetroneBattleController.getInstance().status;
				lever.setVisibility(View.VISIBLE);
				lever.changeControllerBattle();
				lever.openControllerBattle();
				battleRoom.setVisibility(View.INVISIBLE);
				bottomBattle.setVisibility(View.VISIBLE);
				bottomBattle.initItems(null);
				battleInfo.setVisibility(View.VISIBLE);
				battleInfo.onUpdateRoominfo();
				PetroneBattleController.getInstance().onReadyForBattle();
			}
		}
		else {
			
			battleInfo.onUpdateMyinfo();
			battleInfo.onUpdateRoominfo();
			// Setting status to 3 makes the landing and result display run only once, and it also
			// stops RecvPetroneIR from taking further hits.
			if(player.getHP() < 1 && status < 3) {
				status = 3;
				DroneController.getInstance().sendLanding();
				battleResult.setVisibility(View.VISIBLE);
			}
			else if(player.getHP() < 60 && status < 3) {
				// HP 상태 아이템 동작;
				for(int i = 0; i < 4; i++) {
					// For each equipped item with an HP threshold, an entry with the same id
					// already in effectList ends the whole method, which also skips the
					// bottomBattle.updateHP call at its end.
					if(equipedItem[i] != null && equipedItem[i].getCheckHP() > 0) {
						lock.lock();
						for(int j = 0; j < effectList.size(); j++) {
							BattleItemInfo item = effectList.get(j);
							if(item != null && item.getItemID() == equipedItem[i].getItemID()) {
								lock.unlock();
								return;
							}
						}
						// The equipped item is copied so the active effect has its own timer; item
						// 18 also marks irData[3] for outgoing shots before the server is told.
						BattleItemInfo item = new BattleItemInfo(equipedItem[i]);
						effectList.add(item);
						lock.unlock();
						if(item.getItemID() == 18) {
							irData[3] = 18;
							GamepadController.getInstance().setBattleItem(irData[3]);
						}
						PetroneBattleController.getInstance().onUseItem(item.getItemID());
					}
				}
			}
			else {
				// Removes the first HP-triggered effect for which checkHP * HP / 100 is below HP
				// (integer math: checkHP 50 and HP 80 give 40 < 80), then returns without updating
				// the HP bar.
				lock.lock();
				for(int i = 0; i < effectList.size(); i++) {
					BattleItemInfo item = effectList.get(i);
					if(item != null && item.getCheckHP() > 0 && item.getCheckHP() * player.getHP() / 100 < player.getHP()) {
						effectList.remove(i);
						lock.unlock();
						return;
					}
				}
				lock.unlock();
			}
			
			bottomBattle.updateHP(player.getHP());
			
		}
		

		
	}

	/**
	 * Each character button follows the same order: hide the picker, set the local player and its
	 * HP/TP limits, update the IR character byte and the drone colors, then tell the gamepad and
	 * the server.
	 */
	public void onTigerClicked() {
		battleRoom.onSelectInvisible();
		player.setPlayer(CharacterTiger);
		battleInfo.setHPTP(player.maxHP, player.maxTP);
		irData[2] = CharacterTiger;
		onSendBattleColor();
		
		GamepadController.getInstance().setBattleCharacter(CharacterTiger);
		
		PetroneBattleController.getInstance().onChangeMode(CharacterTiger);
		
		
	}
	
	public void onRhinoClicked() {
		battleRoom.onSelectInvisible();
		player.setPlayer(CharacterRhino);
		battleInfo.setHPTP(player.maxHP, player.maxTP);
		irData[2] = CharacterRhino;
		onSendBattleColor();
		
		GamepadController.getInstance().setBattleCharacter(CharacterRhino);
		
		PetroneBattleController.getInstance().onChangeMode(CharacterRhino);
	}
	
	public void onWolfClicked() {
		battleRoom.onSelectInvisible();
		player.setPlayer(CharacterWolf);
		battleInfo.setHPTP(player.maxHP, player.maxTP);
		irData[2] = CharacterWolf;
		onSendBattleColor();
		
		GamepadController.getInstance().setBattleCharacter(CharacterWolf);
		
		PetroneBattleController.getInstance().onChangeMode(CharacterWolf);
	}
	
	/**
	 * Rewrites irData[0] from the current team, then sends a body color chosen by character and an
	 * arm color chosen by team; a character code outside 1–3 leaves the body color at 0x00.
	 */
	private void onSendBattleColor() {
		irData[0] = player.getTeam() ? ((byte)(TeamRED << 4)) : ((byte)(TeamBLUE << 4));
		
	    
	    int bodyColor = 0x00;
	    
	    
	    int armColor = bodyColor;
	    if(player.getTeam()){ 
	        armColor = 0x72;
	    }else{
	        armColor = 0x09;
	    }
	    
	    switch(player.getCharacter()){
	    case 1: bodyColor = 0x88; break;
	    case 2: bodyColor = 0x70; break;
	    case 3: bodyColor = 0x8b; break;
	    }
	    
		DroneController.getInstance().onSendPetroneColor(bodyColor, armColor);
	}
	
	@Override
	public void onItemClicked(int itemNum) {
		for(int i = 0; i < 4; i++) {
			if(equipedItem != null && equipedItem[i] != null && equipedItem[i].getItemID() == itemNum)
			{
				if(equipedItem[i].getUseTP() <= player.getTP())
				{
					if(equipedItem[i].getCheckHP() > 0 && equipedItem[i].getCheckHP() * player.getMaxHP() / 100 > player.getHP()) {
						return;
					}
					if(equipedItem[i].getCheckTP() > 0 && equipedItem[i].getCheckTP() * player.getMaxTP() / 100 > player.getTP()) {
						return;
					}
					// 아이템 사용 성공;
					battleInfo.addTP(-1 * equipedItem[i].getUseTP());
					player.addTP(-1 * equipedItem[i].getUseTP());
					PetroneSoundManager.getInstance().playItemUse();
					if(equipedItem[i].getRange() == 3) {
						// The IR value packs byte 0 to byte 3 in ascending order: red 0x10, slot
						// 2, character 2 and item 5 give 0x05020210.
						DroneController.getInstance().onSendIR(player.getTeam(), 
								DroneStatus.getInstance().isFlightMode(), irData[0] | irData[1] << 8 | irData[2] << 16 | itemNum << 24);
					}
					else if(equipedItem[i].getRange() == 1){
						if(equipedItem[i].getHpUpDown() != 0 || equipedItem[i].getTpUpDown() != 0) {
							// Rejects a change that would take max HP below 1; TP has already been
							// deducted at this point and is not restored by this return.
							if(player.getMaxHP() + equipedItem[i].getHpUpDown() < 1) return;
							battleInfo.setUpDownHPTP(equipedItem[i].getHpUpDown(), equipedItem[i].getTpUpDown());
							player.updateMHP(equipedItem[i].getHpUpDown());
							player.updateMTP(equipedItem[i].getTpUpDown());
							battleInfo.sendGameMessage(String.format("HP %d/%d, TP %d/%d", player.getHP(), player.getMaxHP(), player.getTP(), player.getMaxTP()));
						}
						if(equipedItem[i].getHpUpDown() != 0)
							PetroneBattleController.getInstance().onUpdateHP(player.getHP());
						// Removes every active effect with range above 2, the kind received from
						// opponents; ids are collected first, then each matching entry is removed.
						if(equipedItem[i].getClearDebuff()) {
							lock.lock();
							ArrayList<Integer> removeList = new ArrayList<Integer>();
							for(int j = 0; j < effectList.size(); j++) {
								BattleItemInfo bitem = effectList.get(j);
								if(bitem != null && bitem.getRange() > 2) {
									removeList.add(bitem.getItemID());
								}
							}
							for(int j = 0; j < removeList.size(); j++) {
								for(int k = 0; k < effectList.size(); k++) {
									BattleItemInfo bitem = effectList.get(k);
									if(bitem != null && bitem.getItemID() == removeList.get(j).intValue()) {
										effectList.remove(k);
									}
								}
							}
							lock.unlock();
						}
						// Item 12 additionally makes the drone rotate.
						if(equipedItem[i].getItemID() == 12) {
							DroneController.getInstance().onSendRotate();
						}
						// Only range 1 items with a duration are copied into effectList and
						// reported to the server; instant range 1 items and range 3 shots are not
						// sent through onUseItem here.
						if(equipedItem[i].getDurationTime() > 0) {
							BattleItemInfo item = new BattleItemInfo(equipedItem[i]);
							lock.lock();
							effectList.add(item);
							lock.unlock();
							if(item.getItemID() == 18) {
								irData[3] = 18;
								GamepadController.getInstance().setBattleItem(irData[3]);
							}
							PetroneBattleController.getInstance().onUseItem(itemNum);
						}
					}
					else {
						PetroneBattleController.getInstance().onUseItem(itemNum);
					} 
					
					// The icon resource is looked up by the drawable name stored on the item, then
					// the arm LEDs flicker and both bars are redrawn from the player's current HP
					// and TP.
					int idIcon = this.getResources().getIdentifier(equipedItem[i].getIconSprite(), "drawable", getBaseContext().getPackageName());
					battleInfo.useItem(idIcon);
					sendFlicker();
					bottomBattle.updateHP(player.mHP);
					bottomBattle.updateTP(player.mTP);
				}
				// Returns after the first slot with a matching id, whether or not the item was
				// usable.
				return;
			}
		}
	}
	
	/**
	 * Slot-based variant used by gamepad buttons; the index must be 0–3, and the rules and their
	 * order are the same as in onItemClicked, with the item id taken from the slot.
	 */
	private void onUseItem(int itenIndex) {
		if(equipedItem == null || equipedItem[itenIndex] == null) return;
		if(equipedItem[itenIndex].getUseTP() <= player.getTP())
		{
			if(equipedItem[itenIndex].getCheckHP() > 0 && equipedItem[itenIndex].getCheckHP() * player.getMaxHP() / 100 > player.getHP()) {
				return;
			}
			if(equipedItem[itenIndex].getCheckTP() > 0 && equipedItem[itenIndex].getCheckTP() * player.getMaxTP() / 100 > player.getTP()) {
				return;
			}
			// 아이템 사용 성공;
			battleInfo.addTP(-1 * equipedItem[itenIndex].getUseTP());
			player.addTP(-1 * equipedItem[itenIndex].getUseTP());
			PetroneSoundManager.getInstance().playItemUse();
			if(equipedItem[itenIndex].getRange() == 3) {
				DroneController.getInstance().onSendIR(player.getTeam(), 
						DroneStatus.getInstance().isFlightMode(), irData[0] | irData[1] << 8 | irData[2] << 16 | equipedItem[itenIndex].getItemID() << 24);
			}
			else if(equipedItem[itenIndex].getRange() == 1){
				if(equipedItem[itenIndex].getHpUpDown() != 0 || equipedItem[itenIndex].getTpUpDown() != 0) {
					if(player.getMaxHP() + equipedItem[itenIndex].getHpUpDown() < 1) return;
					battleInfo.setUpDownHPTP(equipedItem[itenIndex].getHpUpDown(), equipedItem[itenIndex].getTpUpDown());
					player.updateMHP(equipedItem[itenIndex].getHpUpDown());
					player.updateMTP(equipedItem[itenIndex].getTpUpDown());
					battleInfo.sendGameMessage(String.format("HP %d/%d, TP %d/%d", player.getHP(), player.getMaxHP(), player.getTP(), player.getMaxTP()));
				}
				if(equipedItem[itenIndex].getHpUpDown() != 0)
					PetroneBattleController.getInstance().onUpdateHP(player.getHP());
				if(equipedItem[itenIndex].getClearDebuff()) {
					lock.lock();
					ArrayList<Integer> removeList = new ArrayList<Integer>();
					for(int j = 0; j < effectList.size(); j++) {
						BattleItemInfo bitem = effectList.get(j);
						if(bitem != null && bitem.getRange() > 2) {
							removeList.add(bitem.getItemID());
						}
					}
					for(int j = 0; j < removeList.size(); j++) {
						for(int k = 0; k < effectList.size(); k++) {
							BattleItemInfo bitem = effectList.get(k);
							if(bitem != null && bitem.getItemID() == removeList.get(j).intValue()) {
								effectList.remove(k);
							}
						}
					}
					lock.unlock();
				}
				if(equipedItem[itenIndex].getItemID() == 12) {
					DroneController.getInstance().onSendRotate();
				}
				if(equipedItem[itenIndex].getDurationTime() > 0) {
					BattleItemInfo item = new BattleItemInfo(equipedItem[itenIndex]);
					lock.lock();
					effectList.add(item);
					lock.unlock();
					if(item.getItemID() == 18) {
						irData[3] = 18;
						GamepadController.getInstance().setBattleItem(irData[3]);
					}
					PetroneBattleController.getInstance().onUseItem(equipedItem[itenIndex].getItemID());
				}
			}
			else {
				PetroneBattleController.getInstance().onUseItem(equipedItem[itenIndex].getItemID());
			} 
			int idIcon = this.getResources().getIdentifier(equipedItem[itenIndex].getIconSprite(), "drawable", getBaseContext().getPackageName());
			battleInfo.useItem(idIcon);
			sendFlicker();
			bottomBattle.updateHP(player.mHP);
			bottomBattle.updateTP(player.mTP);
		}
	}
	
	public void onTakeoffClicked() {
		
		
	}
	
	/**
	 * Flicks the arm LEDs off after 100 ms and back to the team color (red or blue) after 200 ms;
	 * delayHandler was created with the activity, so the color commands run on its thread even
	 * when this is called from elsewhere.
	 */
	private void sendFlicker() {
		if(player.getTeam()) {
			delayHandler.postDelayed(new Runnable() {
			     @Override public void run(){
			    	 DroneController.getInstance().onSendPetroneColorArm(0, 0, 0);
			     }
			 }, 100);
			delayHandler.postDelayed(new Runnable() {
			     @Override public void run(){
			    	 DroneController.getInstance().onSendPetroneColorArm(0xff, 0, 0);
			     }
			 }, 200);
		}
		else {
			delayHandler.postDelayed(new Runnable() {
			     @Override public void run(){
			    	 DroneController.getInstance().onSendPetroneColorArm(0, 0, 0);
			     }
			 }, 100);
			delayHandler.postDelayed(new Runnable() {
			     @Override public void run(){
			    	 DroneController.getInstance().onSendPetroneColorArm(0, 0, 0xff);
			     }
			 }, 200);
		}
	}
	
	/**
	 * Called from the timer thread while effects are active: turns the arms white after 50 ms and
	 * back to the team color after 300 ms, both posted through delayHandler.
	 */
	private void sendFlickerWhite() {
		if(this.player.getTeam()) {
			delayHandler.postDelayed(new Runnable() {
			     @Override public void run(){
			    	 DroneController.getInstance().onSendPetroneColorArm(0xff, 0xff, 0xff);
			     }
			 }, 50);
			delayHandler.postDelayed(new Runnable() {
			     @Override public void run(){
			    	 DroneController.getInstance().onSendPetroneColorArm(0xff, 0, 0);
			     }
			 }, 300);
		}
		else {
			delayHandler.postDelayed(new Runnable() {
			     @Override public void run(){
			    	 DroneController.getInstance().onSendPetroneColorArm(0xff, 0xff, 0xff);
			     }
			 }, 50);
			delayHandler.postDelayed(new Runnable() {
			     @Override public void run(){
			    	 DroneController.getInstance().onSendPetroneColorArm(0, 0, 0xff);
			     }
			 }, 300);
		}
	}
	
	/**
	 * Pushes the isReady value stored by onReady into the room view.
	 */
	private void updateRoomReady() {
		battleRoom.onUpdateReady(this.isReady);
	}
	
	/**
	 * Only acts when the drone's flight status is Ready; in any other state nothing happens and
	 * the activity stays open. Otherwise it stops the control timer, ends the info view, clears
	 * effects, resets the gamepad item, closes the battle connection and finishes.
	 */
	private void onCloseBattlePlay() {
		if(DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
		{
			if(mTimer != null)
			{
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
			if(battleRoom != null)
			{
			}
			if(battleInfo != null) {
				battleInfo.endBattle();
				battleInfo = null;
			}
			if(effectList != null) {
				effectList.clear();
			}
			GamepadController.getInstance().setBattleItem((byte)0);
			PetroneBattleController.getInstance().connectionClose();
			
			finish();
		}
	}

	@Override
	public void onClickPetroneType() {
		
	}
	
	/**
	 * Plays the connect sound and flickers the arms so the drone shows its team color again.
	 */
	public void onPetroneConnected() {
		PetroneSoundManager.getInstance().playConnected();
		
		sendFlicker();
		
	}
	
	/**
	 * A disconnect while still in the room with ready set withdraws readiness on the server first;
	 * the overlay's OK button is handled by mImageTouchListener.
	 */
	public void onPetroneDisconnected() {
		if(status < 1 && isReady) {
			PetroneBattleController.getInstance().onReadyBattle(false);
		}
		PetroneSoundManager.getInstance().playDisconnected();
		topMenu.UpdatePetroneMode(DroneStatus.DroneModeNone);
		
		PetroneQuestion question = new PetroneQuestion(getBaseContext());
		addContentView(question, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		question.setMessage(R.string.messageDisconnection);
		question.setOKTouchListener(mImageTouchListener);
	}
	
	public void onPetroneFPVConnectionError() {
		ViewPetroneFPVManual alert = new ViewPetroneFPVManual(getBaseContext());
		addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * view is the OK button inside the question overlay; its parent's parent is the content
	 * container, so the overlay is removed from the screen.
	 */
	private void onUnpairing(View view) {
		DroneController.getInstance().onDisconnect();
		
		ViewGroup parent = (ViewGroup)view.getParent().getParent();
		parent.removeView((View)view.getParent());
	}
	
	/**
	 * The device picker is registered as the BLE listener before the scan starts, so it receives
	 * every scan result.
	 */
	public void onShowConnection() {
		
		ViewPetroneBLEDevice bleDevice = new ViewPetroneBLEDevice(getBaseContext());
		addContentView(bleDevice, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		PetroneBleManager.getInstance().setPetroneBLEListener(bleDevice);
		PetroneBleManager.getInstance().onStartScan();
	}
	
	/**
	 * Marks the view hovered while pressed; the switch has no cases, so a release inside the
	 * bounds has no effect.
	 */
	public View.OnTouchListener mButtonListener = new View.OnTouchListener()
	{
		public boolean onTouch( View v, MotionEvent event )
		{
			if(v != null){
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setHovered(true);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setHovered(false);
					// A release only counts as a click when it lies inside the view, checked in
					// view-local coordinates against its width and height.
					if(event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop())
					{
						switch(v.getId())
						{
						
						}
					}
				}
			}
			return true;
		}
	};
	
	/**
	 * Handles the back button. When the drone is connected it does nothing while the lever reports
	 * motion and only exits once the active mode (flight or drive) reports Ready; when
	 * disconnected it calls onCloseBattlePlay straight away, which still checks the flight status.
	 */
	public View.OnTouchListener mTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch( View v, MotionEvent event )
		{
			if(v != null){
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setHovered(true);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setHovered(false);
					if(event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop())
					{
						switch(v.getId())
						{
						
						case R.id.button_battleonline_back:
							PetroneSoundManager.getInstance().playCancel();
							if(DroneController.getInstance().isConnected())
							{
								if(lever.isMotionON()) break;
								if(DroneStatus.getInstance().isFlightMode())
								{
									if(DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
										PetroneBattleController.getInstance().onRoomExit();
										onCloseBattlePlay();
									}
								}
								else
								{
									if(DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
										PetroneBattleController.getInstance().onRoomExit();
										onCloseBattlePlay();
									}
								}
							}
							else onCloseBattlePlay();
							break;
						}
					}
				}
			}
			return true;
		}
	};
	
	public View.OnTouchListener mImageTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch( View v, MotionEvent event )
		{
			if(v != null){
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setHovered(true);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setHovered(false);
					if(event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop())
					{
						switch(v.getId())
						{
							case R.id.button_question_ok:
								onUnpairing(v);
								onShowConnection();
								break;
						}
					}
				}
			}
			return true;
		}
	};
	
	/**
	 * The value is stored in a field and read again inside the posted runnable; values below 2
	 * after status passes 2 hide the controls, and from status 3 on they also show the result
	 * view.
	 */
	public void UpdatePetroneStatus(int value) {
		petroneStatus = value;
		if(bottomBattle != null) {
			Log.d("PETRONE", "UpdatePetroneStatus");
			statushandler.post(new Runnable() { public void run(){
				bottomBattle.UpdatePetroneStatus(petroneStatus);
				if(petroneStatus < 2 && status > 2) {
					bottomBattle.setVisibility(View.INVISIBLE);
					lever.setVisibility(View.INVISIBLE);
				}
				if(status >= 3 && petroneStatus < 2 && battleResult.getVisibility() != View.VISIBLE) {
					battleResult.setVisibility(View.VISIBLE);
				}
			}});
			
		}
	}
	
	public void UpdatePetroneFirmware(int main, int sub, String mainURL, String subURL) {}
	
	/**
	 * Reconfigures the lever only when the mode actually changes; the update is posted through
	 * modehandler.
	 */
	public void UpdatePetroneMode(int droneMode) {
		if(this.droneMode != droneMode){
			this.droneMode = droneMode;
			Log.d("PETRONE", "UpdatePetroneMode");
			modehandler.post(new Runnable() { public void run(){
				lever.changeControllerBattle();
			}});
		}
	}
	
	public void UpdatePetroneTurnover(boolean isTurnover) {
		if(bottomBattle != null) {
			Log.d("PETRONE", "UpdatePetroneTurnover");
			bottomBattle.UpdatePetroneTurnover(isTurnover);
		}
	}
	
	public void UpdatePetroneAbsolute(boolean isAbsolute) {
		lever.changeControllerBattle();
	}
	
	/**
	 * Formats bytes as lowercase hex after a running counter: the first call with {0x10, 0x02}
	 * returns "0 >>> 10 02 ".
	 */
	String byteArrayToHex(byte[] ba) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%d >>> ", ircount++));
		for(byte b: ba)
			sb.append(String.format("%02x ", b&0xff));
		return sb.toString();
	}
	
	/**
	 * Latest drone status from UpdatePetroneStatus; onKeyDown and the posted status runnable both
	 * read it.
	 */
	int petroneStatus = 0;
	final Handler statushandler = new Handler();
	private int droneMode = 0;
	final Handler modehandler = new Handler();
	int ircount = 0;
	final Handler roomhandler = new Handler();
	final Handler starthandler = new Handler();
	/**
	 * Winner flag stored by onEndBattle before the posted endBattle reads it.
	 */
	boolean isRedWin = false;
	final Handler endhandler = new Handler();
	final Handler changehandler = new Handler();
	final Handler changemodehandler = new Handler();
	/**
	 * Ready state confirmed by the server in onReady; onPetroneDisconnected reads it to withdraw
	 * readiness.
	 */
	boolean isReady = false;
	final Handler readyhandler = new Handler();
	final Handler disconnecthandler = new Handler();
	final Handler progress_starthandler = new Handler();
	final Handler progress_endhandler = new Handler();
	
	@Override
	public void RecvPetroneIR(byte[] data) {
		if(DroneStatus.getInstance().isFlightMode() && (data[0] == (byte)(TeamRED << 4) || data[0] == (byte)(TeamBLUE << 4)) && data[0] != irData[0]) {
			if(status < 3 && battleInfo != null && battleInfo.isHitAnimation == false) {
				if(effectList != null && effectList.size() > 0) {
					lock.lock();
					// Any active invincible effect blocks the hit, and so does an active effect
					// with the same id as the incoming item in data[3], which stops one debuff
					// from stacking.
					for(int i = 0; i < effectList.size(); i++) {
						BattleItemInfo item = effectList.get(i);
						if(item != null)
						{
							if(item.getInvincible()){
								 lock.unlock();
								 return;
							 }
							if(item.getItemID() == data[3]) {
								lock.unlock();
								return;
							}
						}
					}
					lock.unlock();
				}
				// ok now you hit;
				PetroneBattleController.getInstance().onRecvIRDamage(data[1], data[3]);
				if(data[3] > 0) {
					  BattleItemInfo info = BattleItemManager.getInstance().getItem(data[3]);
					  if(info != null) {
						  int idIcon = this.getResources().getIdentifier(info.getIconSprite(), "drawable", this.getPackageName());
						  battleInfo.onUpdateBuff(idIcon);
						  if(info.getDurationTime() > 0) {
							  // A team-change debuff swaps our own IR team code so our shots carry
							  // the other team; the timer restores it when the effect expires.
							  if(info.getChangeTeam()) {
								  irData[0] = player.getTeam() ? ((byte)(TeamBLUE << 4)) : ((byte)(TeamRED << 4));
								  GamepadController.getInstance().setBattleTeam(!player.getTeam());
							  }
							  if(info.getDisableAttack()) {
								  GamepadController.getInstance().setDisableShot(true);
							  }
							  BattleItemInfo newitem = new BattleItemInfo(info);
							  lock.lock();
							  effectList.add(newitem);
							  lock.unlock();
						  }
					  }
						
				}
			}
		}
	}
	
	/**
	 * Only hides the progress indicator; the room itself is shown through onRecvRoominfo.
	 */
	@Override
	public void onJoinRoom(String data) {
		onStopProgress();
	}

	@Override
	public void onRecvRoominfo() {
		onStopProgress();
		Log.d("PETRONE", "onRecvRoominfo");
		// Parsing touches views, so it is posted to roomhandler instead of running directly in the
		// callback.
		roomhandler.post(new Runnable() { public void run(){
			parseInfo();
		}});
	}
	
	@Override
	public void onStartBattle() {
		onStopProgress();
		starthandler.post(new Runnable() { public void run(){
			battleInfo.readyForBattle();
		}});
	}
	
	/**
	 * Sets status to 4. The result view is shown here only when the player's team flag differs
	 * from isRedWin; a dead player is landed in flight mode or stopped in drive mode, and the
	 * result view is told our team and whether red won.
	 */
	private void endBattle() {
		status = 4;
		battleInfo.endBattle();
		if(player.getTeam() != isRedWin) {
			bottomBattle.setVisibility(View.INVISIBLE);
			battleResult.setVisibility(View.VISIBLE);
		}
		if(player.getHP() < 1) {
			if(DroneStatus.getInstance().isFlightMode())
				DroneController.getInstance().sendLanding();
			else
				DroneController.getInstance().sendDriveStop();
		}
		if(isRedWin) {
			battleResult.setResult(player.getTeam(), true);
		}
		else {
			battleResult.setResult(player.getTeam(), false);
		}
	}
	
	@Override
	public void onEndBattle(boolean redwin) {
		onStopProgress();
		// The winner is stored before posting endBattle, which reads it; effects and the gamepad
		// item are cleared at once, not inside the posted runnable.
		isRedWin = redwin;
		Log.d("PETRONE", "onRecvRoominfo");
		endhandler.post(new Runnable() { public void run(){
			endBattle();
		}});
		if(effectList != null) {
			lock.lock();
			effectList.clear();
			lock.unlock();
		}
		GamepadController.getInstance().setBattleItem((byte)0);
	}
	
	@Override
	public void onChangeTeam(String data) {
		onStopProgress();
		try {
			JSONObject msgJSON = new JSONObject(data);
			if(msgJSON != null)
			{
				int result = msgJSON.getInt("result");
				if(result == 1) {
					player.setTeam(msgJSON.getBoolean("team"));
					irData[0] = player.getTeam() ? ((byte)(TeamRED << 4)) : ((byte)(TeamBLUE << 4));
					GamepadController.getInstance().setBattleTeam(msgJSON.getBoolean("team"));
					// The color is sent twice, immediately and again after 60 ms.
					changehandler.post(new Runnable() { public void run(){
						onSendBattleColor();
					}});
					changehandler.postDelayed(new Runnable() { public void run(){
						onSendBattleColor();
				   }}, 60);
				}
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public void onChangeMode(String data) {
		onStopProgress();
		Log.d("PETRONE", "onChangeMode");
		changemodehandler.post(new Runnable() { public void run(){
			onSendBattleColor();
		}});
		changemodehandler.postDelayed(new Runnable() { public void run(){
			onSendBattleColor();
		}}, 60);
	}

	@Override
	public void onUseItem(String data) {
		onStopProgress();
		try {
			JSONObject msgJSON = new JSONObject(data);
			if(msgJSON != null)
			{
				  BattleItemInfo info = BattleItemManager.getInstance().getItem(msgJSON.getInt("item"));
				  if(info != null) {
					  if(info.getRange() < 2) {
						  if(msgJSON.getBoolean("team") == player.getTeam()) {
							  if(info.getDurationTime() > 0) {
								  return;
							  }
						  }
						  else return;
					  }
					  else {
						  if(msgJSON.getBoolean("team") == player.getTeam()) return;
					  }
					  
					  int idIcon = this.getResources().getIdentifier(info.getIconSprite(), "drawable", this.getPackageName());
					  battleInfo.onUpdateBuff(idIcon);
					  
					  if(info.getDurationTime() > 0) {
						  lock.lock();
						  for(int i = 0; i < effectList.size(); i++) {
							  BattleItemInfo item = effectList.get(i);
							  if(item != null && item.getItemID() == info.getItemID()) {
								  lock.unlock();
								  return;
							  }
						  }
						  BattleItemInfo newitem = new BattleItemInfo(info);
						  effectList.add(newitem);
						  lock.unlock();
					  }
				  }
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public void onReady(String data) {
		onStopProgress();
		try {
			JSONObject msgJSON = new JSONObject(data);
			if(msgJSON != null)
			{
				  int result = msgJSON.getInt("result");
				  if(result == 1) {
					  isReady = msgJSON.getBoolean("ready");
					  readyhandler.post(new Runnable() { public void run(){
						  updateRoomReady();
					  }});
				  }
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public void onDisconnectFromServer() {
		onStopProgress();
		// The network alert is shown only before status 3; after death or the battle's end a
		// server disconnect is not reported.
		if(status < 3) {
			Log.d("PETRONE", "onDisconnectFromServer");
			disconnecthandler.post(new Runnable() { public void run(){
				PetroneAlert alert = new PetroneAlert(getBaseContext());
				addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				alert.setMessage("Disconnect network.");
			}});
		}
	}
	
	/**
	 * BACK never reaches super.onKeyDown; it returns true while petroneStatus is below 2 and false
	 * otherwise.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	    	return (petroneStatus < 2);
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStartProgress() {
		Log.d("PETRONE", "onStartProgress");
		progress_starthandler.post(new Runnable() { public void run(){
			frameProgress.onStartPorgress();
		}});
	}
	
	@Override
	public void onStopProgress() {
		Log.d("PETRONE", "onStopProgress");
		progress_endhandler.post(new Runnable() { public void run(){
			frameProgress.onStopProgress();
		}});
	}

	@Override
	public void pressClose() {
		if(DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
		{
			PetroneBattleController.getInstance().onRoomExit();
			PetroneSoundManager.getInstance().playCancel();
			onCloseBattlePlay();
		}
		
	}

	@Override
	public void onUpdateInventoryItems(int[] items) {
		if(items != null && items.length == 4) {
			for(int i = 0; i < 4; i++) {
				if(items[i] > 0) {
					if(equipedItem[i] != null && equipedItem[i].getItemID() != items[i]) {
						equipedItem[i] = new BattleItemInfo(BattleItemManager.getInstance().getItem(items[i]));
					}
				}
			}
		}
		if(status < 2) battleRoom.initItems(equipedItem);
		bottomBattle.initItems(equipedItem);
	}

	@Override
	public void onUpdateStatus(int value) {
		if(status < value)
		{
			status = value;
			if(status >= 3)
				battleResult.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onUpdateTp(int value) {
		player.mTP = value;
		bottomBattle.updateTP(player.mTP);
	}

	@Override
	public void onControllerChange(DeviceController controller) {
		Log.v("PETRONE", "CONTROLLER CHANGED");
	}

	@Override
	public void onControllerConnect(DeviceController controller) {
		Log.v("PETRONE", "CONTROLLER CONNECT");
		
		DeviceController[] devices = connector.getConnectedDevicesList();
		// Logs the type of every currently connected device, not only the one passed in.
		for(DeviceController device:devices) {
			if(device.getType() == DeviceInputType.GAMEPAD) {
				Log.v("PETRONE", "GAMEPAD CONNECT");
			}
			else if(device.getType() == DeviceInputType.KEYBOARD) {
				Log.v("PETRONE", "KEYBOARD CONNECT");
			}
		}
	}

	@Override
	public void onControllerDisconnect(int deviceId) {
		Log.v("PETRONE", "CONTROLLER DISCONNECT");
	}
	
	/**
	 * Timestamp for double-tap detection, shared by the serial and gamepad shot buttons.
	 */
	long doubleTapCheckTimer = 0;
	
	/**
	 * A shot fires on a second press 51–199 ms after the first. Example: a press at t=1000 stores
	 * 1000; a press at 1120 gives 120 and fires, moving the stamp to 1720. A press at 1750 gives
	 * 30 and is ignored, while a press at 1800 gives 80 and fires again without a new first tap.
	 */
	@Override
	public void sendRecordSerial() {
		long curTimer = System.currentTimeMillis() - doubleTapCheckTimer;
		if(curTimer > 50)
		{
			if(curTimer < 200)
			{
				if(DroneStatus.getInstance().isFlightMode()) {
					PetroneSoundManager.getInstance().playShot();
				}
				else {
					PetroneSoundManager.getInstance().playShotDrive();
				}
				doubleTapCheckTimer += curTimer + 600;
				// Sends the whole irData array, so the shot carries the current team, slot,
				// character and item bytes.
				DroneController.getInstance().onSendIR(true, true, irData);
			}
			else {
				doubleTapCheckTimer = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void sendPhotoSerial() {
		long curTimer = System.currentTimeMillis() - doubleTapCheckTimer;
		if(curTimer > 50)
		{
			if(curTimer < 200)
			{
				if(DroneStatus.getInstance().isFlightMode()) {
					PetroneSoundManager.getInstance().playShot();
				}
				else {
					PetroneSoundManager.getInstance().playShotDrive();
				}
				doubleTapCheckTimer += curTimer + 600;
				DroneController.getInstance().onSendIR(true, true, irData);
			}
			else {
				doubleTapCheckTimer = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void sendTakeoffSerial() {
		if(DroneStatus.getInstance().isFlightMode())
		{
			if(DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
			{
				DroneController.getInstance().sendTakeoff();
			}
			else {
				DroneController.getInstance().sendLanding();
			}
		}
	}
    
    @Override
    public void sendEmStopSerial() {
        GamepadController.getInstance().buttonEMStop();
    }
    
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        
        float xaxis   = event.getAxisValue(MotionEvent.AXIS_X);
        float yaxis   = event.getAxisValue(MotionEvent.AXIS_Y);
        float zaxis = 0;
        float rxaxis = 0;
        switch (event.getDevice().getVendorId()) {
            case 1118:
                zaxis = event.getAxisValue(MotionEvent.AXIS_RX);
                rxaxis = event.getAxisValue(MotionEvent.AXIS_RY);
                break;
            case 1356:
                zaxis = event.getAxisValue(MotionEvent.AXIS_Z);
                rxaxis = event.getAxisValue(MotionEvent.AXIS_RZ);
                break;
            default:
                zaxis = event.getAxisValue(MotionEvent.AXIS_Z);
                rxaxis = event.getAxisValue(MotionEvent.AXIS_RZ);
        }
        if(Math.abs(xaxis) < 0.1f) {
            xaxis = 0.f;
        }
        else xaxis *= 140.f;
        if(Math.abs(yaxis) < 0.1f) {
            yaxis = 0.f;
        }
        else yaxis *= 140.f;
        if(Math.abs(zaxis) < 0.1f) {
            zaxis = 0.f;
        }
        else zaxis *= 140.f;
        if(Math.abs(rxaxis) < 0.1f) {
            rxaxis = 0.f;
        }
        else rxaxis *= 140.f;
        
        // Both sticks go to GamepadController the same way in flight and drive mode; the timer
        // loop later sends them with the current effect modifiers applied.
        GamepadController.getInstance().setLeftPos(xaxis, yaxis);
        
        if(DroneStatus.getInstance().isFlightMode()) {
            GamepadController.getInstance().setLeftPos(xaxis, yaxis);
            GamepadController.getInstance().setRightPos(zaxis, rxaxis);
        } else {
            GamepadController.getInstance().setLeftPos(xaxis, yaxis);
            GamepadController.getInstance().setRightPos(zaxis, rxaxis);
        }
        
        Log.v("PAD CONTROLLER", xaxis + "," + yaxis + "," + zaxis + "," + rxaxis);
        return super.onGenericMotionEvent(event);
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
			// check vender id;
			if(event.getDeviceId() != -1) {
	        	int venderid = event.getDevice().getVendorId();
	        	if(venderid == 1118) {
	        		
	        		if(keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
	        			if(DroneStatus.getInstance().isFlightMode()) {
	        				if(DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
	        				{
	        					DroneController.getInstance().sendTakeoff();
	        				}
	        				else {
	        					DroneController.getInstance().sendLanding();
	        				}
	        			}
	        			else {
	        				if(DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady)
	        				{
	        					DroneController.getInstance().sendDriveStart();
	        				}
	        				else {
	        					DroneController.getInstance().sendDriveStop();
	        				}
	        			}
	        			return true;
		        	}
	                else if(keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
	                    DroneController.getInstance().sendEMStop();
	                    return true;
	                }
	        		else if(keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_BUTTON_Z) {
	        			// Same double-tap shot rule as sendRecordSerial, using the shared
	        			// timestamp.
	        			long curTimer = System.currentTimeMillis() - doubleTapCheckTimer;
	        			if(curTimer > 50)
	        			{
	        				if(curTimer < 200)
	        				{
	        					if(DroneStatus.getInstance().isFlightMode()) {
	        						PetroneSoundManager.getInstance().playShot();
	        					}
	        					else {
	        						PetroneSoundManager.getInstance().playShotDrive();
	        					}
	        					doubleTapCheckTimer += curTimer + 600;
	        					DroneController.getInstance().onSendIR(true, true, irData);
	        				}
	        				else {
	        					doubleTapCheckTimer = System.currentTimeMillis();
	        				}
	        			}
		        	}
	        		else if(keyCode == KeyEvent.KEYCODE_BUTTON_C) {
	        			onUseItem(0);
	        		}
	        		else if(keyCode == KeyEvent.KEYCODE_BUTTON_X) {
	        			onUseItem(1);
	        		}
	        		else if(keyCode == KeyEvent.KEYCODE_BUTTON_A) {
	        			onUseItem(2);
	        		}
	        		else if(keyCode == KeyEvent.KEYCODE_BUTTON_B) {
	        			onUseItem(3);
	        		}
		        }
	        	else if(venderid == 1356) {
	        		
	        		if(keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
	        			if(DroneStatus.getInstance().isFlightMode()) {
	        				if(DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
	        				{
	        					DroneController.getInstance().sendTakeoff();
	        				}
	        				else {
	        					DroneController.getInstance().sendLanding();
	        				}
	        			}
	        			else {
	        				if(DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady)
	        				{
	        					DroneController.getInstance().sendDriveStart();
	        				}
	        				else {
	        					DroneController.getInstance().sendDriveStop();
	        				}
	        			}
	        			return true;
		        	}
	                else if(keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
	                    DroneController.getInstance().sendEMStop();
	                    return true;
	                }
	        		else if(keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_BUTTON_Z) {
	        			long curTimer = System.currentTimeMillis() - doubleTapCheckTimer;
	        			if(curTimer > 50)
	        			{
	        				if(curTimer < 200)
	        				{
	        					if(DroneStatus.getInstance().isFlightMode()) {
	        						PetroneSoundManager.getInstance().playShot();
	        					}
	        					else {
	        						PetroneSoundManager.getInstance().playShotDrive();
	        					}
	        					doubleTapCheckTimer += curTimer + 600;
	        					DroneController.getInstance().onSendIR(true, true, irData);
	        				}
	        				else {
	        					doubleTapCheckTimer = System.currentTimeMillis();
	        				}
	        			}
		        	}
	        		else if(keyCode == KeyEvent.KEYCODE_BUTTON_A) {
	        			onUseItem(0);
	        		}
	        		else if(keyCode == KeyEvent.KEYCODE_BUTTON_X) {
	        			onUseItem(1);
	        		}
	        		else if(keyCode == KeyEvent.KEYCODE_BUTTON_B) {
	        			onUseItem(2);
	        		}
	        		else if(keyCode == KeyEvent.KEYCODE_BUTTON_C) {
	        			onUseItem(3);
	        		}
	        	}
	        	else {
	        		if(keyCode == KeyEvent.KEYCODE_BUTTON_START) {
	        			if(DroneStatus.getInstance().isFlightMode()) {
	        				if(DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
	        				{
	        					DroneController.getInstance().sendTakeoff();
	        				}
	        				else {
	        					DroneController.getInstance().sendLanding();
	        				}
	        			}
	        			else {
	        				if(DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady)
	        				{
	        					DroneController.getInstance().sendDriveStart();
	        				}
	        				else {
	        					DroneController.getInstance().sendDriveStop();
	        				}
	        			}
	        			return true;
		        	}
	                else if(keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
	                    DroneController.getInstance().sendEMStop();
	                    return true;
	                }
	        		else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode == KeyEvent.KEYCODE_BUTTON_L2 || keyCode == KeyEvent.KEYCODE_BUTTON_R1 || keyCode == KeyEvent.KEYCODE_BUTTON_R2)
		            {
	        			// On gamepads of other vendors all four shoulder buttons act as the shot
	        			// button under the same double-tap rule.
	        			long curTimer = System.currentTimeMillis() - doubleTapCheckTimer;
	        			if(curTimer > 50)
	        			{
	        				if(curTimer < 200)
	        				{
	        					if(DroneStatus.getInstance().isFlightMode()) {
	        						PetroneSoundManager.getInstance().playShot();
	        					}
	        					else {
	        						PetroneSoundManager.getInstance().playShotDrive();
	        					}
	        					doubleTapCheckTimer += curTimer + 600;
	        					DroneController.getInstance().onSendIR(true, true, irData);
	        				}
	        				else {
	        					doubleTapCheckTimer = System.currentTimeMillis();
	        				}
	        			}
		            }
	        		else if(keyCode == KeyEvent.KEYCODE_BUTTON_X) {
	        			onUseItem(0);
	        		}
	        		else if(keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
	        			onUseItem(1);
	        		}
	        		else if(keyCode == KeyEvent.KEYCODE_BUTTON_A) {
	        			onUseItem(2);
	        		}
	        		else if(keyCode == KeyEvent.KEYCODE_BUTTON_B) {
	        			onUseItem(3);
	        		}
	        	}
	        	return true;
			}	
		}
		else {
			// Keyboard control acts on key release: W/X set the left Y axis to -40/+40 and E/Z
			// reset it, A/D set left X and Q/C reset it, J/H set right Y and N/R reset it, Y/U set
			// right X and T/F reset it. Setting an axis calls startControl and resetting one calls
			// checkControl; keyboard keys also fall through to super.onKeyUp.
			if(keyCode == KeyEvent.KEYCODE_W) {
				leftY = -40;
				GamepadController.getInstance().startControl(true);
				GamepadController.getInstance().setLeftPos(leftX, leftY);
			}
			else if(keyCode == KeyEvent.KEYCODE_E) {
				leftY = 0;
				GamepadController.getInstance().setLeftPos(leftX, leftY);
				GamepadController.getInstance().checkControl();
			}
			else if(keyCode == KeyEvent.KEYCODE_X) {
				leftY = 40;
				GamepadController.getInstance().startControl(true);
				GamepadController.getInstance().setLeftPos(leftX, leftY);
			}
			else if(keyCode == KeyEvent.KEYCODE_Z) {
				leftY = 0;
				GamepadController.getInstance().setLeftPos(leftX, leftY);
				GamepadController.getInstance().checkControl();
			}
			else if(keyCode == KeyEvent.KEYCODE_A) {
				leftX = -40;
				GamepadController.getInstance().startControl(true);
				GamepadController.getInstance().setLeftPos(leftX, leftY);
			}
			else if(keyCode == KeyEvent.KEYCODE_Q) {
				leftX = 0;
				GamepadController.getInstance().setLeftPos(leftX, leftY);
				GamepadController.getInstance().checkControl();
			}
			else if(keyCode == KeyEvent.KEYCODE_D) {
				leftX = 40;
				GamepadController.getInstance().startControl(true);
				GamepadController.getInstance().setLeftPos(leftX, leftY);
			}
			else if(keyCode == KeyEvent.KEYCODE_C) {
				leftX = 0;
				GamepadController.getInstance().setLeftPos(leftX, leftY);
				GamepadController.getInstance().checkControl();
			}
			else if(keyCode == KeyEvent.KEYCODE_J) {
				rightY = -40;
				GamepadController.getInstance().startControl(true);
				GamepadController.getInstance().setRightPos(rightX, rightY);
			}
			else if(keyCode == KeyEvent.KEYCODE_N) {
				rightY = 0;
				GamepadController.getInstance().setRightPos(rightX, rightY);
				GamepadController.getInstance().checkControl();
			}
			else if(keyCode == KeyEvent.KEYCODE_H) {
				rightY = 40;
				GamepadController.getInstance().startControl(true);
				GamepadController.getInstance().setRightPos(rightX, rightY);
			}
			else if(keyCode == KeyEvent.KEYCODE_R) {
				rightY = 0;
				GamepadController.getInstance().setRightPos(rightX, rightY);
				GamepadController.getInstance().checkControl();
			}
			else if(keyCode == KeyEvent.KEYCODE_Y) {
				rightX = -40;
				GamepadController.getInstance().startControl(true);
				GamepadController.getInstance().setRightPos(rightX, rightY);
			}
			else if(keyCode == KeyEvent.KEYCODE_T) {
				rightX = 0;
				GamepadController.getInstance().setRightPos(rightX, rightY);
				GamepadController.getInstance().checkControl();
			}
			else if(keyCode == KeyEvent.KEYCODE_U) {
				rightX = 40;
				GamepadController.getInstance().startControl(true);
				GamepadController.getInstance().setRightPos(rightX, rightY);
			}
			else if(keyCode == KeyEvent.KEYCODE_F) {
				rightX = 0;
				GamepadController.getInstance().setRightPos(rightX, rightY);
				GamepadController.getInstance().checkControl();
			}
			else if(keyCode == KeyEvent.KEYCODE_G) {
				// G toggles takeoff and landing in flight mode only; V triggers the gamepad's
				// emergency stop.
				if(DroneStatus.getInstance().isFlightMode()) {
    				if(DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
    				{
    					DroneController.getInstance().sendTakeoff();
    				}
    				else {
    					DroneController.getInstance().sendLanding();
    				}
    			}
			}
			else if(keyCode == KeyEvent.KEYCODE_V) {
				GamepadController.getInstance().buttonEMStop();
			}
		}
		return super.onKeyUp(keyCode, event);
	}

}
