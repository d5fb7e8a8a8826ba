package co.kr.welletia.common.view;

/**
 * Callbacks for an item chosen by index and a takeoff tap.
 */
public interface iBattleBottomListener {
    void onItemClicked(int which);

    void onTakeoffClicked();
}
