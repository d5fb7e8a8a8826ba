/*
 * Two parameterless callbacks, one for the inventory and one for the character.
 */
package co.kr.welletia.common.view;

public interface iBattleLobbyListener {
    void onInventoryClicked();

    void onCharacterClicked();
}
