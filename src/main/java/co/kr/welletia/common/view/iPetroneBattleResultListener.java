/*
 * A single parameterless callback, pressClose, for the implementer to handle.
 */
package co.kr.welletia.common.view;

public interface iPetroneBattleResultListener {
    void pressClose();
}
