/*
 * A single parameterless callback for a click on the type selector.
 */
package co.kr.welletia.common.view;

public interface iPetroneTopmenuListener {
    void onClickPetroneType();
}
