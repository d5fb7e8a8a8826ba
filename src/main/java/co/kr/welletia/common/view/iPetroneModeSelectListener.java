/*
 * A single callback that passes an integer identifying which mode was clicked.
 */
package co.kr.welletia.common.view;

public interface iPetroneModeSelectListener {
    void onClickPetroneMode(int which);
}
