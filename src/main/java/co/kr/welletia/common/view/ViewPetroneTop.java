/*
 * Top status bar for the drone screen: it shows user level and points, battery percentage, a
 * signal icon, a mode button with matching drone and background images, and an emergency-stop
 * button. On construction it inflates its layout, reads current values from the DroneStatus
 * singleton and registers itself as that singleton's status listener. Later updates arrive through
 * the three Update methods, which store the new value in a field and post a numbered message to
 * uiHandler; the handler then reads that field and changes the views. Mode-button clicks go to the
 * listener set with setTopmenuListener, and a release on the emergency-stop button sends a stop
 * through DroneController.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

public class ViewPetroneTop extends FrameLayout implements iPetroneStatusListener {
    TextView textUserLV;
    TextView textUserDP;
    TextView textPetroneBattery;
    ImageButton button_EMStop;
    ImageView imagePetrone;
    ImageView imageBackground;
    Button buttonPetroneMode;
    ImageView imageSignal;

    /**
     * Receives mode-button clicks; it may stay null, in which case a click does nothing.
     */
    protected iPetroneTopmenuListener listener;

    /**
     * Last mode applied; it starts at 0, so a first update of 0 posts no message and the layout
     * keeps its initial look.
     */
    private int currentMode;

    /**
     * Press handler for the emergency-stop button: down sets the hovered look and up clears it.
     * Returning true consumes every event, so the button's own click handling never sees them and
     * this listener alone decides what a tap does.
     */
    public View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);

                    // Event coordinates are relative to the view, so right minus left is its
                    // width. Releasing the finger outside the view plays no sound and sends no
                    // stop.
                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())) {
                        PetroneSoundManager.getInstance().playOK();

                        // Only the emergency-stop button sends a stop; any other view given this
                        // listener would just play the sound.
                        if (v.getId() == R.id.button_emstop) {
                            DroneController.getInstance().sendEMStop();
                        }
                    }
                }
            }
            return true;
        }
    };

    public ViewPetroneTop(Context context) {
        super(context);
        initView();
    }

    public ViewPetroneTop(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPetroneTop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Inflates the layout as children of this view, so every findViewById below depends on it
        // running first.
        inflate(getContext(), R.layout.view_topmenu, this);

        textUserLV = (TextView)findViewById(R.id.text_top_lv);
        textUserDP = (TextView)findViewById(R.id.text_top_dp);
        textPetroneBattery = (TextView)findViewById(R.id.text_top_battery);

        buttonPetroneMode = (Button)findViewById(R.id.button_top_type);
        imageSignal = (ImageView)findViewById(R.id.image_top_signal);

        buttonPetroneMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) listener.onClickPetroneType();
            }
        });

        // A battery value of 0 or less shows a dash; 57 shows "57%".
        if (DroneStatus.getInstance().getBattery() < 1) {
            textPetroneBattery.setText("-");
        } else {
            textPetroneBattery.setText(String.format("%d%%", DroneStatus.getInstance().getBattery()));
        }

        // Registration comes before the emergency-stop and image lookups, which works because the
        // Update methods only post messages and the views are touched when the handler runs, after
        // this constructor has returned.
        DroneStatus.getInstance().setPetroneControlListener(this);

        button_EMStop = (ImageButton)findViewById(R.id.button_emstop);

        imageBackground = (ImageView)findViewById(R.id.image_sprite_background);
        imagePetrone = (ImageView)findViewById(R.id.image_sprite_petrone);

        button_EMStop.setOnTouchListener(mTouchListener);


        // Level and points are written only when level is positive; otherwise the layout's own
        // text stays.
        if( DroneStatus.getInstance().level > 0 ) {
            textUserLV.setText(String.format("Lv %d", DroneStatus.getInstance().level));
            textUserDP.setText(String.format("Dp %d", DroneStatus.getInstance().dronPoint));
        }

    }

    @Override
    public void UpdatePetroneMode(int mode) {
        // Repeats are skipped so an unchanged mode does not reset the text and images.
        if (this.currentMode != mode) {
            this.currentMode = mode;

            // Message 0 makes the handler redraw the mode text, images and button state from
            // currentMode.
            uiHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void UpdatePetroneBattery(int percent) {
        // No repeat check here: every battery report posts message 1 and refreshes the text and
        // signal icon.
        this.batteryAmount = percent;

        uiHandler.sendEmptyMessage(1);
    }

    @Override
    public void UpdatePetroneStatus(int status) {
        // The stored status is read by message 2; a status equal to the last one posts nothing.
        if (this.petroneStatus != status) {
            this.petroneStatus = status;

            uiHandler.sendEmptyMessage(2);
        }
    }

    // Messages: 0 = mode changed, 1 = battery changed, 2 = status changed
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is built with the no-argument Handler constructor, so it runs on the
            // looper of the thread that created the view; Update calls from any thread therefore
            // end in view changes on that thread.
            switch (msg.what) {
                case 0:
                    switch (currentMode) {
                        case 16:
                            buttonPetroneMode.setText(R.string.mode_flight);
                            buttonPetroneMode.setEnabled(true);

                            imagePetrone.setImageResource(R.drawable.petrone_flight);
                            imageBackground.setImageResource(R.drawable.background_flight);

                            break;
                        case 17:
                            buttonPetroneMode.setText(R.string.mode_noguard);
                            buttonPetroneMode.setEnabled(true);

                            imagePetrone.setImageResource(R.drawable.petrone_flight_noguard);
                            imageBackground.setImageResource(R.drawable.background_flight);

                            break;
                        case 18:
                            buttonPetroneMode.setText(R.string.mode_flight_fpv);
                            buttonPetroneMode.setEnabled(true);

                            imagePetrone.setImageResource(R.drawable.petrone_flight_fpv);
                            imageBackground.setImageResource(R.drawable.background_flight);

                            break;

                        case 32:
                            buttonPetroneMode.setText(R.string.mode_drive);
                            buttonPetroneMode.setEnabled(true);

                            imagePetrone.setImageResource(R.drawable.petrone_drive);
                            imageBackground.setImageResource(R.drawable.background_drive);

                            break;
                        case 33:
                            buttonPetroneMode.setText(R.string.mode_drive_fpv);
                            buttonPetroneMode.setEnabled(true);

                            imagePetrone.setImageResource(R.drawable.petrone_drive_fpv);
                            imageBackground.setImageResource(R.drawable.background_drive);

                            break;
                        // Any other mode, including 0, is shown as offline: the button is
                        // disabled, the drone image removed, the signal icon turned off and the
                        // battery text cleared until the next battery message writes it again.
                        default:

                            buttonPetroneMode.setText("");
                            textPetroneBattery.setText("");
                            buttonPetroneMode.setEnabled(false);

                            imagePetrone.setImageBitmap(null);
                            imageSignal.setImageResource(R.drawable.signal_off);

                            imageBackground.setImageResource(R.drawable.background_offline);
                            break;
                    }
                    // Requests a redraw of the three views that every branch above changes.
                    buttonPetroneMode.invalidate();
                    imagePetrone.invalidate();
                    imageBackground.invalidate();

                    break;

                case 1 :
                    // The signal icon follows the battery value: 0 gives "-" with signal_off, 80
                    // gives "80%" with petrone_signal.
                    if (batteryAmount < 1) {
                        textPetroneBattery.setText("-");
                        imageSignal.setImageResource(R.drawable.signal_off);
                    } else {
                        textPetroneBattery.setText(String.format("%d%%", batteryAmount));
                        imageSignal.setImageResource(R.drawable.petrone_signal);
                    }
                    break;

                case 2 :
                    // A status above 1 swaps the drone sprites for the emergency-stop button, e.g.
                    // 2 shows the button while 1 or 0 shows the sprites, so the stop button can
                    // only be pressed in that case.
                    if (petroneStatus > 1) {
                        imagePetrone.setVisibility(INVISIBLE);
                        imageBackground.setVisibility(INVISIBLE);
                        button_EMStop.setVisibility(VISIBLE);
                    } else {

                        imagePetrone.setVisibility(VISIBLE);
                        imageBackground.setVisibility(VISIBLE);
                        button_EMStop.setVisibility(INVISIBLE);
                    }
                    break;

                default:
                    break;
            }

        }
    };




    /**
     * Latest battery and status values, written by the Update methods and read by uiHandler;
     * status starts at 0, so a first status of 0 posts nothing.
     */
    int batteryAmount = 0;
    int petroneStatus = 0;

    /**
     * Replaces any earlier listener; passing null turns mode-button clicks off.
     */
    public void setTopmenuListener(iPetroneTopmenuListener _listener) {
        this.listener = _listener;
    }
}
