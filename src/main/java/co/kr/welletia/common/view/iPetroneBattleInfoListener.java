/*
 * Callbacks that pass an integer tp value and an integer status.
 */
package co.kr.welletia.common.view;

public interface iPetroneBattleInfoListener {
    void onUpdateTp(int tp);
    void onUpdateStatus(int status);
}
