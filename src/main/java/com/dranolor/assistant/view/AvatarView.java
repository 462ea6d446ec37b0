package com.dranolor.assistant.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.dranolor.matt.MainActivity;
import com.dranolor.matt.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows one avatar's emotion frame and, while animated, goes back and forth between neutral and
 * blink using two timers, shared by all avatar views, whose tasks only post messages to the UI handler.
 */
public class AvatarView extends ImageView {
	
	static final String TAG = AvatarView.class.getSimpleName();
	
	/**
	 * Rows are avatars and columns are indexed by the EMOTION_* constants, so column order must
	 * match those constants and AVATAR_TAGS.
	 */
	static final int[][] AVATAR_IDS = new int[][] {
		{
			R.drawable.m1_neutral,
			R.drawable.m1_blink,
			R.drawable.m1_sad,
			R.drawable.m1_happy,
			R.drawable.m1_surprised,
			R.drawable.m1_wink,
		}
	};
	
	public static Integer[] AVATAR_ICON_IDS = new Integer[] { 
		R.drawable.m1_neutral
	};
	
	public static final int EMOTION_NEUTRAL = 0;
	public static final int EMOTION_BLINK = 1;
	public static final int EMOTION_SAD = 2;
	public static final int EMOTION_SMILE = 3;
	public static final int EMOTION_SURPRISED = 4;
	public static final int EMOTION_WINK = 5;
	
	/**
	 * Tags are turned back into indices by position, so each entry must stay at the index of its
	 * EMOTION_* constant.
	 */
	static final String[] AVATAR_TAGS = new String[] {
		"neutral",
		"sleep",
		"sad",
		"happy",
		"surprised",
		"wink",
	};
	
	int avatarId = 0;
	int emotionId = 0;
	
	final int MSG_RESET = 0;
	final int MSG_BLINK = 1;
	
	Random random;
	boolean animationStopped;
	
	static final Timer timerBlink = new Timer();
	static final Timer timerReset = new Timer();
	
	ResetTask resetTask;
	BlinkTask blinkTask; 

	public AvatarView(Context context) {
		super(context);
		random = new Random(SystemClock.uptimeMillis());
		animationStopped = false;
	}
	
	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		random = new Random(SystemClock.uptimeMillis());
		animationStopped = false;
	}
	
	public int getAvatarId() {
		return avatarId;
	}
	
	public int getEmotionId() {
		return emotionId;
	}
	
	/**
	 * Any non-neutral emotion schedules a return to neutral: wink after 500 ms, blink after 300
	 * ms, anything else after 3000 ms. The pending reset is cancelled first so only the latest
	 * emotion's reset fires.
	 */
	public void setAvatar(int avatarId, int emotionId) {
		
		this.avatarId = avatarId;
		this.emotionId = emotionId;
		
		if (resetTask != null)
			resetTask.cancel();
		
		// Removes cancelled tasks from the timer's queue.
		timerReset.purge();
		if (emotionId != EMOTION_NEUTRAL) {
			if (emotionId == EMOTION_WINK) {
				timerReset.schedule(resetTask = new ResetTask(), 500);
			} else if (emotionId == EMOTION_BLINK) {
				timerReset.schedule(resetTask = new ResetTask(), 300);
			} else {
				timerReset.schedule(resetTask = new ResetTask(), 3000);
			}
		}
		
		if (avatarId >= 0 && avatarId < AVATAR_IDS.length)
			this.setImageResource(AVATAR_IDS[avatarId][emotionId]);
		else 
			Log.e(TAG, "Error: try set unknow avatar or emotion");
	}
	
	/**
	 * An unmatched tag leaves num at 0, so it shows neutral.
	 */
	public void setAvatar(int avatar, String emotion) {
		int num = 0;
		for (int i=0; i<AVATAR_TAGS.length; i++) {
			if (AVATAR_TAGS[i].equals(emotion))
				num = i;
		}
		setAvatar(avatar, num);
	}
	
	public synchronized void stopAnimation() {
		animationStopped = true;
		resetTasks();
	}
	
	private void resetTasks() {
		if (resetTask != null)
			resetTask.cancel();
		if (blinkTask != null)
			blinkTask.cancel();
		
		timerBlink.purge();
		timerReset.purge();
	}

	public void startAnimation() {
		animationStopped = false;
        // Neutral schedules no reset task.
        setAvatar(avatarId, EMOTION_NEUTRAL);
        
        // nextInt(3000) yields 0..2999, so the first blink comes 3000..5999 ms after start.
        final int delay = 3000 + Math.abs(random.nextInt(3000));

        // Cancel tasks
        resetTasks();
        
    	// Scheduled after resetTasks so the new blink is not cancelled along with the old ones.
    	timerBlink.schedule(blinkTask = new BlinkTask(), delay);

	}

	/**
	 * Runs on the timer thread and only posts the blink tag (MSG_SET_EMOTION). It does nothing if
	 * another emotion is showing.
	 */
	class BlinkTask extends TimerTask {
		@Override
		public void run() {
			if (emotionId == EMOTION_NEUTRAL) {
				final Handler h = MainActivity.getUIHandler();
				h.sendMessage(Message.obtain(h,
						MainActivity.MSG_SET_EMOTION,
						
						AvatarView.AVATAR_TAGS[AvatarView.EMOTION_BLINK]));
			}
		}
	}
	
	/**
	 * Posts the neutral tag and, unless stopAnimation was called, replaces any pending blink with
	 * the next one, which keeps one cycle going. It holds the view's lock, as stopAnimation does,
	 * so a stop either comes before the check or cancels the blink scheduled here.
	 */
	class ResetTask extends TimerTask {

		@Override
		public void run() {
			final Handler h = MainActivity.getUIHandler();
			h.sendMessage(Message.obtain(h, 
					MainActivity.MSG_SET_EMOTION, 
					AvatarView.AVATAR_TAGS[AvatarView.EMOTION_NEUTRAL]));
			
			synchronized (AvatarView.this) {
        	if (!animationStopped) {        		
        		if (blinkTask != null)
        			blinkTask.cancel();
        		final int delay = 3000 + Math.abs(random.nextInt(3000));
        		timerBlink.schedule(blinkTask = new BlinkTask(), delay);
        		
        	}
			}
		}
		
	}
	
	class UIHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {

			default:
				super.handleMessage(msg);
			}
		}
		
		
	}
}
