/*
 * Shows two buttons, each tied to a country code, and reports the code of the tapped one to the
 * listener set through the setter. initButton sets the labels, the selection state and the codes,
 * and must run before any tap, or the listener receives null.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import co.kr.welletia.petrone.R;

public class CellLocale extends FrameLayout
{
	Button btnCountry1;
	Button btnCountry2;
	String country1;
	String country2;
	protected iPetroneSelectLocaleListener listener;
	public CellLocale(Context context)
	{
		super(context);
		initView();
	}
	
	public CellLocale(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}
	
	public CellLocale(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}
	
	private void initView()
	{
		inflate(getContext(), R.layout.cell_locale,this);
		
		btnCountry1 = (Button)findViewById(R.id.btn_country_1);
		btnCountry2 = (Button)findViewById(R.id.btn_country_2);
		btnCountry1.setOnTouchListener(mButtonTouchListener);
		btnCountry2.setOnTouchListener(mButtonTouchListener);
	}
	
	public void initButton(String name1, String code1, boolean select1, String name2, String code2, boolean select2)
	{
		btnCountry1.setText(name1);
		btnCountry2.setText(name2);
		btnCountry1.setSelected(select1);
		btnCountry2.setSelected(select2);
		// Codes are stored apart from the labels, so the text shown and the code reported can
		// differ.
		country1 = code1;
		country2 = code2;
	}

	public View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(v != null)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					v.setHovered(true);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					v.setHovered(false);

					// A tap counts only if the finger lifts within the button's bounds, measured
					// in its own coordinates.
					if(event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop()))
					{
						switch(v.getId())
						{
							case R.id.btn_country_1 :
								listener.selectLocale(country1);
								break;
							case R.id.btn_country_2 :
                                listener.selectLocale(country2);
								break;
						}
					}
				}
				else
				{
					// Any other action, such as a move or a cancel, clears hover without
					// selecting.
					v.setHovered(false);
				}
			}
			// Always consumes the event, so no click listener on the buttons would fire.
			return true;
		}
	};
	public void SetPetroneSelectLocaleListener(iPetroneSelectLocaleListener listener) {
		this.listener = listener;
	}
}
