/*
 * Shows one character card: a text view with the character image above its name, plus four label
 * and value pairs for attack, defense, TP and HP. setCharacter stores both the normal and the
 * selected image, and setSelected switches between them while recolouring all nine text views. If
 * setSelected runs before setCharacter, both stored drawables are null and the card shows no
 * image.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.kr.welletia.petrone.R;

public class ViewPetroneCharacter extends FrameLayout {

	TextView btnCharacter;

	TextView labelAttack;
	TextView textAttack;

	TextView labelDefense;
	TextView textDefense;

	TextView labelTP;
	TextView textTP;

	TextView labelHP;
	TextView textHP;

	/**
	 * Both images are kept so setSelected can swap them without the caller passing them again.
	 */
	Drawable character;
	Drawable selectedCharacter;

	public ViewPetroneCharacter(Context context) {
		super(context);
		initView();
	}

	public ViewPetroneCharacter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ViewPetroneCharacter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView(){
		inflate(getContext(), R.layout.character, this);

		btnCharacter = (TextView) findViewById(R.id.character);

		labelAttack = (TextView) findViewById(R.id.label_attack);
		textAttack = (TextView) findViewById(R.id.text_attack);

		labelDefense = (TextView) findViewById(R.id.label_defense);
		textDefense = (TextView) findViewById(R.id.text_defense);

		labelTP = (TextView) findViewById(R.id.label_tp);
		textTP = (TextView) findViewById(R.id.text_tp);

		labelHP = (TextView) findViewById(R.id.label_hp);
		textHP = (TextView) findViewById(R.id.text_hp);
	}

	/**
	 * Sets only the top drawable and the name; the text colour is left as it is until setSelected
	 * runs.
	 */
	public void setCharacter(Drawable character, Drawable selectedCharacter, String characterName){
		this.character = character;
		this.selectedCharacter = selectedCharacter;

		btnCharacter.setCompoundDrawablesWithIntrinsicBounds(null, character, null, null);
		btnCharacter.setText(characterName);
	}

	/**
	 * Values are shown exactly as given, so any formatting is up to the caller.
	 */
	public void setAttack(String attack){
		textAttack.setText(attack);
	}

	public void setDefense(String defense){
		textDefense.setText(defense);
	}

	public void setTP(String tp){
		textTP.setText(tp);
	}

	public void setHP(String hp){
		textHP.setText(hp);
	}

	@Override
	public void setSelected(boolean selected){
		super.setSelected(selected);

		if(selected == true){
			btnCharacter.setCompoundDrawablesWithIntrinsicBounds(null, selectedCharacter, null, null);
			// Selected cards use orange text and unselected cards use cyan.
			setTextColor(Color.parseColor("#F7941E"));
		}
		else {
			btnCharacter.setCompoundDrawablesWithIntrinsicBounds(null, character, null, null);
			setTextColor(Color.parseColor("#00E7FF"));
		}
	}

	/**
	 * Private helper, separate from TextView.setTextColor; applies one colour to the name, the
	 * four labels and the four values.
	 */
	private void setTextColor(int color){
		btnCharacter.setTextColor(color);

		labelAttack.setTextColor(color);
		textAttack.setTextColor(color);

		labelDefense.setTextColor(color);
		textDefense.setTextColor(color);

		labelTP.setTextColor(color);
		textTP.setTextColor(color);

		labelHP.setTextColor(color);
		textHP.setTextColor(color);
	}
}
