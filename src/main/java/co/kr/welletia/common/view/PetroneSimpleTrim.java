/*
 * A trim panel with a horizontal roll control and a vertical pitch control, both of which report
 * button steps back here through iPetroneTrimListener. refreshTrim reads the SettingTrim from
 * SettingController. In flight mode it shows flight roll and pitch; otherwise it shows drive
 * left/right and hides pitch. Each step edits that object in place, clamps the value to -100..100,
 * updates the matching control and sends all five trim values to the drone.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.common.controller.SettingTrim;
import co.kr.welletia.petrone.R;

/**
 * 펫론 트림 컨트롤러
 *
 */
public class PetroneSimpleTrim extends FrameLayout implements iPetroneTrimListener {
	ProgressTrim roll;
	ProgressTrimVertical		pitch;

	/**
	 * Null until refreshTrim runs; initView calls refreshTrim, so it is set once construction
	 * finishes.
	 */
	SettingTrim					trim = null;

	public PetroneSimpleTrim(Context context) {
		super(context);
		initView();
	}
	
	public PetroneSimpleTrim(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PetroneSimpleTrim(Context context,
                       AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	private void initView()
	{
		inflate(getContext(), R.layout.petrone_trim, this);
		this.roll = (ProgressTrim)findViewById(R.id.progressTrimRoll);
		this.pitch = (ProgressTrimVertical)findViewById(R.id.progressTrimPitch);
		// Listeners are attached before refreshTrim, so any step that follows lands on a loaded
		// trim.
		this.roll.setPetroneTrimListener(this);
		this.pitch.setPetroneTrimListener(this);

		refreshTrim();
	}
	
	public void refreshTrim()
	{
		trim = SettingController.getInstance().getTrim();
		if(DroneStatus.getInstance().isFlightMode())
		{
			roll.setProgressValue(trim.flightLeftRight);
			pitch.setProgressValue(trim.flightFrontRear);
			pitch.setVisibility(View.VISIBLE);
		}
		else
		{
			roll.setProgressValue(trim.driveLeftRight);
			pitch.setVisibility(View.INVISIBLE);
		}	
	}
	
	/**
	 * Neither trim control in this panel reports up/down steps, so this does nothing.
	 */
	@Override
	public void updateFlightTrimUpDown(int value)
	{
	}

	@Override
	public void updateFlightTrimFrontRear(int value)
	{
		// Pitch steps are ignored outside flight mode, where the pitch control is hidden.
		if (DroneStatus.getInstance().isFlightMode()) {
			trim.flightFrontRear += value;
			// Clamped after adding: at 95 a step of +10 gives 105, which is stored as 100.
			if(trim.flightFrontRear > 100)
				trim.flightFrontRear = 100;
			if(trim.flightFrontRear < -100)
				trim.flightFrontRear = -100;

			pitch.setProgressValue(trim.flightFrontRear);
			DroneController.getInstance().sendTrim(trim.flightUpDown, trim.flightFrontRear, trim.flightLeftRight, trim.flightTurn, trim.driveLeftRight);
		}
	}

	@Override
	public void updateFlightTrimLeftRight(int value)
	{
		// The roll control serves both modes: in flight it adjusts flightLeftRight, and otherwise
		// it adjusts driveLeftRight.
		if(DroneStatus.getInstance().isFlightMode())
		{
			trim.flightLeftRight += value;
			if(trim.flightLeftRight > 100)
				trim.flightLeftRight = 100;
			if(trim.flightLeftRight < -100)
				trim.flightLeftRight = -100;
		
			roll.setProgressValue(trim.flightLeftRight);
		}
		else
		{
			trim.driveLeftRight += value;
			if(trim.driveLeftRight > 100)
				trim.driveLeftRight = 100;
			if(trim.driveLeftRight < -100)
				trim.driveLeftRight = -100;
			
			roll.setProgressValue(trim.driveLeftRight);
		}
			
		// Sent in both modes, always with the full set of flight and drive values.
		DroneController.getInstance().sendTrim(trim.flightUpDown, trim.flightFrontRear, trim.flightLeftRight, trim.flightTurn, trim.driveLeftRight);
	}

	@Override
	public void updateFlightTrimTurn(int value)
	{
	}
	@Override
	public void updateDriveTrimLeftRight(int value) {}

}
