package co.kr.welletia.ublebridge;

/**
 * Request code for the Bluetooth-enable prompt. Match it against the activity result.
 */
public class ActivityResultCodes {
    /*
     * Constants for activity result codes
     */
    static final int REQUEST_ENABLE_BT = 1;
}
