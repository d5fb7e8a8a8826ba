/*
 * Shows the privacy policy with an agree toggle, a close button and an accept button, and passes
 * the user's choice to an iPetroneSignupListener. The toggle listener flips the toggle's selected
 * state and enables the accept button in step with it, so accepting is possible only while the
 * toggle is selected. Close and accept are sent to the listener through one shared click listener,
 * and nothing happens if no listener has been set.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import co.kr.welletia.petrone.R;

public class ViewPrivacyPolicy extends LinearLayout {
    /**
     * Set through SetPetroneSignupListener; null until then, and both button paths check for null.
     */
    protected iPetroneSignupListener listener;

    Button buttonAccept;
    ToggleButton toggleAccept;

    public ViewPrivacyPolicy(Context context) {
        super(context);
        initView();
    }

    public ViewPrivacyPolicy(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPrivacyPolicy(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.view_private_policy, this);

        toggleAccept = (ToggleButton)findViewById(R.id.accept_policy);
        buttonAccept = (Button)findViewById(R.id.btn_policy_accept);

        Button buttonClose;

        buttonClose = (Button)findViewById(R.id.btn_policy_close);
        buttonClose.setOnClickListener(mButtonListener);

        toggleAccept.setOnClickListener(mToggleListener);
        buttonAccept.setOnClickListener(mButtonListener);

    }

    /**
     * Shared by the close and accept buttons and told apart by view id.
     */
    private View.OnClickListener mButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_policy_close:
                    if (listener != null) {
                        listener.closeSignup();
                    }
                    break;
                case R.id.btn_policy_accept:
                    if (listener != null) {
                        listener.acceptPolicy();
                    }

                    break;
            }
        }
    };

    private View.OnClickListener mToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Uses the view's selected flag, not a checked flag, as the agree state; each click
            // flips it, for example unselected becomes selected and enables accept.
            if ( toggleAccept.isSelected() ) {
                toggleAccept.setSelected(false);
                buttonAccept.setEnabled( false );
            }
            else {
                toggleAccept.setSelected(true);
                buttonAccept.setEnabled( true );
            }
        }
    };

    public void SetPetroneSignupListener( iPetroneSignupListener l){
        listener = l;
    }
}
