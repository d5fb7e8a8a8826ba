/*
 * Shows the drone's per-mode totals: take-offs, landings, flight and drive crash counts, and total
 * flight and drive times. On construction it inflates its layout, looks up six text views and
 * fills them once from the DroneStatus singleton. Nothing refreshes them afterward. Callers can
 * replace any field through the setters, which show the given text exactly as passed, with no
 * formatting.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.petrone.R;

public class ViewPetroneMyInfoMode extends FrameLayout
{
	TextView textTakeOffNum;		// 이륙횟수
	TextView textLandingNum;		// 착륙횟수
	TextView textCrashNum;			// 충돌횟수(비행)
	TextView textTotalFightTime;	// 전체비행시간
	TextView textCrashNumD;			// 충돌횟수(전진)
	TextView textTotalDriveTime;	// 전체전진시간

	public ViewPetroneMyInfoMode(Context context) {
		super(context);
		initView();
	}

	public ViewPetroneMyInfoMode(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
    public ViewPetroneMyInfoMode(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		initView();
    }
    
	private void initView()
	{
		inflate(getContext(), R.layout.my_info_mode, this);
		
		textTakeOffNum = (TextView)findViewById(R.id.text_take_off_num);
		textLandingNum = (TextView)findViewById(R.id.text_landing_num);
		textCrashNum = (TextView)findViewById(R.id.text_crash_num);
		textTotalFightTime = (TextView)findViewById(R.id.text_total_fight_time);

		textCrashNumD = (TextView)findViewById(R.id.text_crash_num_d);
		textTotalDriveTime = (TextView)findViewById(R.id.text_total_drive_time);
		
		//-------------------------
		// update view
		//-------------------------
		
		textTakeOffNum.setText(Integer.toString(DroneStatus.getInstance().flighttakeoff));			// 이륙회수
		textLandingNum.setText(Integer.toString(DroneStatus.getInstance().flightlanding));			// 착륙회수
		textCrashNum.setText(Integer.toString(DroneStatus.getInstance().flightaccident));			// 충돌회수
		textCrashNumD.setText(Integer.toString(DroneStatus.getInstance().driveAccident));			// 충돌회수
		
		// The total is treated as seconds and split into hours, minutes and seconds; for example
		// 3725 gives 3725/3600 = 1, (3725%3600)/60 = 125/60 = 2, 3725%60 = 5, shown as "01h 02m
		// 05s". %02d only pads, so 100 or more hours print with three digits.
		int hours = (int)(DroneStatus.getInstance().flightTime / 3600);
		int min = (int)((DroneStatus.getInstance().flightTime % 3600) / 60);
		int sec = (int)(DroneStatus.getInstance().flightTime % 60);
		textTotalFightTime.setText(String.format("%02dh %02dm %02ds", hours, min, sec));			// 총비행시간
		
		// The variables are reused for drive time with the same split, so 59 seconds shows as "00h
		// 00m 59s".
		hours = (int)(DroneStatus.getInstance().driveTime / 3600);
		min = (int)((DroneStatus.getInstance().driveTime % 3600) / 60);
		sec = (int)(DroneStatus.getInstance().driveTime % 60);
		textTotalDriveTime.setText(String.format("%02dh %02dm %02ds", hours, min, sec));			// 총 전진 시간
	}
	
	/**
	 * The text passed to these setters is not reformatted, so a time must already be in the wanted
	 * form to match the "00h 00m 00s" style set at creation.
	 */
	public void setTakeOffNum(String text)
	{
		textTakeOffNum.setText(text);
	}
	
	public void setLandingNum(String text)
	{
		textLandingNum.setText(text);
	}
	
	public void setFightCrashNum(String text)
	{
		textCrashNum.setText(text);
	}
	
	public void setTotalFightTime(String text)
	{
		textTotalFightTime.setText(text);
	}
	
	public void setDriveCrashNum(String text)
	{
		textCrashNumD.setText(text);
	}
	
	public void setTotalDriveTime(String text)
	{
		textTotalDriveTime.setText(text);
	}
}
