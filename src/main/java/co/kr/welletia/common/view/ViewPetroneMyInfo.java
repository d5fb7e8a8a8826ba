/*
 * Builds the my-info screen by inflating a layout that holds an online-info child and a mode-info
 * child, and passes each setter's text on to one of them. On creation it asks the drone controller
 * for the firmware version. When the connection is Bluetooth, it also shows the BLE manager's
 * string as the UDID. It registers itself as the online child's listener, so a release on that
 * child's update button opens a firmware view over this one. Closing first tells the online child
 * to stop its one-second refresh loop, then removes this view from its parent.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.PetroneBleManager;
import co.kr.welletia.petrone.R;

public class ViewPetroneMyInfo extends FrameLayout implements iPetroneMyInfoListener
{
	ViewPetroneMyInfoOnline onlineInfoView;
	ViewPetroneMyInfoMode modeInfoView;

	TextView txtUDID;
	Button btnClose;
	
	public ViewPetroneMyInfo(Context context) {
		super(context);
		initView();
	}

	public ViewPetroneMyInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
    public ViewPetroneMyInfo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		initView();
    }
    
	private void initView()
	{
		// Inflating with this view as root attaches the layout's children here, so the lookups
		// below can find them; it must run before them.
		inflate(getContext(), R.layout.my_info_main, this);
		
		onlineInfoView = (ViewPetroneMyInfoOnline)findViewById(R.id.online_info_view);
		modeInfoView = (ViewPetroneMyInfoMode)findViewById(R.id.mode_info_view);

		txtUDID = (TextView)findViewById(R.id.text_petrone_udid);
		
		btnClose = (Button)findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { onCloseMyInfo(); }
        });

		// This runs only after both children are found, and it routes the online child's
		// update-button release to checkFirmware below.
		onlineInfoView.setPetroneMyInfoListener(this);
		
		// 펌웨어 버전 요청
		DroneController.getInstance().sendPetroneFirmwareVersion();
		
		// UDID 표시 업데이트
		if (DroneController.getInstance().isConnected() && DroneController.getInstance().isBluetooth()) {
			// The UDID text is set only when connected over Bluetooth; otherwise the layout's own
			// text stays.
			txtUDID.setText(PetroneBleManager.getInstance().toString());
		}
	}

	/**
	 * onClose on the child must run before removal so its repeating task stops rescheduling; if
	 * this view has no parent, getParent returns null and removeView throws a
	 * NullPointerException.
	 */
	public void onCloseMyInfo()
	{
		onlineInfoView.onClose();
		
		ViewGroup parent = (ViewGroup)this.getParent();
		parent.removeView(this);
	}

	/**
	 * The listener interface requires this, but it does nothing here.
	 */
	@Override
	public void refleshInfo()
	{
	}

	@Override
	public void checkFirmware() {
		// FrameLayout draws later children on top, so the full-size firmware view covers the info
		// screen until it is removed.
		ViewPetroneFirmware setting = new ViewPetroneFirmware(getContext());
		addView(setting, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void updateFirmware(String mainURL, String subURL)
	{
	}

	/**
	 * The setters from here to the end only pass text on: online stats go to the online child,
	 * per-mode counts and times to the mode child, replacing what the children filled in from
	 * DroneStatus at creation.
	 */
	public void setFirmwareVersion(String firmware) {
		onlineInfoView.setFirmwareVersion(firmware);
	}

	public void setOnUpdateClickListener(OnClickListener onClickListener) {
		onlineInfoView.setBtnUpdateListener(onClickListener);
	}

	public void setNickname(String nickname) {
		onlineInfoView.setNickname(nickname);
	}
	
	public void setLevel(String level) {
		onlineInfoView.setLevel(level);
	}
	
	public void setExp(String exp) {
		onlineInfoView.setExp(exp);
	}
	
	public void setBattleRecord(String record) {
		onlineInfoView.setBattleRecord(record);
	}
	
	public void setOnlineFightTime(String time) {
		onlineInfoView.setFightTime(time);
	}
	
	public void setOnlineDriveTime(String time) {
		onlineInfoView.setDriveTime(time);
	}

	public void setTakeOffNum(String text_take_off_num) {
		modeInfoView.setTakeOffNum(text_take_off_num);
	}
	
	public void setLandingNum(String num) {
		modeInfoView.setLandingNum(num);
	}
	
	public void setFightCrashNum(String text_crash_num) {
		modeInfoView.setFightCrashNum(text_crash_num);
	}
	
	public void setTotalFightTime(String text_total_fight_time) {
		modeInfoView.setTotalFightTime(text_total_fight_time);
	}
	
	public void setDriveCrashNum(String num) {
		modeInfoView.setDriveCrashNum(num);
	}
	
	public void setTotalDriveTime(String text_total_drive_time) {
		modeInfoView.setTotalDriveTime(text_total_drive_time);
	}

}
