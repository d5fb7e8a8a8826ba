/*
 * Seven parameterless callbacks, one per quick menu action such as sign-in, settings or quit.
 */
package co.kr.welletia.common.view;

public interface iPetroneQuickListener {
    void onSignInClick();

    void onMyInfoClick();

    void onLogOutClick();

    void onPairingClick();

    void onModeChangeClick();

    void onSettingClick();

    void onQuitClick();
}
