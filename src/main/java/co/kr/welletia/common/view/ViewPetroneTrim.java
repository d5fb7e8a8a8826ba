/*
 * Settings panel for trim values, with a flight tab holding four sliders and a drive tab holding
 * one. On construction it inflates the layout, wires the tab buttons and sliders, then loads the
 * stored trim from SettingController into a working SettingTrim and sets the sliders from it.
 * Moving a slider converts its position into a trim value, writes it to that working object and
 * notifies settingListener; onDefaultSettings resets the object and the sliders, and onApply sends
 * the current values to the drone through DroneController. The flight and drive buttons and
 * settingListener are inherited from ViewPetroneSettingBase.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.common.controller.SettingTrim;
import co.kr.welletia.petrone.R;

public class ViewPetroneTrim extends ViewPetroneSettingBase {
    private FrameLayout controlFlight;
    private FrameLayout controlDrive;

    private SeekbarTrim flightUpDown;
    private SeekbarTrim flightFrontRear;
    private SeekbarTrim flightLeftRight;
    private SeekbarTrim flightTurn;

    private SeekbarTrim driveLeftRight;

    /**
     * Working trim values edited by the sliders; null until onLoadSettings runs, so seek
     * callbacks, onDefaultSettings and onApply all need that call first.
     */
    private SettingTrim trim;
    protected iPetroneTrimListener trimListener;

    /**
     * Bound to the looper of the thread that built the view; onDefaultSettings uses it to set the
     * sliders on a later pass of that loop.
     */
    final Handler handler = new Handler();

    /**
     * Tab switcher for the flight and drive buttons: the chosen button is selected and its panel
     * shown, the other hidden. Returning true consumes every event, so hover and selection are set
     * by hand here.
     */
    private OnTouchListener mTapTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setHovered(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setHovered(false);

                // Only a release with x and y within the width and height switches tabs.
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())) {
                    PetroneSoundManager.getInstance().playMenu();

                    if (v == flight) {
                        // Tapping the tab that is already selected plays the sound but changes
                        // nothing.
                        if (!flight.isSelected()) {
                            flight.setSelected(true);
                            drive.setSelected(false);

                            controlFlight.setVisibility(VISIBLE);
                            controlDrive.setVisibility(INVISIBLE);
                        }
                    } else if (v == drive) {
                        if (!drive.isSelected()) {
                            flight.setSelected(false);
                            drive.setSelected(true);

                            controlFlight.setVisibility(INVISIBLE);
                            controlDrive.setVisibility(VISIBLE);
                        }
                    }
                }
            }
            return true;
        }
    };

    // Seek bar position 0..100 maps to trim value -100..100
    private SeekbarTrim.OnSeekListener mSeekListener = new SeekbarTrim.OnSeekListener() {
        @Override
        public boolean onSeekChange(View v, int value) {
            int trimValue;

            // Every slider takes the same path: notify the listener, then store (value - 50) * 2,
            // e.g. 0 gives -100, 50 gives 0, 65 gives 30 and 100 gives 100. Events from any other
            // view are ignored.
            if(v == flightUpDown){
                if(settingListener != null) settingListener.changeSetting();

                trimValue = (value - 50) * 2;
                trim.flightUpDown = trimValue;
            }else if(v == flightFrontRear){
                if(settingListener != null) settingListener.changeSetting();

                trimValue = (value - 50) * 2;
                trim.flightFrontRear = trimValue;
            }else if(v == flightLeftRight){
                if(settingListener != null) settingListener.changeSetting();

                trimValue = (value - 50) * 2;
                trim.flightLeftRight = trimValue;
            }else if(v == flightTurn){
                if(settingListener != null) settingListener.changeSetting();

                trimValue = (value - 50) * 2;
                trim.flightTurn = trimValue;
            }else if(v == driveLeftRight){
                if(settingListener != null) settingListener.changeSetting();

                trimValue = (value - 50) * 2;
                trim.driveLeftRight = trimValue;
            }

            return true;
        }
    };

    public ViewPetroneTrim(Context context) {
        super(context);
        initView();
    }

    public ViewPetroneTrim(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPetroneTrim(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.setting_trim, this);

        // The tab buttons must be found before the touch listener is attached and before the
        // selection flag is set below.
        flight = (Button) findViewById(R.id.settingt_button_flight);
        drive = (Button) findViewById(R.id.settingt_button_drive);

        flight.setOnTouchListener(mTapTouchListener);
        drive.setOnTouchListener(mTapTouchListener);

        controlFlight = (FrameLayout) findViewById(R.id.trimPanelFlight);
        controlDrive = (FrameLayout) findViewById(R.id.trimPanelDrive);
        // The flight tab is shown first, matching flight.setSelected(true) below.
        controlFlight.setVisibility(VISIBLE);
        controlDrive.setVisibility(INVISIBLE);

        flight.setSelected(true);
        flightUpDown = (SeekbarTrim) findViewById(R.id.seek_trim_flight_updown);
        flightFrontRear = (SeekbarTrim) findViewById(R.id.seek_trim_flight_frontrear);
        flightLeftRight = (SeekbarTrim) findViewById(R.id.seek_trim_flight_leftright);
        flightTurn = (SeekbarTrim) findViewById(R.id.seek_trim_flight_turn);

        driveLeftRight = (SeekbarTrim) findViewById(R.id.seek_trim_drive_leftright);

        flightUpDown.setOnSeekListener(mSeekListener);
        flightFrontRear.setOnSeekListener(mSeekListener);
        flightLeftRight.setOnSeekListener(mSeekListener);
        flightTurn.setOnSeekListener(mSeekListener);

        driveLeftRight.setOnSeekListener(mSeekListener);

        // Runs last because it sets progress on the sliders found above.
        onLoadSettings();
    }

    public void onDefaultSettings() {
        // Resets the working values, then marks the settings changed.
        trim.init();

        if(settingListener != null) settingListener.changeSetting();

        // Slider positions reverse the seek mapping with integer division: trim 30 gives 65, while
        // an odd trim such as -31 gives -15 + 50 = 35, which the slider would turn back into -30.
        handler.post(new Runnable() {
            @Override
            public void run() {
                flightUpDown.setProgressValue((trim.flightUpDown / 2) + 50);
                flightFrontRear.setProgressValue((trim.flightFrontRear / 2) + 50);
                flightLeftRight.setProgressValue((trim.flightLeftRight / 2) + 50);
                flightTurn.setProgressValue((trim.flightTurn / 2) + 50);

                driveLeftRight.setProgressValue((trim.driveLeftRight / 2) + 50);
            }
        });
    }

    public void onLoadSettings() {
        // Replaces the working object with a new SettingTrim built from the stored trim, so slider
        // changes made to the previous object are dropped.
        trim = new SettingTrim(SettingController.getInstance().getTrim());

        // Set directly on the calling thread, unlike onDefaultSettings, which posts the same
        // updates to the handler.
        flightUpDown.setProgressValue((trim.flightUpDown / 2) + 50);
        flightFrontRear.setProgressValue((trim.flightFrontRear / 2) + 50);
        flightLeftRight.setProgressValue((trim.flightLeftRight / 2) + 50);
        flightTurn.setProgressValue((trim.flightTurn / 2) + 50);

        driveLeftRight.setProgressValue((trim.driveLeftRight / 2) + 50);
    }

    public void onApply() {
        // Sends the five current values in the order up/down, front/rear, left/right, turn, drive
        // left/right; nothing here writes them back to SettingController.
        DroneController.getInstance().sendTrim(trim.flightUpDown, trim.flightFrontRear, trim.flightLeftRight, trim.flightTurn, trim.driveLeftRight);
    }

    public void setPetroneTrimListener(iPetroneTrimListener _listener) {
        this.trimListener = _listener;
    }
}
