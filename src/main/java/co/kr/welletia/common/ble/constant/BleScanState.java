/*
 * Turns the error code from ScanCallback.onScanFailed into an enum, which BaseBleService passes to
 * onBleScanFailed.
 */
package co.kr.welletia.common.ble.constant;

/**
 * Why a scan failed: the ScanCallback.SCAN_FAILED_* codes, plus BLUETOOTH_OFF (code 0) when
 * there is no scanner because Bluetooth is off.
 */
public enum BleScanState {
    BLUETOOTH_OFF(0),
    ALREADY_STARTED(1),
    APPLICATION_REGISTRATION_FAILED(2),
    INTERNAL_ERROR(3),
    FEATURE_UNSUPPORTED(4),
    OUT_OF_HARDWARE_RESOURCES(5),
    SCANNING_TOO_FREQUENTLY(6);

    private final int mCode;

    BleScanState(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /** The state for a ScanCallback error code; INTERNAL_ERROR for an unknown code. */
    public static BleScanState getBleScanState(int code) {
        // For example, code 2 gives APPLICATION_REGISTRATION_FAILED and any code outside 0 to 6
        // gives INTERNAL_ERROR. Code 0 gives BLUETOOTH_OFF whatever its source.
        for (BleScanState state : values()) {
            if (state.mCode == code) {
                return state;
            }
        }
        return INTERNAL_ERROR;
    }
}
