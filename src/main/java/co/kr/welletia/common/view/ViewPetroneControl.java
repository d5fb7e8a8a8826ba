/*
 * Settings panel for the drone that groups flight, drive and camera options into three sub-panels
 * and switches between them with a row of tab buttons. On construction it inflates its layout,
 * attaches touch listeners and loads current values into a SettingControl held in control. Each
 * tap on an option button edits control, updates which button is selected, calls settingListener
 * and raises one of three change flags. SettingController's update methods are called only from
 * onApply, which also sends the axis mode to DroneController, may send a camera resolution request
 * over HTTP on a background task, and then fires changeListener callbacks for the raised flags.
 * onDefaultSettings resets control and refreshes the buttons through the handler.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import co.kr.welletia.common.controller.AddressSetting;
import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.SettingControl;
import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.petrone.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ViewPetroneControl extends ViewPetroneSettingBase
{
	/**
	 * Working set of values that the touch listeners edit and onApply pushes out; it is assigned
	 * in onLoadSettings, which initView calls, so it is non-null once any constructor returns.
	 */
	private SettingControl control;
	
	private Button camera;
	
	private Button flightControlMode1;
	private Button flightControlMode2;
	private Button flightControlMethod1;
	private Button flightControlMethod2;
	private Button flightMode1;
	private Button flightMode2;
	
	private Button driveControlMode1;
	private Button driveControlMode2;
	private Button driveControlMode3;
	private Button driveControlMethod1;
	private Button driveControlMethod2;
	
	private Button cameraHigh;
	private Button cameraMedium;
	private Button cameraLow;
	
	private FrameLayout controlFlight;
	private FrameLayout controlDrive;
	private FrameLayout controlCamera;

    /**
     * cameraChange gates both the HTTP resolution request and changeVideoMode, modeChange gates
     * changeControlMode, and methodChange gates changeControlMethod; touches and onDefaultSettings
     * set them, and nothing in this class clears them, so once raised they stay raised for later
     * onApply calls.
     */
    boolean cameraChange = false;
    boolean modeChange = false;
    boolean methodChange = false;
    
    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds this view,
     * normally the UI thread, so runnables posted here touch the buttons on that thread.
     */
    final Handler handler = new Handler();
    
	protected iPetroneControlListener controlListener;
	
	/**
	 * Target of the callbacks at the end of onApply; when it is null, onApply still stores every
	 * setting but notifies no one.
	 */
	protected iPetroneSettingChangeListener changeListener;
	
	/*****************************************************************************************************************
	 * - 메인 위젯 정의 - START
	 *****************************************************************************************************************/
	public ViewPetroneControl(Context context)
	{
		super(context);
		
		// Every constructor ends in initView, so buttons, listeners and control are ready
		// whichever constructor code or the layout inflater uses.
		initView();
	}
	
	public ViewPetroneControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initView();
	}
	
	public ViewPetroneControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initView();
	}
	/*****************************************************************************************************************
	 * - 메인 위젯 정의 - END
	 *****************************************************************************************************************/
	
	/*****************************************************************************************************************
	 * - UI 설정 - START
	 *****************************************************************************************************************/
	private void initView()
	{
		// Inflating attaches setting_control as children of this view, which is why every
		// findViewById below must come after this call.
		inflate(getContext(), R.layout.setting_control, this);
	
		flight = (Button) findViewById(R.id.settingc_button_flight);
		drive = (Button) findViewById(R.id.settingc_button_drive);
		camera = (Button) findViewById(R.id.settingc_button_camera);
		
		// The three tab buttons share one listener that decides which panel is visible; each
		// panel's option buttons get their own listener further down.
		flight.setOnTouchListener(mTapTouchListener);
		drive.setOnTouchListener(mTapTouchListener);
		camera.setOnTouchListener(mTapTouchListener);

		controlFlight = (FrameLayout) findViewById(R.id.controlPanelFlight);
		controlDrive = (FrameLayout) findViewById(R.id.controlPanelDrive);
		controlCamera = (FrameLayout) findViewById(R.id.controlPanelCamera);
		
		// The flight panel starts visible and the other two hidden, matching the flight tab being
		// marked selected further down.
		controlFlight.setVisibility(View.VISIBLE);
		controlDrive.setVisibility(View.INVISIBLE);
		controlCamera.setVisibility(View.INVISIBLE);

		flightControlMode1 = (Button) findViewById(R.id.settingc_button_flight_mode1);
		flightControlMode2 = (Button) findViewById(R.id.settingc_button_flight_mode2);
		flightControlMethod1 = (Button) findViewById(R.id.settingc_button_flight_motion);
		flightControlMethod2 = (Button) findViewById(R.id.settingc_button_flight_joypad);
		flightMode1 = (Button) findViewById(R.id.settingc_button_flight_absolute);
		flightMode2 = (Button) findViewById(R.id.settingc_button_flight_normal);

		flightControlMode1.setOnTouchListener(mFlightTouchListener);
		flightControlMode2.setOnTouchListener(mFlightTouchListener);
		flightControlMethod1.setOnTouchListener(mFlightTouchListener);
		flightControlMethod2.setOnTouchListener(mFlightTouchListener);
		flightMode1.setOnTouchListener(mFlightTouchListener);
		flightMode2.setOnTouchListener(mFlightTouchListener);
		
		driveControlMode1 = (Button) findViewById(R.id.settingc_button_drive_mode1);
		driveControlMode2 = (Button) findViewById(R.id.settingc_button_drive_mode2);
		driveControlMode3 = (Button) findViewById(R.id.settingc_button_drive_mode3);
		driveControlMethod1 = (Button) findViewById(R.id.settingc_button_drive_motion);
		driveControlMethod2 = (Button) findViewById(R.id.settingc_button_drive_joypad);

		driveControlMode1.setOnTouchListener(mDriveTouchListener);
		driveControlMode2.setOnTouchListener(mDriveTouchListener);
		driveControlMode3.setOnTouchListener(mDriveTouchListener);
		driveControlMethod1.setOnTouchListener(mDriveTouchListener);
		driveControlMethod2.setOnTouchListener(mDriveTouchListener);
		
		cameraHigh = (Button) findViewById(R.id.settingc_button_camera_hd);
		cameraMedium = (Button) findViewById(R.id.settingc_button_camera_sd);
		cameraLow = (Button) findViewById(R.id.settingc_button_camera_vga);

		cameraHigh.setOnTouchListener(mCameraTouchListener);
		cameraMedium.setOnTouchListener(mCameraTouchListener);
		cameraLow.setOnTouchListener(mCameraTouchListener);
		
		flight.setSelected(true);
		controlFlight.setVisibility(View.VISIBLE);

        // Must stay last: it reads control values and sets selection on the option buttons found
        // above, so calling it earlier would hit null button fields.
        onLoadSettings();
	}
	/*****************************************************************************************************************
	 * - UI 설정 - END
	 *****************************************************************************************************************/
	
	public void onDefaultSettings()
	{
		// Values come from SettingControl.init; the buttons are then rebuilt from whatever values
		// it leaves, not from SettingController.
		control.init();
		
        if(settingListener != null)
            settingListener.changeSetting();

        // All three flags are raised so the next onApply sends the camera request (in FPV mode)
        // and fires every change callback, whatever the user actually touched.
        cameraChange = true;
        modeChange = true;
        methodChange = true;
        
        // The button refresh is posted rather than run inline, so it executes later on the
        // handler's thread; its mapping from values to buttons is the same as in onLoadSettings.
        handler.post(new Runnable() 
        {
            public void run() 
            {
                switch(control.flightControlMode)
                {
                    case 0:
                        flightControlMode1.setSelected(true);
                        flightControlMode2.setSelected(false); 
                        
                        break;
                        
                    case 1:
                        flightControlMode1.setSelected(false);
                        flightControlMode2.setSelected(true); 
                        
                        break;
                }
                
                // Method 0 (motion, per the flight listener's comment) disables both mode buttons,
                // and method 1 (joypad) enables them, so the flight control mode can only be
                // picked under method 1.
                switch(control.flightControlMethod)
                {
                    case 0:
                        flightControlMethod1.setSelected(true);
                        flightControlMethod2.setSelected(false); 

                        flightControlMode1.setEnabled(false);
                        flightControlMode2.setEnabled(false);
                        
                        
                        break;
                        
                    case 1:
                        flightControlMethod1.setSelected(false);
                        flightControlMethod2.setSelected(true); 

                        flightControlMode1.setEnabled(true);
                        flightControlMode2.setEnabled(true);
                        
                        break;
                }
                
                switch(control.flightMode)
                {
                    case 0:
                        flightMode1.setSelected(true);
                        flightMode2.setSelected(false); 
                        
                        break;
                        
                    case 1:
                        flightMode1.setSelected(false);
                        flightMode2.setSelected(true); 
                        
                        break;
                }
                
                // A value outside the listed cases matches no branch and leaves the buttons as
                // they were; for example driveControlMode 3 changes no selection.
                switch(control.driveControlMode)
                {
                    case 0:
                        driveControlMode1.setSelected(true);
                        driveControlMode2.setSelected(false); 
                        driveControlMode3.setSelected(false);
                        
                        break;
                        
                    case 1:
                        driveControlMode1.setSelected(false);
                        driveControlMode2.setSelected(true); 
                        driveControlMode3.setSelected(false);
                        
                        break;
                        
                    case 2:
                        driveControlMode1.setSelected(false);
                        driveControlMode2.setSelected(false); 
                        driveControlMode3.setSelected(true);
                        
                        break;
                }
                
                switch(control.driveControlMethod)
                {
                    case 0:
                        driveControlMethod1.setSelected(true);
                        driveControlMethod2.setSelected(false); 
                        
                        break;
                        
                    case 1:
                        driveControlMethod1.setSelected(false);
                        driveControlMethod2.setSelected(true); 
                        
                        break;
                }
               

                switch(control.cameraMode)
                {
                    case 0:
                        cameraHigh.setSelected(true);
                        cameraMedium.setSelected(false);
                        cameraLow.setSelected(false);
                        
                        break;
                        
                    case 1:
                        cameraHigh.setSelected(false);
                        cameraMedium.setSelected(true);
                        cameraLow.setSelected(false);
                        
                        break;
                        
                    case 2:
                        cameraHigh.setSelected(false);
                        cameraMedium.setSelected(false);
                        cameraLow.setSelected(true);
                        
                        break;
                }
            }
        });
	}
	
	public void onLoadSettings()
	{
		// Builds a new SettingControl from the one SettingController returns; the listeners then
		// edit this instance, and SettingController's update methods see the values only when
		// onApply runs. Because the buttons are touched directly here, this must run on the UI
		// thread.
		control = new SettingControl(SettingController.getInstance().getControl());
		
		switch(control.flightControlMode)
		{
			case 0:
				flightControlMode1.setSelected(true);
				flightControlMode2.setSelected(false); 
				
				break;
				
			case 1:
				flightControlMode1.setSelected(false);
				flightControlMode2.setSelected(true); 
				
				break;
		}
		
		// Same rule as in the touch listener: method 0 disables the flight mode buttons and method
		// 1 enables them, so the loaded state matches what taps would produce.
		switch(control.flightControlMethod)
		{
			case 0:
				flightControlMethod1.setSelected(true);
				flightControlMethod2.setSelected(false); 

				flightControlMode1.setEnabled(false);
				flightControlMode2.setEnabled(false);
				
				break;
				
			case 1:
				flightControlMethod1.setSelected(false);
				flightControlMethod2.setSelected(true); 

				flightControlMode1.setEnabled(true);
				flightControlMode2.setEnabled(true);
				
				break;
		}
		
		switch(control.flightMode)
		{
			case 0:
				flightMode1.setSelected(true);
				flightMode2.setSelected(false); 
				
				break;
				
			case 1:
				flightMode1.setSelected(false);
				flightMode2.setSelected(true); 
				
				break;
		}
		
		switch(control.driveControlMode)
		{
			case 0:
				driveControlMode1.setSelected(true);
				driveControlMode2.setSelected(false); 
				driveControlMode3.setSelected(false);
				
				break;
				
			case 1:
				driveControlMode1.setSelected(false);
				driveControlMode2.setSelected(true); 
				driveControlMode3.setSelected(false);
				
				break;
				
			case 2:
				driveControlMode1.setSelected(false);
				driveControlMode2.setSelected(false); 
				driveControlMode3.setSelected(true);
				
				break;
		}
		
		switch(control.driveControlMethod)
		{
			case 0:
				driveControlMethod1.setSelected(true);
				driveControlMethod2.setSelected(false); 
				
				break;
				
			case 1:
				driveControlMethod1.setSelected(false);
				driveControlMethod2.setSelected(true); 
				
				break;
		}
		
		// cameraMode 0, 1 and 2 select the high, medium and low buttons; onApply uses the same
		// numbering to choose the resolution request.
		switch(control.cameraMode)
		{
			case 0:
				cameraHigh.setSelected(true);
				cameraMedium.setSelected(false);
				cameraLow.setSelected(false);
				
				break;
				
			case 1:
				cameraHigh.setSelected(false);
				cameraMedium.setSelected(true);
				cameraLow.setSelected(false);
				
				break;
				
			case 2:
				cameraHigh.setSelected(false);
				cameraMedium.setSelected(false);
				cameraLow.setSelected(true);
				
				break;
		}
	}
	
	/**
	 * AsyncTask that sends one request on a background thread to the address in params[0]
	 * (HttpURLConnection defaults to GET) and logs the response body. Any exception, such as a
	 * malformed address, a failed connection or an error status raised by getInputStream, is
	 * printed and swallowed; it returns null and has no onPostExecute, so the caller never learns
	 * the outcome. As a non-static inner class it keeps a reference to this view while running.
	 */
	public class HttpUtil extends AsyncTask<String, Void, Void> 
	{
	    @Override
	    public Void doInBackground(String... params)
	    {
	    	try 
        	{
        		// Only the first parameter is read; executing with no arguments throws
        		// ArrayIndexOutOfBoundsException, which the catch below absorbs.
        		String url = params[0];
        		URL obj = new URL(url);
        		HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
        		InputStream is = conn.getInputStream();
        		
        		BufferedReader br = new BufferedReader(new InputStreamReader(is));
        		
        		StringBuffer response = new StringBuffer(); 
        		String line;
        		char delimeter = '\r';
        		// readLine strips line endings, so each line is re-joined with a carriage return;
        		// a body of "a\nb\n" is logged as "a\rb\r".
        		while((line = br.readLine()) != null)
        		{
        		    response.append(line);
        		    response.append(delimeter);
        		}
        		
        		br.close();
        		conn.disconnect();
        		
        		Log.v("PETRONE", "HTTPUtil >> "+ response);
	        	
	        } 
	    	catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
	        
	        return null;
	    }
	}
	
	/*****************************************************************************************************************
	 * - 설정 변경 시 적용 - START
	 * 
	 * 주) 모든 값을 한번에 적용.
	 *****************************************************************************************************************/
	public void onApply()
	{
        // The resolution request is sent only when a camera change is flagged and DroneStatus
        // reports FPV mode; otherwise no request goes out, but cameraMode is still stored in
        // SettingController below.
        if (cameraChange && DroneStatus.getInstance().isFPVMode() ) {


            // 1. 카메라 해상도 설정을 http로 펫론에 전송한다. 
            try { 
                // cameraMode 0 picks the largest size, 1 the middle one, and any other value, 2 or
                // out of range such as 5, falls to the smallest. Each address passes through
                // AddressSetting.map before the task starts. execute returns at once, so onApply
                // does not wait for the reply; this try only catches errors raised while building
                // or starting the task, since failures inside doInBackground are handled there.
                if (control.cameraMode == 0)
                {                       
                	new HttpUtil().execute(AddressSetting.map("http://192.168.100.1/server.command?command=set_resol&width=1280&height=720&type=jpeg&pipe=0"));
                }
                else if (control.cameraMode == 1)
                {       
                	new HttpUtil().execute(AddressSetting.map("http://192.168.100.1/server.command?command=set_resol&width=720&height=480&type=jpeg&pipe=0"));
                }
                else
                {               
                	new HttpUtil().execute(AddressSetting.map("http://192.168.100.1/server.command?command=set_resol&width=480&height=320&type=jpeg&pipe=0"));
                }

            } catch( Exception e ) {
                Log.v( "PETRONE", "Resolution setting command!!! " + control.cameraMode + " > " + e.toString());
            }
        
        }

        
        // Sent on every apply regardless of the change flags: true when flightMode is 0, false for
        // any other value.
        DroneController.getInstance().sendPetroneAxis(control.flightMode == 0); // 절대값 TRUE , 정규화 FALSE
		
		// 설정 적용
        SettingController.getInstance().updateFlightControlMode(control.flightControlMode);
        // Every field is pushed each time, changed or not; the flags only decide the camera
        // request and the callbacks.
        SettingController.getInstance().updateFlightControlMethod(control.flightControlMethod);
        SettingController.getInstance().updateFlightMode(control.flightMode);

        SettingController.getInstance().updateDriveControlMode(control.driveControlMode);
        SettingController.getInstance().updateDriveControlMethod(control.driveControlMethod);
        
        
        SettingController.getInstance().updateCameraControlMode(control.cameraMode);

        // Callbacks run after all SettingController updates, so a listener reading from
        // SettingController sees the new values; the order is video, then control mode, then
        // control method.
        if (changeListener != null)
        {
            if( cameraChange )
            {
                changeListener.changeVideoMode();
            }

            if( modeChange )
            {
                changeListener.changeControlMode();
            }

            if( methodChange )
            {
                changeListener.changeControlMethod();
            }
        }
	}
	/*****************************************************************************************************************
	 * - 설정 변경 시 적용 - END
	 *****************************************************************************************************************/
	
	/*****************************************************************************************************************
	 * - UI 버튼 이벤트 정의 - START
	 *****************************************************************************************************************/
	private OnTouchListener mTapTouchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Press sets hover; release clears it and acts only if the release point is still
			// inside the view. Event coordinates are local, so a 120-pixel-wide button released at
			// x = 130 fails the width test and does nothing. Returning true consumes every event,
			// so the Button's own click handling never runs.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// hover 설정
				v.setHovered(true);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// hover 해제
				v.setHovered(false);
				
				// 버튼 좌표 범위 내에서만 버튼 터치 인식
				if (event.getX() >= 0 && event.getY() >= 0 && (event.getX() < v.getRight() - v.getLeft()) && (event.getY() < v.getBottom() - v.getTop()))
				{
					// Exactly one tab is selected and its panel alone is visible; tapping the tab
					// that is already selected changes nothing.
					if (v == flight)
					{
						if (!flight.isSelected())
						{
							// 선택된 버튼 정의
							flight.setSelected(true);
							drive.setSelected(false);
							camera.setSelected(false);
							
							controlFlight.setVisibility(View.VISIBLE);
							controlDrive.setVisibility(View.INVISIBLE);
							controlCamera.setVisibility(View.INVISIBLE);
						}
					}
					else if (v == drive)
					{
						if (!drive.isSelected())
						{
							// 선택된 버튼 정의
							flight.setSelected(false);
							drive.setSelected(true);
							camera.setSelected(false);
							
							controlFlight.setVisibility(View.INVISIBLE);
							controlDrive.setVisibility(View.VISIBLE);
							controlCamera.setVisibility(View.INVISIBLE);
						}
					}
					else if (v == camera)
					{
						if (!camera.isSelected())
						{
							// 선택된 버튼 정의
							flight.setSelected(false);
							drive.setSelected(false);
							camera.setSelected(true);
							
							controlFlight.setVisibility(View.INVISIBLE);
							controlDrive.setVisibility(View.INVISIBLE);
							controlCamera.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			
			return true;
		}
	};
	
	private OnTouchListener mFlightTouchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// hover 설정
				v.setHovered(true);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// hover 해제
				v.setHovered(false);
				
				// 버튼 좌표 범위 내에서만 버튼 터치 인식
				if (event.getX() >= 0 && event.getY() >= 0 && (event.getX() < v.getRight() - v.getLeft()) && (event.getY() < v.getBottom() - v.getTop()))
				{
					// Each branch acts only if its button is not already selected, so repeated
					// taps neither call settingListener nor raise a flag. A taken branch writes
					// the value into control, notifies settingListener, updates the pair's
					// selection and raises modeChange.
					if (v == flightControlMode1)
					{
						if (!flightControlMode1.isSelected())
						{
							// 조종 방법 설정 - 모드 1
							control.flightControlMode = 0;
							
                            if(settingListener != null)
                                 settingListener.changeSetting();
							
							// 선택된 버튼 정의
							flightControlMode1.setSelected(true);
							flightControlMode2.setSelected(false);
							
                            modeChange = true;
						}
					}
					else if (v == flightControlMode2)
					{
						if (!flightControlMode2.isSelected())
						{
							// 조종 방법 설정 - 모드 2
							control.flightControlMode = 1;
							
                            if(settingListener != null)
                                 settingListener.changeSetting();
                            
							// 선택된 버튼 정의
							flightControlMode1.setSelected(false);
							flightControlMode2.setSelected(true);
							
                            modeChange = true;
						}
					}
					else if (v == flightControlMethod1)
					{
						// Switching method also enables or disables the mode buttons; Android
						// skips the touch listener for disabled views, so mode taps are ignored
						// while method 0 is chosen.
						if (!flightControlMethod1.isSelected())
						{
                            if(settingListener != null)
                                 settingListener.changeSetting();
                             
							// 조종 설정 - 모션으로 조종하기
							control.flightControlMethod = 0;
							
							// 선택된 버튼 정의
							flightControlMethod1.setSelected(true);
							flightControlMethod2.setSelected(false);
							
							flightControlMode1.setEnabled(false);
							flightControlMode2.setEnabled(false);
							
                            methodChange = true;
						}
					}
					else if (v == flightControlMethod2)
					{
						if (!flightControlMethod2.isSelected())
						{
                            if(settingListener != null)
                                 settingListener.changeSetting();
                        
							// 조종 설정 - 조이패드로 조종하기
							control.flightControlMethod = 1;
							
							// 선택된 버튼 정의
							flightControlMethod1.setSelected(false);
							flightControlMethod2.setSelected(true);
							
							flightControlMode1.setEnabled(true);
							flightControlMode2.setEnabled(true);
							
                            methodChange = true;
						}
					}
                    else if (v == flightMode1)
                    {
                        // flightMode taps raise methodChange, so they lead to changeControlMethod
                        // in onApply; the axis value itself is sent by onApply on every apply
                        // regardless.
                        if (!flightMode1.isSelected())
                        {
                            if(settingListener != null)
                                 settingListener.changeSetting();
                            
                            // 펫론 설정 - 절대값 모드
                            control.flightMode = 0;
                            
                            // 선택된 버튼 정의
                            flightMode1.setSelected(true);
                            flightMode2.setSelected(false);
                            
                            methodChange = true;
                        }
                    }
                    else if (v == flightMode2)
                    {
                        if ( ! flightMode2.isSelected())
                        {
                            if(settingListener != null)
                                 settingListener.changeSetting();
                            
                            // 펫론 설정 - 정규화 모드
                            control.flightMode = 1;
                            
                            // 선택된 버튼 정의
                            flightMode1.setSelected(false);
                            flightMode2.setSelected(true);
                            
                            methodChange = true;
                        }
                    }
				}
			}
			
			return true;
		}
	};
	
	private OnTouchListener mDriveTouchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// hover 설정
				v.setHovered(true);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// hover 해제
				v.setHovered(false);
				
				// 버튼 좌표 범위 내에서만 버튼 터치 인식
				if (event.getX() >= 0 && event.getY() >= 0 && (event.getX() < v.getRight() - v.getLeft()) && (event.getY() < v.getBottom() - v.getTop()))
				{
					// Drive mode uses three mutually exclusive buttons mapped to 0, 1 and 2 and
					// raises modeChange; unlike flight, drive method changes enable or disable
					// nothing.
					if (v == driveControlMode1)
					{
						if (!driveControlMode1.isSelected())
						{
							if(settingListener != null)
								settingListener.changeSetting();
							
							// 조종 방법 설정 - 모드 1
							control.driveControlMode = 0;
							
							// 선택된 버튼 정의
							driveControlMode1.setSelected(true);
							driveControlMode2.setSelected(false);
							driveControlMode3.setSelected(false);
							
                            modeChange = true;
						}
					}
					else if (v == driveControlMode2)
					{
						if (!driveControlMode2.isSelected())
						{
                            if(settingListener != null)
                                 settingListener.changeSetting();
                        
							// 조종 방법 설정 - 모드 2
							control.driveControlMode = 1;
							
							// 선택된 버튼 정의
							driveControlMode1.setSelected(false);
							driveControlMode2.setSelected(true);
							driveControlMode3.setSelected(false);
							
                            modeChange = true;
						}
					}
					else if (v == driveControlMode3)
					{
						if (!driveControlMode3.isSelected())
						{
                            if(settingListener != null)
                                 settingListener.changeSetting();
                        
							// 조종 방법 설정 - 모드 3
							control.driveControlMode = 2;
							
							// 선택된 버튼 정의
							driveControlMode1.setSelected(false);
							driveControlMode2.setSelected(false);
							driveControlMode3.setSelected(true);
							
                            modeChange = true;
						}
					}
					else if (v == driveControlMethod1)
					{
						// Drive method buttons map to 0 and 1 and raise methodChange, the same
						// flag the flight method and flight mode buttons use.
						if (!driveControlMethod1.isSelected())
						{
                            if(settingListener != null)
                                 settingListener.changeSetting();
                        
							// 조종 설정 - 모션으로 조종하기
							control.driveControlMethod = 0;
							
							// 선택된 버튼 정의
							driveControlMethod1.setSelected(true);
							driveControlMethod2.setSelected(false);
							
                            methodChange = true;
						}
					}
					else if (v == driveControlMethod2)
					{
						if (!driveControlMethod2.isSelected())
						{
                            if(settingListener != null)
                                 settingListener.changeSetting();
                        
							// 조종 설정 - 조이패드로 조종하기
							control.driveControlMethod = 1;
							
							// 선택된 버튼 정의
							driveControlMethod1.setSelected(false);
							driveControlMethod2.setSelected(true);
							
                            methodChange = true;
						}
					}
				}
			}
			
			return true;
		}
	};
	
    private OnTouchListener mCameraTouchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                    // hover 설정
                    v.setHovered(true);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                    // hover 해제
                    v.setHovered(false);
                    
                    // 버튼 좌표 범위 내에서만 버튼 터치 인식
                    if (event.getX() >= 0 && event.getY() >= 0 && (event.getX() < v.getRight() - v.getLeft()) && (event.getY() < v.getBottom() - v.getTop()))
                    {
                            // Camera buttons map to 0, 1 and 2 and raise cameraChange, which in
                            // onApply gates both the HTTP resolution request and changeVideoMode.
                            if (v == cameraHigh)
                            {
                                    if (!cameraHigh.isSelected())
                                    {
                                        if(settingListener != null)
                                             settingListener.changeSetting();
                                    
                                        // 카메라 해상도 설정 - HD
                                        control.cameraMode = 0;
                                        
                                        // 선택된 버튼 정의
                                        cameraHigh.setSelected(true);
                                        cameraMedium.setSelected(false);
                                        cameraLow.setSelected(false);
                                        
                                        cameraChange = true;
                                    }
                            }
                            else if (v == cameraMedium)
                            {
                                    if (!cameraMedium.isSelected())
                                    {
                                        if(settingListener != null)
                                             settingListener.changeSetting();
                                    
                                        // 카메라 해상도 설정 - SD
                                        control.cameraMode = 1;
                                        
                                        // 선택된 버튼 정의
                                        cameraHigh.setSelected(false);
                                        cameraMedium.setSelected(true);
                                        cameraLow.setSelected(false);
                                        
                                        cameraChange = true;
                                    }
                            }
                            else if (v == cameraLow)
                            {
                                    if (!cameraLow.isSelected())
                                    {
                                        if(settingListener != null)
                                             settingListener.changeSetting();
                                    
                                        // 카메라 해상도 설정 - VGA
                                        control.cameraMode = 2;
                                        
                                        // 선택된 버튼 정의
                                        cameraHigh.setSelected(false);
                                        cameraMedium.setSelected(false);
                                        cameraLow.setSelected(true);
                                        
                                        cameraChange = true;
                                    }
                            }
                    }
            }
            
            return true;
        }
    };
	/*****************************************************************************************************************
	 * - UI 버튼 이벤트 정의 - END
	 *****************************************************************************************************************/
	
	/*****************************************************************************************************************
	 * - 조종기 이벤트 정의 - START
	 *****************************************************************************************************************/
	public void setPetroneControlListener(iPetroneControlListener listener)
	{
		// Replaces any previously set listener; passing null clears it.
		controlListener = listener;
	}
	/*****************************************************************************************************************
	 * - 조종기 이벤트 정의 - END
	 *****************************************************************************************************************/
	
    public void setPetroneSettingChangeListener(iPetroneSettingChangeListener listener)
    {
        // Replaces the receiver of onApply's change callbacks; passing null stops those
        // notifications without affecting what onApply stores.
        changeListener = listener;
    }
    

}
