/*
 * Runs the bottom bar of the battle screen: four item buttons and one button that either takes off
 * and lands or starts and stops driving, and it also listens for drone status. One shared touch
 * listener acts only when a finger is lifted inside a button. It plays a sound, then either passes
 * the tagged item's ID to the registered bottom listener or sends a flight or drive command chosen
 * from DroneStatus. Status callbacks post to the main-thread handler, which updates the button
 * label and battle mode and times each flight or drive run, then posts its length in seconds to a
 * server. initItems fills the item slots that taps, updateHP and updateTP work on.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.AddressSetting;
import co.kr.welletia.common.controller.BattleItemInfo;
import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewBattleBottom extends LinearLayout implements iPetroneStatusSubListener {
    private static final String TAG = ViewBattleBottom.class.getName();

    /**
     * Slot i here matches layout button battle_button_item(i+1) and equipedItems[i]; every
     * per-item loop assumes exactly four slots.
     */
    ImageButton[] button_item = new ImageButton[4];
    ImageButton button_takeoff;

    TextView text_takeoff;

    public ViewBattleBottom(Context context) {
        super(context);

        initView();
    }

    public ViewBattleBottom(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public ViewBattleBottom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    /**
     * The layout must be inflated before the findViewById calls, or they return nothing to attach
     * listeners to.
     */
    private void initView() {
        inflate(getContext(), R.layout.view_battle_bottom, this);

        // 아이템 버튼
        button_item[0] = findViewById(R.id.battle_button_item1);
        button_item[1] = findViewById(R.id.battle_button_item2);
        button_item[2] = findViewById(R.id.battle_button_item3);
        button_item[3] = findViewById(R.id.battle_button_item4);

        // 이착륙버튼
        button_takeoff = findViewById(R.id.button_bottom_takeoff);
        text_takeoff = findViewById(R.id.text_bottom_takeoff);

        // 리스너
        button_item[0].setOnTouchListener(mTouchListener);
        button_item[1].setOnTouchListener(mTouchListener);
        button_item[2].setOnTouchListener(mTouchListener);
        button_item[3].setOnTouchListener(mTouchListener);

        button_takeoff.setOnTouchListener(mTouchListener);
    }

    /**
     * Press and release only toggle the hovered look, so the visual state comes from the
     * drawable's hovered state and not from pressed.
     */
    public OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            if (v != null) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);

                    // Coordinates are relative to the view, so a tap counts only if released
                    // within [0, width) by [0, height). For a 100-pixel-wide button, releasing at
                    // x = 100 is ignored, so dragging off cancels the action.
                    if (ev.getX() >= 0 && ev.getX() < (v.getRight() - v.getLeft()) && ev.getY() >= 0 && ev.getY() < (v.getBottom() - v.getTop())) {
                        PetroneSoundManager.getInstance().playOK();

                        switch (v.getId()) {
                            case R.id.battle_button_item1:
                                // 아이템 사용
                                useItem(button_item[0].getTag());
                                // 아이템 사용했으면 2초간 사용불가 처리
                                button_item[0].setEnabled(false);

                                // After 2000 ms the shared handler re-enables this button. A call
                                // to updateHP or updateTP in the meantime can also change its
                                // enabled state.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        button_item[0].setEnabled(true);
                                    }
                                }, 2000);
                                break;

                            case R.id.battle_button_item2:
                                // 아이템 사용
                                useItem(button_item[1].getTag());
                                // 아이템 사용했으면 2초간 사용불가 처리
                                button_item[1].setEnabled(false);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        button_item[1].setEnabled(true);
                                    }
                                }, 2000);
                                break;

                            case R.id.battle_button_item3:
                                // 아이템 사용
                                useItem(button_item[2].getTag());
                                // 아이템 사용했으면 2초간 사용불가 처리
                                button_item[2].setEnabled(false);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        button_item[2].setEnabled(true);
                                    }
                                }, 2000);
                                break;

                            case R.id.battle_button_item4:
                                // 아이템 사용
                                useItem(button_item[3].getTag());
                                // 아이템 사용했으면 2초간 사용불가 처리
                                button_item[3].setEnabled(false);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        button_item[3].setEnabled(true);
                                    }
                                }, 2000);
                                break;

                            // Flight mode toggles takeoff or landing based on the current flight
                            // status. Drive mode toggles start or stop based on the drive status.
                            case R.id.button_bottom_takeoff:
                                if (DroneStatus.getInstance().isFlightMode() == true) {
                                    // While reversed, takeoff is sent whatever the flight status
                                    // is.
                                    if (DroneStatus.getInstance().isReverse()) {
                                        DroneController.getInstance().sendTakeoff();
                                    }
                                    else if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady) {
                                        DroneController.getInstance().sendTakeoff();
                                    } else if (DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusFlight) {
                                        DroneController.getInstance().sendLanding();
                                    }
                                } else {
                                    // Any drive status other than Ready sends a stop command.
                                    if (DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady) {
                                        DroneController.getInstance().sendDriveStart();
                                    } else {
                                        DroneController.getInstance().sendDriveStop();
                                    }
                                }
                                break;
                        }
                    }
                }
            }

            // Every touch is consumed, so the buttons' own click handling never runs; this
            // listener does all the work.
            return true;
        }
    };

    /**
     * The tag is null until initItems fills the slot, so a tap on an empty slot does nothing.
     * Otherwise the tag is cast to BattleItemInfo, and only the item ID reaches the bottom
     * listener, and only if one is set.
     */
    private void useItem(Object objItem) {
        if (objItem != null) {
            BattleItemInfo itemInfo = (BattleItemInfo)objItem;
            if (itemInfo != null && bottomListener != null) {
                bottomListener.onItemClicked(itemInfo.getItemID());
            }
        }
    }

    /**
     * Holds the items currently shown in each slot. It lets initItems skip slots whose item ID has
     * not changed and gives updateHP and updateTP their thresholds.
     */
    private BattleItemInfo[] equipedItems = new BattleItemInfo[4];
    /**
     * Only non-null entries whose item ID differs from the current slot are applied, so re-sending
     * the same loadout does not reload icons. The slot stores the passed object, while the button
     * tag gets a new BattleItemInfo built from it.
     */
    public void initItems(BattleItemInfo[] arrays) {
        if (arrays != null && arrays.length > 0) {
            for (int i = 0; i < arrays.length; i++) {
                if (arrays[i] != null) {
                    if (equipedItems[i] == null || equipedItems[i].getItemID() != arrays[i].getItemID()) {
                        equipedItems[i] = arrays[i];

                        // The icon is found by name: getIconSprite must name a drawable resource
                        // in this package.
                        int idIcon = getResources().getIdentifier(equipedItems[i].getIconSprite(), "drawable", getContext().getPackageName());
                        button_item[i].setImageResource(idIcon);
                        button_item[i].setTag(new BattleItemInfo(arrays[i]));
                    }
                }
            }
        }
    }

    // 드론 피드백 구현부
    boolean isTurnover = false;
    int petroneStatus = 0;              // 드론 상태 - 1보다 크면 이륙 or 주행 중
    /**
     * Start time of the current flight or drive run in milliseconds; 0 means no run is being
     * timed. It is stamped only when the user ID is above 0.
     */
    long mPetroneStarttime = 0;

    /**
     * Created on the thread that builds the view, so the status callbacks below post their UI
     * changes back to that thread.
     */
    final Handler handler = new Handler();
    @Override
    public void UpdatePetroneStatus(int status) {
        // Only a changed status does any work, so repeated reports of the same status neither
        // restart the timer nor resend the elapsed time.
        if (petroneStatus != status) {
            petroneStatus = status;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (DroneStatus.getInstance().isFlightMode() == true) {
                        if (petroneStatus > 1) {
                            // The start is stamped only once per run because of the == 0 check, so
                            // later status values above 1 keep the original start.
                            if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime == 0) {
                                mPetroneStarttime = System.currentTimeMillis();
                            }
                            DroneStatus.getInstance().setBattleMode(true);
                            text_takeoff.setText(R.string.status_landing);
                        }
                        else {
                            if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime > 0) { // 비행시간 업데이트..
                                // Elapsed time is whole seconds: a start at 10000 ms and an end at
                                // 13500 ms gives 3. A run under one second gives 0, so nothing is
                                // sent and the stamp is kept; the next run is then measured from
                                // that earlier stamp.
                                int time = (int) ((System.currentTimeMillis() - mPetroneStarttime) / 1000);
                                if (time > 0) {
                                    // The server is told the run length, and the same seconds are
                                    // added to the local flight total.
                                    onUpdatePlayTime(true, time);
                                    DroneStatus.getInstance().onlineFlightTime += time;

                                    mPetroneStarttime = 0;
                                }
                            }
                            DroneStatus.getInstance().setBattleMode(false);
                            text_takeoff.setText(R.string.status_takeoff);
                        }
                    } else {
                        if (petroneStatus > 1) {
                            if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime == 0) {
                                mPetroneStarttime = System.currentTimeMillis();
                            }
                            DroneStatus.getInstance().setBattleMode(true);
                            text_takeoff.setText(R.string.status_stop);
                        }
                        else {
                            if (DroneStatus.getInstance().uid > 0 && mPetroneStarttime > 0) { // 주행시간 업데이트..
                                int time = (int) ((System.currentTimeMillis() - mPetroneStarttime) / 1000);
                                if (time > 0) {
                                    // Same as flight, but the run is sent to the drive endpoint
                                    // and added to the local drive total.
                                    onUpdatePlayTime(false, time);
                                    DroneStatus.getInstance().onlineDriveTime += time;

                                    mPetroneStarttime = 0;
                                }
                            }
                            DroneStatus.getInstance().setBattleMode(false);
                            text_takeoff.setText(R.string.status_start);
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts the user ID and time as form parameters, asynchronously, to the flight or drive
     * endpoint. The URL comes from AddressSetting.map with "flight" or "drive" inserted. Redirects
     * are followed, and both the result and any failure are ignored, so the local totals never
     * depend on the request.
     */
    public void onUpdatePlayTime(boolean isFlight, int time) {
        final RequestParams params = new RequestParams();
        params.put("uid", DroneStatus.getInstance().uid);
        params.put("time", time);

        String urlString =  String.format(AddressSetting.map("http://203.0.113.10:8000/petrone/%s"), isFlight == true ? "flight" : "drive");
        AsyncHttpClient client = new AsyncHttpClient();
        client.setEnableRedirects(true);

        client.post(urlString, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String strJson = new String(responseBody);
                // Bodies of five characters or fewer are not parsed. A longer body is parsed only
                // to read "result", and a JSON error is swallowed.
                if(strJson != null && strJson.length() > 5) {
                    try {
                        // 결과는 별도로 처리하지 않음
                        JSONObject jsonObject = new JSONObject(strJson);
                        jsonObject.getInt("result");
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                //fail skip
            }
        });
    }

    @Override
    public void UpdatePetroneTurnover(boolean turnover) {
        // Only a change in the turnover flag reacts, so the turnover sound is not restarted on
        // every report.
        if (isTurnover != turnover) {
            isTurnover = turnover;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isTurnover == true) {
                        PetroneSoundManager.getInstance().playTurnover();

                        // The turnover image replaces the label only in flight mode. Recovery
                        // clears the image and shows the label in either mode.
                        if (DroneStatus.getInstance().isFlightMode() == true) {
                            button_takeoff.setImageResource(R.drawable.button_turnover);
                            text_takeoff.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        PetroneSoundManager.getInstance().stopTurnover();
                        button_takeoff.setImageResource(0);
                        text_takeoff.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * These interface callbacks have no effect on the bottom bar.
     */
    @Override
    public void UpdatePetroneAbsolute(boolean absolute) {

    }

    @Override
    public void UpdatePetroneFirmware(int main, int sub, String mainURL, String subURL) {

    }

    @Override
    public void UpdatePetroneMode(int mode) {

    }

    // IR 수신
    @Override
    public void RecvPetroneIR(byte[] messageData) {

    }

    // 하단 버튼 콜백 리스너
    protected iBattleBottomListener bottomListener = null;

    /**
     * The listener receives item IDs from useItem; with null, item taps only play a sound and
     * start the cooldown.
     */
    public void setBattleBottomListener(iBattleBottomListener listener) {
        bottomListener = listener;
    }

    // HP에 따른 아이템 Enable처리
    public void updateHP(int curHP) {
        // For each equipped slot with an item ID above 0: a non-zero getHpUpDown enables the
        // button when it is below curHP (20 with curHP 30 enables it). A non-zero getCheckHP
        // enables it when three times its value exceeds curHP (checkHP 10 with curHP 25 gives 30 >
        // 25 and enables; with curHP 30 it dims). When both are set, the checkHP rule runs second
        // and decides. Disabled buttons are shown at half alpha.
        for (int i = 0; i < 4; i++) {
            if (equipedItems[i] != null && equipedItems[i].getItemID() > 0) {
                if (equipedItems[i].getHpUpDown() != 0) {
                    if (equipedItems[i].getHpUpDown() < curHP) {
                        button_item[i].setEnabled(true);
                        button_item[i].setAlpha(1.0f);
                    }
                    else {
                        button_item[i].setEnabled(false);
                        button_item[i].setAlpha(0.5f);
                    }
                }

                if (equipedItems[i].getCheckHP() != 0) {
                    if (equipedItems[i].getCheckHP() * 3 > curHP) {
                        if (button_item[i] != null) {
                            button_item[i].setEnabled(true);
                            button_item[i].setAlpha(1.0f);
                        }
                    }
                    else {
                        if (button_item[i] != null) {
                            button_item[i].setEnabled(false);
                            button_item[i].setAlpha(0.5f);
                        }
                    }
                }
            }
        }
    }

    /**
     * A slot is enabled exactly when its getUseTP is at most curTP (useTP 30 with curTP 30 enables
     * it). This overwrites whatever updateHP set, so whichever of the two runs last decides the
     * button state.
     */
    public void updateTP(int curTP) {
        for (int i = 0; i < 4; i++) {
            if (equipedItems[i] != null && equipedItems[i].getItemID() > 0) {
                if (equipedItems[i].getUseTP() > curTP) {
                    if (button_item[i] != null) {
                        button_item[i].setEnabled(false);
                        button_item[i].setAlpha(0.5f);
                    }
                }
                else {
                    if (button_item[i] != null) {
                        button_item[i].setEnabled(true);
                        button_item[i].setAlpha(1.0f);
                    }
                }
            }
        }
    }
}
