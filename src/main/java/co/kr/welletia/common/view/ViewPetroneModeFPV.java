/*
 * Pop-up panel offering two mode buttons and a close button, where each mode button stores its
 * mode number as its tag. When a touch is released inside a mode button, that button becomes the
 * selected one, its tag is parsed and passed to DroneController.sendPetroneMode, and the panel
 * then removes itself from its parent; the close button just removes the panel.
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

public class ViewPetroneModeFPV extends FrameLayout
{
    ImageButton buttonFlight;
    ImageButton buttonDrive;

    Button buttonClose;

    public ViewPetroneModeFPV(Context context)
    {
        super(context);

        initView();
    }

    public ViewPetroneModeFPV(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView();
    }

    public ViewPetroneModeFPV(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initView();
    }

    /**
     * Each of the three buttons gets its own OnMenuTouchListener; the listener keeps no state, so
     * one shared instance would behave the same.
     */
    private void initView()
    {
        inflate(getContext(), R.layout.petrone_mode_fpv, this);

        buttonFlight = (ImageButton)findViewById(R.id.button_pairing_fpv_flight);
        buttonDrive = (ImageButton)findViewById(R.id.button_pairing_fpv_drive);

        buttonFlight.setOnTouchListener(new OnMenuTouchListener());
        buttonDrive.setOnTouchListener(new OnMenuTouchListener());

        buttonFlight = (ImageButton)findViewById(R.id.button_pairing_fpv_flight);

        buttonClose = (Button)findViewById(R.id.btn_fpv_close);
        buttonClose.setOnTouchListener(new OnMenuTouchListener());
    }

    /**
     * Works only while the view sits in a ViewGroup; with no parent, getParent yields null and the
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

                // A release outside the button does nothing but clear the hover state.
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (view.getRight() - view.getLeft()) && event.getY() < (view.getBottom() - view.getTop()))
                {
                    if (view.getId() != R.id.btn_fpv_close)
                    {
                        buttonFlight.setSelected(false);
                        buttonDrive.setSelected(false);

                        view.setSelected(true);

                        // The tag has to be decimal integer text: a null tag fails on toString,
                        // and any other text fails with NumberFormatException.
                        DroneController.getInstance().sendPetroneMode(Integer.parseInt(view.getTag().toString()));
                    }

                    onRemoveSelf();
                }
            }

            // Returning true for every event stops the buttons' own touch handling, so the press
            // is handled entirely here.
            return true;
        }
    }
}
