/*
 * Base for the settings panels: it holds the flight and drive tab buttons, which subclasses look
 * up after inflating their layouts. It also holds the listener a panel notifies when a value
 * changes, which stays null until setPetroneSettingListener is called.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public class ViewPetroneSettingBase extends FrameLayout {
    protected Button flight, drive;
    protected iPetroneSettingListener settingListener;

    public ViewPetroneSettingBase(Context context) {
        super(context);
    }

    public ViewPetroneSettingBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPetroneSettingBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setPetroneSettingListener(iPetroneSettingListener listener) {
        settingListener = listener;
    }
}
