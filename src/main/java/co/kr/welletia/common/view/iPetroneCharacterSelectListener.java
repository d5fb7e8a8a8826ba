/*
 * Three parameterless callbacks, one each for rhino, tiger and wolf.
 */
package co.kr.welletia.common.view;

public interface iPetroneCharacterSelectListener {
    void onRhinoClicked();
    void onTigerClicked();
    void onWolfClicked();
}
