/*
 * Shows a direction indicator made of a background image and three arrows, with forward or
 * backward drawables. onStartAnimation swaps the drawables only when the direction changes and
 * starts the arrow cycle only when it is not running. The cycle is three Runnables that post each
 * other every 500 ms, chasing the arrows 2 to 1 to 0 forward or 0 to 1 to 2 backward, with the
 * previous arrow at half alpha. onStopAnimation clears isContinue, so the next pending task does
 * nothing and ends the chain, and hides every image.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import co.kr.welletia.petrone.R;

public class ViewPetroneDirection extends FrameLayout {
	private ImageView imageBG;
	private ImageView imageArrows[] = new ImageView[3];
	
	/**
	 * Every image change and the whole task chain run through this handler, so they are applied
	 * one after another in posting order.
	 */
	Handler handler = new Handler();
	/**
	 * True while the arrow cycle runs; each task checks it first and stops the chain once it is
	 * false.
	 */
	boolean isContinue = false;
	/**
	 * Starts true, so a first onStartAnimation(true) swaps no drawable and keeps the images the
	 * layout set.
	 */
	boolean isForward = true;
	
	public ViewPetroneDirection(Context context) {
		super(context);
		initView();
	}

	public ViewPetroneDirection(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView();
	}
	
	public ViewPetroneDirection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView();
	}
	
	private void initView() {
		inflate(getContext(), R.layout.petrone_direction, this);
		
		imageBG = (ImageView) findViewById(R.id.followme_bg);
		imageArrows[0] = (ImageView) findViewById(R.id.followme_01);
		imageArrows[1] = (ImageView) findViewById(R.id.followme_02);
		imageArrows[2] = (ImageView) findViewById(R.id.followme_03);
	}
	
	public void onStartAnimation(boolean value) {
		if (isForward != value) {
			isForward = value;
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (isForward) {
						imageBG.setImageResource(R.drawable.followme_forward_bg);
						
						imageArrows[0].setImageResource(R.drawable.followme_forward01);
						imageArrows[1].setImageResource(R.drawable.followme_forward02);
						imageArrows[2].setImageResource(R.drawable.followme_forward03);
					} else {
						imageBG.setImageResource(R.drawable.followme_backward_bg);
						
						imageArrows[0].setImageResource(R.drawable.followme_backward01);
						imageArrows[1].setImageResource(R.drawable.followme_backward02);
						imageArrows[2].setImageResource(R.drawable.followme_backward03);
					}
					
					imageBG.setVisibility(View.VISIBLE);
					imageArrows[0].setVisibility(View.INVISIBLE);
					imageArrows[1].setVisibility(View.INVISIBLE);
					imageArrows[2].setVisibility(View.INVISIBLE);
					
					imageBG.invalidate();
					imageArrows[0].invalidate();
					imageArrows[1].invalidate();
					imageArrows[2].invalidate();
				}
			});
		}
		
		if (!isContinue) {
			isContinue = true;
			
			// The first arrow appears 100 ms after the start; after that each step waits 500 ms.
			handler.postDelayed(new FollowmeTask1(), 100);
		}
	}
	
	/**
	 * Does nothing when the cycle is not running. The hiding is posted behind any image swap
	 * already queued, so it runs after that swap.
	 */
	public void onStopAnimation() {
		if (isContinue) {
			isContinue = false;
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					imageArrows[0].setVisibility(View.INVISIBLE);
					imageArrows[1].setVisibility(View.INVISIBLE);
					imageArrows[2].setVisibility(View.INVISIBLE);
					
					imageBG.setVisibility(View.INVISIBLE);
				}
			});
		}
	}
	
	/**
	 * Step one: forward lights arrow 2 alone, backward arrow 0 alone, at full alpha to undo the
	 * dimming left by step three.
	 */
	class FollowmeTask1 implements Runnable {
		@Override
		public void run() {
			if (isContinue) {
				// A stop hid the background, and a start in the same direction swaps no image.
				imageBG.setVisibility(View.VISIBLE);
				if (isForward) {
					imageArrows[2].setAlpha(1.0f);
					imageArrows[2].setVisibility(View.VISIBLE);
					imageArrows[0].setVisibility(View.INVISIBLE);
					imageArrows[1].setVisibility(View.INVISIBLE);
				} else {
					imageArrows[0].setAlpha(1.0f);
					imageArrows[0].setVisibility(View.VISIBLE);
					imageArrows[1].setVisibility(View.INVISIBLE);
					imageArrows[2].setVisibility(View.INVISIBLE);
				}
				
				handler.postDelayed(new FollowmeTask2(), 500);
			}
		}
	}
	
	/**
	 * Step two: arrow 1 lights, and the arrow from step one stays visible at half alpha (2 when
	 * forward, 0 when backward).
	 */
	class FollowmeTask2 implements Runnable {
		@Override
		public void run() {
			if (isContinue) {
				if (isForward) {
					imageArrows[1].setAlpha(1.0f);
					imageArrows[1].setVisibility(View.VISIBLE);
					imageArrows[0].setVisibility(View.INVISIBLE);
					imageArrows[2].setAlpha(0.5f);
				} else {
					imageArrows[1].setAlpha(1.0f);
					imageArrows[1].setVisibility(View.VISIBLE);
					imageArrows[2].setVisibility(View.INVISIBLE);
					imageArrows[0].setAlpha(0.5f);
				}
				
				handler.postDelayed(new FollowmeTask3(), 500);
			}
		}
	}

	/**
	 * Step three: the far arrow lights (0 forward, 2 backward), the step-one arrow is hidden and
	 * arrow 1 dims. Posting step one again closes the loop, one round every 1.5 s.
	 */
	class FollowmeTask3 implements Runnable {
		@Override
		public void run() {
			if (isContinue) {
				if (isForward) {
					imageArrows[0].setAlpha(1.0f);
					imageArrows[0].setVisibility(View.VISIBLE);
					imageArrows[2].setVisibility(View.INVISIBLE);
					imageArrows[1].setAlpha(0.5f);
				} else {
					imageArrows[2].setAlpha(1.0f);
					imageArrows[2].setVisibility(View.VISIBLE);
					imageArrows[0].setVisibility(View.INVISIBLE);
					imageArrows[1].setAlpha(0.5f);
				}
				
				handler.postDelayed(new FollowmeTask1(), 500);
			}
		}
	}
}
