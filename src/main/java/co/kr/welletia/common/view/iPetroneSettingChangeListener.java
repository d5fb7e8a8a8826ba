/*
 * Three parameterless callbacks for video mode, control method and control mode changes.
 */
package co.kr.welletia.common.view;

public interface iPetroneSettingChangeListener {
    void changeVideoMode();

    void changeControlMethod();

    void changeControlMode();
}
