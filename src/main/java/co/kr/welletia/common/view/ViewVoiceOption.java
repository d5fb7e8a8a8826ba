/*
 * Shows one voice command key with three marker images that track how many samples of that key
 * SettingController has stored. The key text comes from the voiceKey layout attribute. Both
 * onUpdateVoice methods enable the first count markers, disable the rest, and report whether
 * exactly three samples are stored. Overriding setSelected makes every selection change re-read
 * the count, so a parent only has to toggle selection to refresh the row.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.petrone.R;

public class ViewVoiceOption extends FrameLayout {
    String voiceKeyTitle;
    TextView viewTitle;

    /**
     * Marker slots in display order; a slot left null because the layout lacks that id is skipped
     * by both update methods.
     */
    ImageView savedImages[] = new ImageView[3];

    /**
     * Result of the last completeness check, returned unchanged when a duplicate string is
     * ignored.
     */
    private boolean isComplete = false;

    public ViewVoiceOption(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    public ViewVoiceOption(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        initView(context, attrs);
    }

    private void initView(final Context context, final AttributeSet attrs) {
        inflate(getContext(), R.layout.view_voice_option, this);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.VoiceRecordOption,
                0, 0);

        try {
            // first attribute of VoiceRecordOption holds the voice key
            voiceKeyTitle = a.getString(R.styleable.VoiceRecordOption_voiceKey);
        } finally {
            a.recycle();
        }

        viewTitle = (TextView) findViewById(R.id.view_voice_key_title);
        viewTitle.setText(voiceKeyTitle);
        savedImages[0] = (ImageView) findViewById(R.id.image_voice_save1);
        savedImages[1] = (ImageView) findViewById(R.id.image_voice_save2);
        savedImages[2] = (ImageView) findViewById(R.id.image_voice_save3);
    }

    public boolean onUpdateVoice() {
        // Example: a count of 2 enables markers 0 and 1, disables marker 2 and returns false. A
        // count of 0 or below disables all three markers. Only a count of exactly 3 counts as
        // complete.
        int count = SettingController.getInstance().countRecognizeVoice(voiceKeyTitle);

        for (int i = 0; i < 3; i++) {
            if (savedImages[i] == null) {
                continue;
            }

            savedImages[i].setSelected(false);

            if (i < count) {
                savedImages[i].setEnabled(true);
            } else {
                savedImages[i].setEnabled(false);
            }
        }

        if (count == 3) {
            isComplete = true;
        } else {
            isComplete = false;
        }

        return isComplete;
    }

    public boolean onUpdateVoice(final String strVoice) {
        // A string already stored for this key changes nothing. Otherwise onRecognizeVoice stores
        // it and returns the new count.
        boolean isExist = SettingController.getInstance().isExistVoiceString(voiceKeyTitle, strVoice);
        if (isExist == false) {
            int count = SettingController.getInstance().onRecognizeVoice(voiceKeyTitle, strVoice);

            for (int i = 0; i < 3; i++) {
                if (savedImages[i] == null) {
                    continue;
                }

                savedImages[i].setSelected(false);

                if (i < count) {
                    savedImages[i].setEnabled(true);
                } else {
                    savedImages[i].setEnabled(false);
                }
            }

            // This method only ever sets the flag to true, so it stays true until the no-argument
            // overload recomputes it.
            if (count == 3) {
                isComplete = true;
            }
        }

        return isComplete;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        onUpdateVoice();
    }
}
