/*
 * Two callbacks, one for a completed reset and one for a cancelled reset.
 */
package co.kr.welletia.common.view;

public interface iPetroneResetListener {
    void resetComplete();

    void resetCancel();
}
