/*
 * Drives a three-step password reset. The ID frame sends the typed email in a CHECK_EMAIL request,
 * and success swaps to the verify frame. Its CHECK_CODE request in turn reveals ViewResetPassword,
 * seeded with the ID and code, and resetComplete finally shows the close frame. Each step's OK
 * button posts message 0 to handlerProgress to show the spinner, and every network callback posts
 * 1 to hide it. Frame switches and closing go through Handler messages, and any non-1 result or
 * network failure overlays a PetroneAlert while leaving the current frame showing.
 */
package co.kr.welletia.petrone;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import co.kr.welletia.common.controller.AddressSetting;
import co.kr.welletia.common.view.PetroneAlert;
import co.kr.welletia.common.view.ViewProgressIndicator;
import co.kr.welletia.common.view.ViewResetPassword;
import co.kr.welletia.common.view.iPetroneResetListener;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetActivity extends Activity implements iPetroneResetListener {
    /**
     * Message 0 starts the progress indicator and 1 stops it; any other what value is ignored. The
     * no-argument constructor binds it to the thread that builds the activity, which is the main
     * thread, so view calls here run on the UI thread.
     */
    public Handler handlerProgress = new Handler() {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 0:{
                    frameProgress.onStartPorgress();
                }break;
                case 1:{
                    frameProgress.onStopProgress();
                }break;
            }
        }
    };

    /**
     * Reset form view, shown only after the verification code is accepted.
     */
    ViewResetPassword resetPassword;
    /**
     * Step containers: frameID holds the email field, frameVerify the code field and frameClose
     * the final screen.
     */
    FrameLayout frameID;
    FrameLayout frameVerify;
    FrameLayout frameClose;
    ViewProgressIndicator frameProgress;

    private EditText editUserid;
    private EditText editVerify;

    private String userid;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);

        resetPassword = (ViewResetPassword) findViewById(R.id.view_reset_password);
        resetPassword.setPetroneResetListener(this);

        frameID = (FrameLayout) findViewById(R.id.frame_reset_userid);
        frameVerify = (FrameLayout) findViewById(R.id.frame_reset_verify);
        frameClose = (FrameLayout) findViewById(R.id.frame_reset_close);
        editUserid = (EditText) findViewById(R.id.edit_reset_userid);
        editVerify = (EditText) findViewById(R.id.edit_verify_code);
        frameProgress = (ViewProgressIndicator) findViewById(R.id.reset_progress);

        ((Button) findViewById(R.id.btn_reset_userid_cancel)).setOnTouchListener(mButtonTouchListener);
        ((Button) findViewById(R.id.btn_reset_userid_ok)).setOnTouchListener(mButtonTouchListener);
        ((Button) findViewById(R.id.btn_verify_code_cancel)).setOnTouchListener(mButtonTouchListener);
        ((Button) findViewById(R.id.btn_verify_code_ok)).setOnTouchListener(mButtonTouchListener);
        ((Button) findViewById(R.id.btn_reset_password_complete)).setOnTouchListener(mButtonTouchListener);
    }


    /*
       Button 처리
    */
    public View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
        // Acts as a click only when the finger lifts inside the view, so dragging off a button
        // cancels it; the hovered flag gives press feedback. Returns true for every event so the
        // view keeps receiving the rest of the gesture.
        public boolean onTouch(View v, MotionEvent event){
            if(v != null)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    v.setHovered(true);
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    v.setHovered(false);
                    // Coordinates are relative to the view, so for a 200x80 button an up event at
                    // (210, 40) fails the width test and nothing happens.
                    if(event.getX() >= 0 && event.getY() >= 0 && (event.getX() < (v.getRight() - v.getLeft())) && (event.getY() <(v.getBottom() - v.getTop()))){
                        switch(v.getId()){
                            // Completing the reset or cancelling either step closes the activity.
                            case R.id.btn_reset_password_complete:
                            case R.id.btn_reset_userid_cancel:
                            case R.id.btn_verify_code_cancel:{
                                mCloseHandler.sendEmptyMessage(0);
                            }break;
                            case R.id.btn_reset_userid_ok:{
                                // The spinner message is queued before the request is sent; the
                                // response callbacks post 1 to stop it.
                                handlerProgress.sendEmptyMessage(0);
                                onCheckIDProcess();
                            }break;
                            case R.id.btn_verify_code_ok:{
                                handlerProgress.sendEmptyMessage(0);
                                onVerifyProcess();
                            }break;
                        }
                    }
                }
            }

            return true;
        }
    };

    /* Json 읽어오기 */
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
        Reset 화면 종료 Handler
    */
    public Handler mCloseHandler  = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    };


    /*
            아이디 검사 화면
     */
    public Handler mUseridHandler  = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            frameID.setVisibility(View.INVISIBLE);
            frameVerify.setVisibility(View.VISIBLE);
        }
    };

    /*
           리셋 화면
    */
    public Handler mResetHandler  = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            frameVerify.setVisibility(View.INVISIBLE);
            resetPassword.setVisibility(View.VISIBLE);
            // Passes the ID and code exactly as typed into the two fields to the reset view.
            resetPassword.setBaseInfo(editUserid.getText().toString(), editVerify.getText().toString());
        }
    };

    /*
         ReserPassword 화면 Listener
     */
    @Override
    public void resetComplete() {
        resetPassword.setVisibility(View.INVISIBLE);
        frameClose.setVisibility(View.VISIBLE);
    }

    @Override
    public void resetCancel() {
        // Cancelling the reset form closes the whole activity rather than going back a step.
        mCloseHandler.sendEmptyMessage(0);
    }

    /**
     * Posts country, type CHECK_EMAIL and the typed email to the address returned by
     * AddressSetting.map. A JSON result of 1 advances to the verify frame; any other value shows
     * messageFailPasswordChange and keeps the ID frame.
     */
    void onCheckIDProcess()
    {

        RequestParams params = new RequestParams();
        params.put("country", "kr");
        params.put("type", "CHECK_EMAIL");
        params.put("email", editUserid.getText().toString());

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(AddressSetting.map("http://203.0.113.11/Petrone/reset_v2.php"), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


                // Bytes are decoded with the platform default charset.
                String strJson = new String(responseBody);
                handlerProgress.sendEmptyMessage(1);

                Log.d("JSON Parse to : ",strJson);

                try {
                    JSONObject jsonObject = new JSONObject(strJson);

                    // getInt throws JSONException when result is missing or not numeric; that is
                    // only logged, so the spinner stops and the ID frame stays with no message.
                    int nRet = jsonObject.getInt("result");


                    if(nRet != 1)
                    {
                        // The alert is added as a full-size overlay on top of the activity's
                        // existing content.
                        PetroneAlert errorAlert = new PetroneAlert(getBaseContext());
                        addContentView(errorAlert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                        errorAlert.setMessage(R.string.messageFailPasswordChange);
                    }
                    else
                        mUseridHandler.sendEmptyMessage(0);


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {

                // Network or HTTP-error path: stops the spinner and reports a connection problem
                // with messageFailWIFI.
                handlerProgress.sendEmptyMessage(1);
                PetroneAlert errorAlert = new PetroneAlert(getBaseContext());
                addContentView(errorAlert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                errorAlert.setMessage(R.string.messageFailWIFI);
            }
        });
    }

    /**
     * Same request shape as onCheckIDProcess, with type CHECK_CODE and the typed code added. A
     * result of 1 opens the reset form; any other value shows the insert_verify message and keeps
     * the verify frame.
     */
    void onVerifyProcess()
    {

        RequestParams params = new RequestParams();
        params.put("country", "kr");
        params.put("type", "CHECK_CODE");
        params.put("email", editUserid.getText().toString());
        params.put("code", editVerify.getText().toString());


        AsyncHttpClient client = new AsyncHttpClient();
        client.post(AddressSetting.map("http://203.0.113.11/Petrone/reset_v2.php"), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                handlerProgress.sendEmptyMessage(1);

                String strJson = new String(responseBody);
                Log.d("JSON Parse to : ",strJson);

                try {
                    JSONObject jsonObject = new JSONObject(strJson);

                    // A missing or non-numeric result is only logged, leaving the verify frame up
                    // with no message.
                    int nRet = jsonObject.getInt("result");


                    if(nRet != 1)
                    {
                        PetroneAlert errorAlert = new PetroneAlert(getBaseContext());
                        addContentView(errorAlert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                        errorAlert.setMessage(R.string.insert_verify);
                    }
                    else
                        mResetHandler.sendEmptyMessage(0);


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                // Stops the spinner before showing the connection failure alert.
                handlerProgress.sendEmptyMessage(1);

                PetroneAlert errorAlert = new PetroneAlert(getBaseContext());
                addContentView(errorAlert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                errorAlert.setMessage(R.string.messageFailWIFI);
            }
        });
    }

}
