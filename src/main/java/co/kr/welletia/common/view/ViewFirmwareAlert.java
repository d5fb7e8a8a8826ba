/*
 * Overlay that offers a firmware update for the drone. It shows the current version read from
 * DroneStatus next to a server version given through setServerVersion, which also hands the
 * embedded progress view the URLs for the parts that are behind. The Cancel and Update buttons act
 * only when a touch is released inside them, and each plays a sound from PetroneSoundManager.
 * Cancel detaches the overlay from its parent, while Update sends a message whose handler reveals
 * the progress view and starts the update.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

public class ViewFirmwareAlert extends FrameLayout {
    TextView textCurrentVer;
    TextView textUpdateVer;
    ViewPetroneUpdatingProgress updateProgress;

    public ViewFirmwareAlert(Context context) {
        super(context);

        initView();
    }

    public ViewFirmwareAlert(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public ViewFirmwareAlert(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_firmware_alert, this);

        Button btn = (Button) findViewById(R.id.btn_cancel);
        btn.setOnTouchListener(mButtonTouchListener);
        btn = (Button) findViewById(R.id.btn_update);
        btn.setOnTouchListener(mButtonTouchListener);

        textCurrentVer = (TextView) findViewById(R.id.text_current_ver);
        textUpdateVer = (TextView) findViewById(R.id.text_new_ver);

        // Read once at inflation; later changes in DroneStatus do not refresh this label.
        textCurrentVer.setText(String.format("%d.%d", DroneStatus.getInstance().mainVersion, DroneStatus.getInstance().subVersion));

        updateProgress = (ViewPetroneUpdatingProgress) findViewById(R.id.view_update_progress);
    }

    /**
     * Each URL is forwarded only when the matching device number is lower than the server's,
     * comparing main and sub separately. Example: device 1.4 against server 1.5 gives "" for main
     * (1 >= 1) and passes subURL (4 < 5).
     */
    public void setServerVersion(int main, int sub, String mainURL, String subURL) {
        textUpdateVer.setText(String.format("%d.%d", main, sub));

        updateProgress.setPetroneUpdateInfo(
                (DroneStatus.getInstance().mainVersion >= main ? "" : mainURL),
                (DroneStatus.getInstance().subVersion >= sub ? "" : subURL));
    }

    public Handler mUIHandler = new Handler();

    /**
     * Detaches the overlay; when it already has no parent the call does nothing, so a second
     * cancel has no effect.
     */
    public void onClose() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * Returns true for every event and so consumes the whole gesture: hover shows while the finger
     * is down, and the buttons act only through the release branch here.
     */
    public View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);

                    // Event coordinates are relative to the button, so releasing outside it cancels
                    // the action.
                    if (event.getX() >= 0 && event.getX() < (v.getRight() - v.getLeft())) {
                        if (event.getY() >= 0 && event.getY() < (v.getBottom() - v.getTop())) {

                            switch (v.getId()) {
                                case R.id.btn_update:
                                    PetroneSoundManager.getInstance().playOK();
                                    // Going through a message defers the update until this touch
                                    // dispatch has returned.
                                    mUpdateHandler.sendEmptyMessage(0);
                                    break;
                                case R.id.btn_cancel:
                                    PetroneSoundManager.getInstance().playCancel();
                                    onClose();
                                    break;
                            }
                        }
                    }

                }
            }

            return true;
        }
    };

    /**
     * Any message starts the update regardless of its what code; the handler runs on the looper of
     * the thread that created the view.
     */
    public Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateProgress.setVisibility(View.VISIBLE);
            updateProgress.onStartUpdate();
        }
    };
}
