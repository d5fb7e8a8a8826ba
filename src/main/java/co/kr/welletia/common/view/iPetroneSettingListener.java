/*
 * A single parameterless callback that signals a changed setting.
 */
package co.kr.welletia.common.view;

public interface iPetroneSettingListener {
    void changeSetting();
}
