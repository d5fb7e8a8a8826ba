/*
 * Makes a button act as a joystick while the drone is connected and not in its ready state. Each
 * touch becomes an offset from the view's centre, which moves this view and a separate touch-point
 * image and is reported to the lever and gauge listeners. mLeverHandler applies the layout changes
 * by message code: 1 on down moves both views, 3 on move shifts only the point, and 2 on release
 * or in the ready state recentres both. setOnButtonActionListener and setOnTouchPoint must be
 * called before the first touch.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;

public class GamepadLever extends ImageButton
{
    protected OnLeverListener	LeverListener;
    protected ImageView touchPointView;
    private int		leftX = 0, leftY = 0, rightX = 0, rightY = 0;
    /**
     * Optional; on a move it gets half the touch distance from centre, and on release it gets 0.
     */
    protected iCircleGaugeListener circlelistener;

    public GamepadLever(Context context) {
        super(context);
    }

    public GamepadLever(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disconnected, the touch falls through to ImageButton handling with no lever
        // messages or callbacks.
        if (!DroneController.getInstance().isConnected())
        {
            return super.onTouchEvent(event);
        }

        if (DroneStatus.getInstance().isFlightMode())
        {
            // In the ready state for the current mode, every event recentres the lever and reports
            // a release, so the lever stays put until the drone leaves that state.
            if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady)
            {
                mLeverHandler.sendEmptyMessage(2);
                LeverListener.onButtonUp(this);
                return super.onTouchEvent(event);
            }
        }
        else
        {
            if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady)
            {
                mLeverHandler.sendEmptyMessage(2);
                LeverListener.onButtonUp(this);
                return super.onTouchEvent(event);
            }
        }

        float x;
        float y;
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Touch coordinates are relative to this view, so a down at or past its width or
                // height is ignored.
                if (event.getX() >= this.getRight()-this.getLeft() || event.getY() >= this.getBottom() - this.getTop())
                    break;

                float viewsizeX = getRight() - getLeft();
                float viewsizeY = getBottom() - getTop();
                // Offset from centre: on a 200 by 200 view a touch at (150, 40) gives (50, -60),
                // so positive x is right and positive y is down.
                x = ( event.getX() - (viewsizeX / 2) );
                y = ( event.getY() - (viewsizeY / 2) );

                Message msg = mLeverHandler.obtainMessage();
                msg.what = 1;
                msg.arg1 = (int) (x);
                msg.arg2 = (int) (y);
                mLeverHandler.sendMessage(msg);
                LeverListener.onButtonDown(this);
                break;

            case MotionEvent.ACTION_MOVE:
                // A move at x below 0, or at or past the right or bottom edge, is dropped and
                // leaves the last offset in place.
                if (event.getX() < 0 || event.getX() >= this.getRight()-this.getLeft() || event.getY() >= this.getBottom() - this.getTop())
                    break;

                viewsizeX = getRight() - getLeft();
                viewsizeY = getBottom() - getTop();
                x = (event.getX() - (viewsizeX / 2));
                y = (event.getY() - (viewsizeY / 2));

                msg = mLeverHandler.obtainMessage();
                msg.what = 3;
                msg.arg1 = (int) (x);
                msg.arg2 = (int) (y);

                mLeverHandler.sendMessage(msg);
                if ( circlelistener != null )
                {
                    // The square root is cast to int before halving: an offset of (30, 40) is 50
                    // pixels from centre and reports 25.
                    circlelistener.UpdateValue((int)Math.sqrt(x*x + y*y)/2);
                }
                if ( LeverListener != null )
                {
                    LeverListener.onButtonMove(this, (int)x, (int)y);
                }
                break;

            case MotionEvent.ACTION_UP:
                mLeverHandler.sendEmptyMessage(2);
                if ( circlelistener != null )
                {
                    circlelistener.UpdateValue(0);
                }

                LeverListener.onButtonUp(this);
                break;

            default:
                break;
        }

        // Every handled path still returns the ImageButton result, so its own press and click
        // handling keeps running.
        return super.onTouchEvent(event);
    }

    /**
     * Created on the current thread's Looper, so layout changes run on the thread that built the
     * view.
     */
    Handler	mLeverHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Both views must sit in a FrameLayout, because their layout params are cast to
            // FrameLayout.LayoutParams.
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
            final FrameLayout.LayoutParams paramsPoint = (FrameLayout.LayoutParams)touchPointView.getLayoutParams();
            switch(msg.what)
            {
                case 1:
                    params.setMargins( msg.arg1, msg.arg2, 0, 0);
                    setLayoutParams( params );
                    paramsPoint.setMargins( msg.arg1, msg.arg2, 0, 0);
                    touchPointView.setLayoutParams( paramsPoint );
                    break;
                case 2:
                    params.setMargins( 0, 0, 0, 0);
                    setLayoutParams( params );
                    paramsPoint.setMargins( 0, 0, 0, 0);
                    touchPointView.setLayoutParams( paramsPoint );
                    break;
                case 3:
                    // The point follows the lever's margin plus the move offset: a margin of (50,
                    // 0) and an offset of (20, -10) place it at (70, -10).
                    paramsPoint.setMargins( msg.arg1+params.leftMargin, msg.arg2+params.topMargin, 0, 0);
                    touchPointView.setLayoutParams( paramsPoint );
                    break;
            }
        }
    };
    /**
     * 버튼 동작 듣기 위한 리스너 설정
     */
    public void setOnButtonActionListener(OnLeverListener listener)
    {
        LeverListener	= listener;
    }

    public void setOnTouchPoint(ImageView pointView)
    {
        touchPointView = pointView;
    }

    public void setCircleGaugeListener(iCircleGaugeListener listener)
    {
        circlelistener = listener;
    }

}
