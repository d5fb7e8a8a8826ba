/*
 * Lets the user edit four colors, eye and arm for flight and drive, in a working SettingColor copy
 * read from SettingController. The flight/drive and eye/arm buttons pick which of the four colors
 * the RGB panel shows. Each panel callback writes one channel into that color, marks it changed
 * and sends that part to DroneController at once. onApply passes only the changed colors to the
 * iPetroneColorListener, then sends the arm and eye pair for the drone's current mode after 111
 * ms. onLoadSettings and onDefaultSettings both return the selection to flight eye.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.SettingColor;
import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.petrone.R;

public class ViewPetroneColor extends ViewPetroneSettingBase implements iRGBListener {
	private SettingColor color;

	private ViewPanelRGB rgbPanel;
	private Button eye;
	private Button arm;
	
	/**
	 * Per mode, true when eye was the part last chosen and false for arm, so switching modes
	 * restores that choice. Only the eye/arm buttons and the resets change these.
	 */
	private boolean isFlightEye = true;
	private boolean isDriveEye = true;
	
	/**
	 * Changed flags, one per color: set by the RGB callbacks and by onDefaultSettings, cleared one
	 * by one in onApply and all together in onLoadSettings when it re-reads the stored colors.
	 */
	private boolean isChangedFlightEye = false;
	private boolean isChangedFlightArm = false;
	private boolean isChangedDriveEye = false;
	private boolean isChangedDriveArm = false;
	
	protected iPetroneColorListener colorListener;
	/**
	 * Runs the UI reset posted by onDefaultSettings; built with no looper argument, so it posts to
	 * the looper of the thread that creates this view.
	 */
	final Handler handler = new Handler();
	
	private View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setHovered(true);
				
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setHovered(false);
				
				// Touch coordinates are relative to the button, so a release counts as a press
				// only when x and y lie within its width and height.
				if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())) {
					// Pressing the mode that is already selected does nothing. Otherwise the panel
					// shows that mode's remembered eye or arm color. Both of its colors go to the
					// drone after 111 ms, read from color when the Runnable runs, so channel edits
					// made within that delay are included.
					if (v == flight) {
						if (!flight.isSelected()) {
							flight.setSelected(true);
							drive.setSelected(false);
							
							if (isFlightEye) {
								eye.setSelected(true);
								arm.setSelected(false);
								
								rgbPanel.setPanelTitle(R.string.txt_eye);
								rgbPanel.setRGB(color.flightEye.red, color.flightEye.green, color.flightEye.blue);
							} else {
								eye.setSelected(false);
								arm.setSelected(true);
								
								rgbPanel.setPanelTitle(R.string.txt_arm);
								rgbPanel.setRGB(color.flightArm.red, color.flightArm.green, color.flightArm.blue);
							}
							
							sendDelayHandle.postDelayed(new Runnable() {
								@Override
								public void run() {
									DroneController.getInstance().onSendPetroneColor(color.flightArm.red, color.flightArm.green, color.flightArm.blue,
																							color.flightEye.red, color.flightEye.green, color.flightEye.blue);
								}
							}, 111L);
						}
					} else if (v == drive) {
						if (!drive.isSelected()) {
							flight.setSelected(false);
							drive.setSelected(true);
							
							if (isDriveEye) {
								eye.setSelected(true);
								arm.setSelected(false);
								
								rgbPanel.setPanelTitle(R.string.txt_eye);
								rgbPanel.setRGB(color.driveEye.red, color.driveEye.green, color.driveEye.blue);
							} else {
								eye.setSelected(false);
								arm.setSelected(true);
								
								rgbPanel.setPanelTitle(R.string.txt_arm);
								rgbPanel.setRGB(color.driveArm.red, color.driveArm.green, color.driveArm.blue);
							}
							
							sendDelayHandle.postDelayed(new Runnable() {
								@Override
								public void run() {
									DroneController.getInstance().onSendPetroneColor(color.driveArm.red, color.driveArm.green, color.driveArm.blue,
																							color.driveEye.red, color.driveEye.green, color.driveEye.blue);
								}
							}, 111L);
						}
					} else if (v == eye) {
						// Eye/arm presses store the choice in the flag of whichever mode is
						// selected (drive whenever flight is not) and only refill the panel;
						// unlike a mode switch they send nothing to the drone.
						if (!eye.isSelected()) {
							eye.setSelected(true);
							arm.setSelected(false);
							
							rgbPanel.setPanelTitle(R.string.txt_eye);
							if (!flight.isSelected()) {
								isDriveEye = true;
								rgbPanel.setRGB(color.driveEye.red, color.driveEye.green, color.driveEye.blue);
							} else {
								isFlightEye = true;
								rgbPanel.setRGB(color.flightEye.red, color.flightEye.green, color.flightEye.blue);
							}
						}
					} else if (v == arm) {
						if (!arm.isSelected()) {
							eye.setSelected(false);
							arm.setSelected(true);
							
							rgbPanel.setPanelTitle(R.string.txt_arm);
							if (!flight.isSelected()) {
								isDriveEye = false;
								rgbPanel.setRGB(color.driveArm.red, color.driveArm.green, color.driveArm.blue);
							} else {
								isFlightEye = false;
								rgbPanel.setRGB(color.flightArm.red, color.flightArm.green, color.flightArm.blue);
							}
						}					
					}
				}
			}

			// Returning true for every event means the buttons' own click handling never runs;
			// selection and hover state are driven entirely from this listener.
			return true;
		}
	};
	
	/**
	 * Holds the 111 ms sends from mode switches and onApply; it is only read when a touch or
	 * onApply runs, after construction has finished.
	 */
	Handler sendDelayHandle = new Handler();
	
	public ViewPetroneColor(Context context) {
		super(context);
		
		initView();
	}

	public ViewPetroneColor(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView();
	}
	
	public ViewPetroneColor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView();
	}
	
	/**
	 * Views must be found before onLoadSettings, which fills rgbPanel; at construction color is
	 * still null, so the colors always come from SettingController. The panel listener is attached
	 * last, after that first setRGB.
	 */
	private void initView() {
		inflate(getContext(), R.layout.setting_color, this);

		flight = (Button) findViewById(R.id.settingcl_button_flight);
		drive  = (Button) findViewById(R.id.settingcl_button_drive);
		eye    = (Button) findViewById(R.id.settingcl_button_eye);
		arm    = (Button) findViewById(R.id.settingcl_button_arm);
		rgbPanel = (ViewPanelRGB) findViewById(R.id.colorPanel);
		
		flight.setOnTouchListener(mButtonTouchListener);
		drive.setOnTouchListener(mButtonTouchListener);
		eye.setOnTouchListener(mButtonTouchListener);
		arm.setOnTouchListener(mButtonTouchListener);
	
		flight.setSelected(true);
		drive.setSelected(false);
		eye.setSelected(true);
		arm.setSelected(false);

		onLoadSettings();
		
		rgbPanel.setRGBListener(this);
	}
	
	/**
	 * Resets the working copy to defaults and marks all four colors changed, so the next onApply
	 * passes every one to colorListener. Nothing goes to the drone here, and the panel reset is
	 * posted to run on a later pass of the looper.
	 */
	public void onDefaultSettings() {
		color.init();
		if (settingListener != null) settingListener.changeSetting();
		
		isChangedFlightEye = true;
		isChangedFlightArm = true;
		isChangedDriveEye = true;
		isChangedDriveArm = true;
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				flight.setSelected(true);
				drive.setSelected(false);
				eye.setSelected(true);
				arm.setSelected(false);
				isFlightEye = true;
				
				rgbPanel.setPanelTitle(R.string.txt_eye);
				rgbPanel.setRGB(color.flightEye.red, color.flightEye.green, color.flightEye.blue);
			}
		});
	}

	public void onLoadSettings() {
		if (color != null) {
			if (isChangedFlightEye || isChangedFlightArm || isChangedDriveEye || isChangedDriveArm) {
				isChangedFlightEye = false;
				isChangedFlightArm = false;
				isChangedDriveEye = false;
				isChangedDriveArm = false;
				
				// Re-reading the stored colors drops edits that were never applied. With no flag
				// set, the current copy is kept as it is.
				color = new SettingColor(SettingController.getInstance().getColor());
			}
		} else {
			color = new SettingColor(SettingController.getInstance().getColor());
		}
		
		// Whether or not the copy was replaced, the view always returns to flight eye with that
		// color in the panel.
		flight.setSelected(true);
		drive.setSelected(false);
		eye.setSelected(true);
		arm.setSelected(false);
		isFlightEye = true;
		rgbPanel.setPanelTitle(R.string.txt_eye);
		rgbPanel.setRGB(color.flightEye.red, color.flightEye.green, color.flightEye.blue);
	}

	/**
	 * Each changed color is packed with toInt, passed to colorListener and its flag cleared;
	 * setPetroneColorListener must have been called before this runs with any flag set.
	 */
	public void onApply() {
		if (isChangedFlightEye) {
			isChangedFlightEye = false;
			colorListener.updateFlightEye(color.flightEye.toInt());
		}
		
		if (isChangedFlightArm) {
			isChangedFlightArm = false;
			colorListener.updateFlightArm(color.flightArm.toInt());
		}
		
		if (isChangedDriveEye) {
			isChangedDriveEye = false;
			colorListener.updateDriveEye(color.driveEye.toInt());
		}
		
		if (isChangedDriveArm) {
			isChangedDriveArm = false;
			colorListener.updateDriveArm(color.driveArm.toInt());
		}
		
		// The pair sent follows DroneStatus, not the mode selected in this view, so after editing
		// drive colors while flying the flight colors are what gets sent.
		if (DroneStatus.getInstance().isFlightMode()) {
			sendDelayHandle.postDelayed(new Runnable() {
				@Override
				public void run() {
					DroneController.getInstance().onSendPetroneColor(color.flightArm.red, color.flightArm.green, color.flightArm.blue,
																		color.flightEye.red, color.flightEye.green, color.flightEye.blue);
				}
			}, 111L);
		} else {
			sendDelayHandle.postDelayed(new Runnable() {
				@Override
				public void run() {
					DroneController.getInstance().onSendPetroneColor(color.driveArm.red, color.driveArm.green, color.driveArm.blue,
																		color.driveEye.red, color.driveEye.green, color.driveEye.blue);
				}
			}, 111L);
		}
	}

	/**
	 * The selected mode and its eye/arm flag choose one of four colors. The channel is written,
	 * that color marked changed, settingListener told, and only that part sent with all three
	 * channels. Example: drive selected, isDriveEye false, value 200 gives driveArm.red = 200,
	 * isChangedDriveArm true and onSendPetroneColorArm(200, driveArm.green, driveArm.blue).
	 */
	@Override
	public void onRedChange(int value) {
		if (!flight.isSelected()) {
			if (isDriveEye) {
				if (settingListener != null) settingListener.changeSetting();
				isChangedDriveEye = true;
				
				color.driveEye.red = value;
				
				DroneController.getInstance().onSendPetroneColorEye(color.driveEye.red, color.driveEye.green, color.driveEye.blue);
			} else {
				if (settingListener != null) settingListener.changeSetting();
				isChangedDriveArm = true;
				
				color.driveArm.red = value;
				
				DroneController.getInstance().onSendPetroneColorArm(color.driveArm.red, color.driveArm.green, color.driveArm.blue);
			}
		} else {
			if (isFlightEye) {
				if (settingListener != null) settingListener.changeSetting();
				isChangedFlightEye = true;
				
				color.flightEye.red = value;
				
				DroneController.getInstance().onSendPetroneColorEye(color.flightEye.red, color.flightEye.green, color.flightEye.blue);
			} else {
				if (settingListener != null) settingListener.changeSetting();
				isChangedFlightArm = true;
				
				color.flightArm.red = value;
				
				DroneController.getInstance().onSendPetroneColorArm(color.flightArm.red, color.flightArm.green, color.flightArm.blue);
			}
		}
	}

	/**
	 * Same routing as onRedChange, writing the green channel of the chosen color.
	 */
	@Override
	public void onGreenChange(int value) {
		if (!flight.isSelected()) {
			if (isDriveEye) {
				if (settingListener != null) settingListener.changeSetting();
				isChangedDriveEye = true;
				
				color.driveEye.green = value;
				
				DroneController.getInstance().onSendPetroneColorEye(color.driveEye.red, color.driveEye.green, color.driveEye.blue);
			} else {
				if (settingListener != null) settingListener.changeSetting();
				isChangedDriveArm = true;
				
				color.driveArm.green = value;
				
				DroneController.getInstance().onSendPetroneColorArm(color.driveArm.red, color.driveArm.green, color.driveArm.blue);
			}
		} else {
			if (isFlightEye) {
				if (settingListener != null) settingListener.changeSetting();
				isChangedFlightEye = true;
				
				color.flightEye.green = value;
				
				DroneController.getInstance().onSendPetroneColorEye(color.flightEye.red, color.flightEye.green, color.flightEye.blue);
			} else {
				if (settingListener != null) settingListener.changeSetting();
				isChangedFlightArm = true;
				
				color.flightArm.green = value;
				
				DroneController.getInstance().onSendPetroneColorArm(color.flightArm.red, color.flightArm.green, color.flightArm.blue);
			}
		}

	}

	/**
	 * Same routing as onRedChange, writing the blue channel of the chosen color.
	 */
	@Override
	public void onBlueChange(int value) {
		if (!flight.isSelected()) {
			if (isDriveEye) {
				if (settingListener != null) settingListener.changeSetting();
				isChangedDriveEye = true;
				
				color.driveEye.blue = value;
				
				DroneController.getInstance().onSendPetroneColorEye(color.driveEye.red, color.driveEye.green, color.driveEye.blue);
			} else {
				if (settingListener != null) settingListener.changeSetting();
				isChangedDriveArm = true;
				
				color.driveArm.blue = value;
				
				DroneController.getInstance().onSendPetroneColorArm(color.driveArm.red, color.driveArm.green, color.driveArm.blue);
			}
		} else {
			if (isFlightEye) {
				if (settingListener != null) settingListener.changeSetting();
				isChangedFlightEye = true;
				
				color.flightEye.blue = value;
				
				DroneController.getInstance().onSendPetroneColorEye(color.flightEye.red, color.flightEye.green, color.flightEye.blue);
			} else {
				if (settingListener != null) settingListener.changeSetting();
				isChangedFlightArm = true;
				
				color.flightArm.blue = value;
				
				DroneController.getInstance().onSendPetroneColorArm(color.flightArm.red, color.flightArm.green, color.flightArm.blue);
			}
		}

	}
	
	/**
	 * onApply calls this listener for every changed color, so it has to be set before the first
	 * apply.
	 */
	public void setPetroneColorListener(iPetroneColorListener listener) {
		colorListener = listener;
	}
}
