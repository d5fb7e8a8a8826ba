/*
 * Declares four no-argument send callbacks that an implementing class supplies, none returning a
 * value.
 */
package co.kr.welletia.common.controller;

public interface SerialControllerListener {

    void sendEmStopSerial();
    void sendPhotoSerial();
    void sendRecordSerial();
    void sendTakeoffSerial();
}
