/*
 * Drives a drone over a PetroneSocket connection instead of Bluetooth. Each command method asks a
 * native builder for a ready packet and writes it to the socket only while the socket reports a
 * connection. Socket events arrive as Handler messages: a connect starts a 500 ms ack timer,
 * received frames are unwrapped into command-plus-payload packets for the base class parser, and a
 * disconnect or failure tears the socket down. stopConnect clears the socket field, so
 * startConnect must run again to build a new socket before any send can go out.
 */
package co.kr.welletia.common.controller;

import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import co.kr.welletia.common.ble.utils.HexUtil;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkManager extends PetroneBaseController{

    private static final String TAG = NetworkManager.class.getName();
    private static NetworkManager mInstance;
    /**
     * Synchronized so that two threads calling at once cannot each create their own instance.
     */
    public static synchronized NetworkManager getInstance() {
        if(mInstance == null) {
            mInstance = new NetworkManager();
        }
        return mInstance;
    }

    public NetworkManager() {
        // Turns on StrictMode's default thread and VM policies, which detect violations and log
        // them.
        StrictMode.enableDefaults();
    }
    private Timer mTimer;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this manager, so every
     * socket event below is handled on that thread, one message at a time.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            msg.getData();
            if (msg.what == PetroneSocket.MessageTypeClass.SOCK_CONNECTED) {
                onConnect();

                // The timer is created only on the first connect; mTimer is never cleared here, so
                // later connects keep the same running timer.
                if (mTimer == null) {
                    mTimer = new Timer();
                    // Fires at once and then every 500 ms; a tick sends an ack only while the
                    // socket exists and is connected, so ticks between connections send nothing.
                    mTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            if (socket != null && socket.isConnected()) {
                                byte[] sendByte = requestAck();
                                socket.sendPacket(sendByte, 0, sendByte.length);
                            }
                        }
                    }, 0, 500);
                }
            } else if( msg.what == PetroneSocket.MessageTypeClass.SOCK_DATA) {
                byte[] recvByte = (byte[]) msg.obj;
                // Frames of two bytes or fewer are skipped, because the length header is read from
                // index 2.
                if(recvByte.length > 2) {
                    String values = HexUtil.encodeHexStr(recvByte);
                    android.util.Log.v(TAG, recvByte.length + " onRecv: " + values);

                    // byte 2 holds the payload length; repack as [command, payload...]
                    if(recvByte.length == (recvByte[2] + 3)) {
                        // Example: a 6-byte frame whose byte 2 is 3 passes the length check (3 + 3
                        // = 6), giving a 4-byte packet of byte 1 followed by bytes 3 to 5. Frames
                        // whose length disagrees with the header are dropped.
                        byte[] packet = new byte[(recvByte[2] & 0xFF) + 1];
                        packet[0] = recvByte[1];
                        // Copies exactly recvByte[2] payload bytes, which start at index 3 after
                        // the three header bytes.
                        for(int i = 0; i < recvByte[2];i++) {
                            packet[i+1] = recvByte[i+3];
                        }
                        onRecvPacket(packet);
                    }
                }
            } else if( msg.what == PetroneSocket.MessageTypeClass.SOCK_DISCONNECTED) {
                // The socket is stopped and cleared first, then onDisconnect resets the shared
                // connection flag, the drone mode and the controller registration.
                stopConnect();
                onDisconnect();
            } else if( msg.what == PetroneSocket.MessageTypeClass.SOCK_CONNECTION_FAILED) {
                // Unlike a disconnect, a failed connection reports the error to DroneController
                // and skips onDisconnect, so the base class flag and the registration stay
                // unchanged.
                stopConnect();
                DroneController.getInstance().onPetroneFPVConnectionError();
            }
        }
    };
    /**
     * Field initializers run in declaration order, so mHandler is already built when it is passed
     * here; declaring this field above mHandler would hand the socket null.
     */
    private PetroneSocket socket = new PetroneSocket(mHandler);

    @Override
    public boolean isBluetooth() {
        return false;
    }

    @Override
    public void startConnect() {
        // Builds a new socket after stopConnect has cleared the old one, bound to the same
        // handler.
        if (socket == null) {
            socket = new PetroneSocket(mHandler);
        }
        if (socket != null) {
            try {
                socket.start();
            } catch (Exception ex) {
                android.util.Log.e(TAG, ex.toString());
            }
        }
    }

    @Override
    public void stopConnect() {
        if (socket != null) {
            try {
                // Interrupts the socket, then join blocks the caller until the socket's run has
                // finished.
                socket.interrupt();
                socket.join();
            } catch (Exception ex) {
                android.util.Log.e(TAG, ex.toString());
            } finally {
                // Cleared even when interrupt or join throws, so isConnected returns false and
                // every send method becomes a no-op until startConnect runs again.
                socket = null;
            }
        }
    }

    private int reconnectCount = 0;
    @Override
    public void reconnect() {
        // reconnectCount only grows in this class, so after three calls further reconnects do
        // nothing.
        if (reconnectCount < 3) {
            startConnect();
            reconnectCount++;
        }
    }

    @Override
    public void onConnect() {
        // Sets the base class connection flag, then registers this manager with DroneController as
        // its active controller.
        super.onConnect();
        DroneController.getInstance().setPetroneController(this);

        // onRequestTrimAll sends nothing in this class.
        onRequestTrimAll();
    }

    @Override
    public boolean isConnected() {
        // Reports the socket's own state rather than the base class flag, and false once
        // stopConnect has cleared the socket.
        return (socket != null) ? socket.isConnected() : false;
    }

    /**
     * Builds the same packet as onSendControlTakeoff; sendLanding and sendEmStop likewise match
     * onSendControlLanding and onSendControlEMStop.
     */
    public void sendTakeoff() {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestTakeoff();
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    public void sendLanding() {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestLanding();
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    public void sendEmStop() {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestEmStop();
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    public void sendColor(int red, int green, int blue) {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestChangeColorArm(red, green, blue);
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onRequest() {
    }

    @Override
    public void onRequestInformation() {
    }

    @Override
    public void onRequestUpdate(byte[] firmwareType, int length) {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestUpdate(firmwareType, length);
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendPetroneFirmwareVersion() {
        // Each lookup packet checks the connection on its own, so if the link drops after the main
        // lookup the sub lookup is skipped.
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestLookupMain();
            socket.sendPacket(sendByte, 0, sendByte.length);
        }

        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestLookupSub();
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onRequestTrimAll() {
    }

    @Override
    public void onRequestFlightCount() {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestFlight();
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onRequestDriveCount() {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestDrive();
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendPetroneMode(int mode) {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = setPetroneMode(mode);
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendControl(int yaw, int throttle, int roll, int pitch) {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestControl(yaw, throttle, roll, pitch);
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendControlTakeoff() {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestTakeoff();
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendControlLanding() {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestLanding();
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendControlEMStop() {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestEmStop();
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendControlDriveStart() {
        if (socket != null && socket.isConnected()) {
            // Sends yaw 0, throttle 0, roll 10, pitch 10.
            byte[] sendByte = requestControl(0, 0, 10, 10);
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendControlDriveStop() {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestDriveStop();
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendPetroneAxis(boolean isHeadless) {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = setAxisMode(isHeadless);
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendPetroneTrim(int throttle, int pitch, int roll, int yaw, int wheel) {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = setTrimMode(throttle, pitch, roll, yaw, wheel);
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendPetroneColorArm(int red, int green, int blue) {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestChangeColorArm(red, green, blue);
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendPetroneColorEye(int red, int green, int blue) {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestChangeColorEye(red, green, blue);
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendPetroneColor(int eye, int arm) {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestLEDColor(eye, arm);
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendPetroneColor(int armR, int armG, int armB, int eyeR, int eyeG, int eyeB) {
        if (socket != null && socket.isConnected()) {
            // The native builder takes the eye colour first, so the arm and eye arguments are
            // swapped into its order here.
            byte[] sendByte = requestChangeColor(eyeR, eyeG, eyeB, armR, armG, armB);
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendIR(boolean isRed, boolean isFlight, byte[] sendIRData) {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestIR(isRed, isFlight, sendIRData);
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendIR(boolean isRed, boolean isFlight, int sendIRData) {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = requestIRInt(isRed, isFlight, sendIRData);
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendRotate() {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = sendTurn();
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onSendAbsoulute() {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = sendAbsoulute();
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }

    @Override
    public void onResetGyro() {
        if (socket != null && socket.isConnected()) {
            byte[] sendByte = resetGyro();
            socket.sendPacket(sendByte, 0, sendByte.length);
        }
    }


    static {
        // Runs once when the class is initialised, before any native method below can be called.
        // If the library cannot be found, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * Each native method returns a whole outgoing frame, which the callers send unchanged from
     * offset 0 for its full length.
     */
    public native byte[] requestAck();

    public native byte[] requestLookupMain();

    public native byte[] requestLookupSub();

    public native byte[] requestFlight();

    public native byte[] requestDrive();

    public native byte[] setPetroneMode(int mode);

    public native byte[] setAxisMode(boolean isHeadless);

    public native byte[] setTrimMode(int throttle, int pitch, int roll, int yaw, int wheel);

    public native byte[] requestLEDColor(int eye, int arm);

    public native byte[] requestChangeColor(int eyeR, int eyeG, int eyeB, int armR, int armG, int armB);

    public native byte[] requestChangeColorArm(int red, int green, int blue);

    public native byte[] requestChangeColorEye(int red, int green, int blue);

    public native byte[] requestControl(int yaw, int throttle, int roll, int pitch);

    public native byte[] requestTakeoff();

    public native byte[] requestLanding();

    public native byte[] requestEmStop();

    public native byte[] requestDriveStop();

    public native byte[] resetGyro();

    public native byte[] sendAbsoulute();

    public native byte[] sendTurn();

    public native byte[] requestIR(boolean isRed, boolean isFlight, byte data[]);

    public native byte[] requestIRInt(boolean isRed, boolean isFlight, int data);

    public native byte[] requestUpdate(byte data[], int MODE);
}
