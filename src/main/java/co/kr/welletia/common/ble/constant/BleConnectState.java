/*
 * Maps Android's GATT connection-state numbers onto the enum that the service keeps in mState.
 * SCANNING uses -1, which no BluetoothProfile state has, so getBleConnectState never returns
 * SCANNING.
 */
package co.kr.welletia.common.ble.constant;

import android.bluetooth.BluetoothProfile;

/**
 * State of the service's one link: the BluetoothProfile connection states, plus SCANNING while
 * a scan runs with no link.
 */
public enum BleConnectState {
    DISCONNECTED(BluetoothProfile.STATE_DISCONNECTED),
    CONNECTING(BluetoothProfile.STATE_CONNECTING),
    CONNECTED(BluetoothProfile.STATE_CONNECTED),
    DISCONNECTING(BluetoothProfile.STATE_DISCONNECTING),
    SCANNING(-1);

    /**
     * The BluetoothProfile value that this state stands for.
     */
    private final int mCode;

    BleConnectState(int code) {
        mCode = code;
    }

    /** The state for a BluetoothProfile.STATE_* value; DISCONNECTED for any other value. */
    public static BleConnectState getBleConnectState(int code) {
        // Linear search, so STATE_CONNECTED gives CONNECTED and any unknown number falls through
        // to DISCONNECTED.
        for (BleConnectState state : values()) {
            if (state.mCode == code) {
                return state;
            }
        }
        return DISCONNECTED;
    }

    /** True when the link is down, so it has to be connected again. */
    public boolean needConnect() {
        // CONNECTING, DISCONNECTING and SCANNING count as not needing a connect.
        return this == DISCONNECTED;
    }
}
