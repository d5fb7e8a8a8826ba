/*
 * Lets a user set a new password after a reset code has been issued: setBaseInfo fills in the
 * account email and keeps the code, and OK sends the email, code and new password to the server.
 * The entered password must equal the confirmation before any request is made. A result of 1
 * reports completion through iPetroneResetListener, while any other result shows the server's own
 * message in a PetroneAlert. Cancel and completion both go to the listener, which must be set
 * before the buttons are used, because those calls are not guarded against null.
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

public class ViewResetPassword extends FrameLayout {

    /**
     * Called without null checks by cancel and by a successful reset, so setPetroneResetListener
     * must run first.
     */
    protected iPetroneResetListener listener;
    EditText editEmail, editPassword, editConfirmPassword;
    /**
     * Comes only from setBaseInfo; if that was never called, the request sends it as null.
     */
    String reset_code;

    public ViewResetPassword(Context context) {
        super(context);
        initView();
    }

    public ViewResetPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewResetPassword(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    /**
     * Gives the focused edit field the hover look, so exactly one field at a time looks active.
     */
    public OnFocusChangeListener mEditFocusListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if ( hasFocus )
                v.setHovered(true);
            else
                v.setHovered(false);
        }
    };

    /**
     * Runs the button's action on a release inside the button bounds; returning true consumes the
     * events, so no click listener would also fire.
     */
    private OnTouchListener mButtonTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);

                    // Coordinates are relative to the button, so a release after dragging outside
                    // its width or height does nothing.
                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())) {
                        switch (v.getId()) {
                            case R.id.btn_reset_password_cancel:
                                PetroneSoundManager.getInstance().playCancel();
                                listener.resetCancel();
                            break;

                            case R.id.btn_reset_password_ok:
                                PetroneSoundManager.getInstance().playOK();
                                onResetPassword();
                            break;
                        }
                    }
                }
            }
            return true;
        }
    };

    private void initView() {
        // 구성되는 View의 Layout을 설정한다.
        inflate(getContext(), R.layout.view_reset_info, this);

        editEmail = (EditText)findViewById(R.id.edit_userid);
        editPassword = (EditText)findViewById(R.id.edit_password);
        editConfirmPassword = (EditText)findViewById(R.id.edit_password_confirm);

        editEmail.setOnFocusChangeListener(mEditFocusListener);
        editPassword.setOnFocusChangeListener(mEditFocusListener);
        editConfirmPassword.setOnFocusChangeListener(mEditFocusListener);

        Button buttonCancel = (Button) findViewById(R.id.btn_reset_password_cancel);
        buttonCancel.setOnTouchListener(mButtonTouchListener);

        Button buttonOk = (Button) findViewById(R.id.btn_reset_password_ok);
        buttonOk.setOnTouchListener(mButtonTouchListener);
    }

    /**
     * Checks the two password fields locally, then posts the reset request without a progress
     * indicator.
     */
    void onResetPassword() {
        // Exact string comparison, so two empty fields count as matching and go on to the request.
        if (!editPassword.getText().toString().equals(editConfirmPassword.getText().toString())) {
            PetroneAlert alert = new PetroneAlert(getContext());
            addView(alert, new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            alert.setMessage(R.string.messageDifferPassword);
            return;
        }

        // Request parameters and other properties.
        RequestParams params = new RequestParams();
        // The country field is always "kr", whatever locale the user chose elsewhere.
        params.put("country", "kr");
        params.put("type", "CHECK_NEW_PASSWORD");
        params.put("email", editEmail.getText().toString());
        params.put("code", reset_code);
        params.put("password", editPassword.getText().toString());

        AsyncHttpClient client = new AsyncHttpClient();

        // The endpoint goes through AddressSetting.map before posting.
        client.post(AddressSetting.map("http://203.0.113.10/Petrone/reset_v2.php"),
                params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        String strJson = new String(responseBody);

                        Log.d("JSON Parse to : ", strJson);



                        try {
                            JSONObject obj = new JSONObject(strJson);

                            // Only 1 is success; for any other result the text comes from the
                            // reply's "message" field.
                            if ( obj.getInt( "result" ) != 1 ) {
                                PetroneAlert alert = new PetroneAlert(getContext());
                                addView(alert, new LayoutParams(
                                        LayoutParams.MATCH_PARENT,
                                        LayoutParams.MATCH_PARENT));
                                // If the reply has a result but no "message", getString throws,
                                // and the catch below shows the generic password-change message
                                // instead.
                                alert.setMessage(obj.getString( "message" ));
                            }
                            else {
                                listener.resetComplete();
                            }


                        } catch (JSONException e) {

                            // Parse failures, including a non-JSON reply, end here with a fixed
                            // message rather than the server's text.
                            e.printStackTrace();
                            PetroneAlert alert = new PetroneAlert(getContext());
                            addView(alert, new LayoutParams(
                                    LayoutParams.MATCH_PARENT,
                                    LayoutParams.MATCH_PARENT));
                            alert.setMessage(R.string.messageFailPasswordChange);
                        }


                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        // Transport failures get the network message; the listener is not told.
                        PetroneAlert alert = new PetroneAlert(getContext());
                        addView(alert, new LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT));
                        alert.setMessage(R.string.messageFailWIFI);
                    }
                });
    }

    /**
     * Must be called before OK is pressed so the request has both the email and the reset code;
     * the email field stays editable, so the user can still change it.
     */
    public void setBaseInfo( String userid, String code ){
        editEmail.setText(userid);
        reset_code = code;
        editEmail.invalidate();
    }

    public void setPetroneResetListener(iPetroneResetListener l){
        listener = l;
    }
}
