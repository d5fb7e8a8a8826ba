/*
 * Three callbacks that pass an integer value for red, green and blue changes.
 */
package co.kr.welletia.common.view;

public interface iRGBListener {
    void onRedChange(int value);

    void onGreenChange(int value);

    void onBlueChange(int value);
}
