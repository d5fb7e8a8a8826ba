/*
 * Paired parameterless callbacks that start and stop a progress indicator.
 */
package co.kr.welletia.common.view;

public interface iPetroneProgressListener {
    void onStartProgress();

    void onStopProgress();
}
