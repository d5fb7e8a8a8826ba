/*
 * Shows the on-screen control sticks for the drone and, when switched on, turns phone tilt into
 * stick input. The constructors inflate the layout and pair each lever with the gauge and
 * touch-point image on its side. changeController or changeControllerBattle then pick lever images
 * and visibility from the flight/drive state in DroneStatus and the control settings in
 * SettingController; they are called directly or through openController and openControllerBattle,
 * which also fade the levers in. The motion button toggles tilt control: while it is on,
 * onSensorChanged combines accelerometer and magnetometer readings and measures tilt from a
 * reference orientation captured on the first usable reading. It then writes scaled stick
 * positions to GamepadController. Sensors are registered through changeController and released
 * when the view leaves its window.
 */
package co.kr.welletia.common.view;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.GamepadController;
import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.petrone.R;

public class ViewPetroneLever extends FrameLayout implements SensorEventListener
{
    /**
     * Length in milliseconds of the fade-in run on both levers by openController and
     * openControllerBattle.
     */
    private static final long DURATION_ANIMATION = 350;
    private float dpi = 0;

    /**
     * Each lever is paired in initView with the gauge and point image on the same side.
     */
    GamepadLever    leftLever;
    GamepadLever    rightLever;

    ImageView       pointLeft;
    ImageView       pointRight;

    CircleGauge     gaugeLeft;
    CircleGauge     gaugeRight;

    /**
     * Shown only while DroneStatus reports absolute coordinates; a release on it calls
     * onSendAbsoulute.
     */
    Button absolute;

    /**
     * Each constructor calls initView after the superclass constructor. Field initializers,
     * mTouchListener and isMotion among them, have already run by then, so initView can attach the
     * listener.
     */
    public ViewPetroneLever(Context context) {
        super(context);
        initView();
    }

    public ViewPetroneLever(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPetroneLever(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView()
    {
        // Inflates with this view as root, so the layout's children become children of this
        // FrameLayout and the findViewById calls below can reach them.
        inflate(getContext(), R.layout.petrone_lever, this);

        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Both operands are ints, so the ratio is truncated before it becomes a float: 480 dpi
        // gives 3, and 420 dpi gives 2, not 2.625.
        dpi = metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;


        leftLever = (GamepadLever)findViewById(R.id.leverLeft);
        rightLever = (GamepadLever)findViewById(R.id.leverRight);

        leftLever.setOnButtonActionListener(new GamepadLeverListener());
        rightLever.setOnButtonActionListener(new GamepadLeverListener());

        pointLeft = (ImageView) findViewById(R.id.leftPoint);
        pointRight = (ImageView) findViewById(R.id.rightPoint);

        gaugeLeft = (CircleGauge) findViewById(R.id.gauge_left);
        gaugeRight = (CircleGauge) findViewById(R.id.gauge_right);

        leftLever.setCircleGaugeListener(gaugeLeft);
        rightLever.setCircleGaugeListener(gaugeRight);

        leftLever.setOnTouchPoint(pointLeft);
        rightLever.setOnTouchPoint(pointRight);

        absolute = (Button) findViewById(R.id.button_absolute);
        // absolute and motion share mTouchListener, which tells them apart by view id.
        absolute.setOnTouchListener(mTouchListener);
        motion = (Button) findViewById(R.id.btn_motion);
        motion.setOnTouchListener(mTouchListener);
    }

    /**
     * Registers for sensor events and sets a first layout. With control method 0, only the left
     * lever and point show, and the motion button appears with the flight or drive background.
     * Otherwise both levers show and the motion button is hidden. changeController calls this
     * first and then overrides most of these settings.
     */
    private void initMotionControl(){
        // The sensors are looked up and this listener registered only on the first call (again
        // once the view has left its window). Later calls only refresh visibility.
        if(sensorManager == null){
            sensorManager = (SensorManager)getContext().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            // Both sensors report to onSensorChanged, which needs one reading from each before it
            // can compute an orientation.
            sensorManager.registerListener(this, accelerometer,SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, magnetometer,SensorManager.SENSOR_DELAY_NORMAL);
        }

        if(DroneStatus.getInstance().isFlightMode())
        {
            if(SettingController.getInstance().getControl().flightControlMethod == 0) {
                leftLever.setVisibility(View.VISIBLE);
                rightLever.setVisibility(View.INVISIBLE);
                pointLeft.setVisibility(View.VISIBLE);
                pointRight.setVisibility(View.INVISIBLE);
                motion.setVisibility(View.VISIBLE);
                motion.setBackgroundResource(R.drawable.button_motion_flight);
            }
            else{
                leftLever.setVisibility(View.VISIBLE);
                rightLever.setVisibility(View.VISIBLE);
                pointLeft.setVisibility(View.VISIBLE);
                pointRight.setVisibility(View.VISIBLE);
                motion.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            if(SettingController.getInstance().getControl().driveControlMethod == 0) {
                leftLever.setVisibility(View.VISIBLE);
                rightLever.setVisibility(View.INVISIBLE);
                pointLeft.setVisibility(View.VISIBLE);
                pointRight.setVisibility(View.INVISIBLE);
                motion.setVisibility(View.VISIBLE);
                motion.setBackgroundResource(R.drawable.button_motion_drive);
            }
            else{
                leftLever.setVisibility(View.VISIBLE);
                rightLever.setVisibility(View.VISIBLE);
                pointLeft.setVisibility(View.VISIBLE);
                pointRight.setVisibility(View.VISIBLE);
                motion.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Handles the absolute and motion buttons by hand: a press sets the hover state as visual
     * feedback, and a release inside the button runs its action. Returning true consumes every
     * event, so the Button's own onTouchEvent, and with it its normal click handling, never runs.
     */
    public View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (view != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.setHovered(false);

                    // The action fires only if the finger lifts inside the view. A release outside it
                    // only clears the hover state.
                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (view.getRight() - view.getLeft()) && event.getY() < (view.getBottom() - view.getTop())) {
                        // The width test compares local x with right minus left; for a 120 px
                        // button, a release at x = 119 acts and one at x = 120 does not.
                        switch (view.getId()) {
                            case R.id.button_absolute:
                                DroneController.getInstance().onSendAbsoulute();
                                break;
                            case R.id.btn_motion:
                                // Turning off zeroes the right stick, so the last position written
                                // by onSensorChanged does not stay set.
                                if(isMotion){
                                    baseRoll = -200;
                                    basePitch = 0;
                                    motion.setText("OFF");
                                    motion.setSelected(false);
                                    isMotion = false;
                                    GamepadController.getInstance().setRightPos(0,0);
                                }
                                else {
                                    // Turning on sets baseRoll to the -200 marker, so the first
                                    // orientation computed afterwards becomes the new reference;
                                    // the stick is not touched until then.
                                    baseRoll = -200;
                                    basePitch = 0;
                                    motion.setText("ON");
                                    motion.setSelected(true);
                                    isMotion = true;
                                }
                                break;
                        }
                    }
                }
            }
            return true;
        }
    };

    public boolean isMotionON(){
        return  isMotion;
    }

    /**
     * Switches tilt control off from outside the button, with the same steps as the button's off
     * branch, including zeroing the right stick.
     */
    public void offMotion(){
            baseRoll = -200;
            basePitch = 0;
            motion.setText("OFF");
            motion.setSelected(false);
            isMotion = false;
            GamepadController.getInstance().setRightPos(0,0);
    }

    /**
     * Alpha drops to 0.1 before changeController swaps images, so the new layout never shows at
     * full opacity before the fade up to 0.9.
     */
    public void openController()
    {
        leftLever.setAlpha(0.1f);
        rightLever.setAlpha(0.1f);

        changeController();

        // The listener does nothing; withLayer renders the lever on a hardware layer for the
        // length of the animation.
        leftLever.animate().alpha(0.9f).setDuration(DURATION_ANIMATION).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).withLayer();

        rightLever.animate().alpha(0.9f).setDuration(DURATION_ANIMATION).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).withLayer();

        if(DroneStatus.getInstance().getCoordinate() == DroneStatus.DroneCoordinate.DroneCoordinateAbsolute){
            absolute.setVisibility(View.VISIBLE);
        }
        else{
            absolute.setVisibility(INVISIBLE);
        }

        absolute.invalidate();
    }

    /**
     * Same fade as openController, but for the layout from changeControllerBattle, which does not
     * touch the sensor registration.
     */
    public void openControllerBattle()
    {

        leftLever.setAlpha(0.1f);
        rightLever.setAlpha(0.1f);

        changeControllerBattle();

        leftLever.animate().alpha(0.9f).setDuration(DURATION_ANIMATION).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).withLayer();

        rightLever.animate().alpha(0.9f).setDuration(DURATION_ANIMATION).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).withLayer();

        if(DroneStatus.getInstance().getCoordinate() == DroneStatus.DroneCoordinate.DroneCoordinateAbsolute){
            absolute.setVisibility(View.VISIBLE);
        }
        else{
            absolute.setVisibility(INVISIBLE);
        }

        absolute.invalidate();
    }

    /**
     * Picks lever images, lever and point visibility and the motion button's visibility.
     * initMotionControl runs first, so the sensors are registered and its layout is in place; the
     * branches below then override it. A driveControlMode outside 0 to 2 keeps what
     * initMotionControl set, apart from the point images.
     */
    public void changeController()
    {
        initMotionControl();
        if(DroneStatus.getInstance().isFlightMode())
        {
            if(SettingController.getInstance().getControl().flightControlMethod == 0)
            {
                leftLever.setImageResource(R.drawable.lever_left_1);
                rightLever.setImageResource(R.drawable.lever_right_1);

                leftLever.setVisibility(View.VISIBLE);
                rightLever.setVisibility(View.INVISIBLE);

                pointLeft.setVisibility(View.VISIBLE);
                pointRight.setVisibility(View.INVISIBLE);
                motion.setVisibility(View.VISIBLE);
            }
            else
            {
                // With two sticks in flight mode, mode 0 puts the right_2 image on the left lever
                // and the left_2 image on the right one; any other mode uses the _1 pair on their
                // own sides.
                if (SettingController.getInstance().getControl().flightControlMode  == 0)
                {
                    leftLever.setImageResource(R.drawable.lever_right_2);
                    rightLever.setImageResource(R.drawable.lever_left_2);
                }
                else
                {
                    leftLever.setImageResource(R.drawable.lever_left_1);
                    rightLever.setImageResource(R.drawable.lever_right_1);
                }

                leftLever.setVisibility(View.VISIBLE);
                rightLever.setVisibility(View.VISIBLE);

                pointLeft.setVisibility(View.VISIBLE);
                pointRight.setVisibility(View.VISIBLE);
                motion.setVisibility(View.INVISIBLE);
            }

            pointLeft.setImageDrawable(getResources().getDrawable(R.drawable.joystick_flight));
            pointRight.setImageDrawable(getResources().getDrawable(R.drawable.joystick_flight));
        }
        else
        {
            if(SettingController.getInstance().getControl().driveControlMethod == 0)
            {
                // With one stick in drive mode, modes 0 and 2 show only the left lever, with the
                // left or right drive image. Mode 1 hides both levers and points while the motion
                // button stays visible.
                switch (SettingController.getInstance().getControl().driveControlMode)
                {
                    case 0:
                        leftLever.setImageResource(R.drawable.lever_left_drive);
                        rightLever.setImageResource(R.drawable.lever_right_drive);

                        leftLever.setVisibility(View.VISIBLE);
                        rightLever.setVisibility(View.INVISIBLE);
                        pointLeft.setVisibility(View.VISIBLE);
                        pointRight.setVisibility(View.INVISIBLE);

                        break;

                    case 1:
                        leftLever.setVisibility(View.INVISIBLE);
                        rightLever.setVisibility(View.INVISIBLE);
                        pointLeft.setVisibility(View.INVISIBLE);
                        pointRight.setVisibility(View.INVISIBLE);
                        break;

                    case 2:
                        leftLever.setImageResource(R.drawable.lever_right_drive);
                        rightLever.setImageResource(R.drawable.lever_right_drive);

                        leftLever.setVisibility(View.VISIBLE);
                        rightLever.setVisibility(View.INVISIBLE);
                        pointLeft.setVisibility(View.VISIBLE);
                        pointRight.setVisibility(View.INVISIBLE);
                        break;
                }
                motion.setVisibility(View.VISIBLE);
            }
            else
            {
                motion.setVisibility(View.INVISIBLE);
                // With two sticks in drive mode, mode 0 shows both sides, mode 1 only the left and
                // mode 2 only the right.
                switch (SettingController.getInstance().getControl().driveControlMode)
                {
                    case 0:
                        leftLever.setImageResource(R.drawable.lever_left_drive);
                        rightLever.setImageResource(R.drawable.lever_right_drive);

                        leftLever.setVisibility(View.VISIBLE);
                        rightLever.setVisibility(View.VISIBLE);
                        pointLeft.setVisibility(View.VISIBLE);
                        pointRight.setVisibility(View.VISIBLE);

                        break;

                    case 1:
                        leftLever.setImageResource(R.drawable.lever_right_1);
                        rightLever.setImageResource(R.drawable.lever_right_drive);

                        leftLever.setVisibility(View.VISIBLE);
                        rightLever.setVisibility(View.INVISIBLE);
                        pointLeft.setVisibility(View.VISIBLE);
                        pointRight.setVisibility(View.INVISIBLE);
                        break;

                    case 2:
                        leftLever.setImageResource(R.drawable.lever_left_drive);
                        rightLever.setImageResource(R.drawable.lever_right_1);

                        leftLever.setVisibility(View.INVISIBLE);
                        rightLever.setVisibility(View.VISIBLE);
                        pointLeft.setVisibility(View.INVISIBLE);
                        pointRight.setVisibility(View.VISIBLE);
                        break;
                }
            }


            pointLeft.setImageDrawable(getResources().getDrawable(R.drawable.joystic_drive));
            pointRight.setImageDrawable(getResources().getDrawable(R.drawable.joystic_drive));
        }

        leftLever.invalidate();
        rightLever.invalidate();

        pointLeft.invalidate();
        pointRight.invalidate();

        // The absolute button is visible only in absolute coordinates; INVISIBLE keeps its space
        // in the layout, unlike GONE.
        if(DroneStatus.getInstance().getCoordinate() == DroneStatus.DroneCoordinate.DroneCoordinateAbsolute){
            absolute.setVisibility(View.VISIBLE);
        }
        else{
            absolute.setVisibility(INVISIBLE);
        }

        absolute.invalidate();
    }

    /**
     * Always hides the motion button and shows both levers, and never calls initMotionControl, so
     * the sensor registration stays as it was. In flight mode the _2 pair goes on the levers
     * unswapped when the mode is 0, unlike changeController, and the right point gets the shooting
     * image. In drive mode only the lever images change; the points keep their previous images and
     * visibility.
     */
    public void changeControllerBattle()
    {
        motion.setVisibility(View.INVISIBLE);

        if(DroneStatus.getInstance().isFlightMode())
        {
            if (SettingController.getInstance().getControl().flightControlMode == 0)
            {
                leftLever.setImageResource(R.drawable.lever_left_2);
                rightLever.setImageResource(R.drawable.lever_right_2);
            }
            else
            {
                leftLever.setImageResource(R.drawable.lever_left_1);
                rightLever.setImageResource(R.drawable.lever_right_1);
            }

            leftLever.setVisibility(View.VISIBLE);
            rightLever.setVisibility(View.VISIBLE);

            pointLeft.setImageDrawable(getResources().getDrawable(R.drawable.joystick_flight));
            pointRight.setImageDrawable(getResources().getDrawable(R.drawable.drive_shooting));
        }
        else {
            leftLever.setImageResource(R.drawable.lever_right_1);
            rightLever.setImageResource(R.drawable.drive_shooting);

            leftLever.setVisibility(View.VISIBLE);
            rightLever.setVisibility(View.VISIBLE);
        }


        leftLever.invalidate();
        rightLever.invalidate();

        pointLeft.invalidate();
        pointRight.invalidate();

        if(DroneStatus.getInstance().getCoordinate() == DroneStatus.DroneCoordinate.DroneCoordinateAbsolute){
            absolute.setVisibility(View.VISIBLE);
        }
        else{
            absolute.setVisibility(INVISIBLE);
        }

        absolute.invalidate();
    }

    /**
     * Null until initMotionControl first runs, and again after onDetachedFromWindow;
     * initMotionControl registers whenever it finds null here.
     */
    SensorManager sensorManager;
    Sensor accelerometer;
    Sensor magnetometer;

    Button motion;
    /**
     * True only between an on press of the motion button and an off press or offMotion;
     * onSensorChanged ignores every event otherwise.
     */
    boolean isMotion = false;

    /**
     * Latest accelerometer and magnetometer values; both must be non-null before an orientation is
     * computed. They keep their last values while tilt control is off.
     */
    float[] mGravity;
    float[] mGeoMagnetic;

    /**
     * Reference angles in radians that tilt is measured from. The fields start at 0, but isMotion
     * can only become true through the on branch, which sets the -200 marker first.
     */
    float baseRoll;
    float basePitch;

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(isMotion)
        {

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                mGravity = event.values;

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                mGeoMagnetic = event.values;

            if (mGravity != null && mGeoMagnetic != null) {
                float[] R = new float[9];
                float[] I = new float[9];
                // getRotationMatrix returns false when the readings give no usable matrix, for
                // example in free fall; that event is then skipped.
                boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeoMagnetic);
                if (success) {
                    float[] orientation = new float[3];
                    // orientation holds azimuth, pitch and roll in radians; index 1 lies in
                    // -π/2..π/2 and index 2 in -π..π, so any real reading is far above the -200
                    // marker.
                    SensorManager.getOrientation(R, orientation);

                    // A base roll below -100 marks that the reference orientation has not been captured yet
                    if(baseRoll < -100){
                        baseRoll = orientation[1];
                        basePitch = orientation[2];
                    }

                    // Index 2 is measured as current minus reference and index 1 as reference
                    // minus current, so the two axes have opposite senses. The 2π terms catch a
                    // jump across the ±π seam: with basePitch -3.0 and orientation[2] 3.0 the
                    // offset is 6.0, and 2π - 6.0 is about 0.28, which is smaller, so the offset
                    // becomes -2 and is later clamped to -1.
                    double valueTop1 = (2 * Math.PI) - Math.abs(orientation[2] - basePitch);
                    double valueTop2 = (orientation[2] - basePitch);
                    double valueBottom1 = (2 * Math.PI) - Math.abs(baseRoll - orientation[1]);
                    double valueBottom2 = (baseRoll - orientation[1]);

                    if(valueBottom1 < valueBottom2)
                        valueBottom2 = -2.0f;
                    if(valueTop1 < valueTop2)
                        valueTop2 = -2.0f;

                    // Offsets under 0.02 rad, about 1.1 degrees, snap to 0, so a slight hand shake
                    // does not move the stick.
                    if(Math.abs(valueBottom2) < 0.02f)
                        valueBottom2 = 0;

                    if(Math.abs(valueTop2) < 0.02f)
                        valueTop2 = 0;

                    // Offsets are clamped to -1..1 and scaled by the speed settings, with pitch
                    // negated. With flightFrontRear 100, an offset of 0.5 gives byPitch -50. The
                    // int casts below truncate toward zero, so -50.7 becomes -50.
                    double byPitch = Math.max(-1, Math.min(valueTop2, 1)) * -SettingController.getInstance().getSpeed().flightFrontRear;
                    double byRoll =  Math.max(-1, Math.min(valueBottom2, 1)) * SettingController.getInstance().getSpeed().flightLeftRight;

                    // Flight mode sends tilt to the right stick only. In drive mode, mode 1 sends
                    // the same values to both sticks, modes 0 and 2 to the right one, and any
                    // other mode sends nothing.
                    if(DroneStatus.getInstance().isFlightMode())
                        GamepadController.getInstance().setRightPos((int)byRoll,(int)byPitch);
                    else {
                        switch (SettingController.getInstance().getControl().driveControlMode)
                        {
                            case 0:
                                GamepadController.getInstance().setRightPos((int)byRoll,(int)byPitch);
                                break;

                            case 1:
                                GamepadController.getInstance().setLeftPos((int)byRoll,(int)byPitch);
                                GamepadController.getInstance().setRightPos((int)byRoll,(int)byPitch);


                                break;

                            case 2:
                                GamepadController.getInstance().setRightPos((int)byRoll,(int)byPitch);

                                break;
                        }
                    }

                }
            }


        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // The screen is gone: the sensors stop and no longer hold this view and its activity.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }
}
