/*
 * Turns stick and button input into four control axes (throttle, yaw, pitch, roll) held in one
 * shared instance, and sends them to the drone. Axes are set by setLeftPos, setRightPos or
 * setControl, which clamp them to -100..100, or by UpdatePress, which ramps the GamepadState stick
 * values and maps them according to flight or drive mode and the control settings. sendControl
 * takes those axes, or the serial controller's values when it is connected, applies a one-shot
 * scale and offset, sign reversal and per-mode speed percentages, then passes them to
 * DroneController. In battle mode a double tap in buttonDown fires an IR shot carrying a four-byte
 * code built by the setBattle methods, then flashes the arm colour.
 */
package co.kr.welletia.common.controller;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class GamepadController {
    
    private static GamepadController instance;
    /**
     * Team codes sit in the high nibble of irData[0] (red 0x10, blue 0x20); sendIRShot compares
     * irData[0] with TeamRED << 4 to pick red or blue.
     */
    private static byte TeamRED = 0x01;
    private static byte TeamBLUE = 0x02;
    
    /**
     * Time in ms of the tap that opened the double-tap window; after a shot it is pushed into the
     * future to block further shots for a while.
     */
    long doubleTapCheckTimer = 0;    
    /**
     * Battle code bytes: index 0 team, 1 position, 2 character, 3 item; irOut packs them with
     * index 3 as the highest byte and is refreshed by every setBattle method.
     */
    byte[] irData = new byte[4];
    int irOut = 0;
    
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the instance, so the
     * first getInstance call must come from a thread that has one; both handlers run the delayed
     * arm-colour changes after a shot.
     */
    protected Handler mHandler = new Handler();
    protected Handler mHandler2 = new Handler();
    
    /**
     * Set by reverseController; sendControl negates yaw and roll when their flag is true but
     * negates throttle and pitch when their flag is false.
     */
    boolean throttleDirection = false;
    boolean yawDirection = false;
    boolean rollDirection = false;
    boolean pitchDirection = false;
    
    private int throttle = 0;
    private int yaw = 0;
    private int pitch = 0;
    private int roll = 0;
    private boolean disabledShot = false;
    /**
     * Indices 0-3 are scales for throttle, yaw, pitch and roll and 4-7 their offsets, in the same
     * order; scale 1 and offset 0 leave every axis unchanged.
     */
    private static final float[] NO_RATE_SPEED = {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
    private float[] rateSpeed = NO_RATE_SPEED;

    /**
     * Creates the instance on first call; every later caller shares its axes, IR code, timers and
     * handlers.
     */
    public static GamepadController getInstance() {
        if (instance == null) {
            instance = new GamepadController();
        }
        return instance;
    }

    /**
     * Raw stick values that UpdatePress ramps and maps to axes; created once in the constructor
     * and zeroed by the takeoff and stop buttons.
     */
    private GamepadState gamepadState;
    
    /**
     * While gamepadMode is on, each non-zero stick value moves 5 further from zero, capped at
     * ±100, so a held stick ramps up: xLeft 20 reaches 100 after 16 calls. Zero values stay zero.
     */
    public synchronized void UpdatePress()
    {
    	if (this.gamepadState.gamepadMode)
		{
	    	if (this.gamepadState.xLeft > 0) {
	    		this.gamepadState.xLeft = Math.min(this.gamepadState.xLeft + 5, 100);
			}
	    	else if (this.gamepadState.xLeft < 0) {
	    		this.gamepadState.xLeft = Math.max(this.gamepadState.xLeft - 5, -100);
			}
	    	
	    	if (this.gamepadState.yLeft > 0) {
	    		this.gamepadState.yLeft = Math.min(this.gamepadState.yLeft + 5, 100);
			}
	    	else if (this.gamepadState.yLeft < 0) {
	    		this.gamepadState.yLeft = Math.max(this.gamepadState.yLeft - 5, -100);
			}
	    	
	    	if (this.gamepadState.xRight > 0) {
	    		this.gamepadState.xRight = Math.min(this.gamepadState.xRight + 5, 100);
			}
	    	else if (this.gamepadState.xRight < 0) {
	    		this.gamepadState.xRight = Math.max(this.gamepadState.xRight - 5, -100);
			}
	    	
	    	if (this.gamepadState.yRight > 0) {
	    		this.gamepadState.yRight = Math.min(this.gamepadState.yRight + 5, 100);
			}
	    	else if (this.gamepadState.yRight < 0) {
	    		this.gamepadState.yRight = Math.max(this.gamepadState.yRight - 5, -100);
			}
		}
    	
    	// With every stick at zero the axes keep whatever they last held, so releasing the sticks
    	// does not reset them here.
    	if (this.gamepadState.xLeft == 0 && this.gamepadState.yLeft == 0 && this.gamepadState.xRight == 0 && this.gamepadState.yRight == 0)
    		return;
    	
    	if (DroneStatus.getInstance().isFlightMode())
        {
        	// Non-zero flightControlMode puts throttle on left Y and pitch on right Y; zero swaps
        	// the two.
        	if (SettingController.getInstance().getControl().flightControlMode != 0)
        	{
        		this.yaw = this.gamepadState.xLeft;
        		this.throttle = this.gamepadState.yLeft;
        		this.roll = this.gamepadState.xRight;
        		this.pitch = this.gamepadState.yRight;
        	}
        	else
        	{
        		this.yaw = this.gamepadState.xLeft;
        		this.pitch = this.gamepadState.yLeft;
        		this.roll = this.gamepadState.xRight;
        		this.throttle = this.gamepadState.yRight;
        	}
        }
        else
        {
        	// Drive mode 0 maps all four sticks, mode 1 only the left stick and mode 2 only the
        	// right stick to roll and throttle; any other value leaves the axes untouched.
        	if (SettingController.getInstance().getControl().driveControlMode == 0)
        	{
        		this.yaw = this.gamepadState.xLeft;
        		this.throttle = this.gamepadState.yLeft;
        		this.roll = this.gamepadState.xRight;
        		this.pitch = this.gamepadState.yRight;
        	}
        	else if (SettingController.getInstance().getControl().driveControlMode == 1)
        	{
        		this.roll = this.gamepadState.xLeft;
        		this.throttle = this.gamepadState.yLeft;
        	}
        	else if (SettingController.getInstance().getControl().driveControlMode == 2)
        	{
        		this.roll = this.gamepadState.xRight;
        		this.throttle = this.gamepadState.yRight;
        	}
        }
    }
    
    public synchronized void startControl(boolean enabled)
    {
    	this.gamepadState.gamepadMode = enabled;
    }
    /**
     * Ends ramping only once all four stick values are back at zero; while any is non-zero
     * gamepadMode stays as it was.
     */
    public synchronized void checkControl()
    {
    	if (this.gamepadState.xLeft != 0 || this.gamepadState.yLeft != 0 || this.gamepadState.xRight != 0 || this.gamepadState.yRight != 0)
    		return;
    	
    	this.gamepadState.gamepadMode = false;
    }
    
    /**
     * Sticks and axes are zeroed before the command so no leftover input rides along with takeoff
     * or landing. In flight mode a Ready status sends takeoff and any other status sends landing;
     * drive mode only resets.
     */
    public synchronized void buttonTakeoff()
    {
    	this.gamepadState.shot = false;
    	
    	this.gamepadState.xLeft = 0;
    	this.gamepadState.yLeft = 0;
    	this.gamepadState.xRight = 0;
    	this.gamepadState.yRight = 0;
    	this.yaw = 0;
    	this.pitch = 0;
    	this.roll = 0;
    	this.throttle = 0;
    	
    	if (DroneStatus.getInstance().isFlightMode()) {
            if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                NetworkManager.getInstance().sendTakeoff();
            } else {
                NetworkManager.getInstance().sendLanding();
            }
        }
    }
    /**
     * Same reset as buttonTakeoff, then an emergency stop in flight mode or a drive stop
     * otherwise.
     */
    public synchronized void buttonEMStop()
    {
    	this.gamepadState.shot = false;
    	
    	this.gamepadState.xLeft = 0;
    	this.gamepadState.yLeft = 0;
    	this.gamepadState.xRight = 0;
    	this.gamepadState.yRight = 0;
    	this.yaw = 0;
    	this.pitch = 0;
    	this.roll = 0;
    	this.throttle = 0;
    	
    	if (DroneStatus.getInstance().isFlightMode()) {
            DroneController.getInstance().sendEMStop();
        } else {
            DroneController.getInstance().sendDriveStop();
        }
    }
    /**
     * Clears the shot flag whichever button is released.
     */
    public synchronized void buttonUp(final int buttonCode)
    {
    	this.gamepadState.shot = false;
    }
    
    /**
     * Runs on the thread that created the instance, so a shot queued by buttonDown is handled
     * after it returns. disabledShot is checked here, so disabling also drops a shot already
     * queued. Any irData[0] other than the red code, including 0 when no team was set, counts as
     * blue.
     */
    private Handler sendIRShot = new Handler() {
        @Override 
        public void handleMessage(Message m) {
        	if (disabledShot)
        		return;
        	
        	if (irData[0] == (TeamRED << 4)) {
				DroneController.getInstance().onSendIR(true, true, irOut);
				// Arm light goes off 49 ms after the IR send and back to the team colour at 211
				// ms; the two handlers post independently.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						DroneController.getInstance().onSendPetroneColorArm(0, 0, 0);
					}
				}, 49);
				mHandler2.postDelayed(new Runnable() {
					@Override
					public void run() {
						DroneController.getInstance().onSendPetroneColorArm(255, 0, 0);
					}
				}, 211);
        	} else {
				DroneController.getInstance().onSendIR(false, true, irOut);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						DroneController.getInstance().onSendPetroneColorArm(0, 0, 0);
					}
				}, 49);
				mHandler2.postDelayed(new Runnable() {
					@Override
					public void run() {
						DroneController.getInstance().onSendPetroneColorArm(0, 0, 255);
					}
				}, 211);
        	}
        }
    };
    
    private GamepadController() {
    	this.gamepadState = new GamepadState();
    	this.irData[0] = 0;
		this.irData[1] = 0;
		this.irData[2] = 0;
		this.irData[3] = 0;
    }
    
    /**
     * Red gives 0x10 and blue 0x20 in irData[0].
     */
    public void setBattleTeam(boolean isRED) {
    	byte teamCode;
    	if(isRED)
    	{
    		teamCode = (byte)(TeamRED << 4);
    	}
    	else
    	{
    		teamCode = (byte)(TeamBLUE << 4);
    	}
    	
        this.irData[0] = teamCode;
        // Example: red, position 3, character 0, item 0 packs to 0x00000310, which is 784. Bytes
        // are sign-extended when promoted to int, so a byte of 0x80 or more sets every bit above
        // its own.
        this.irOut = this.irData[3] << 24 | this.irData[2] << 16 | this.irData[1] << 8 | this.irData[0];
    }
    
    public void setBattlePos(byte pos) {
        this.irData[1] = pos;
        this.irOut = irData[3] << 24 | irData[2] << 16 | irData[1] << 8 | irData[0];
    }
    
    public void setBattleCharacter(byte character) {
        this.irData[2] = character;
        this.irOut = irData[3] << 24 | irData[2] << 16 | irData[1] << 8 | irData[0];
    }
    
    public void setBattleItem(byte item) {
        this.irData[3] = item;
        this.irOut = irData[3] << 24 | irData[2] << 16 | irData[1] << 8 | irData[0];
    }
    
    /**
     * Zeros the chosen axes once; any later setter or UpdatePress call can set them again.
     */
    public void lockController(boolean throttle, boolean yaw, boolean pitch, boolean roll) {
        if (throttle) {
            this.throttle = 0;
        }
        if (yaw) {
            this.yaw = 0;
        }
        if (pitch) {
            this.pitch = 0;
        }
        if (roll) {
            this.roll = 0;
        }
    }

    /**
     * Shapes the next control packet only: sendControl scales first, then adds the offset. The cast
     * truncates toward zero and nothing is clamped. For example throttle 50, speed 0.5, offset 3
     * gives 28.
     */
    public void rateSpeedController(float speed_throttle, float speed_yaw, float speed_pitch, float speed_roll, float offset_throttle, float offset_yaw, float offset_pitch, float offset_roll) {
        this.rateSpeed = new float[] {speed_throttle, speed_yaw, speed_pitch, speed_roll, offset_throttle, offset_yaw, offset_pitch, offset_roll};
    }
    
    /**
     * Acts only in battle mode while flying or driving, and ignores the button code. A press
     * within 50 ms of the window start is ignored without moving it; one after 200 ms starts a new
     * window. A shot moves the window start to now + 600 ms, so presses in the next 650 ms are
     * ignored and a single press 650 to 800 ms after the shot counts as the second tap.
     */
    public void buttonDown(final int buttonCode) {
        if (DroneStatus.getInstance().isBattleMode())
        {
        	if ((DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusFlight) ||
        		(DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusDrive))
        	{
        		// A second press between 50 and 200 ms after the first fires a shot
        		long timerDiff = System.currentTimeMillis() - doubleTapCheckTimer;
        		if (timerDiff > 50L) {
            		if (timerDiff < 200L) {
            			if (DroneStatus.getInstance().isFlightMode()) {
            				PetroneSoundManager.getInstance().playShot();
                        } else {
                        	PetroneSoundManager.getInstance().playShotDrive();
                        }
            			
            			doubleTapCheckTimer += (timerDiff + 600L);
            			sendIRShot.sendEmptyMessage(0);
            			
            		} else {
            			doubleTapCheckTimer = System.currentTimeMillis();
            		}
            	}
        	}
        }
    }
    
    public void setDisableShot(boolean isDisabled)
    {
    	this.disabledShot = isDisabled;
    }
    
    /**
     * Example: setControl(150, -30, 0, -120) stores throttle 100, yaw -30, pitch 0, roll -100.
     */
    public synchronized void setControl(int throttle, int yaw, int pitch, int roll) {
        this.throttle = throttle;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        if (this.throttle > 100) {
            this.throttle = 100;
        } else if (this.throttle < -100) {
            this.throttle = -100;
        }
        if (this.yaw > 100) {
            this.yaw = 100;
        } else if (this.yaw < -100) {
            this.yaw = -100;
        }
        if (this.pitch > 100) {
            this.pitch = 100;
        } else if (this.pitch < -100) {
            this.pitch = -100;
        }
        if (this.roll > 100) {
            this.roll = 100;
        } else if (this.roll < -100) {
            this.roll = -100;
        }
        // Logs the pitch argument, before clamping.
        Log.d("GAMEPAD", "setControl pitch <<< " + pitch);
    }
    
    /**
     * The int casts truncate toward zero (45.9 gives 45, -45.9 gives -45). In flight mode
     * flightControlMethod 0 always drives yaw and throttle; otherwise flightControlMode puts
     * throttle (non-zero) or pitch (zero) on Y. In drive mode with method 0, mode 2 takes only
     * roll from X and ignores Y; with any other method, mode 2 sets nothing from this stick.
     */
    public synchronized void setLeftPos(float moveX, float moveY) {
        if (DroneStatus.getInstance().isFlightMode()) {
        	if (SettingController.getInstance().getControl().flightControlMethod != 0)
        	{
        		if (SettingController.getInstance().getControl().flightControlMode != 0)
            	{
            		this.yaw = (int)moveX;
    	            this.throttle = (int)moveY;
            	}
            	else
            	{
		            this.yaw = (int)moveX;
		            this.pitch = (int)moveY;
            	}
        	}
        	else
        	{
	            this.yaw = (int)moveX;
	            this.throttle = (int)moveY;
        	}
        } else {
        	if (SettingController.getInstance().getControl().driveControlMethod == 0)
        	{
        		if (SettingController.getInstance().getControl().driveControlMode == 2)
            	{
            		this.roll = (int)moveX;
            	}
            	else
            	{
            		this.yaw = (int)moveX;
                    this.throttle = (int)moveY;
            	}
        	}
        	else
        	{
        		if (SettingController.getInstance().getControl().driveControlMode == 0)
            	{
            		this.yaw = (int)moveX;
            		this.throttle = (int)moveY;
            	}
            	else if (SettingController.getInstance().getControl().driveControlMode == 1)
            	{
            		this.roll = (int)moveX;
            		this.throttle = (int)moveY;
            	}
        	}
            
        }
        // Clamps all four axes, including ones this call did not set, so values stored from
        // elsewhere are clamped too.
        if (this.throttle > 100) {
            this.throttle = 100;
        } else if (this.throttle < -100) {
            this.throttle = -100;
        }
        if (this.yaw > 100) {
            this.yaw = 100;
        } else if (this.yaw < -100) {
            this.yaw = -100;
        }
        if (this.pitch > 100) {
            this.pitch = 100;
        } else if (this.pitch < -100) {
            this.pitch = -100;
        }
        if (this.roll > 100) {
            this.roll = 100;
        } else if (this.roll < -100) {
            this.roll = -100;
        }
    }
    
    /**
     * Mirror of setLeftPos: roll comes from X and Y gives pitch or throttle. In drive mode with
     * method 0, mode 2 takes only throttle from Y; with any other method, mode 1 sets nothing from
     * this stick.
     */
    public synchronized void setRightPos(float moveX, float moveY) {
        if (DroneStatus.getInstance().isFlightMode()) {
        	if (SettingController.getInstance().getControl().flightControlMethod != 0)
        	{
        		if (SettingController.getInstance().getControl().flightControlMode != 0)
            	{
        			this.roll = (int)moveX;
    	            this.pitch = (int)moveY;
            	}
            	else
            	{
            		this.roll = (int)moveX;
    	            this.throttle = (int)moveY;
            	}
        	}
        	else
        	{
	            this.roll = (int)moveX;
	            this.pitch = (int)moveY;
        	}
        } else {
        	if (SettingController.getInstance().getControl().driveControlMethod == 0)
        	{
        		if (SettingController.getInstance().getControl().driveControlMode == 2)
            	{
        			this.throttle = (int)moveY;
            	}
            	else
            	{
            		this.roll = (int)moveX;
                    this.pitch = (int)moveY;
            	}
        	}
        	else
        	{
        		if (SettingController.getInstance().getControl().driveControlMode == 0)
            	{
            		this.roll = (int)moveX;
            		this.pitch = (int)moveY;
            	}
            	else if (SettingController.getInstance().getControl().driveControlMode == 2)
            	{
            		this.roll = (int)moveX;
            		this.throttle = (int)moveY;
            	}
        	}
        }
        if (this.throttle > 100) {
            this.throttle = 100;
        } else if (this.throttle < -100) {
            this.throttle = -100;
        }
        if (this.yaw > 100) {
            this.yaw = 100;
        } else if (this.yaw < -100) {
            this.yaw = -100;
        }
        if (this.pitch > 100) {
            this.pitch = 100;
        } else if (this.pitch < -100) {
            this.pitch = -100;
        }
        if (this.roll > 100) {
            this.roll = 100;
        } else if (this.roll < -100) {
            this.roll = -100;
        }
    }
    
    /**
     * Serial values overwrite the axes unclamped when connected. Each signed axis is multiplied by
     * its speed setting and divided by 100 with truncation: throttle 50 with no reversal becomes
     * -50, and flightUpDown 70 gives -35.
     */
    public boolean sendControl() {
        SettingSpeed setting = SettingController.getInstance().getSpeed();
        
        if (CC2531SerialController.getInstance().isConnected())
        {
        	this.yaw = CC2531SerialController.getInstance().getYaw();
        	this.throttle = CC2531SerialController.getInstance().getThrottle();
        	this.roll = CC2531SerialController.getInstance().getRoll();
        	this.pitch = CC2531SerialController.getInstance().getPitch();
        }
        
        float[] rate = rateSpeed;
        // Read and reset together, so rateSpeedController values shape exactly one packet and
        // later packets use the neutral array.
        rateSpeed = NO_RATE_SPEED;
        int throttle = (int)((this.throttle * rate[0]) + rate[4]);
        int yaw = (int)((this.yaw * rate[1]) + rate[5]);
        int pitch = (int)((this.pitch * rate[2]) + rate[6]);
        int roll = (int)((this.roll * rate[3]) + rate[7]);

        if (DroneStatus.getInstance().isFlightMode()) {
            // Arguments go in the order yaw, throttle, roll, pitch. In drive mode yaw and roll
            // both use driveLeftRight, and throttle and pitch both use driveFrontRear.
            DroneController.getInstance().sendControl(((this.yawDirection) ? -yaw : yaw) * setting.flightYaw / 100,
			    ((this.throttleDirection) ? throttle : -throttle) * setting.flightUpDown / 100,
			    ((this.rollDirection) ? -roll : roll) * setting.flightLeftRight / 100,
			    ((this.pitchDirection) ? pitch : -pitch) * setting.flightFrontRear / 100);
        } else {
            DroneController.getInstance().sendControl(((this.yawDirection) ? -yaw : yaw) * setting.driveLeftRight / 100,
			    ((this.throttleDirection) ? throttle : -throttle) * setting.driveFrontRear / 100,
			    ((this.rollDirection) ? -roll : roll) * setting.driveLeftRight / 100,
			    ((this.pitchDirection) ? pitch : -pitch) * setting.driveFrontRear / 100);
        }
        
        // Returns false on every path.
        return false;
    }
    
    public void reverseController(boolean throttle, boolean yaw, boolean pitch, boolean roll)
    {
    	this.throttleDirection = throttle;
    	this.yawDirection = yaw;
    	this.rollDirection = roll;
    	this.pitchDirection = pitch;
    }
    
}
