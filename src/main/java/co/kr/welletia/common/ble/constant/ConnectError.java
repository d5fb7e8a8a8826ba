package co.kr.welletia.common.ble.constant;

/**
 * Why a connect failed.
 */
public enum ConnectError {
    /** The helper is not bound to its service yet. */
    NOT_BOUND,
    /** Bluetooth gave no GATT client for the device. */
    NO_GATT,
    /** The link went down before the services were discovered. */
    DISCONNECTED,
    /** Service discovery could not start or failed. */
    DISCOVER_FAILED
}
