/*
 * Drives a battle heads-up display: it inflates its layout, then shows HP and TP gauges, a
 * countdown that turns into an elapsed-time clock, fading game messages, floating damage numbers,
 * hit flashes, item and buff icons, and four member slots per team. The integer mStatus is shared
 * by every path and sets what each timer step does. readyForBattle starts a chain of 50 ms polls
 * on timeHandler that measure elapsed time and send a tick to timerHandler about once a second:
 * first the countdown, then battle seconds. Two AsyncTasks offer a second timing path in 100 ms
 * steps. Damage goes through recvDamage into one handler that sets aside a three-second hit
 * window.
 */
package co.kr.welletia.common.view;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.DroneStatus.DroneFlightStatus;
import co.kr.welletia.common.controller.PetroneBattleController;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

import java.util.Random;

/**
 * Its Handlers are created with no Looper argument, so they run on the thread that builds the
 * view, while each task's doInBackground reads mStatus and its own time field off that thread.
 */
public class ViewBattleInfo extends FrameLayout {

	
	ViewBattleGauge hpGauge;
	ViewBattleGauge tpGauge;
	TextView txtTimer;
	TextView txtScore;
	TextView txtMessage;
	ImageView hitBG;
	ImageView hit;
	/**
	 * Holds four slots per team, found in initView; indices 0 to 3 are also passed to initValue.
	 */
	PetroneMemberInfo[] red = new PetroneMemberInfo[4];
	PetroneMemberInfo[] blue = new PetroneMemberInfo[4];
	LinearLayout infoLayout;
	ImageView imageItem;
	ImageView imageRecvItem;
	
	private iPetroneBattleInfoListener listener;
	int nCounter;
	/**
	 * Set to 0 in initView, 1 by readyForBattle, 2 when the battle starts, 3 when HP reaches zero,
	 * and 4 on time over or endBattle; checks such as mStatus < 3 treat 1 and 2 as a live game.
	 */
	private int mStatus = 0;
    
	//타이머 핸들러.
	long prevTime = 0;
	/**
	 * Holds the milliseconds since the last tick and is zeroed on each tick, so the overshoot is
	 * dropped: with polls every 50 ms it first passes 1000 at about 1050 ms, so a tick lasts a
	 * little over a second.
	 */
	long deltaTimer = 0;
	/**
	 * Counts down from 5 during the countdown, then counts battle seconds up from the 0 where the
	 * countdown stopped.
	 */
	int mTimer = 0;
	/**
	 * Carries only the poll runnables, so clearing it stops both counters.
	 */
	private Handler timeHandler = new Handler();        
	/**
	 * Each tick queues behind the poll that sent it on the same looper, so by the time this runs
	 * mTimer already holds that poll's change.
	 */
	private Handler timerHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	
        	// Countdown: the numbers 5 to 1 are shown with a beep, and reaching 0 switches to
        	// battle.
        	if(mStatus == 1){
        		//게임 준비중
        		if(mTimer > 0){
        			txtTimer.setText(String.format("%d",mTimer ));
        			PetroneSoundManager.getInstance().playBattleCount();
        		}else if(mTimer == 0){
        		
    		  		mStatus = 2;
    		  		sendGameMessage("Start");
    		  		
    		  		PetroneSoundManager.getInstance().playBattleStart();
        		}
        	}else if(mStatus == 2){
        		//게임 시작
        		
        		txtTimer.setText(String.format("%02d:%02d", mTimer/60, mTimer%60));
        		
        		if(mTimer == 0){
        			sendGameMessage("");
        		}else{        		
        			// Every tenth battle second refills TP by 5, or by 15 when the gauge maximum
        			// is at least 1000, and skips the refill once the gauge is full.
        			if(mTimer != 0 && (mTimer%10 == 0)){
        				//tp 게이지 회복.
        				if(tpGauge.getCurrent() < tpGauge.getMax()){
        					if(tpGauge.getMax() >= 1000){
        						tpGauge.addValue(15);
        					}else{
        						tpGauge.addValue(5);
        					}
        					
        					if(listener != null){
        						listener.onUpdateTp(tpGauge.getCurrent());
        					}
        				}
        			}
        		}
        		
        		// penalty while landed or disconnected for too long
        		if(DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady ||
        				!DroneController.getInstance().isConnected()){
        			
        			// Here the counter rises once per tick; at 100 it resets and a 50-point
        			// penalty follows, taken from the own gauge while the member list is hidden,
        			// or sent through the controller otherwise.
        			landingCounter++;
        			if(landingCounter >= 100){
        				landingCounter = 0;
    		    		if(infoLayout.getVisibility() != View.VISIBLE){
    		    			recvDamage(-50);
    		    		}else{
    		    			PetroneBattleController.getInstance().onSendDamage(50);
    		    		}        					
        			}        			
        		}else{
        			landingCounter = 0;
        		}

        		// At 300 battle seconds (05:00) the match ends: status 4, a message, a landing
        		// command and 1000 damage sent.
        		if(mTimer >= 300){
                	if(listener != null){
                		listener.onUpdateStatus(4);
                	}
	        		mStatus = 4;
	        		sendGameMessage("Time over");
	        		DroneController.getInstance().sendLanding();
	        		
	        		PetroneBattleController.getInstance().onSendDamage(1000);
                }
        	}        	
        }
    };

    //태스크
    private TaskReadyBattle taskReady = null;
    private TaskBattle taskbattle = null;
    //메세지 핸들러    
    private Handler messageHdr = new Handler(){
        @Override
        public void handleMessage(Message msg) {   
            // The text arrives under the "data" key, the same key sendGameMessage writes.
            String message = msg.getData().getString("data");
            txtMessage.setText(message);
            
            showMessageAnimatiom();
        }
    };
    //데미지 핸들러
    private Handler damageHdr = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	String message = msg.getData().getString("data");
        	txtScore.setText(message);
        	
        	// Resets the label's pose first so each new number replays from the start: it rises
        	// and doubles in size over 100 ms, then after 400 ms fades and shrinks back over 200
        	// ms.
        	txtScore.setTranslationY(20.f);
        	txtScore.setAlpha(1.f);
        	txtScore.setScaleX(1.f);
        	txtScore.setScaleY(1.f);
        	txtScore.animate()
        		.translationY(-10.f)
        		.scaleX(2.f)
        		.scaleY(2.f)
        		.setDuration(100)
        		.setListener(new AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator arg0) { }
					
					@Override
					public void onAnimationRepeat(Animator arg0) { }
					
					@Override
					public void onAnimationEnd(Animator arg0) { 
						txtScore.animate()
        			.alpha(.0f)
        			.translationY(-10.f)
        			.scaleX(1.f)
        			.scaleY(1.f)
	        		.setStartDelay(400)
	        		.setDuration(200)
	        		.setListener(new AnimatorListener() {
								
								@Override
								public void onAnimationStart(Animator arg0) { }
								
								@Override
								public void onAnimationRepeat(Animator arg0) { }
								
								@Override
								public void onAnimationEnd(Animator arg0) { 
								}
								
								@Override
								public void onAnimationCancel(Animator arg0) { }
							})
					.withLayer();
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) { }
				})
				.withLayer();
        }
    };
    
	//put item image
	public void useItem(int itemID){
		// itemID is a drawable resource id; battleHandler hides the icon again 2000 ms later.
		imageItem.setImageResource(itemID);
		imageItem.setVisibility(VISIBLE);
		
		PetroneSoundManager.getInstance().playItemUse();
		battleHandler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				imageItem.setVisibility(INVISIBLE);
			}
		}, 2000);
	}

    public ViewBattleInfo(Context context) {
        super(context);
        // Each constructor ends in initView, so the child views exist before any other method
        // runs.
        initView();
    }
    public ViewBattleInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    public ViewBattleInfo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    
    private void initView() {
    	nCounter = 0;
        // Must run before the lookups below, because the children only exist once the layout is
        // inflated into this frame.
        inflate(getContext(), R.layout.view_battle_info, this);
        hpGauge = (ViewBattleGauge)findViewById(R.id.hud_hp);
        tpGauge = (ViewBattleGauge)findViewById(R.id.hud_tp);
        txtTimer = (TextView)findViewById(R.id.txt_info_left);
        txtScore = (TextView)findViewById(R.id.txt_info_score);        
        txtMessage = (TextView)findViewById(R.id.txt_info_message);
        
        hitBG = (ImageView)findViewById(R.id.battle_hit_bg);
        hit = (ImageView)findViewById(R.id.battle_hit);        
        
        imageItem = (ImageView)findViewById(R.id.battle_useitem);
        imageRecvItem = (ImageView)findViewById(R.id.image_info_right);
        
        hpGauge.setImageID(R.drawable.hud_hp_gauge);
        tpGauge.setImageID(R.drawable.hud_tp_gauge);
        // Both gauges start full at 300; setHPTP replaces these values.
        hpGauge.setMax(300);
        tpGauge.setMax(300);
        hpGauge.updateValue(300);
        tpGauge.updateValue(300);
        
        infoLayout = (LinearLayout)findViewById(R.id.battle_memberlist);
        
        mStatus = 0;
        
        txtScore.setText("");
        // Shows the same 5 that ReadyCounter starts from.
        txtTimer.setText("5");

        red[0] = (PetroneMemberInfo)findViewById(R.id.battle_member_red1);
        red[1] = (PetroneMemberInfo)findViewById(R.id.battle_member_red2);
        red[2] = (PetroneMemberInfo)findViewById(R.id.battle_member_red3);
        red[3] = (PetroneMemberInfo)findViewById(R.id.battle_member_red4);
        blue[0] = (PetroneMemberInfo)findViewById(R.id.battle_member_blue1);
        blue[1] = (PetroneMemberInfo)findViewById(R.id.battle_member_blue2);
        blue[2] = (PetroneMemberInfo)findViewById(R.id.battle_member_blue3);
        blue[3] = (PetroneMemberInfo)findViewById(R.id.battle_member_blue4);
        
        // Red slots take status image 12 and blue slots 11.
        red[0].setImageID(R.drawable.battle_status_12);
        red[1].setImageID(R.drawable.battle_status_12);
        red[2].setImageID(R.drawable.battle_status_12);
        red[3].setImageID(R.drawable.battle_status_12);
        
        blue[0].setImageID(R.drawable.battle_status_11);
        blue[1].setImageID(R.drawable.battle_status_11);
        blue[2].setImageID(R.drawable.battle_status_11);
        blue[3].setImageID(R.drawable.battle_status_11);
		for(int i = 0;i < 4;i++){
			// Passes true for red and false for blue, the slot index, and 300.
			red[i].initValue(true, i, 300);
			blue[i].initValue(false, i, 300);
		}
    }
    
    /**
     * Writes the code unchecked; callers must use the values listed at mStatus.
     */
    public void setStatus(int status){
    	this.mStatus = status;
    }    
    
    /**
     * Each run posts a fresh copy of itself 50 ms later, so the chain lives only while it is
     * re-posted.
     */
    class BattleCounter implements Runnable{
    	public void run(){

    		// prevTime and deltaTimer are shared with ReadyCounter, so taking over from the
    		// countdown keeps the time already counted toward the next tick.
    		if(prevTime == 0){
    			prevTime = System.currentTimeMillis();
    		}else{
    			deltaTimer += System.currentTimeMillis() - prevTime;
    			prevTime = System.currentTimeMillis();
    		}
    		
    		if(deltaTimer > 1000L){
    			deltaTimer = 0L;
    			
    			timerHandler.sendEmptyMessage(0);
    			
    			if(mStatus == 2){
    				mTimer ++;
    			}
    		}
    		
    		// The polls end with the battle (HP gone or ended); readyForBattle starts them anew.
    		if(mStatus < 3){
    			timeHandler.postDelayed(new BattleCounter(), 50);
    		}
    	}
    }
    
    class ReadyCounter implements Runnable{
    	public void run(){
    		
    		if(prevTime == 0){
    			// On the first poll the count is set to 5 and time measuring starts.
    			mTimer = 5;
    			prevTime = System.currentTimeMillis();
    		}else{
    			deltaTimer += System.currentTimeMillis() - prevTime;
    			prevTime = System.currentTimeMillis();
    		}
    		
    		if(deltaTimer > 1000L){
    			deltaTimer = 0L;
    			
    			mTimer --;
    			
    			timerHandler.sendEmptyMessage(0);
    			
    		}
    		
    		// Hands the chain to BattleCounter once timerHandler has moved the status off 1, so
    		// the two counters never poll at the same time.
    		if(mStatus == 1){
    			timeHandler.postDelayed(new ReadyCounter(), 50);
    		}else{
    			timeHandler.postDelayed(new BattleCounter(), 50);
    		}
    		
    		
    	}
    }
    
    public void readyForBattle(){
    	Log.d("PETRONE", "info:::readyForBattle");
    	mStatus = 1;
    	// The first poll runs after 100 ms, and the beep below sounds for the 5 already on screen.
    	timeHandler.postDelayed(new ReadyCounter(), 100);
    	
    	PetroneSoundManager.getInstance().playBattleCount();
    }
    
    //task for start battle game
    class TaskReadyBattle extends AsyncTask<String, Integer, Boolean>{
    	private int time = -1;
    	public void startProgress(int time){
    	    this.time = time;
    	}
    	protected void onPostExecute(Boolean isStop) {
    	    if (isStop) {
    	        time = -1;
    	    }
    	}
    	@Override
    	protected Boolean doInBackground(String... params) {

    	    try {
    	        while (time > 0) {
    	            Thread.sleep(100);
                    time--;
                    publishProgress();
    	        }
    	    } catch (InterruptedException e) {
    	        return false;
    	    }
    	    
    	    publishProgress();
    	    return true;
    	}
    	/**
    	 * Runs on the UI thread after each step; when time is a multiple of 10 it shows whole
    	 * seconds, e.g. 40 shows "4", and at 0 it starts the battle task.
    	 */
    	protected void onProgressUpdate(Integer... value) {
    	    
    		if(mStatus == 1){
    			//프리스타트 대기.
    	    	if(time > 0){
	    	    	if(time % 10 == 0){
	    	    		String message = String.format("%d",  (time/10));
	    	            txtTimer.setText(message);
	    	            
		    		  	PetroneSoundManager.getInstance().playBattleCount();
	    	    	}
    	    	}else{
    	    		mStatus = 2;
    	    		txtTimer.setText("00:00");
    	    		PetroneSoundManager.getInstance().playBattleStart();
    	    		startBattleTask();
    	    	}
    		}else{
    			mStatus = 2;
    		}
    	}
    }
    
    //task for gaming system.
    class TaskBattle extends AsyncTask<String, Integer, Boolean>{
    	private int time = -1;
    	private int tpRecovery = 0;
    	public void startProgress(int time){
    	    this.time = time;
    	}
    	public void endProgress(){
    		// Zeroing time ends the loop at its next check, after which one last update is
    		// published.
    		this.time = 0;
    	}
    	protected void onPostExecute(Boolean isStop) {
    	    if (isStop) {
    	        time = -1;
    	    }
    	}
    	
    	@Override
    	protected Boolean doInBackground(String... params) {

    	    try {
    	        while (time > 0 && mStatus < 3) {
    	            Thread.sleep(100);
                    time--;
                    publishProgress();
    	        }
    	    } catch (InterruptedException e) {
    	        return false;
    	    }
    	    
    	    // This last update lets the time == 0 branch run even when the loop ends early.
    	    publishProgress();
    	    return true;
    	}
    	protected void onProgressUpdate(Integer... value) {
    		
    		if(mStatus == 2){
    			Log.d("PETRONE", "TaskBattle::onProgressUpdate");
    			if(time == 0){
    				sendGameMessage("");
    			}
    			// 2950 is 50 steps, or five seconds, into the battle; it clears the "START!" text.
    			if(time == 2950){
    				txtMessage.setText("");
    			}
    			if(time % 10 == 0){
    			
    				// Turns the steps left into elapsed seconds: time 2990 gives (3000-2990)/10 =
    				// 1, "00:01"; time 2400 gives 60, "01:00".
    				int timeValue = (3000-time)/10;
    				
	    	    	String message = String.format("%02d:%02d", timeValue/60, timeValue%60);
		            txtTimer.setText(message);
		            
		            // On this path TP refills once per whole second, rather than every tenth
		            // second as in timerHandler.
		            if(tpGauge.getCurrent() < tpGauge.getMax()){
    					if(tpGauge.getMax() >= 1000){
    						tpGauge.addValue(15);
    					}else{
    						tpGauge.addValue(5);
    					}
    					
    					if(listener != null){
    						listener.onUpdateTp(tpGauge.getCurrent());
    					}
    				}		            
    	    	}    	    	
    	    	
    	    	// landingCounter is shared with timerHandler and is reset while the drone is
    	    	// connected and not landed.
    	    	if(DroneStatus.getInstance().getFlightStatus() == DroneFlightStatus.DroneFlightStatusReady){
	    			// One step per 100 ms update, so 100 steps take about ten seconds.
	    			landingCounter++;
	    			if(landingCounter >= 100){
	    				landingCounter = 0;
	    				
	    		    		if(infoLayout.getVisibility() != View.VISIBLE){
	    		    			recvDamage(-50);
	    		    		}else{
	    		    			PetroneBattleController.getInstance().onSendDamage(50);
	    		    		}        					
	    			}
    	    	}
    	    	
    	    	if(!DroneController.getInstance().isConnected()){
    	    		// A drone that is both landed and disconnected adds 2 per update, once here
    	    		// and once above.
    	    		landingCounter++;
	    			if(landingCounter >= 100){
	    				landingCounter = 0;
	    		    		if(infoLayout.getVisibility() != View.VISIBLE){
	    		    			recvDamage(-50);
	    		    		}else{
	    		    			PetroneBattleController.getInstance().onSendDamage(50);
	    		    		}
	    		    	}   			
    	    	}else if(DroneStatus.getInstance().getFlightStatus() != DroneFlightStatus.DroneFlightStatusReady){
    	    		// The counter resets only when connected and not landed.
    	    		landingCounter = 0;
    	    	}
    		}
    	}
    }
  
    /**
     * Sets status 2 at once, then builds and runs the task on battleHandler; a new TaskBattle is
     * made each time because an AsyncTask can run only once.
     */
    public void startBattleTask(){
    	Log.d("PETRONE", "info:::startBattleTask");
    	mStatus = 2;
    	
    	/// battle task
    	   battleHandler.post(new Runnable() {
				
				@Override
				public void run() {
					  //start battle task.
					  
					  if(taskbattle != null){
					   try{
					    if(taskbattle.getStatus() == AsyncTask.Status.RUNNING){
					     // cancel(true) interrupts the old task's sleep, so its loop returns
					     // false.
					     taskbattle.cancel(true);
					    }else{
					     taskbattle = new TaskBattle();
					    }
					    taskbattle = new TaskBattle();
					   }catch(Exception ex){
					    
					   }
					  }else{
					   taskbattle = new TaskBattle(); 
					  }
					  
					   taskbattle.startProgress(3000);
					   
					   taskbattle.execute("");
				}
			});
    	
	      sendGameMessage("START!");
    }
    
    public void showMessageAnimatiom(){
    	Log.d("PETRONE", "info:::showMessageAnimatiom");
    	// Starting from alpha 0 on each call makes every message fade in over 500 ms, then out
    	// over 500 ms.
    	txtMessage.setAlpha(.0f);
    	txtMessage.animate()
    		.alpha(1.f)
    		.setDuration(500)
    		.setListener(new AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) { }
				@Override
				public void onAnimationRepeat(Animator animation) { }
				@Override
				public void onAnimationEnd(Animator animation) {
					txtMessage.animate()
					.alpha(0.f)
					.setDuration(500)
					.setListener(new AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) { }
						@Override
						public void onAnimationRepeat(Animator animation) { }
						@Override
						public void onAnimationEnd(Animator animation) { }
						@Override
						public void onAnimationCancel(Animator animation) { }
					})
					.withLayer();
				}
				@Override
				public void onAnimationCancel(Animator animation) { }
			})
			.withLayer();
    	txtMessage.postInvalidateOnAnimation();
    }
    
    /**
     * Wraps the text in a Bundle under "data" and posts it to messageHdr, so the label is set on
     * the view's own thread.
     */
    public void sendGameMessage(String message){
        //메세지 핸들러에 보냄.
        Message msgMain = new Message();
        Bundle dataMain = new Bundle();
        dataMain.putString("data", message);
        msgMain.setData(dataMain);
        messageHdr.sendMessage(msgMain);
    }
    
	/**
	 * Zero becomes an empty string that blanks the label; -50 becomes "-50".
	 */
	private void sendDamage(int value){
		Log.d("PETRONE", "info:::sendDamage");
		Message msg = new Message();
        Bundle data = new Bundle();
        
        if(value != 0){
        	data.putString("data",String.format("%d",value ));	
        }else{
        	data.putString("data", "");
        }        
        msg.setData(data);
        damageHdr.sendMessage(msg);
	}
    
  	private void endMessage(){
	    sendGameMessage("Game over");
  	}

	public void startBattle() {
		mStatus = 2;
	}
	
	public void endBattle(){
		mStatus = 4;
	}

	public void addTP(int value) {
		tpGauge.addValue(value);
		// invalidate redraws the gauge with its new value.
		tpGauge.invalidate();
	}
	
	//update HP/TP gauges; negative values lower the maximum
	public void setUpDownHPTP(int hp, int tp) {
		if(hp < 0){
			hpGauge.setMax(hpGauge.getMax() + hp);
		}else{
			hpGauge.addValue(hp);
		}
		hpGauge.invalidate();
		if(tp < 0){
			tpGauge.setMax(tpGauge.getMax() + tp);
		}else{
			tpGauge.addValue(tp);
		}
		tpGauge.invalidate();
	}
	/**
	 * Sets maximum and current together, so both gauges end full; a gauge that is null is skipped.
	 */
	public void setHPTP(int hp, int tp) {
		
		if(hpGauge != null){
			hpGauge.setMax(hp);
			hpGauge.updateValue(hp);
		}
		if(tpGauge != null){
			tpGauge.setMax(tp);
			tpGauge.updateValue(tp);
		}
	}
	
	/**
	 * Holds the penalty steps shared by timerHandler and TaskBattle.
	 */
	int landingCounter = 0;	
	/**
	 * Runs the item-icon hide, the battle-task start and the end of the hit window.
	 */
	final Handler battleHandler = new Handler();
	
	/**
	 * Stays true for 3000 ms after a hit; damage arriving in that time is dropped, and HP does not
	 * change.
	 */
	public boolean isHitAnimation = false;
	Random rnd = new Random();
	
	private Handler recvDamageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Damage travels in msg.what, and negative values lower HP: -50 on a gauge at 300
			// leaves 250.
			int damage = msg.what;
			
			if(isHitAnimation == false){
				isHitAnimation = true;
				
				sendDamage(damage);
				hpGauge.addValue(damage);
				hpGauge.invalidate();
				
				// Vibrates for one second, but only while the game is live.
				if(mStatus < 3){
					Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(1000);
				}
				
				// At zero HP or below: a game-over message, then status 3, which ends the counter
				// polls and the TaskBattle loop, then the listener is told, and a flying drone is
				// told to land or a driving one to stop.
				if(hpGauge.getCurrent() <= 0){
			  		endMessage();
			  		mStatus = 3;
			  		
			  		if(listener != null){
						listener.onUpdateStatus(mStatus);
					}
			  		
			  		if(DroneStatus.getInstance().isFlightMode()){
			    		if(DroneStatus.getInstance().getFlightStatus() == DroneFlightStatus.DroneFlightStatusFlight){
			    			DroneController.getInstance().sendLanding();
			    		}
			    	}else{
			    		DroneController.getInstance().sendDriveStop();
			    	}
				}
				
				hitBG.setAlpha(1.f);
				hit.setAlpha(1.f);
				// Java's % keeps the sign, so each offset is between -9 and 9 pixels, a small
				// random shake.
				hit.setTranslationX(rnd.nextInt() % 10);
				hit.setTranslationY(rnd.nextInt() % 10);
				
				hitBG.animate()
					.alpha(0.f)
					.setDuration(500)
					.setListener(new AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator arg0) { }
						
						@Override
						public void onAnimationRepeat(Animator arg0) { }
						
						@Override
						public void onAnimationEnd(Animator arg0) {
							
						}
						
						@Override
						public void onAnimationCancel(Animator arg0) { }
					})
					.withLayer();
				hit.animate()
					.alpha(0.f)
					.setDuration(300)
					.setListener(new AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator arg0) { }
						
						@Override
						public void onAnimationRepeat(Animator arg0) { }
						
						@Override
						public void onAnimationEnd(Animator arg0) { 
						}
						
						@Override
						public void onAnimationCancel(Animator arg0) { }
					})
					.withLayer();
				// After 3000 ms the window reopens and the damage label is blanked.
				battleHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isHitAnimation = false;
						
						sendDamage(0);
					}
				}, 3000);
			}
		}
	};
	
	public void recvDamage(int damage){
		Log.d("PETRONE", "info:::recvDamage");
		
		// Posting defers the work to recvDamageHandler on the view's looper.
		recvDamageHandler.sendEmptyMessage(damage);
	}
	
	final Handler myinfohandler = new Handler();
	public void onUpdateMyinfo(){
		myinfohandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Only a drop is applied, as the difference: gauge 300 and reported 250 gives
				// recvDamage(-50); a higher reported value is ignored.
				if(hpGauge.getCurrent() > PetroneBattleController.getInstance().myinfo.getHP()){
					recvDamage(PetroneBattleController.getInstance().myinfo.getHP()-hpGauge.getCurrent());
				}
			}
		});
	}
	
	public void offBattleMember(){
		// Hiding the list also turns the long-landing penalty into self-damage instead of a sent
		// attack.
		infoLayout.setVisibility(INVISIBLE);
	}
	
	
	
	public void onUpdateRoominfo(){
		// Refreshes all eight member slots.
		for(int i = 0;i < 4;i++){
			red[i].updatePlayer();
			blue[i].updatePlayer();
		}
		
	}
	
	final Handler buffhandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			// msg.what carries a drawable resource id; the icon fades in over 600 ms, then out
			// over 600 ms.
			imageRecvItem.setImageResource(msg.what);
			imageRecvItem.setAlpha(0.f);
			imageRecvItem.animate()
					.alpha(1.f)
					.setDuration(600)
					.setListener(new AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator arg0) { }
						
						@Override
						public void onAnimationRepeat(Animator arg0) { }
						
						@Override
						public void onAnimationEnd(Animator arg0) { 
							imageRecvItem.animate()
								.alpha(0.f)
								.setDuration(600)
								.setListener(new AnimatorListener() {
									@Override
									public void onAnimationStart(Animator arg0) { }
									@Override
									public void onAnimationRepeat(Animator arg0) { }
									@Override
									public void onAnimationEnd(Animator arg0) { 
										
									}
									@Override
									public void onAnimationCancel(Animator arg0) { }
								})
								.withLayer();
						}
						
						@Override
						public void onAnimationCancel(Animator arg0) { }
					})
					.withLayer();
		}
		
		
	};
	public void onUpdateBuff(int resourceID){
		buffhandler.sendEmptyMessage(resourceID);
	}
	
	public void setPetroneBattleInfoListener(iPetroneBattleInfoListener listener){
		// The listener receives TP values through onUpdateTp and status 3 or 4 through
		// onUpdateStatus.
		this.listener = listener;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The screen is gone: its timer polls stop.
		timeHandler.removeCallbacksAndMessages(null);
	}
}
