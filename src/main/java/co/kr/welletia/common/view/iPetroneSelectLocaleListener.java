/*
 * A single callback that passes a locale as a string.
 */
package co.kr.welletia.common.view;

public interface iPetroneSelectLocaleListener {
    void selectLocale(String locale);
}
