/*
 * A battle member panel that shows a player's nickname and an HP gauge cropped horizontally to the
 * current share of the maximum. addValue, updateValue and updatePlayer set values on the caller's
 * thread and post the drawing to a Handler bound to the thread that created the view. setImageID
 * has to come before initValue, since initValue shows that resource. The team and index passed to
 * initValue decide which player updatePlayer fetches.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.kr.welletia.common.controller.PetroneBattleController;
import co.kr.welletia.petrone.R;

/**
 * 펫론 배틀 정보 뷰
 *
 */
public class PetroneMemberInfo extends FrameLayout
{
	TextView txtNickname;
	ImageView gaugeImage;

	/**
	 * Drawable of the full-width gauge; updateUI crops it.
	 */
	int resourceID;
	int mMax, mCurrent;
	boolean isRed = false;
    /**
     * Stays -1 until initValue sets the player's position in the team.
     */
    int mIndex = -1;
	private BattlePlayer mPlayer;

	final Handler updatehandler = new Handler();

	public PetroneMemberInfo(Context context)
	{
		super(context);
		initView();
	}
	
	public PetroneMemberInfo(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public PetroneMemberInfo(Context context,
                             AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * 펫론 배틀 정보 뷰 초기화
	 */
	private void initView()
	{
		inflate(getContext(), R.layout.petrone_battle_member, this);

		this.txtNickname = (TextView)findViewById(R.id.battle_member_name);
		this.gaugeImage = (ImageView)findViewById(R.id.battle_member_hp);
	}

	/**
	 * 팀, 순번, 최대값 초기화
	 */
	public void initValue(boolean isRed, int index, int maxHP)
	{
        this.mIndex = index;
		this.isRed = isRed;
		this.mMax = maxHP;
		this.gaugeImage.setImageResource(this.resourceID);
	}

	/**
	 * 이미지 리소스 아이디 설정
	 */
	public void setImageID( int resID )
	{
		this.resourceID = resID;
	}

	/**
	 * 최대값 설정
	 */
	public void setMax(int value) {
		this.mMax = value;
	}

	/**
	 * 값 더하기
	 */
	public void addValue(int value)
	{
		// Clamped into 0..mMax: with mMax 100 and mCurrent 90, adding 30 stores 100, and adding
		// -120 stores 0.
		this.mCurrent = Math.max(0, Math.min(this.mMax, this.mCurrent + value));
		this.updatehandler.post(new Runnable() {
			@Override
			public void run() {
				updateUI();

			}
		});
	}
	
	/**
	 * UI 업데이트
	 */
	public void updateUI()
	{
		if (this.mCurrent > 0) {
			float percent = ((float)this.mCurrent / (float)this.mMax);
			Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), resourceID);
			// The resource is decoded anew and cropped from the left: 40 of 100 HP on a 250-pixel
			// bitmap keeps 100 pixels. A crop that truncates to 0 pixels hides the gauge instead,
			// because createBitmap needs a positive width.
			if (mBitmap != null && (int)((float)mBitmap.getWidth() * percent) > 0) {
				mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, (int)((float)mBitmap.getWidth() * percent), mBitmap.getHeight());
				gaugeImage.setImageBitmap(mBitmap);
				if ( gaugeImage.getVisibility() != View.VISIBLE)
					gaugeImage.setVisibility(View.VISIBLE);
			}
			else {
                gaugeImage.setVisibility(View.INVISIBLE);
            }
		}
		else {
            // Zero HP hides the gauge rather than drawing an empty crop.
            gaugeImage.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * 값 업데이트
	 */
	public void updateValue(int value)
	{
		this.mCurrent = Math.max(0, Math.min(this.mMax, value));
		this.updatehandler.post(new Runnable() {
			@Override
			public void run() {
				updateUI();

			}
		});
	}

	/**
	 * 선수 정보 갱신
	 */
	public void updatePlayer()
	{
		// The player is fetched on the caller's thread, and the views change on the handler. A
		// null player or a UID of 0 or less hides the whole view; a valid one shows it again.
		this.mPlayer = PetroneBattleController.getInstance().getPlayerWithIndex(isRed, mIndex);
		updatehandler.post(new Runnable() {
			@Override
			public void run() {
                if (mPlayer != null && mPlayer.getUID() > 0) {
                    setVisibility(View.VISIBLE);
                    txtNickname.setText(mPlayer.getNickname());
                    // The player's maximum is adopted before clamping, so a raised maximum doesn't
                    // cut the new HP.
                    if (mMax != mPlayer.getMaxHP()) {
                        setMax(mPlayer.getMaxHP());
                    }
                    mCurrent = Math.max(0, Math.min(mMax, mPlayer.getHP()));
                    updateUI();
                }
                else {
                    setVisibility(View.INVISIBLE);
                }
			}
		});
	}
}
