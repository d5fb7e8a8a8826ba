/*
 * A single callback that passes an array of inventory item integers.
 */
package co.kr.welletia.common.view;

public interface iPetroneInventoryListener {
    void onUpdateInventoryItems(int[] items);
}
