/*
 * Lets the user pick a new nickname in two server round trips: first a check that the name is
 * free, then an update that saves it for the logged-in account. A touch listener sends each button
 * release to onCheckChangeNickname or onChangeNickname, and each of these posts form fields to the
 * same endpoint and reacts in an async callback. A passed check locks the text field and enables
 * OK, so the name that gets saved is the one that was checked. A failed update unlocks the field
 * and disables OK again, so the user has to check again. Any success, failure or parse problem
 * shows a PetroneAlert as a full-size child of this view. The shared progress indicator is started
 * before each request and stopped in every callback branch.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import co.kr.welletia.common.controller.AddressSetting;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.petrone.R;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPetroneUserNickname extends FrameLayout {

    /**
     * Enabled only after a passed check and disabled again after a failed update, so OK cannot
     * save a name that has not been checked.
     */
    Button buttonOK;
    /**
     * The value read by both requests; it is disabled after a passed check so it cannot change
     * between the check and the update.
     */
    EditText editNickname;

    /**
     * Shown while a request is in flight; every callback path calls onStopProgress so it never
     * stays visible after a reply.
     */
    ViewProgressIndicator progressIndicator;

    public ViewPetroneUserNickname(Context context) {
        super(context);
        initView();
    }

    public ViewPetroneUserNickname(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPetroneUserNickname(Context context, AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Acts on finger release instead of using a click listener, and returns true so this listener
     * consumes every event it receives.
     */
    public OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                // Down only sets the hover look; the action itself waits for the matching up
                // event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);
                    // event coordinates are relative to the view, so this accepts a release inside
                    // the button's own width and height; a finger dragged off the button before
                    // lifting does nothing.
                    if (event.getX() >= 0 && event.getX() < (v.getRight() - v.getLeft())
                            && event.getY() >= 0 && event.getY() < (v.getBottom() - v.getTop())) {
                        switch (v.getId()) {
                            case R.id.button_nickname_check:
                                onCheckChangeNickname();
                                break;

                            case R.id.button_nickname_ok:
                                onChangeNickname();
                                break;

                        }
                    }
                }
            }
            return true;
        }
    };

    /**
     * Inflates the layout into this FrameLayout and keeps references to the views that the request
     * callbacks need later.
     */
    private void initView() {
        inflate(getContext(), R.layout.view_nickname, this);

        Button buttonCheck = (Button) findViewById(R.id.button_nickname_check);
        buttonCheck.setOnTouchListener(mTouchListener);

        buttonOK = (Button) findViewById(R.id.button_nickname_ok);
        buttonOK.setOnTouchListener(mTouchListener);

        editNickname = (EditText) findViewById(R.id.edit_nickname);
        progressIndicator = (ViewProgressIndicator) findViewById(R.id.progress_loading);
    }

    /**
     * Asks the server whether the typed name is taken; only a result of 0 counts as free.
     */
    public void onCheckChangeNickname() {

        RequestParams params = new RequestParams();
        params.put("type", "check");
        // Sent exactly as typed, with no trimming or empty check here.
        params.put("nickname", editNickname.getText().toString());

        progressIndicator.onStartPorgress();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setEnableRedirects(true);
        // The endpoint goes through AddressSetting.map before the post, and both nickname requests
        // use it with a different type field.
        client.post(AddressSetting.map("http://service.example/Petrone/petrone_chekcer.php"),
                params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {

                        String strJson = new String(responseBody);
                        // Two characters is the shortest JSON object, "{}", so anything shorter is
                        // treated as a failed check without trying to parse it.
                        if (strJson != null && strJson.length() >= 2) {
                            try {
                                JSONObject obj = new JSONObject(strJson);

                                // A non-zero result, such as 1, means the name exists; only 0 lets
                                // the flow go on to the update step.
                                if (obj.getInt("result") != 0) {
                                    PetroneAlert alert = new PetroneAlert(getContext());
                                    addView(alert, new LayoutParams(
                                            LayoutParams.MATCH_PARENT,
                                            LayoutParams.MATCH_PARENT));
                                    // The missing-result and unparsable-reply branches below reuse
                                    // this same message.
                                    alert.setMessage(R.string.messageExistNickname);
                                } else {
                                    // 닉네임 수정
                                    buttonOK.setEnabled(true);
                                    // Freezes the checked name so the update sends the value that
                                    // passed the check.
                                    editNickname.setEnabled(false);
                                }


                            } catch (JSONException e) {
                                PetroneAlert alert = new PetroneAlert(getContext());
                                addView(alert, new LayoutParams(
                                        LayoutParams.MATCH_PARENT,
                                        LayoutParams.MATCH_PARENT));
                                alert.setMessage(R.string.messageExistNickname);
                            }
                        } else {
                            PetroneAlert alert = new PetroneAlert(getContext());
                            addView(alert, new LayoutParams(
                                    LayoutParams.MATCH_PARENT,
                                    LayoutParams.MATCH_PARENT));
                            alert.setMessage(R.string.messageExistNickname);
                        }
                        // Only reached after the parse branches, so the indicator stops whether
                        // the name was free, taken or unreadable.
                        progressIndicator.onStopProgress();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        // Transport-level failures, such as no connection or an error status, get
                        // the network message instead of the nickname one.
                        PetroneAlert alert = new PetroneAlert(getContext());
                        addView(alert, new LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT));
                        alert.setMessage(R.string.messageFailWIFI);
                        progressIndicator.onStopProgress();
                    }
                });
    }

    /**
     * Saves the checked nickname for the account in DroneStatus.getInstance().loginID; here
     * success is a result of exactly 1, unlike the check, where success is 0.
     */
    public void onChangeNickname() {

        RequestParams params = new RequestParams();
        params.put("type", "updatenickname");
        params.put("email", DroneStatus.getInstance().loginID);
        params.put("nickname", editNickname.getText().toString());

        progressIndicator.onStartPorgress();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setEnableRedirects(true);
        client.post(AddressSetting.map("http://service.example/Petrone/petrone_chekcer.php"),
                params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {

                        String strJson = new String(responseBody);
                        if (strJson != null && strJson.length() >= 2) {
                            try {
                                JSONObject obj = new JSONObject(strJson);

                                // Any value other than 1, including 0, is a failed update.
                                if (obj.getInt("result") != 1) {
                                    PetroneAlert alert = new PetroneAlert(getContext());
                                    addView(alert, new LayoutParams(
                                            LayoutParams.MATCH_PARENT,
                                            LayoutParams.MATCH_PARENT));
                                    alert.setMessage(R.string.messageExistNickname);

                                    // Going back to the pre-check state makes the user run the
                                    // check again before OK can be used.
                                    buttonOK.setEnabled(false);
                                    editNickname.setEnabled(true);
                                } else {
                                    // 성공
                                    DroneStatus.getInstance().nickname = editNickname.getText().toString();
                                    onClose();
                                }
                            } catch (JSONException e) {

                                PetroneAlert alert = new PetroneAlert(getContext());
                                addView(alert, new LayoutParams(
                                        LayoutParams.MATCH_PARENT,
                                        LayoutParams.MATCH_PARENT));
                                alert.setMessage(R.string.messageExistNickname);

                                // An unparsable reply resets the controls the same way as a failed
                                // update.
                                buttonOK.setEnabled(false);
                                editNickname.setEnabled(true);
                            }
                        } else {
                            PetroneAlert alert = new PetroneAlert(getContext());
                            addView(alert, new LayoutParams(
                                    LayoutParams.MATCH_PARENT,
                                    LayoutParams.MATCH_PARENT));
                            alert.setMessage(R.string.messageExistNickname);

                            buttonOK.setEnabled(false);
                            editNickname.setEnabled(true);
                        }
                        // Runs after every parse branch, including the one that has already
                        // detached the view through onClose.
                        progressIndicator.onStopProgress();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        PetroneAlert alert = new PetroneAlert(getContext());
                        addView(alert, new LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT));
                        alert.setMessage(R.string.messageFailWIFI);
                        progressIndicator.onStopProgress();
                    }
                });
    }

    /**
     * Removes this view from its parent, so it must be attached to a ViewGroup when called; it
     * also writes the field text into DroneStatus, so calling it directly saves the current text
     * locally even without a server update.
     */
    public void onClose() {

        DroneStatus.getInstance().nickname = editNickname.getText().toString();

        ViewGroup parent = (ViewGroup) getParent();
        parent.removeView(this);
    }

}
