/*
 * Shows the battle lobby panel, where the user can create a room or join one by typing its ID.
 * Building the view connects PetroneBattleController at once, and cancelling hides the panel and
 * closes that connection. Create and join both call the controller and then signal the progress
 * listener to start. The typed room ID enables the OK button when the keyboard's Done action
 * fires, and the OK button checks the field again before joining.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.PetroneBattleController;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

public class ViewBattleLobby extends LinearLayout {

    /**
     * Hidden and shown by the join, room-cancel and OK buttons; this view never hides it on its
     * own.
     */
    FrameLayout frameInput;     // 방입장 입력부분
    Button btnRoomOK;
    EditText editRoomID;

    public ViewBattleLobby(Context context) {
        super(context);

        initView();
    }

    public ViewBattleLobby(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public ViewBattleLobby(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.view_battle_lobby, this);

        ((Button) findViewById(R.id.btn_battle_join)).setOnTouchListener(mButtonTouchListener);
        ((Button) findViewById(R.id.btn_battle_create)).setOnTouchListener(mButtonTouchListener);
        ((Button) findViewById(R.id.btn_cancel)).setOnTouchListener(mButtonTouchListener);
        ((Button) findViewById(R.id.btn_room_cancel)).setOnTouchListener(mButtonTouchListener);

        // The OK button has a field because its enabled state changes with the room ID text.
        btnRoomOK = findViewById(R.id.btn_room_ok);
        btnRoomOK.setOnTouchListener(mButtonTouchListener);

        frameInput = (FrameLayout) findViewById(R.id.battle_inputLayout);
        editRoomID = (EditText) findViewById(R.id.edit_roomid);
        editRoomID.setOnEditorActionListener(mEditListener);

        // 버튼 누르면 입력창 출력하고, 입력 완료 혹은 취소 버튼 누르면 Progress를 출력하고 해당 처리를 해야한다.. Progress의 종료는 외부에서..
        PetroneBattleController.getInstance().onConnect();
    }

    /**
     * Only the Done action on the room ID field updates OK: enabled for non-empty text, disabled
     * for empty. It returns false so the keyboard's default handling still runs.
     */
    public TextView.OnEditorActionListener mEditListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if( view.getId() == R.id.edit_roomid ) {
                if( actionId == EditorInfo.IME_ACTION_DONE ) {
                    if (view.getText().length() > 0) {
                        btnRoomOK.setEnabled(true);
                    }
                    else {
                        btnRoomOK.setEnabled(false);
                    }
                }
            }
            return false;
        }
    };

    /**
     * Hides the lobby and closes the controller connection that initView opened; the view is not
     * removed, only made invisible.
     */
    public void pressExit() {
        setVisibility(View.INVISIBLE);
        PetroneBattleController.getInstance().connectionClose();
    }

    public OnTouchListener mButtonTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            if (v != null) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);

                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);

                    // A release outside the button's bounds cancels the action, as in the battle
                    // bottom bar.
                    if (ev.getX() >= 0 && ev.getX() < (v.getRight() - v.getLeft()) && ev.getY() >= 0 && ev.getY() < (v.getBottom() - v.getTop())) {

                        switch (v.getId()) {
                            case R.id.btn_battle_join:
                                frameInput.setVisibility(View.VISIBLE);
                                PetroneSoundManager.getInstance().playMenu();
                                break;
                            case R.id.btn_battle_create:
                                PetroneSoundManager.getInstance().playMenu();
                                PetroneBattleController.getInstance().onCreateRoom();

                                if (progressListener != null) {
                                    progressListener.onStartProgress();
                                }
                                break;
                            case R.id.btn_cancel:
                                PetroneSoundManager.getInstance().playCancel();
                                pressExit();
                                break;
                            case R.id.btn_room_cancel:
                                PetroneSoundManager.getInstance().playCancel();
                                frameInput.setVisibility(View.INVISIBLE);
                                break;
                            case R.id.btn_room_ok:
                                // Empty input disables OK and exits without a sound or a join.
                                if (editRoomID.getText().length() == 0) {
                                    btnRoomOK.setEnabled(false);
                                    break;
                                }
                                PetroneSoundManager.getInstance().playOK();
                                // The text must parse as a decimal int for parseInt. After a join
                                // request, the field is cleared, OK is disabled and the input
                                // frame is hidden.
                                PetroneBattleController.getInstance().onRoomJoin(Integer.parseInt(editRoomID.getText().toString()));
                                if (progressListener != null) {
                                    progressListener.onStartProgress();
                                }
                                editRoomID.setText("");
                                btnRoomOK.setEnabled(false);
                                frameInput.setVisibility(View.INVISIBLE);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            // Every touch is consumed, so this listener alone handles the buttons.
            return true;
        }
    };

    // 진행 표시 콜백 리스너
    iPetroneProgressListener progressListener = null;

    /**
     * Both create and join call onStartProgress on this listener when one is set.
     */
    public void setOnProgressListener(iPetroneProgressListener listener) {
        progressListener = listener;
    }
}
