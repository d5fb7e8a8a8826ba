/*
 * A single callback that passes the integer id of the clicked setting menu.
 */
package co.kr.welletia.common.view;

public interface iPetroneQuickSettingListener {
    void onClickSettingMenu(int id);
}
