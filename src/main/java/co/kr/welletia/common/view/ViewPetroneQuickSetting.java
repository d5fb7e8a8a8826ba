/*
 * Inflates a quick-setting panel with four image buttons; each button reports a press to the
 * iPetroneQuickSettingListener as an integer menu code parsed from its tag. A separate close
 * button hides the panel. Both the close button and a handled menu press go through the protected
 * onClose, so a subclass can change how the panel is dismissed.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

public class ViewPetroneQuickSetting extends FrameLayout {


    protected iPetroneQuickSettingListener settingListener;


    public ViewPetroneQuickSetting(Context context) {
        super(context);
        initView();
    }

    public ViewPetroneQuickSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPetroneQuickSetting(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {

        inflate(getContext(), R.layout.quick_setting, this);

        ((ImageButton)findViewById(R.id.quick_setting_control)).setOnTouchListener(new OnMenuTouchListener());
        ((ImageButton)findViewById(R.id.quick_setting_speed)).setOnTouchListener(new OnMenuTouchListener());
        ((ImageButton)findViewById(R.id.quick_setting_trim)).setOnTouchListener(new OnMenuTouchListener());
        ((ImageButton)findViewById(R.id.quick_setting_color)).setOnTouchListener(new OnMenuTouchListener());

        ((Button)findViewById(R.id.btn_close)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });
    }

    /**
     * Hides the panel but keeps it in the hierarchy, so it can be shown again with its listener
     * intact.
     */
    protected void onClose() {
        this.setVisibility(INVISIBLE);
    }

    public void setQuickSettingListener(iPetroneQuickSettingListener listener) {
        this.settingListener = listener;
    }

    /**
     * Sets hover on ACTION_DOWN and clears it on ACTION_UP, acting only when the release lands
     * inside the view's width and height, as a click would. Each button's tag must hold text that
     * parses as an int, e.g. tag "2" sends 2; a missing tag or non-numeric text throws. Returning
     * true consumes every event.
     */
    private class OnMenuTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                v.setHovered(true);
            else if(event.getAction() == MotionEvent.ACTION_UP) {
                v.setHovered(false);
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())) {
                    // With no listener set, an in-bounds release plays no sound and leaves the
                    // panel open.
                    if (settingListener != null) {
                        PetroneSoundManager.getInstance().playMenu();
                        settingListener.onClickSettingMenu(Integer.parseInt(v.getTag().toString()));
                        onClose();
                    }
                }
            }
            return true;
        }
    }

}
