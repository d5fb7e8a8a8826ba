/*
 * Hosts the settings screen: four tab buttons switch between the control, speed, trim and color
 * panels, and four action buttons reset the shown panel, apply, cancel or reset the gyro. Each
 * panel reports edits back through changeSetting, which enables Apply, and reads and writes its
 * values through the SettingController singleton. Apply pushes every panel to the controller on a
 * staggered schedule and persists the settings. It then runs a timer-driven progress bar that
 * removes this view from its parent once the bar fills. Cancel reloads every panel from the
 * controller and then removes the view the same way.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.petrone.R;

import java.util.Timer;
import java.util.TimerTask;

public class ViewPetroneSetting extends FrameLayout implements iPetroneSettingListener {
    /**
     * Panels wired in initView; each reports edits to this view and sends its values to the
     * SettingController singleton.
     */
    ViewPetroneControl viewControl;
    ViewPetroneSpeed viewSpeed;
    ViewPetroneTrim viewTrim;
    ViewPetroneColor viewColor;

    Button buttonControl, buttonSpeed, buttonTrim, buttonColor;
    Button buttonDefault, buttonApply, buttonCancel, buttonResetGyro;

    /**
     * Overlay holding the circular progress bar; Apply makes it visible and it stays visible until
     * the whole view is removed.
     */
    FrameLayout frameLoading;
    CircleProgressBar progressLoading;
    /**
     * Progress percentage from 0 to 100 in steps of 2; it is written on the Timer thread and read
     * on the UI thread by mProgressHandler.
     */
    private int nProgress = 0;
    /**
     * Non-null only while an Apply progress run is going; onClose cancels and clears it.
     */
    private Timer mTimer;

    public ViewPetroneSetting(Context context) {
        super(context);
        initView();
    }

    public ViewPetroneSetting(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    public ViewPetroneSetting(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initView();
    }

    /**
     * Runs from every constructor after the field initializers, so both touch listeners and both
     * handlers already exist when they are used here.
     */
    private void initView() {
        inflate(getContext(), R.layout.setting_main, this);

        buttonControl = (Button) findViewById(R.id.setting_button_control);
        buttonSpeed = (Button) findViewById(R.id.setting_button_speed);
        buttonTrim = (Button) findViewById(R.id.setting_button_trim);
        buttonColor = (Button) findViewById(R.id.setting_button_color);

        buttonDefault = (Button) findViewById(R.id.setting_button_default);
        buttonApply = (Button) findViewById(R.id.setting_button_apply);
        buttonCancel = (Button) findViewById(R.id.setting_button_cancel);
        buttonResetGyro = (Button) findViewById(R.id.setting_button_resetgyro);

        buttonControl.setOnTouchListener(mTapTouchListener);
        buttonSpeed.setOnTouchListener(mTapTouchListener);
        buttonTrim.setOnTouchListener(mTapTouchListener);
        buttonColor.setOnTouchListener(mTapTouchListener);

        buttonDefault.setOnTouchListener(mSettingTouchListener);
        buttonApply.setOnTouchListener(mSettingTouchListener);
        buttonCancel.setOnTouchListener(mSettingTouchListener);
        buttonResetGyro.setOnTouchListener(mSettingTouchListener);

        viewControl = (ViewPetroneControl) findViewById(R.id.viewPetroneControl);
        viewSpeed = (ViewPetroneSpeed) findViewById(R.id.viewPetroneSpeed);
        viewTrim = (ViewPetroneTrim) findViewById(R.id.viewPetroneTrim);
        viewColor = (ViewPetroneColor) findViewById(R.id.viewPetroneColor);

        // Each panel calls changeSetting on this view when one of its values is edited.
        viewControl.setPetroneSettingListener(this);
        viewSpeed.setPetroneSettingListener(this);
        viewTrim.setPetroneSettingListener(this);
        viewColor.setPetroneSettingListener(this);

        // The panel-specific listeners all go to the same SettingController singleton.
        viewControl.setPetroneControlListener(SettingController.getInstance());
        viewSpeed.setPetroneSpeedListener(SettingController.getInstance());
        viewTrim.setPetroneTrimListener(SettingController.getInstance());
        viewColor.setPetroneColorListener(SettingController.getInstance());

        frameLoading = (FrameLayout) findViewById(R.id.connectingLayout);
        progressLoading = (CircleProgressBar) findViewById(R.id.progressBar);
    }

    /**
     * Index 0 is control, 1 speed, 2 trim, 3 color. Every tab is first deselected and hidden, so
     * any other index, e.g. 4 or -1, leaves no panel visible, and Default then resets nothing.
     */
    public void openSetting(int index) {
        buttonControl.setSelected(false);
        buttonSpeed.setSelected(false);
        buttonTrim.setSelected(false);
        buttonColor.setSelected(false);
        viewControl.setVisibility(View.INVISIBLE);
        viewSpeed.setVisibility(View.INVISIBLE);
        viewTrim.setVisibility(View.INVISIBLE);
        viewColor.setVisibility(View.INVISIBLE);

        switch (index) {
            case 0:
                buttonControl.setSelected(true);
                viewControl.setVisibility(View.VISIBLE);
                break;
            case 1:
                buttonSpeed.setSelected(true);
                viewSpeed.setVisibility(View.VISIBLE);
                break;
            case 2:
                buttonTrim.setSelected(true);
                viewTrim.setVisibility(View.VISIBLE);
                break;
            case 3:
                buttonColor.setSelected(true);
                viewColor.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Persists the controller's settings into the private shared preferences file
     * "petrone_setting" 200 ms later via sendDelayHandle. When called from Apply, this runs after
     * the panel applies at 0, 50 and 100 ms but before the second trim apply at 450 ms.
     */
    public void saveSetting() {
        sendDelayHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                SettingController.getInstance().SavePreference(getContext().getApplicationContext(),
                        getContext().getSharedPreferences("petrone_setting", Context.MODE_PRIVATE));
            }
        }, 200);
    }

    /**
     * Stops the progress timer before detaching, so no further ticks run against the removed view.
     * A second close (Cancel tapped twice, or Cancel during Apply) finds no parent and removes
     * nothing.
     */
    private void onClose() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
    }


    @Override
    public void changeSetting() {
        // Apply disables itself when tapped; the next edit in any panel makes it usable again.
        buttonApply.setEnabled(true);
    }

    /**
     * Returns true to consume every event, so the button's own press handling never runs and hover
     * state stands in for pressed feedback. Tapping a tab that is already selected only plays the
     * menu sound.
     */
    private View.OnTouchListener mTapTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setHovered(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setHovered(false);

                // ACTION_UP coordinates are relative to the button, so this counts as a tap only
                // when the release x and y lie within its width and height.
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (view.getRight() - view.getLeft()) && event.getY() < (view.getBottom() - view.getTop())) {

                    PetroneSoundManager.getInstance().playMenu();

                    if (view == buttonControl) {
                        if (buttonControl.isSelected() == false) {
                            buttonControl.setSelected(true);
                            buttonSpeed.setSelected(false);
                            buttonTrim.setSelected(false);
                            buttonColor.setSelected(false);
                            viewControl.setVisibility(View.VISIBLE);
                            viewSpeed.setVisibility(View.INVISIBLE);
                            viewTrim.setVisibility(View.INVISIBLE);
                            viewColor.setVisibility(View.INVISIBLE);
                        }

                    } else if (view == buttonSpeed) {
                        if (buttonSpeed.isSelected() == false) {
                            buttonControl.setSelected(false);
                            buttonSpeed.setSelected(true);
                            buttonTrim.setSelected(false);
                            buttonColor.setSelected(false);
                            viewControl.setVisibility(View.INVISIBLE);
                            viewSpeed.setVisibility(View.VISIBLE);
                            viewTrim.setVisibility(View.INVISIBLE);
                            viewColor.setVisibility(View.INVISIBLE);
                        }

                    } else if (view == buttonTrim) {
                        if (buttonTrim.isSelected() == false) {
                            buttonControl.setSelected(false);
                            buttonSpeed.setSelected(false);
                            buttonTrim.setSelected(true);
                            buttonColor.setSelected(false);
                            viewControl.setVisibility(View.INVISIBLE);
                            viewSpeed.setVisibility(View.INVISIBLE);
                            viewTrim.setVisibility(View.VISIBLE);
                            viewColor.setVisibility(View.INVISIBLE);
                        }

                    } else if (view == buttonColor) {
                        if (buttonColor.isSelected() == false) {
                            buttonControl.setSelected(false);
                            buttonSpeed.setSelected(false);
                            buttonTrim.setSelected(false);
                            buttonColor.setSelected(true);
                            viewControl.setVisibility(View.INVISIBLE);
                            viewSpeed.setVisibility(View.INVISIBLE);
                            viewTrim.setVisibility(View.INVISIBLE);
                            viewColor.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            return true;
        }
    };

    // delay handler
    Handler sendDelayHandle = new Handler();

    /**
     * Action handler; it uses the same in-bounds release test and event consumption as the tab
     * handler.
     */
    private View.OnTouchListener mSettingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setHovered(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setHovered(false);

                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (view.getRight() - view.getLeft()) && event.getY() < (view.getBottom() - view.getTop())) {

                    // Only the selected tab's panel is reset; openSetting and the tab handler
                    // leave at most one tab selected.
                    if (view == buttonDefault) {
                        if (buttonControl.isSelected()) {
                            viewControl.onDefaultSettings();
                        }
                        if (buttonSpeed.isSelected()) {
                            viewSpeed.onDefaultSettings();
                        }
                        if (buttonTrim.isSelected()) {
                            viewTrim.onDefaultSettings();
                        }
                        if (buttonColor.isSelected()) {
                            viewColor.onDefaultSettings();
                        }
                    } else if (view == buttonApply) {
                        // Apply order relative to the tap: overlay shown, save posted for 200 ms,
                        // control and speed applied at once, trim at 50 ms, color at 100 ms and
                        // trim again at 450 ms.
                        PetroneSoundManager.getInstance().playOK();

                        frameLoading.setVisibility(View.VISIBLE);

                        saveSetting();

                        viewControl.onApply();
                        viewSpeed.onApply();
                        sendDelayHandle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewTrim.onApply();

                            }
                        }, 50);

                        sendDelayHandle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewColor.onApply();
                            }
                        }, 100);

                        sendDelayHandle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewTrim.onApply();
                            }
                        }, 450);


                        // Stays disabled until a panel reports another edit through changeSetting.
                        buttonApply.setEnabled(false);

                        //Progress 표시, 완료되면 Setting 창 Dismiss
                        if (mTimer == null) {
                            mTimer = new Timer();
                            nProgress = 0;
                            // Ticks every 33 ms starting at once, and each tick adds 2, so the bar
                            // reaches 100 on the 50th tick at about 1617 ms. The next tick at
                            // about 1650 ms resets it to 0 and posts onClose 100 ms later, about
                            // 1750 ms after the tap. Ticks keep running until onClose cancels the
                            // timer.
                            mTimer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    if (nProgress >= 100) {
                                        nProgress = 0;

                                        // Closing goes through sendDelayHandle so the view is
                                        // detached on that handler's thread, not on the Timer
                                        // thread.
                                        sendDelayHandle.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                onClose();
                                            }
                                        }, 100);

                                    } else {
                                        nProgress += 2;
                                    }

                                    // Every tick, including the reset tick, asks the UI thread to
                                    // redraw the bar with the current value.
                                    mProgressHandler.sendEmptyMessage(0);

                                }
                            }, 0, 33);
                        }
                    } else if (view == buttonCancel) {
                        // After 500 ms, every panel reloads its values from the controller and the
                        // view then closes.
                        sendDelayHandle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewControl.onLoadSettings();
                                viewSpeed.onLoadSettings();
                                viewTrim.onLoadSettings();
                                viewColor.onLoadSettings();

                                onClose();
                            }
                        }, 500);
                    } else if (view == buttonResetGyro) {
                        // Plays the OK sound and sends a gyro reset through the DroneController
                        // singleton; the screen stays open.
                        PetroneSoundManager.getInstance().playOK();
                        DroneController.getInstance().sendGyroResetComplete();
                    }
                }
            }
            return true;
        }
    };

    /**
     * Bound to the constructing thread's looper; the message itself is ignored and only the
     * current nProgress is read.
     */
    public Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // progress is advanced on the timer thread, the bar is updated here on the UI thread
            progressLoading.setProgress(nProgress);
        }
    };


    /**
     * Only the control panel receives this change listener.
     */
    public void setPetroneSettingChangeListener(iPetroneSettingChangeListener listener) {
        viewControl.setPetroneSettingChangeListener(listener);
    }
}
