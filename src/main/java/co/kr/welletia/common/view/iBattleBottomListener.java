package co.kr.welletia.common.view;

/**
 * Callbacks for an item used by its item id and a takeoff tap.
 */
public interface iBattleBottomListener {
    void onItemClicked(int itemID);

    void onTakeoffClicked();
}
