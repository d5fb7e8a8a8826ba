/*
 * Pop-up panel of three mode buttons and a close button. Each mode button carries its mode number
 * as its tag. A release inside a mode button marks it selected, parses the tag, sends it through
 * DroneController.sendPetroneMode and then removes the panel from its parent; the close button
 * only removes the panel.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.petrone.R;

public class ViewPetroneModeBLE extends FrameLayout
{
    ImageButton buttonFlight;
    ImageButton buttonNoguard;
    ImageButton buttonDrive;

    Button buttonClose;

    public ViewPetroneModeBLE(Context context)
    {
        super(context);

        initView();
    }

    public ViewPetroneModeBLE(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView();
    }

    public ViewPetroneModeBLE(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initView();
    }

    /**
     * Each of the four buttons gets its own OnMenuTouchListener; the listener holds no state, so
     * sharing one would act the same.
     */
    private void initView()
    {
        inflate(getContext(), R.layout.petrone_mode_ble, this);

        buttonFlight = (ImageButton)findViewById(R.id.button_pairing_ble_flight);
        buttonNoguard = (ImageButton)findViewById(R.id.button_pairing_ble_noguard);
        buttonDrive = (ImageButton)findViewById(R.id.button_pairing_ble_drive);

        buttonFlight.setOnTouchListener(new OnMenuTouchListener());
        buttonNoguard.setOnTouchListener(new OnMenuTouchListener());
        buttonDrive.setOnTouchListener(new OnMenuTouchListener());

        buttonClose = (Button)findViewById(R.id.btn_ble_close);
        buttonClose.setOnTouchListener(new OnMenuTouchListener());
    }

    /**
     * Requires the view to be attached to a ViewGroup; getParent returns null otherwise and the
     * removal throws.
     */
    public void onRemoveSelf()
    {
        ViewGroup parent = (ViewGroup)this.getParent();
        parent.removeView(this);
    }

    private class OnMenuTouchListener implements OnTouchListener
    {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                view.setHovered(true);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                view.setHovered(false);

                // Acts only if the release lands inside the button.
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (view.getRight() - view.getLeft()) && event.getY() < (view.getBottom() - view.getTop()))
                {
                    if (view.getId() != R.id.btn_ble_close)
                    {
                        buttonFlight.setSelected(false);
                        buttonDrive.setSelected(false);

                        view.setSelected(true);

                        // The tag must hold decimal integer text: a missing tag throws on
                        // toString, and non-numeric text throws NumberFormatException.
                        DroneController.getInstance().sendPetroneMode(Integer.parseInt(view.getTag().toString()));
                    }

                    onRemoveSelf();
                }
            }

            // Consuming every event keeps the buttons' own click handling from running, so this
            // listener handles the whole press.
            return true;
        }
    }
}
