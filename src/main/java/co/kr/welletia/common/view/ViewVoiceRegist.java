/*
 * Walks the user through recording voice samples for twelve ViewVoiceOption rows in a fixed order.
 * startingPoint is the index of the row being recorded. onReload picks the first incomplete row.
 * onUpdateValue passes each recognized string to that row and moves on when the row reports it is
 * complete. Reaching 12 hides the whole view. The record button only forwards a completed tap to
 * the iPetroneVoiceRegistListener, so the listener must be set before the button is released over
 * itself.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.petrone.R;

public class ViewVoiceRegist extends FrameLayout {
    TextView txtCurrentRecord;
    ViewVoiceOption voices[] = new ViewVoiceOption[12];

    /**
     * -1 means no row is chosen yet; 12 means every row is done and further input is ignored.
     */
    int startingPoint = -1;
    private iPetroneVoiceRegistListener listener;

    public ViewVoiceRegist(Context context) {
        super(context);

        initView();
    }

    public ViewVoiceRegist(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public ViewVoiceRegist(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }


    private void initView() {
        inflate(getContext(), R.layout.view_voice_regist, this);

        txtCurrentRecord = (TextView) findViewById(R.id.txt_current_voice);

        ImageButton imageButton = (ImageButton) findViewById(R.id.button_voice_regist);
        imageButton.setOnTouchListener(mImageButtonTouchListener);

        voices[0] = (ViewVoiceOption) findViewById(R.id.voice_option_takeoff);
        voices[1] = (ViewVoiceOption) findViewById(R.id.voice_option_landing);
        voices[2] = (ViewVoiceOption) findViewById(R.id.voice_option_stop);
        voices[3] = (ViewVoiceOption) findViewById(R.id.voice_option_hover);
        voices[4] = (ViewVoiceOption) findViewById(R.id.voice_option_up);
        voices[5] = (ViewVoiceOption) findViewById(R.id.voice_option_down);
        voices[6] = (ViewVoiceOption) findViewById(R.id.voice_option_front);
        voices[7] = (ViewVoiceOption) findViewById(R.id.voice_option_back);
        voices[8] = (ViewVoiceOption) findViewById(R.id.voice_option_left);
        voices[9] = (ViewVoiceOption) findViewById(R.id.voice_option_right);
        voices[10] = (ViewVoiceOption) findViewById(R.id.voice_option_turnleft);
        voices[11] = (ViewVoiceOption) findViewById(R.id.voice_option_turnright);

        onReload();
    }

    public void onReset() {
        // Clearing the index lets onReload choose the first incomplete row again instead of
        // keeping the current one.
        startingPoint = -1;

        onReload();
    }

    public void onReload() {

        for (int i = 0; i < 12; i++) {
            // Deselecting also refreshes the row through ViewVoiceOption.setSelected before its
            // completeness is read on the next line.
            voices[i].setSelected(false);

            if (voices[i].onUpdateVoice() == false) {
                // Only the first incomplete row is taken, and only when no index is set yet. For
                // example, rows 0 to 3 complete and row 4 incomplete gives 4.
                if (startingPoint < 0) {
                    startingPoint = i;
                }
            }
        }

        // When every row is already complete, recording restarts at the first row.
        if (startingPoint < 0) {
            startingPoint = 0;
        }

        // An index of 12 kept from a finished pass selects nothing and leaves the prompt text
        // unchanged.
        if (startingPoint < 12) {
            voices[startingPoint].setSelected(true);

            Resources resource = getResources();
            txtCurrentRecord.setText(String.format(resource.getString(R.string.txt_voice_sayformat), voices[startingPoint].voiceKeyTitle));
        }
    }

    public void setPetroneVoiceRegistListener(iPetroneVoiceRegistListener listener) {
        this.listener = listener;
    }


    public void onUpdateValue(String strVoice) {
        if (startingPoint >= 12) {
            return;
        }

        if (voices[startingPoint].onUpdateVoice(strVoice) == true) {
            // The post-increment deselects the finished row and then moves the index to the next
            // row.
            voices[startingPoint++].setSelected(false);

            // Preferences are saved once per completed row, not once per sample.
            SettingController.getInstance().SavePreference(getContext().getApplicationContext(), getContext().getSharedPreferences("petrone_setting", Context.MODE_PRIVATE));

            if (startingPoint < 12) {
                voices[startingPoint].setSelected(true);

                Resources resource = getResources();
                txtCurrentRecord.setText(String.format(resource.getString(R.string.txt_voice_sayformat), voices[startingPoint].voiceKeyTitle));
            } else {
                // After the last row completes, the view hides itself, and startingPoint stays 12
                // until onReset.
                ViewVoiceRegist.this.setVisibility(INVISIBLE);
            }
        }
    }

    public OnTouchListener mImageButtonTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);
                    // The release position is in the button's own coordinates, so only a release
                    // inside its width and height counts; sliding off before lifting skips the
                    // sound and the callback.
                    if (event.getX() >= 0 && event.getX() < (v.getRight() - v.getLeft())
                            && event.getY() >= 0 && event.getY() < (v.getBottom() - v.getTop())) {
                        PetroneSoundManager.getInstance().playMenu();

                        switch (v.getId()) {
                            case R.id.button_voice_regist:
                                ViewVoiceRegist.this.listener.onStartListener();
                                break;
                        }
                    }
                }
            }

            // Consuming every event keeps the button's own touch handling from running.
            return true;
        }
    };
}
