/*
 * Sends debug messages of the BLE classes to Logcat under one tag, behind a global switch.
 */
package co.kr.welletia.common.ble.utils;

import android.util.Log;

/**
 * Log of the BLE classes, printed only while printing is on (the default).
 */
public class BleLog {

    private static final String TAG = "BleLog";
    /**
     * Static, so one switch holds for every caller in the process.
     */
    private static boolean sPrintLog = true;

    public static void setPrintLog(boolean printLog) {
        sPrintLog = printLog;
    }

    public static void d(String msg) {
        if (sPrintLog) {
            Log.d(TAG, msg);
        }
    }
}
