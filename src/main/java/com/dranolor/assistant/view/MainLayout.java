/*
 * Treats a change of this layout's height with unchanged width as the soft keyboard opening or
 * closing, and tells the main activity's UI handler to hide or restore the avatar and mini
 * browser. onSizeChanged stores the new and old sizes in fields and posts a delayed empty message
 * to the layout's own handler, which reads those fields when the message runs. If several size
 * changes arrive within the delay, every pending message reads the most recently stored sizes.
 * mKeyboardOpen keeps the last decided state, so messages are only sent when that state flips.
 */
package com.dranolor.assistant.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import com.dranolor.matt.MainActivity;
import com.dranolor.matt.R;

public class MainLayout extends FrameLayout {
	public final static String TAG=MainLayout.class.getSimpleName();
	
	public boolean mKeyboardOpen = false;
	Context ctx;
	public MainLayout(Context context) {
		super(context);
		ctx=context;
	}
    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
	}
    
    public void setAvatarVisibility(int v)
    {
    	// The container is looked up on every call, so it must be a descendant with id
    	// container_avatar or findViewById returns null and setVisibility throws.
    	ViewGroup mTopContainer=(ViewGroup)findViewById(R.id.container_avatar);
    	mTopContainer.setVisibility(v);
    	requestLayout();
    }
    
    public boolean onKeyPreIme (int keyCode, KeyEvent event){
    	Log.d (TAG, "onKeyPreIme " + keyCode); 
			
		return super.onKeyPreIme(keyCode, event);
	}
    
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		Log.d(TAG, "onCreateInputConnection");
		return super.onCreateInputConnection(outAttrs);
	}
    
    UIHandler mUIHandler=new UIHandler();
    /**
     * Latest sizes from onSizeChanged, written there and read later by UIHandler.
     */
    int mSizeChangedW,mSizeChangedH,mSizeChangedOldW,mSizeChangedOldH;

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.d(TAG,"onSizeChanged "+w+"x"+h+" oldw "+oldw+" oldh "+oldh);
		mSizeChangedW=w;
		mSizeChangedH=h;
		mSizeChangedOldW=oldw;
		mSizeChangedOldH=oldh;
		// Waits 50 ms before deciding, so the handler sees whatever sizes are stored when it runs,
		// not necessarily the ones from this call.
		mUIHandler.sendEmptyMessageDelayed(0, 50);
		super.onSizeChanged(w, h, oldw, oldh);
	}
    
    
	class UIHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// A height-only change is treated as the soft keyboard opening (shrink) or closing (grow)
			if(mSizeChangedW==mSizeChangedOldW && mSizeChangedH!=mSizeChangedOldH)
			{
				boolean bNewState;
				// A shrink means open: a height of 1200 becoming 700 gives true, and 700 becoming
				// 1200 gives false.
				if(mSizeChangedH<mSizeChangedOldH)
				{
					bNewState=true;
				}
				else
					bNewState=false;
				
				// Only a change of state sends anything, so a second resize in the same direction
				// or a repeated message does nothing.
				if(bNewState!=mKeyboardOpen)
				{
					mKeyboardOpen=bNewState;
		        	Handler h=MainActivity.getUIHandler();
		        	if(mKeyboardOpen==false)
		        	{
						// On close the four messages are sent in this order to restore text, mini
						// browser, avatar and back state.
						h.sendEmptyMessage(MainActivity.MSG_SET_TEXT);
						h.sendEmptyMessage(MainActivity.MSG_SHOW_MINI_BROWSER);
		        		h.sendEmptyMessage(MainActivity.MSG_SHOW_AVATAR);
	    				h.sendEmptyMessage(MainActivity.MSG_RESET_BACK);
		        	}
		        	else
		        	{
						h.sendEmptyMessage(MainActivity.MSG_REMOVE_MINI_BROWSER);
		        		h.sendEmptyMessage(MainActivity.MSG_HIDE_AVATAR);
		        		
		        		// Only reached when the height shrank, so the value is negative: 700 −
		        		// 1200 gives −500.
		        		h.sendMessage(Message.obtain(h, MainActivity.MSG_MOVE_BACK,
		        				new Integer(mSizeChangedH-mSizeChangedOldH)
		        				));
		        	}
				}
			}
			
			super.handleMessage(msg);
		}
		
	}
}
