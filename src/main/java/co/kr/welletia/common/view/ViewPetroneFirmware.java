/*
 * Shows the drone's firmware screen and checks a server for newer firmware. At construction it
 * displays the drone's stored main and sub version. Touches on the three buttons become messages
 * on two handlers, which run the check, update and close actions. During a check a timer spins a
 * progress ring. The response's highest main and sub versions are then shown, and if either is
 * newer than the drone's, the update button appears and the needed download URLs go to the
 * embedded update progress view. The update button then shows and starts that view, and any
 * failure lays an alert over this screen.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.AddressSetting;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.petrone.R;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPetroneFirmware extends FrameLayout {

    Button btnCheckVer;

    Button btnUpdateVer;
    Button btnOk;

    FrameLayout frameProgress;
    CircleProgressBar progressBar;
    Timer mRefreshTimer;

    ViewPetroneUpdatingProgress updateProgress;

    TextView textCurrentVer;
    TextView textNewVer;
    protected iPetroneMyInfoListener    listener;

    public ViewPetroneFirmware(Context context) {
        super(context);
        initView();
    }

    public ViewPetroneFirmware(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPetroneFirmware(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Every constructor calls this, so the widget fields are bound before any public setter runs.
     * The current version is read from the drone status singleton once, here, so a drone reporting
     * main 1 and sub 5 shows 1.5 until setCurrentVersion replaces it.
     */
    private void initView() {
        inflate(getContext(), R.layout.my_info_firmware, this);
        textCurrentVer = (TextView) findViewById(R.id.text_current_ver);
        textNewVer = (TextView) findViewById(R.id.text_new_ver);
        btnCheckVer = (Button) findViewById(R.id.btn_check_ver);
        btnUpdateVer = (Button) findViewById(R.id.btn_update);

        btnCheckVer.setOnTouchListener(mButtonTouchListener);
        btnUpdateVer.setOnTouchListener(mButtonTouchListener);

        ((Button) findViewById(R.id.btn_ok)).setOnTouchListener(mButtonTouchListener);

        textCurrentVer.setText(String.format("%d.%d", DroneStatus.getInstance().mainVersion, DroneStatus.getInstance().subVersion));

        frameProgress = (FrameLayout) findViewById(R.id.main_progress);
        progressBar = (CircleProgressBar) findViewById(R.id.progressBar);;
        updateProgress = (ViewPetroneUpdatingProgress) findViewById(R.id.view_update_progress);
    }

    public void setCurrentVersion(String currentVersion) {
        textCurrentVer.setText(currentVersion);
    }

    public void setOnCheckVerClickListner(OnClickListener listener) {
        btnCheckVer.setOnClickListener(listener);
    }

    public void setNewVersion(String newVersion) {
        textNewVer.setText(newVersion);
    }

    public void setOnUpdateVerClickListener(OnClickListener listener) {
        btnUpdateVer.setOnClickListener(listener);
    }

    /**
     * False uses GONE rather than INVISIBLE, so the hidden button also gives up its layout space.
     */
    public void showUpdateButton(boolean show) {
        btnUpdateVer.setVisibility(show == true ? VISIBLE : GONE);
    }

    // 버튼을 클릭햇을때 처리하는 부분
    public View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (view != null) {
                // Hover gives pressed feedback while the finger is down and is cleared on up even
                // when the finger has slid off the button.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setHovered(true);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.setHovered(false);
                    // Event coordinates are local to the view, so width is right minus left; a
                    // 120-wide button accepts an up at x 119 but not at 120 or -1, which lets the
                    // user cancel a press by sliding off before lifting.
                    if (motionEvent.getX() >= 0 && motionEvent.getX() < view.getRight()  - view.getLeft() &&
                            motionEvent.getY() >= 0 && motionEvent.getY() < view.getBottom() - view.getTop()) {

                        switch (view.getId()) {

                            case R.id.btn_check_ver:
                                mCheckHandler.sendEmptyMessage(0);

                                break;
                            case R.id.btn_update:
                                mCheckHandler.sendEmptyMessage(1);
                                break;
                            case R.id.btn_ok:
                                mCloseHandler.sendEmptyMessage(0);
                                break;
                        }
                    }
                }
            }
            // Returning true consumes every event, which keeps the up event coming to this
            // listener after the down.
            return true;
        }
    };

    public Handler mCheckHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A what of 0 runs the server check; any other value shows the update progress view
            // and starts its update.
            if(msg.what == 0) {
                // 펌웨어 업데이트 체크
                onCheckServerVersion();
            } else {
                updateProgress.setVisibility(VISIBLE);
                updateProgress.onStartUpdate();
            }
        }
    };

    public Handler mCloseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 화면 닫기
            onClose();
        }
    };

    /**
     * Closing just detaches this view from whatever container added it.
     */
    private void onClose() {
        ViewGroup parent = (ViewGroup)this.getParent();
        //여기서 View를 Parent에서 삭제합니다.
        parent.removeView(this);
    }

    private void onStartProgress() {
        frameProgress.setVisibility(VISIBLE);

        // Any earlier timer is cancelled first, so repeated checks never leave two timers
        // advancing the same ring.
        if(mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer.purge();
            mRefreshTimer = null;
        }

        mRefreshTimer = new Timer();
        // Adds 2 every 50 ms and wraps to 0 once it reaches 100, so one sweep is 50 ticks, about
        // 2.5 seconds, repeating until onStopProgress runs.
        mRefreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(progressBar.getProgress() < 100.0f) {
                    progressBar.setProgress(progressBar.getProgress() + 2.0f);
                } else {
                    progressBar.setProgress(0.0f);
                }

            }
        }, 0, 50);
    }

    private void onStopProgress() {
        frameProgress.setVisibility(View.INVISIBLE);

        // Does nothing to the timer when none is running; progress is reset to 0 so the next start
        // begins from an empty ring.
        if(mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer.purge();
            mRefreshTimer = null;
        }
        progressBar.setProgress(0.0f);
    }

    public void onCheckServerVersion() {
        // The ring starts before the request is posted so it spins for the whole round trip; both
        // callbacks stop it before anything else.
        onStartProgress();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(AddressSetting.map("http://203.0.113.10/Petrone/firmware.php"),new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                onStopProgress();
                String strJson = new String(responseBody);
                // A body shorter than 2 characters cannot hold a JSON object, so it is reported as
                // a failure with an alert filling this view.
                if(strJson == null || strJson.length() < 2) {
                    PetroneAlert alert = new PetroneAlert(getContext());
                    addView(alert, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    alert.setMessage("OK\n" + getContext().getString(R.string.messageFailFirmware));
                    return;
                }

                try {
                    JSONObject jo = new JSONObject(strJson);
                    JSONArray ver = jo.getJSONArray("versionInfo");

                    // Main and sub are tracked separately, so the best of each may come from
                    // different entries: entries main 3/sub 1 and main 2/sub 4 give 3.4, each with
                    // its own winner's URL. Because the maxima start at 0, an entry with version 0
                    // or below never sets a URL, and the strict comparison keeps the first entry
                    // among equal versions.
                    int maxMainVer = 0;
                    int maxSubVer = 0;
                    String mainUrl = "";
                    String subUrl = "";

                    if(ver != null && ver.length() > 0) {
                        for(int i = 0; i < ver.length(); i++) {
                            JSONObject inner = ver.getJSONObject(i);
                            if(maxMainVer < inner.getJSONObject("main").getInt("version")) {
                                maxMainVer = inner.getJSONObject("main").getInt("version");
                                mainUrl = inner.getJSONObject("main").getString("url");
                            }

                            if(maxSubVer < inner.getJSONObject("sub").getInt("version")) {
                                maxSubVer = inner.getJSONObject("sub").getInt("version");
                                subUrl = inner.getJSONObject("sub").getString("url");
                            }
                        }

                        // 서버의 버전정보를 알려줌
                        textNewVer.setText(String.format("%d.%d", maxMainVer, maxSubVer));

                        // 빼트론에서 받아온 버전정보와 서버의 버전정보를 비교
                        if(DroneStatus.getInstance().mainVersion >= maxMainVer && DroneStatus.getInstance().subVersion >= maxSubVer) {
                            // 최신버전임
                        } else {
                            // 업데이트 가능함
                            // 업데이트 버튼을 보이게 함
                            btnUpdateVer.setVisibility(View.VISIBLE);

                            // Only a part that is actually behind gets a URL, and an empty string
                            // marks a part needing no update; a drone at main 3 sub 2 against
                            // server 3.4 passes an empty main URL and the sub URL.
                            updateProgress.setPetroneUpdateInfo(DroneStatus.getInstance().mainVersion >= maxMainVer ? "" : mainUrl,
                                    DroneStatus.getInstance().subVersion >= maxSubVer ? "" : subUrl);
                        }



                    } else {
                        // An empty versionInfo array is reported as an error, not treated as up to
                        // date.
                        PetroneAlert alert = new PetroneAlert(getContext());
                        addView(alert, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        alert.setMessage("Error\n" + getContext().getString(R.string.messageFailFirmware));
                    }
                } catch (JSONException e) {
                    // A missing key or wrong type in any entry aborts the whole parse and lands
                    // here, before the new version text is set.
                    PetroneAlert alert = new PetroneAlert(getContext());
                    addView(alert, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    alert.setMessage("Exception\n" + getContext().getString(R.string.messageFailFirmware));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                onStopProgress();

                PetroneAlert alert = new PetroneAlert(getContext());
                addView(alert, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                // Network errors and non-2xx responses get the Wi-Fi failure message instead of
                // the firmware one.
                alert.setMessage(R.string.messageFailWIFI);
            }

        });
    }

    public void setPetroneMyInfoListener( iPetroneMyInfoListener listener )
    {
        // Replaces any listener set earlier.
        this.listener = listener;
    }

}
