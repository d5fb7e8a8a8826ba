/*
 * A single callback that passes the integer id of a selected item.
 */
package co.kr.welletia.common.view;

public interface iPetroneSelectItemListener {
    void selectItem(int id);
}
