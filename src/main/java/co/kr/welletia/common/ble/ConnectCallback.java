/*
 * Reports the result of one BaseBleService.connect. At most one of the two methods is called, and
 * none if close gives the connect up first.
 */
package co.kr.welletia.common.ble;

import co.kr.welletia.common.ble.constant.ConnectError;

/**
 * Outcome of one connect: success once the services are discovered and subscribed.
 */
public interface ConnectCallback {

    void onConnectSuccess();

    void onConnectFailed(ConnectError error);
}
