/*
 * Holds the current PetroneBaseController and forwards drone commands to it; every command method
 * silently does nothing while none is set. setPetroneController reports connect and disconnect to
 * the single registered iPetroneConnectionListener. On connect, it also asks the drone for its
 * firmware version and flight count. A controller replaced by null is kept for onReconnect. A flag
 * pair records a finished update until sendGyroResetComplete clears it and resets the gyro.
 */
package co.kr.welletia.common.controller;

public class DroneController
{
    /**
     * Created on the first getInstance call.
     */
    private static DroneController instance;
    private PetroneBaseController controller;
    /**
     * Saved only when a set controller is replaced by null, so onReconnect can call reconnect on
     * the dropped link. A direct switch from one controller to another leaves it unchanged.
     */
    private PetroneBaseController prevController;
    private String prevPetrone;
    /**
     * Set by onUpdateCompleteCheck and cleared by sendGyroResetComplete; onNeedGyroReset reports
     * it.
     */
    private Boolean isUpdated = false;
    protected iPetroneConnectionListener listener;
    /**
     * Last bluetooth state of a set controller; isBluetooth falls back to it once the controller
     * is cleared.
     */
    boolean bluetooth = false;

    public static DroneController getInstance()
    {
        {
            if (instance == null)
                instance = new DroneController();

            return instance;
        }
    }

    /**
     * FPV 연결 장애 시 핸들러 
     */
    public void onPetroneFPVConnectionError() {
        if (listener != null)
            listener.onPetroneFPVConnectionError();
    }    
    
    public void setPetroneController(PetroneBaseController controller)
    {
        if (controller == null && this.controller != null)
            prevController = this.controller;
        this.controller = controller;

        if (this.controller != null)
        {
            // Captured now so that isBluetooth still answers after a later disconnect.
            bluetooth = controller.isBluetooth();
            
            if (listener != null) {
                listener.onPetroneConnected();
            }
            
            // Sends the firmware version request and a flight count request; the flight count is
            // asked again on the next line.
            sendPetroneFirmwareVersion();
            
            controller.onRequestFlightCount();
        }
        else
        {
            if (listener != null)
                listener.onPetroneDisconnected();
        }
    }

    public void sendPetroneFirmwareVersion()
    {
        if (controller != null)
        {
            controller.onSendPetroneFirmwareVersion();
            controller.onRequestFlightCount();
        }
    }

    /**
     * 펌웨어 업데이트 및 체크
     * 
     * @param dataBlock
     * @param indexBlock
     */
    public void onRequestUpdate(final byte[] dataBlock, final int indexBlock)
    {
        if (controller != null)
        	controller.onRequestUpdate(dataBlock, indexBlock);
    }

    /**
     * 펌웨어 버전 요청 
     */
    public void onRequestLookup()
    {
        if (controller != null)
            controller.onSendPetroneFirmwareVersion();
    }

    public void onDisconnect()
    {
        // Stopping the link does not clear the controller field, so commands keep reaching it
        // until setPetroneController(null). DroneStatus is reset even when no controller is set.
        if (controller != null)
            controller.stopConnect();
        DroneStatus.getInstance().onDisconnect();
    }

    public void onReconnect()
    {
        // Does anything only after a disconnect that passed null to setPetroneController.
        if (prevController != null)
            prevController.reconnect();
    }

    public boolean isBluetooth()
    {
        return controller != null ? controller.isBluetooth() : bluetooth;
    }

    public boolean isConnected()
    {
        // False with no controller; otherwise the controller's own link state.
        return controller != null ? controller.isConnected() : false;
    }

    /**
     * 드론 모드 변경 
     * @param mode
     */
    public void sendPetroneMode(int mode)
    {
        if (controller != null)
        	controller.onSendPetroneMode(mode);
    }

    /**
     * TakeOff 핸들러
     */
    public void sendTakeoff()
    {
        if (controller != null)
            controller.onSendControlTakeoff();
    }

    /**
     * Landing 핸들러
     */
    public void sendLanding()
    {
        if (controller != null)
            controller.onSendControlLanding();
    }

    /**
     * EM Stop 호출 
     */
    public void sendEMStop()
    {
        if (controller != null)
            controller.onSendControlEMStop();
    }
    
    public void sendDriveStart()
    {
        if (controller != null)
            controller.onSendControlDriveStart();
    }
    
    public void sendDriveStop()
    {
        if (controller != null)
            controller.onSendControlDriveStop();
    }    

    /**
     * Absolute & Rotate Control
     * @param isAbsolute
     */
    public void sendPetroneAxis(boolean isAbsolute)
    {
        if (controller != null)
        	controller.onSendPetroneAxis(isAbsolute);
    }
    
    /**
     * IR 전송 핸들러
     * 
     * @param isRed
     * @param isFlight
     * @param irdata
     */
    public void onSendIR(final boolean isRed, final boolean isFlight, final byte[] irdata)
    {
    	// Both overloads pass irdata unchanged to the controller's matching overload.
    	if(controller != null)
    		controller.onSendIR(isRed, isFlight, irdata);
    }
    
    /**
     * IR 전송 핸들러
     * 
     * @param isRed
     * @param isFlight
     * @param irdata
     */
    public void onSendIR(final boolean isRed, final boolean isFlight, final int irdata)
    {
    	if(controller != null)
    		controller.onSendIR(isRed, isFlight, irdata);
    }

    /**
     * RGB 색 전송 핸들러
     * 
     * @param red
     * @param green
     * @param blue
     */
    public void onSendPetroneColorArm(int red, int green, int blue)
    {
        if (controller != null)
            controller.onSendPetroneColorArm(red, green, blue);
    }
    
    /**
     * RGB 색 전송 핸들러
     * 
     * @param red
     * @param green
     * @param blue
     */
    public void onSendPetroneColorEye(int red, int green, int blue)
    {
        if (controller != null)
            controller.onSendPetroneColorEye(red, green, blue);
    }    

    /**
     * RGB 색 전송 핸들러
     * 
     * @param eye
     * @param arm
     */
    public void onSendPetroneColor(final int eye, final int arm)
    {
        if (controller != null)
        	controller.onSendPetroneColor(eye, arm);
    }    

    /**
     * RGB 색 전송 핸들러
     * 
     * @param armR
     * @param armG
     * @param armB
     * @param eyeR
     * @param eyeG
     * @param eyeB
     */
    public void onSendPetroneColor(final int armR, final int armG, final int armB, final int eyeR, final int eyeG, final int eyeB)
    {
        if (controller != null)
        	controller.onSendPetroneColor(armR, armG, armB, eyeR, eyeG, eyeB);
    }    
    
    /**
     * Joypad 데이터 전송 핸들러
     * 
     * @param leftX
     * @param leftY
     * @param rightX
     * @param rightY
     */
    public void sendControl(int leftX, int leftY, int rightX, int rightY)
    {
        // The four stick values are forwarded unchanged; any range checking is left to the
        // controller.
        if (controller != null)
        	controller.onSendControl(leftX, leftY, rightX, rightY);
    }
    
    public void sendTrim(int throttle, int pitch, int roll, int yaw, int wheel)
    {
        if (controller != null)
        {
            // Trims are saved to settings only while a controller is set, then sent; with no
            // controller, nothing is stored.
            SettingController.getInstance().updateFlightTrimUpDown(throttle);
            SettingController.getInstance().updateFlightTrimFrontRear(pitch);
            SettingController.getInstance().updateFlightTrimLeftRight(roll);
            SettingController.getInstance().updateFlightTrimTurn(yaw);
            SettingController.getInstance().updateDriveTrimLeftRight(wheel);

            controller.onSendPetroneTrim(throttle, pitch, roll, yaw, wheel);
        }
    }

    /**
     * Absolute Mode
     */
    public void onSendAbsoulute()
    {
    	if(controller != null)
    		controller.onSendAbsoulute();
    }
    
    
    /**
     * Rotate Mode
     */
    public void onSendRotate()
    {
    	if(controller != null)
    		controller.onSendRotate();
    }
    
    
    public void onRequestTrimAll()
    {
    	if(controller != null)
    		controller.onRequestTrimAll();
    }
    
    /**
     * Controller 연결 변경 시 핸들러 (Bluetooth,Wifi,UsbSerial,...)
     * 
     * @param listener
     */
    public void setPetroneConnectionListener(iPetroneConnectionListener listener)
    {
        this.listener = listener;
    }

    public void releasePetroneConnectionListener(iPetroneConnectionListener listener)
    {
        // Clears only if the caller is the registered listener, so a late release from an old
        // listener cannot remove a newer one.
        if (this.listener == listener)
            this.listener = null;
    }

    public void onUpdateCompleteCheck(String petroneUDID)
    {
        // Records which drone was updated; onNeedGyroReset then returns true until
        // sendGyroResetComplete.
        this.prevPetrone = petroneUDID;
        this.isUpdated = true;
    }

    public Boolean onNeedGyroReset()
    {
        return isUpdated;
    }

    public String getPrevPetroneID()
    {
        return prevPetrone;
    }

    public void sendGyroResetComplete()
    {
        // The flags are cleared even with no controller, but the gyro reset is sent only when one
        // is set.
        prevPetrone = "";
        isUpdated = false;

        if (controller != null)
            controller.onResetGyro();
    }
}
