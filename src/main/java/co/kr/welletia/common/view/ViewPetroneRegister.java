/*
 * Presents an email sign-up form and registers the account in two server requests. The OK button
 * first posts a type=email request with only the address; only a JSON reply with result 1 leads
 * onSignupProcess to post the full type=signup request with country, email and password. A second
 * result 1 calls signupComplete on the listener. Any other result shows the server's message in a
 * PetroneAlert added over the form, and a request failure shows a Wi-Fi failure alert. The cancel
 * button and a completed sign-up both go through the listener from SetPetroneSignupListener.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import co.kr.welletia.common.controller.AddressSetting;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPetroneRegister extends FrameLayout{

    /**
     * Sent as the country field of the sign-up request; it stays null until setLocale is called.
     */
    String currentLocale;
    EditText editEmail;
    EditText editPassword;
    EditText editConfirmPassword;

    protected iPetroneSignupListener listener;

    public ViewPetroneRegister(Context context) {
        super(context);
        initView();
    }

    public ViewPetroneRegister(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPetroneRegister(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {

        inflate(getContext(), R.layout.view_signup_info, this);

        editEmail = (EditText) findViewById(R.id.edit_userid);
        editPassword = (EditText) findViewById(R.id.edit_password);
        editConfirmPassword = (EditText) findViewById(R.id.edit_password_confirm);

        editEmail.setOnFocusChangeListener(mEditFocusListener);
        editPassword.setOnFocusChangeListener(mEditFocusListener);
        editConfirmPassword.setOnFocusChangeListener(mEditFocusListener);

        ((Button) findViewById(R.id.btn_signup_cancel)).setOnTouchListener(mButtonTouchListener);
        ((Button) findViewById(R.id.btn_signup_ok)).setOnTouchListener(mButtonTouchListener);
    }


    /**
     * Mirrors each edit field's focus into its hovered state: gaining focus sets it, losing focus
     * clears it.
     */
    public OnFocusChangeListener mEditFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                view.setHovered(true);
            } else {
                view.setHovered(false);
            }
        }
    };

    /**
     * Handles the OK and cancel buttons like a click, acting on a release inside the button's
     * bounds and dispatching by view id. OK plays a confirm sound and starts sign-up; cancel plays
     * a cancel sound and asks the listener to close the form. Returning true consumes every event
     * for both buttons.
     */
    private OnTouchListener mButtonTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.setHovered(true);
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);

                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())) {
                        switch (v.getId()) {
                            case R.id.btn_signup_ok:
                                PetroneSoundManager.getInstance().playOK();
                                onSignup();
                                break;
                            case R.id.btn_signup_cancel:
                                PetroneSoundManager.getInstance().playCancel();
                                listener.closeSignup();
                                break;
                        }
                    }
                }
            }
            return true;
        }
    };


    /**
     * Compares the two password fields as exact strings, so case and spaces count, before any
     * network call; a mismatch adds an alert and stops. This first request carries only the email,
     * not the password.
     */
    void onSignup()
    {
        if (!editPassword.getText().toString().equals(editConfirmPassword.getText().toString())) {
            PetroneAlert alert = new PetroneAlert(getContext());
            addView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            alert.setMessage(R.string.messageDifferPassword);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("type", "email");
        params.put("email", editEmail.getText().toString());

        AsyncHttpClient client = new AsyncHttpClient();
    client.post(AddressSetting.map("http://203.0.113.10/Petrone/signup_v2.php"), params, new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] resBody) {
            // new String(byte[]) decodes the body with the platform default charset.
            String strJson = new String(resBody);
            Log.d("JSON Parse to : ", strJson);
            try {
                JSONObject obj = new JSONObject(strJson);
                // Only a result of exactly 1 goes on to the second request. A reply without a
                // result key throws JSONException, which is only printed, so no alert appears.
                if(obj.getInt("result") != 1){
                    PetroneAlert alert = new PetroneAlert(getContext());
                    addView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    alert.setMessage(obj.getString("message"));
                }else{
                    onSignupProcess();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] resBody, Throwable error) {
            // AsyncHttpResponseHandler routes both connection errors and non-2xx statuses here,
            // and both show the same Wi-Fi failure message.
            PetroneAlert alert = new PetroneAlert(getContext());
            addView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            alert.setMessage(R.string.messageFailWIFI);
        }
    });
    }

    /**
     * Runs only after the email check succeeded. It reads the fields again, so whatever they hold
     * when this request is built is what gets submitted.
     */
    void onSignupProcess()
    {
        RequestParams params = new RequestParams();
        params.put("type", "signup");
        params.put("country", currentLocale);
        params.put("email", editEmail.getText().toString());
        params.put("password", editPassword.getText().toString());

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(AddressSetting.map("http://203.0.113.10/Petrone/signup_v2.php"), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resBody) {
                String strJson = new String(resBody);
                Log.d("JSON Parse to : ", strJson);
                try {
                    JSONObject obj = new JSONObject(strJson);
                    if(obj.getInt("result") != 1) {
                        PetroneAlert alert = new PetroneAlert(getContext());
                        addView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        alert.setMessage(obj.getString("message"));
                    }else{
                        // The only success exit from this view; what follows is left to the
                        // listener.
                        listener.signupComplete();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] resBody, Throwable error) {
                PetroneAlert alert = new PetroneAlert(getContext());
                addView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                alert.setMessage(R.string.messageFailWIFI);
            }

        });
    }

    /**
     * Stores the value that onSignupProcess later sends as country.
     */
    public void setLocale(String locale){
        currentLocale = locale;
    }

    /**
     * The listener is called directly on cancel and on completion, so it must be set before either
     * can happen.
     */
    public void SetPetroneSignupListener(iPetroneSignupListener listener){
        this.listener = listener;
    }
}
