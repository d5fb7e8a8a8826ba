/*
 * Login callbacks; only onClickLogin carries data, an id and password pair, and the rest take no
 * arguments.
 */
package co.kr.welletia.common.view;

public interface iPetroneLoginListener {
    void onClickLogin(String id, String password);
    void onFacebookLogin();
    void onGoogleLogin();
    void onPassword();
    void onRegister();
    void onClickSkip();
}
