/*
 * Holds the connection state and packet dispatch shared by drone transports, while subclasses
 * supply connecting and the request methods that send packets. onRecvPacket routes each unwrapped
 * packet by its first byte to a DroneStatus parser. Flight and drive replies chain further
 * requests, so a flight count reply leads to a drive count request, and a drive count reply leads
 * to a trim request.
 */
package co.kr.welletia.common.controller;

public abstract class PetroneBaseController {
    /**
     * Changed only by onConnect and onDisconnect; a subclass may override isConnected and ignore
     * it, as NetworkManager does.
     */
    private boolean connected = false;

    public abstract boolean isBluetooth();
    public abstract void startConnect();
    public abstract void stopConnect();
    public abstract void reconnect();

    public void onConnect() {
        connected = true;
    }

    public void onDisconnect() {
        connected = false;

        DroneStatus.getInstance().setDroneMode(DroneStatus.DroneModeNone);

        // Unregisters the controller, so DroneController is left with no controller after a
        // disconnect.
        DroneController.getInstance().setPetroneController(null);
    }

    public boolean isConnected() {
        return connected;
    }

    // packets[0] is the command id, the rest its payload
    public void onRecvPacket(byte[] packets) {
        // Cases compare signed bytes, so -111 and -109 match the unsigned values 0x91 and 0x93.
        // Unmatched command ids are ignored, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        switch(packets[0]) {
            case 55 :
                DroneStatus.getInstance().parseFlight(packets);

                // After flight data is parsed, the drive count is requested next.
                onRequestDriveCount();
                break;
            case 56 :
                DroneStatus.getInstance().parseDrive(packets);

                // After drive data is parsed, all trims are requested, which ends the flight,
                // drive and trim sequence.
                onRequestTrimAll();
                break;
            case -111 :
                DroneStatus.getInstance().parseFirmware(packets);
                break;
            case -109 :
                DroneStatus.getInstance().parseUpdateLocation(packets);
                break;
            case 52 :
                DroneStatus.getInstance().parseTrimAll(packets);
                break;
            case 64 :
                DroneStatus.getInstance().parseIR(packets);
                break;
            case 49 :
                DroneStatus.getInstance().parse(packets);
                break;
        }
    }

    public abstract void onRequest();
    public abstract void onRequestInformation();
    public abstract void onRequestUpdate(byte[] firmwareType, int length);
    public abstract void onSendPetroneFirmwareVersion();

    public abstract void onRequestTrimAll();
    public abstract void onRequestFlightCount();
    public abstract void onRequestDriveCount();

    public abstract void onSendPetroneMode(int mode);
    public abstract void onSendControl(int yaw, int throttle, int roll, int pitch);
    public abstract void onSendControlTakeoff();
    public abstract void onSendControlLanding();
    public abstract void onSendControlEMStop();
    public abstract void onSendControlDriveStart();
    public abstract void onSendControlDriveStop();

    public abstract void onSendPetroneAxis(boolean isHeadless);
    public abstract void onSendPetroneTrim(int throttle, int pitch, int roll, int yaw, int wheel);
    public abstract void onSendPetroneColorArm(int red, int green, int blue);
    public abstract void onSendPetroneColorEye(int red, int green, int blue);
    public abstract void onSendPetroneColor(int eye, int arm);
    public abstract void onSendPetroneColor(int armR, int armG, int armB, int eyeR, int eyeG, int eyeB);
    public abstract void onSendIR(boolean isRed, boolean isFlight, byte[] sendIRData);
    public abstract void onSendIR(boolean isRed, boolean isFlight, int sendIRData);

    public abstract void onSendRotate();
    public abstract void onSendAbsoulute();
    public abstract void onResetGyro();

}
