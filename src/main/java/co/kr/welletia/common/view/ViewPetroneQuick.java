/*
 * Builds a slide-out quick menu from the quick layout: the open button slides the menu panel into
 * place and shows a dimmed background container, and the close button slides the panel back to the
 * left and hides that background. Menu presses reach the iPetroneQuickListener set through
 * setQuickListener. The touch path plays a menu sound, forwards the press, and for setting,
 * pairing, my-info and mode-change also closes the menu. Whether sign-in or log-out is visible is
 * decided once at construction from DroneStatus's loginID, and can be switched later with
 * showSignIn and showLogOut. open and close animate the same quickMenu panel and containerBg
 * overlay, so the most recent call decides the final state.
 */
package co.kr.welletia.common.view;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

public class ViewPetroneQuick extends FrameLayout {

    /**
     * Length in milliseconds of both the open and the close slide animations.
     */
    private static final long DURATION_ANIMATION = 350;

    /**
     * Full-size overlay behind the menu; it is invisible while closed, and becomes visible and
     * darkened once open finishes sliding.
     */
    private FrameLayout containerBg;
    private FrameLayout quickMenu;
    private FrameLayout openerContainer;
    private ImageButton btnOpen;
    private ImageButton btnClose;
    private ImageButton btnPairing;
    private ImageButton btnSetting;
    private ImageButton btnMyInfo;
    private ImageButton btnModeChange;
    private ImageButton btnSignIn;
    private ImageButton btnLogOut;
    private ImageButton btnQuit;

    /**
     * Receiver of menu presses; while it is null every press is ignored, and touch presses that
     * would otherwise close the menu leave it open.
     */
    private iPetroneQuickListener listener;

    public ViewPetroneQuick(Context context) {
        super(context);
        initView();
    }

    public ViewPetroneQuick(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPetroneQuick(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflates the layout into this view, looks up every child by id and wires the listeners; all
     * three constructors call it. The layout must contain each id, because the buttons are used
     * right after lookup.
     */
    private void initView() {
        inflate(getContext(), R.layout.quick, this);

        containerBg = (FrameLayout)findViewById(R.id.container_bg);
        quickMenu = (FrameLayout)findViewById(R.id.quick_menu);
        openerContainer = (FrameLayout)findViewById(R.id.container_open);
        btnOpen = (ImageButton)findViewById(R.id.btn_open);
        btnClose = (ImageButton)findViewById(R.id.btn_close);

        btnSetting = (ImageButton)findViewById(R.id.btn_setting);
        btnPairing = (ImageButton)findViewById(R.id.btn_pairing);
        btnMyInfo = (ImageButton)findViewById(R.id.btn_my_info);
        btnModeChange = (ImageButton)findViewById(R.id.btn_mode_change);
        btnSignIn = (ImageButton)findViewById(R.id.btn_sign_in);
        btnLogOut = (ImageButton)findViewById(R.id.btn_log_out);
        btnQuit = (ImageButton)findViewById(R.id.btn_quit);

        // Each menu button gets both a click listener and a touch listener; the instances hold no
        // state and all dispatch by comparing the view against the button fields.
        btnSetting.setOnClickListener(new OnMenuClickListener());
        btnPairing.setOnClickListener(new OnMenuClickListener());
        btnMyInfo.setOnClickListener(new OnMenuClickListener());
        btnModeChange.setOnClickListener(new OnMenuClickListener());
        btnSignIn.setOnClickListener(new OnMenuClickListener());
        btnLogOut.setOnClickListener(new OnMenuClickListener());
        btnQuit.setOnClickListener(new OnMenuClickListener());

        btnSetting.setOnTouchListener(new OnMenuTouchListener());
        btnPairing.setOnTouchListener(new OnMenuTouchListener());
        btnMyInfo.setOnTouchListener(new OnMenuTouchListener());
        btnModeChange.setOnTouchListener(new OnMenuTouchListener());
        btnSignIn.setOnTouchListener(new OnMenuTouchListener());
        btnLogOut.setOnTouchListener(new OnMenuTouchListener());
        btnQuit.setOnTouchListener(new OnMenuTouchListener());

        btnOpen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });

        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // A loginID longer than five characters counts as logged in, e.g. a 6-character ID shows
        // log-out, while null or up to 5 characters shows sign-in. It is read only here, so later
        // login changes need showSignIn or showLogOut.
        if(DroneStatus.getInstance().loginID != null && DroneStatus.getInstance().loginID.length() > 5){
            showLogOut();
        }else{
            showSignIn();
        }

        Resources resources = getContext().getResources();
        resources.getDisplayMetrics();

        // Starts in the closed state, with the overlay transparent and invisible.
        containerBg.setBackgroundColor(Color.TRANSPARENT);
        containerBg.setVisibility(INVISIBLE);
    }

    public void setQuickListener(iPetroneQuickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the overlay at once and animates the panel's translationX to 0, its laid-out position,
     * over 350 ms. The overlay darkens only when the slide ends, so the dimming follows the
     * panel's arrival. withLayer draws the panel on a hardware layer during the animation. The
     * open and close buttons swap immediately rather than after the animation.
     */
    public void open() {
        containerBg.setVisibility(VISIBLE);

        float transX = 0;
        quickMenu.animate()
                .translationX(transX).setDuration(DURATION_ANIMATION).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                containerBg.setBackgroundColor(Color.parseColor("#DD000000"));
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).withLayer();

        btnOpen.setVisibility(INVISIBLE);
        btnClose.setVisibility(VISIBLE);

    }

    /**
     * Works out a target offset from the opener container's current x, e.g. x = 120 gives
     * translationX -122. Before layout, getX is 0 and the offset is only -2. The overlay is
     * cleared and hidden when the slide starts, and the open and close buttons swap at once.
     */
    public void close() {
        // Slide the menu off to the left, just past the opener container
        float transX = -openerContainer.getX() - 2;

        quickMenu.animate()
                .translationX(transX).setDuration(DURATION_ANIMATION).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Hiding the overlay at animation start, not at the end, uncovers the content
                // behind while the panel is still moving; an INVISIBLE view also stops receiving
                // touches.
                containerBg.setBackgroundColor(Color.TRANSPARENT);
                containerBg.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).withLayer();

        btnOpen.setVisibility(VISIBLE);
        btnClose.setVisibility(INVISIBLE);

    }

    /**
     * Sign-in and log-out share one slot: after either call exactly one of the two is visible.
     */
    public void showSignIn(){
        btnSignIn.setVisibility(VISIBLE);
        btnLogOut.setVisibility(INVISIBLE);
    }

    public void showLogOut(){
        btnSignIn.setVisibility(INVISIBLE);
        btnLogOut.setVisibility(VISIBLE);
    }

    /**
     * Routes a click to the callback that matches the clicked button, compared by identity; an
     * unknown view or a null listener does nothing. Unlike the touch path, it plays no sound and
     * never closes the menu.
     */
    private class OnMenuClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if(v == btnSetting) {
                if(listener != null)
                    listener.onSettingClick();
            } else if(v == btnPairing) {
                if(listener != null)
                    listener.onPairingClick();
            } else if(v == btnMyInfo) {
                if(listener != null)
                    listener.onMyInfoClick();
            } else if(v == btnModeChange) {
                if(listener != null)
                    listener.onModeChangeClick();
            } else if(v == btnSignIn) {
                if(listener != null)
                    listener.onSignInClick();
            } else if(v == btnLogOut) {
                if(listener != null)
                    listener.onLogOutClick();
            } else if(v == btnQuit) {
                if(listener != null)
                    listener.onQuitClick();
            }
        }
    }

    /**
     * Emulates a click. ACTION_DOWN sets the hovered state for feedback, and ACTION_UP clears it
     * and acts only if the release point lies inside the view's own bounds. On a 100x80 button,
     * for example, an up at (99,79) fires and one at (100,10) does not. Returning true consumes
     * every event for these buttons.
     */
    private class OnMenuTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                v.setHovered(true);
            else if(event.getAction() == MotionEvent.ACTION_UP) {
                v.setHovered(false);
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())) {
                    // The sound plays for every in-bounds release, even when no listener is set.
                    PetroneSoundManager.getInstance().playMenu();

                    // Setting, pairing, my-info and mode-change close the menu after notifying;
                    // sign-in, log-out and quit leave it open.
                    if(v == btnSetting) {
                        if(listener != null) {
                            listener.onSettingClick();
                            close();
                        }
                    } else if(v == btnPairing) {
                        if(listener != null) {
                            listener.onPairingClick();
                            close();
                        }
                    } else if(v == btnMyInfo) {
                        if(listener != null) {
                            listener.onMyInfoClick();
                            close();
                        }
                    } else if(v == btnModeChange) {
                        if(listener != null) {
                            listener.onModeChangeClick();
                            close();
                        }
                    } else if(v == btnSignIn) {
                        if(listener != null)
                            listener.onSignInClick();
                    } else if(v == btnLogOut) {
                        if(listener != null)
                            listener.onLogOutClick();
                    } else if(v == btnQuit) {
                        if(listener != null)
                            listener.onQuitClick();
                    }
                }
            }
            return true;
        }
    }

    /**
     * Clears the selected state on the open, close and every menu button.
     */
    private void initSelected() {
        btnOpen.setSelected(false);
        btnClose.setSelected(false);
        btnSetting.setSelected(false);
        btnPairing.setSelected(false);
        btnMyInfo.setSelected(false);
        btnModeChange.setSelected(false);
        btnSignIn.setSelected(false);
        btnLogOut.setSelected(false);
        btnQuit.setSelected(false);
    }

}
