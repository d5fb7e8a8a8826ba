/*
 * Shows online profile stats (nickname, level, experience, win/lose/draw, online flight and drive
 * time) and the firmware version with an update button. The stats are filled once at construction
 * from DroneStatus. The firmware line is refreshed about once a second: a Runnable posted on one
 * Handler sends an empty message to a second Handler, which rewrites the version text and the
 * button's visibility from the connection state. The Runnable keeps reposting itself until onClose
 * sets isDestroy. A release inside the update button plays a menu sound and calls the registered
 * listener's checkFirmware.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

public class ViewPetroneMyInfoOnline extends FrameLayout
{
	TextView textFirmwareVersion;
	Button btnUpdateVersion;

	TextView textNickName;
	TextView textLevel;
	TextView textExp;
	TextView textBattleRecord;
	TextView textFightTime;
	TextView textDriveTime;
	
	/**
	 * Both handlers use the no-argument constructor, so they post to the Looper of the thread that
	 * builds the view; handler schedules the ticks and handlerUI applies them.
	 */
	Handler handler = new Handler();
	/**
	 * When connected it shows "main.sub" without padding, for example 1 and 12 give "1.12";
	 * otherwise it shows "Disconnected" and hides the button with INVISIBLE, so the button keeps
	 * its layout space.
	 */
	Handler handlerUI = new Handler() {
		public void handleMessage(Message msg) {
			if (DroneController.getInstance().isConnected()) {
				textFirmwareVersion.setText(String.format("%d.%d", DroneStatus.getInstance().mainVersion, DroneStatus.getInstance().subVersion));
				btnUpdateVersion.setVisibility(View.VISIBLE);
			} else {
				textFirmwareVersion.setText("Disconnected");
				btnUpdateVersion.setVisibility(View.INVISIBLE);
			}
			textFirmwareVersion.invalidate();
		}
	};
	
	/**
	 * The flag is read only when a tick runs, after its message is sent, so one more refresh can
	 * follow onClose.
	 */
	boolean isDestroy = false;
	
	public ViewPetroneMyInfoOnline(Context context) {
		super(context);
		initView();
	}

	public ViewPetroneMyInfoOnline(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
    public ViewPetroneMyInfoOnline(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		initView();
    }
    
	private void initView()
	{
		inflate(getContext(), R.layout.my_info_online, this);
	
		textFirmwareVersion = (TextView)findViewById(R.id.text_firmware_ver);
		
		btnUpdateVersion = (Button)findViewById(R.id.btn_update_ver);
		btnUpdateVersion.setOnTouchListener(mButtonTouchListener);
		
		textNickName = (TextView)findViewById(R.id.text_nickname);
		textLevel = (TextView)findViewById(R.id.text_level);
		textExp = (TextView)findViewById(R.id.text_exp);
		textBattleRecord = (TextView)findViewById(R.id.text_record);
		textFightTime = (TextView)findViewById(R.id.text_fight_time);
		textDriveTime = (TextView)findViewById(R.id.text_drive_time);
		
		// This branch matches handlerUI, so the text is correct before the first tick one second
		// later.
		if (DroneController.getInstance().isConnected()) {
			textFirmwareVersion.setText(String.format("%d.%d", DroneStatus.getInstance().mainVersion, DroneStatus.getInstance().subVersion));
			btnUpdateVersion.setVisibility(View.VISIBLE);
		} else {
			textFirmwareVersion.setText("Disconnected");
			btnUpdateVersion.setVisibility(View.INVISIBLE);
		}
		
		
		textNickName.setText(DroneStatus.getInstance().nickname);
		textLevel.setText(Integer.toString(DroneStatus.getInstance().level));
		textExp.setText(Integer.toString(DroneStatus.getInstance().exp));
		int hours = (int)(DroneStatus.getInstance().onlineFlightTime / 3600);
		int mins = (int)((DroneStatus.getInstance().onlineFlightTime % 3600) / 60);
		int secs = (int)(DroneStatus.getInstance().onlineFlightTime % 60);
		textFightTime.setText(String.format("%02dh %02dm %02ds", hours, mins, secs));
		
		hours = (int)(DroneStatus.getInstance().onlineDriveTime / 3600);
		mins = (int)((DroneStatus.getInstance().onlineDriveTime % 3600) / 60);
		secs = (int)(DroneStatus.getInstance().onlineDriveTime % 60);
		textDriveTime.setText(String.format("%02dh %02dm %02ds", hours, mins, secs));
		// For example 3 wins, 1 loss and 0 draws show as "3Win 1Lose 0Draw".
		textBattleRecord.setText(String.format("%dWin %dLose %dDraw", DroneStatus.getInstance().battleWin, DroneStatus.getInstance().battleLose, DroneStatus.getInstance().battleDraw));
		
		// This starts the loop; each later tick is scheduled from inside TaskOnlineUpdate.
		handler.postDelayed(new TaskOnlineUpdate(), 1000);
	}
	
	/**
	 * This does not remove the posted task; it only stops the next tick from scheduling another
	 * one.
	 */
	public void onClose()
	{
		isDestroy = true;
	}
	
	/**
	 * While the loop is running, the next tick overwrites this text within a second.
	 */
	public void setFirmwareVersion(String version) {
		textFirmwareVersion.setText(version);
	}
	
	public void setBtnUpdateListener(OnClickListener onClickListener) {
		btnUpdateVersion.setOnClickListener(onClickListener);
	}
	
	public void setNickname(String nickname) {
		textNickName.setText(nickname);
	}
	
	public void setLevel(String level) {
		textLevel.setText(level);
	}
	
	public void setExp(String exp) {
		textExp.setText(exp);
	}
	
	public void setBattleRecord(String record) {
		textBattleRecord.setText(record);
	}
	
	public void setFightTime(String time) {
		textFightTime.setText(time);
	}
	
	public void setDriveTime(String time) {
		textDriveTime.setText(time);
	}
	
	/**
	 * Each run posts a new instance rather than reusing this one, and the loop runs only while
	 * isDestroy is false.
	 */
	class TaskOnlineUpdate implements Runnable
	{
		public void run()
		{
			handlerUI.sendEmptyMessage(0);
			
			if (isDestroy == false) handler.postDelayed(new TaskOnlineUpdate(), 1000);
		}
	}
	
	/**
	 * ACTION_DOWN sets the hovered state to give a pressed look, and ACTION_UP clears it; the
	 * listener returns true for every event, so it consumes the whole gesture.
	 */
	public OnTouchListener mButtonTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (v == null) return true;
			int evt = event.getAction();
			
			if (evt == MotionEvent.ACTION_DOWN) {
				v.setHovered(true);
			}
			else if (evt == MotionEvent.ACTION_UP) {
				v.setHovered(false);
				// 버튼 영역 밖에서 손을 뗀 경우는 무시
				if (event.getX() < 0 || event.getY() < 0 || event.getX() >= (v.getRight() - v.getLeft()) || event.getY() >= (v.getBottom() - v.getTop())) {
				} else {
					// Coordinates are relative to the view; a release outside it is ignored.
					PetroneSoundManager.getInstance().playMenu();

					switch (v.getId())
					{
						// With no listener registered, only the sound plays.
						case R.id.btn_update_ver:
							if (listener != null) listener.checkFirmware();

							break;
					}
				}
				return true;
			}
			return true;
		}
	};
	
	/***************** listener *****************/
	
	protected iPetroneMyInfoListener listener;
	
	/**
	 * A single listener is kept, and each call replaces the previous one.
	 */
	public void setPetroneMyInfoListener(iPetroneMyInfoListener l) {
		listener = l;
	}
}
