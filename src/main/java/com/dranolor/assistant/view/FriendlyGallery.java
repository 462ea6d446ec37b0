package com.dranolor.assistant.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The answer gallery. MainActivity's gesture detector drives its flings, so it flings only while
 * allowProcessFling is set.
 */
public class FriendlyGallery extends Gallery {

	public static boolean allowProcessFling = false;

	public FriendlyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return allowProcessFling && super.onFling(e1, e2, velocityX, velocityY);
	}

	public void publicAwakenScrollBars() {
		awakenScrollBars();
	}
}
