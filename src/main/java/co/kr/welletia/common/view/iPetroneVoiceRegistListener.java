/*
 * A single parameterless callback that ViewVoiceRegist calls when its record button is released
 * over itself.
 */
package co.kr.welletia.common.view;

public interface iPetroneVoiceRegistListener {
    void onStartListener();
}
