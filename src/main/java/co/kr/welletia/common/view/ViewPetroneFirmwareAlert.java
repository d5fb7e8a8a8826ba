/*
 * Shows a two-button confirmation panel inflated from the gyro reset layout and removes itself
 * from its parent when finished. The reset button plays the OK sound and posts a message whose
 * handler tells the drone controller the gyro reset is complete, then closes the panel. Cancel
 * plays the cancel sound and closes it at once.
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
import co.kr.welletia.petrone.R;

public class ViewPetroneFirmwareAlert extends FrameLayout {

    public ViewPetroneFirmwareAlert(Context context) {
        super(context);
        initView();
    }

    public ViewPetroneFirmwareAlert(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPetroneFirmwareAlert(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.petrone_gyroreset, this);

        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnTouchListener(mButtonTouchListener);

        Button btnReset = (Button) findViewById(R.id.btn_reset);
        btnReset.setOnTouchListener(mButtonTouchListener);
    }


    // 버튼을 클릭햇을때 처리하는 부분
    public View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (view != null) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setHovered(true);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.setHovered(false);
                    // An up only counts inside the button's local bounds, so sliding off before
                    // lifting cancels the press.
                    if (motionEvent.getX() >= 0 && motionEvent.getX() < view.getRight()  - view.getLeft() &&
                            motionEvent.getY() >= 0 && motionEvent.getY() < view.getBottom() - view.getTop()) {

                        switch (view.getId()) {
                            case R.id.btn_reset:
                                // Reset 시작
                                PetroneSoundManager.getInstance().playOK();
                                // The reset is posted to the handler rather than run inline, so
                                // the controller call and the close happen after this touch event
                                // has been handled.
                                mResetHandler.sendEmptyMessage(0);

                                break;
                            case R.id.btn_cancel:
                                // 화면 닫기
                                PetroneSoundManager.getInstance().playCancel();
                                onClose();

                                break;
                        }
                    }
                }
            }
            // Consuming every event keeps the up event coming to this listener after the down.
            return true;
        }
    };

    public Handler mResetHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Reset 시작
            DroneController.getInstance().sendGyroResetComplete();
            // 화면 닫기
            onClose();
        }
    };

    public void onClose() {
        ViewGroup parent = (ViewGroup)this.getParent();
        // The null check lets onClose be called when the panel is already detached, such as a
        // second close, without failing.
        if(parent != null) {
            //여기서 View를 Parent에서 삭제합니다.
            parent.removeView(this);
        }

    }
}
