/*
 * Runs a three-view signup flow driven by iPetroneSignupListener callbacks. Accepting the privacy
 * policy swaps to the locale selector, and picking a locale swaps to the registration view and
 * hands it that locale. Completion overlays a PetroneQuestion whose OK button finishes the
 * activity through mSignupHandler. closeSignup finishes at once from any view, and each step hides
 * the previous view rather than removing it.
 */
package co.kr.welletia.petrone;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import co.kr.welletia.common.view.PetroneQuestion;
import co.kr.welletia.common.view.ViewPetroneRegister;
import co.kr.welletia.common.view.ViewPrivacyPolicy;
import co.kr.welletia.common.view.ViewSelectLocale;
import co.kr.welletia.common.view.iPetroneSignupListener;

import java.io.IOException;
import java.io.InputStream;

public class SignupActivity extends Activity implements iPetroneSignupListener {
    ViewPrivacyPolicy policy;
    ViewPetroneRegister register;
    ViewSelectLocale selectLocale;

    private String userid;
    private String password;

    /**
     * Last locale reported by the selector; it is only forwarded to the registration view.
     */
    private String currentLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        policy = (ViewPrivacyPolicy)findViewById(R.id.view_private_policy);
        policy.SetPetroneSignupListener(this);

        selectLocale = (ViewSelectLocale)findViewById(R.id.view_locale_select);
        selectLocale.SetPetroneSignupListener(this);

        register = (ViewPetroneRegister) findViewById(R.id.view_register);
        register.SetPetroneSignupListener(this);
    }

/**
 * Returns the raw country resource as a UTF-8 string, buffer sized from available(), or null when
 * reading throws.
 */
public String loadJSONFromAsset() {
    String json = null;
    try {

        InputStream is = getResources().openRawResource(R.raw.country);

        int size = is.available();

        byte[] buffer = new byte[size];

        is.read(buffer);

        is.close();

        json = new String(buffer, "UTF-8");


    } catch (IOException ex) {
        ex.printStackTrace();
        return null;
    }
    return json;

}


   /*
        Signup 화면 Listener
    */
    @Override
    public void closeSignup() {
        finish();
    }

    @Override
    public void acceptPolicy() {
        // Policy accepted: the locale selector replaces the policy view.
        policy.setVisibility(View.INVISIBLE);
        selectLocale.setVisibility(View.VISIBLE);
    }

    @Override
    public void checkLocale(String locale) {
        // The locale is stored before the register view is shown and given it, so both hold the
        // same value.
        currentLocale = locale;

        selectLocale.setVisibility(View.INVISIBLE);
        register.setVisibility(View.VISIBLE);

        register.setLocale(currentLocale);
    }

    @Override
    public void signupComplete() {
        // Overlays a full-size confirmation on top of the existing content instead of replacing
        // the register view.
        PetroneQuestion question = new PetroneQuestion(getBaseContext());
        addContentView(question, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        question.setMessage(R.string.messageSignupComplete);
        // Reuses mButtonTouchListener, which reacts only to button_question_ok, so tapping OK ends
        // signup.
        question.setOKTouchListener(mButtonTouchListener);
    }

    /* Alert Handler */
    public View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
        // A lift inside the view's bounds counts as a click; the hovered flag shows the press.
        // Returns true so the view keeps getting the rest of the gesture.
        public boolean onTouch(View v, MotionEvent event){
            if(v != null)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    v.setHovered(true);
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    v.setHovered(false);
                    if(event.getX() >= 0 && event.getY() >= 0 && (event.getX() < (v.getRight() - v.getLeft())) && (event.getY() <(v.getBottom() - v.getTop()))){
                        switch(v.getId()){
                            case R.id.button_question_ok:{
                                mSignupHandler.sendEmptyMessage(0);
                            }break;
                        }
                    }
                }
            }

            return true;
        }
    };

    /**
     * Any message finishes the activity and returns to whatever screen started signup.
     */
    public Handler mSignupHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            finish();
        }
    };
}
