/*
 * Runs a blocking read loop on whatever thread executes run(). It copies each non-empty read out
 * to the listener and reports a failure both to a Unity object and to the listener. stop() only
 * sets a flag the loop checks between reads. Closing the port from the stopping thread makes the
 * pending read throw, and that throw is swallowed because the flag is already set.
 */
package co.kr.welletia.usbserial.util;

import co.kr.welletia.usbserial.driver.UsbSerialPort;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

/**
 * Reads the port in a loop on the thread that runs it and hands each non-empty read to the
 * listener, until stop() or a read error.
 */
public class SerialInputOutputManager implements Runnable {

    /**
     * A stop() with no data arriving is noticed within about this long.
     */
    private static final int READ_WAIT_MILLIS = 200;
    /**
     * The port caps each read at one packet, so most of this buffer stays unused per read.
     */
    private static final int BUFSIZ = 4096;

    private final UsbSerialPort mPort;
    private final Listener mListener;
    /**
     * Unity object told of a read error, in SerialConnector's place/sub format:
     * "2:3:run9:exception".
     */
    private final String mUnityObjectName;
    /**
     * Volatile because stop() is called from a thread other than the loop's. The flag is never
     * reset, so running the same manager again exits at once.
     */
    private volatile boolean mStopping = false;

    public interface Listener {
        /** Called with the bytes of one read. */
        public void onNewData(byte[] data);

        /** Called when a read fails while the manager was not being stopped; the loop has ended. */
        public void onRunError(Exception e);
    }

    public SerialInputOutputManager(UsbSerialPort port, Listener listener, String unityObjectName) {
        mPort = port;
        mListener = listener;
        mUnityObjectName = unityObjectName;
    }

    /** The loop ends after the read under way; closing the port ends that read at once. */
    public void stop() {
        mStopping = true;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFSIZ];
        try {
            while (!mStopping) {
                int len = mPort.read(buffer, READ_WAIT_MILLIS);
                if (len > 0) {
                    // Copies the data, so the listener may keep the array while the buffer is
                    // reused by the next read.
                    mListener.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (Exception e) {
            if (!mStopping) {
                // Sent before onRunError, on the loop's thread.
                UnityPlayer.UnitySendMessage(mUnityObjectName, "SearchDriverResult", "2:3:run9:exception");
                mListener.onRunError(e);
            }
        }
    }
}
