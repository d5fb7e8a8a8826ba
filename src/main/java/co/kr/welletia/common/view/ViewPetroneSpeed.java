/*
 * Speed settings panel with flight and drive sub-tabs and six seekbars that edit a working
 * SettingSpeed built from the SettingController's current speed. Moving a bar stores the value in
 * that working copy and notifies settingListener, which lets the settings screen enable Apply.
 * onApply pushes all six values to the controller, and onLoadSettings replaces the working copy
 * with a fresh one from the controller. onDefaultSettings calls init on the working copy and
 * refreshes the bars later through handler.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.common.controller.SettingSpeed;
import co.kr.welletia.petrone.R;

public class ViewPetroneSpeed extends ViewPetroneSettingBase {
    /**
     * Flight and drive sub-panels; flight is shown first, and the two tab buttons toggle which one
     * is visible.
     */
    private FrameLayout controlFlight, controlDrive;
    private SeekbarSetting flightUpDown, flightFrontRear, flightLeftRight, flightYaw;
    private SeekbarSetting driveFrontRear, driveLeftRight;

    /**
     * Working copy edited by the seekbars, replaced on each onLoadSettings and read by onApply.
     * initView sets it before any seek callback or apply can use it.
     */
    private SettingSpeed speed;

    /**
     * Bound to the constructing thread's looper; onDefaultSettings updates the bars through it.
     */
    final Handler handler = new Handler();
    /**
     * Stored by setPetroneSpeedListener; the settings screen passes the SettingController
     * singleton.
     */
    protected iPetroneSpeedListener speedListener;


    public ViewPetroneSpeed(Context context) {
        super(context);
        initView();
    }

    public ViewPetroneSpeed(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPetroneSpeed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }


    /**
     * Inflation must come first, because every findViewById below searches the inflated
     * setting_speed layout.
     */
    private void initView() {
        inflate(getContext(), R.layout.setting_speed, this);

        flight = (Button) findViewById(R.id.settings_button_flight);
        drive = (Button) findViewById(R.id.settings_button_drive);
        flight.setOnTouchListener(mTapTouchListener);
        drive.setOnTouchListener(mTapTouchListener);

        controlFlight = (FrameLayout) findViewById(R.id.speedPanelFlight);
        controlDrive = (FrameLayout) findViewById(R.id.speedPanelDrive);

        controlFlight.setVisibility(VISIBLE);
        controlDrive.setVisibility(INVISIBLE);
        flight.setSelected(true);

        // flight
        flightUpDown = (SeekbarSetting) findViewById(R.id.seek_speed_flight_updown);
        flightFrontRear = (SeekbarSetting) findViewById(R.id.seek_speed_flight_frontrear);
        flightLeftRight = (SeekbarSetting) findViewById(R.id.seek_speed_flight_leftright);
        flightYaw = (SeekbarSetting) findViewById(R.id.seek_speed_flight_yaw);

        // drive
        driveFrontRear = (SeekbarSetting) findViewById(R.id.seek_speed_drive_frontrear);
        driveLeftRight = (SeekbarSetting) findViewById(R.id.seek_speed_drive_leftright);

        // All six bars share one listener, which tells them apart by identity.
        flightUpDown.setOnSeekListener(mSeekListener);
        flightFrontRear.setOnSeekListener(mSeekListener);
        flightLeftRight.setOnSeekListener(mSeekListener);
        flightYaw.setOnSeekListener(mSeekListener);

        driveFrontRear.setOnSeekListener(mSeekListener);
        driveLeftRight.setOnSeekListener(mSeekListener);

        // Runs last because it calls setProgress on the bars found above and creates speed.
        onLoadSettings();
    }

    /**
     * The working copy changes at once through init, while the bars catch up later on the
     * handler's thread. Nothing reaches the controller until onApply.
     */
    public void onDefaultSettings() {
        speed.init();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // flight
                flightUpDown.setProgress(speed.flightUpDown);
                flightFrontRear.setProgress(speed.flightFrontRear);
                flightLeftRight.setProgress(speed.flightLeftRight);
                flightYaw.setProgress(speed.flightYaw);

                // drive
                driveFrontRear.setProgress(speed.driveFrontRear);
                driveLeftRight.setProgress(speed.driveLeftRight);

                flightUpDown.setProgress(speed.flightUpDown);
                flightFrontRear.setProgress(speed.flightFrontRear);
                flightLeftRight.setProgress(speed.flightLeftRight);
                flightYaw.setProgress(speed.flightYaw);

                // drive
                driveFrontRear.setProgress(speed.driveFrontRear);
                driveLeftRight.setProgress(speed.driveLeftRight);
            }
        });

    }

    /**
     * Drops local edits by building a new SettingSpeed from the controller's current speed, then
     * shows its six values on the bars. The settings screen's Cancel calls this.
     */
    public void onLoadSettings() {
        speed = new SettingSpeed(SettingController.getInstance().getSpeed());

        // flight
        flightUpDown.setProgress(speed.flightUpDown);
        flightFrontRear.setProgress(speed.flightFrontRear);
        flightLeftRight.setProgress(speed.flightLeftRight);
        flightYaw.setProgress(speed.flightYaw);

        // drive
        driveFrontRear.setProgress(speed.driveFrontRear);
        driveLeftRight.setProgress(speed.driveLeftRight);

        flightUpDown.setProgress(speed.flightUpDown);
        flightFrontRear.setProgress(speed.flightFrontRear);
        flightLeftRight.setProgress(speed.flightLeftRight);
        flightYaw.setProgress(speed.flightYaw);

        // drive
        driveFrontRear.setProgress(speed.driveFrontRear);
        driveLeftRight.setProgress(speed.driveLeftRight);
    }

    /**
     * Sends all six working values to the SettingController, flight first and then drive, whether
     * or not each one was edited.
     */
    public void onApply() {
        SettingController.getInstance().updateFlightSpeedUpDown(speed.flightUpDown);
        SettingController.getInstance().updateFlightSpeedFrontRear(speed.flightFrontRear);
        SettingController.getInstance().updateFlightSpeedLeftRight(speed.flightLeftRight);
        SettingController.getInstance().updateFlightSpeedYaw(speed.flightYaw);

        SettingController.getInstance().updateDriveSpeedFrontRear(speed.driveFrontRear);
        SettingController.getInstance().updateDriveSpeedLeftRight(speed.driveLeftRight);
    }


    /**
     * Uses the same in-bounds release test as the settings screen's tab handler and consumes every
     * event, so hover state gives the press feedback.
     */
    private View.OnTouchListener mTapTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setHovered(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setHovered(false);

                // A release counts as a tap only when x and y lie within the width and height,
                // in coordinates relative to the button.
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (view.getRight() - view.getLeft()) && event.getY() < (view.getBottom() - view.getTop())) {

                    PetroneSoundManager.getInstance().playMenu();

                    // Tapping the sub-tab that is already selected only plays the menu sound.
                    if (view == flight) {
                        if (flight.isSelected() == false) {
                            flight.setSelected(true);
                            drive.setSelected(false);
                            controlFlight.setVisibility(VISIBLE);
                            controlDrive.setVisibility(INVISIBLE);
                        }
                    } else if (view == drive) {
                        if (drive.isSelected() == false) {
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


    /**
     * Each recognized bar first notifies settingListener, which is null until the settings screen
     * wires it after construction, then stores the value in the working copy; unknown views are
     * ignored. For example, dragging the yaw bar to 40 sets speed.flightYaw to 40 and, with the
     * settings screen as listener, enables its Apply button.
     */
    private SeekbarSetting.OnSeekListener mSeekListener = new SeekbarSetting.OnSeekListener() {
        @Override
        public boolean onSeekChange(View v, int value) {
            if (v == flightUpDown) {
                if (settingListener != null)
                    settingListener.changeSetting();

                speed.flightUpDown = value;
            } else if (v == flightFrontRear) {

                if (settingListener != null)
                    settingListener.changeSetting();

                speed.flightFrontRear = value;
            } else if (v == flightLeftRight) {

                if (settingListener != null)
                    settingListener.changeSetting();

                speed.flightLeftRight = value;
            } else if (v == flightYaw) {

                if (settingListener != null)
                    settingListener.changeSetting();

                speed.flightYaw = value;
            } else if (v == driveFrontRear) {

                if (settingListener != null)
                    settingListener.changeSetting();

                speed.driveFrontRear = value;
            } else if (v == driveLeftRight) {

                if (settingListener != null)
                    settingListener.changeSetting();

                speed.driveLeftRight = value;
            }

            return true;
        }
    };

    /**
     * Only stores the listener for later use.
     */
    public void setPetroneSpeedListener(iPetroneSpeedListener listener) {
        speedListener = listener;
    }
}
