/*
 * Signup callbacks; only checkLocale carries data, a locale string.
 */
package co.kr.welletia.common.view;

public interface iPetroneSignupListener {
    void signupComplete();

    void closeSignup();

    void checkLocale(String locale);

    void acceptPolicy();
}
