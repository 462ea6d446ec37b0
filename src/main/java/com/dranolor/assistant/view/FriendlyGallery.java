/*
 * A Gallery that turns each fling into an animated step to one neighbouring item. When the shared
 * static flag is off, or the step would leave the item range, it returns false and leaves the
 * selection as it is.
 */
package com.dranolor.assistant.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The answer gallery. MainActivity's gesture detector drives its flings, so it flings only while
 * allowProcessFling is set, and a fling moves one answer, to the side its velocity points from.
 */
public class FriendlyGallery extends Gallery {

	public static boolean allowProcessFling = false;

	public FriendlyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A positive velocityX steps back and a negative one steps forward. From position 3 a
		// rightward fling picks 2; from position 0 it gives -1, which the check below rejects.
		int position = getSelectedItemPosition() + (velocityX > 0 ? -1 : 1);
		if (!allowProcessFling || position < 0 || position >= getCount())
			return false;
		setSelection(position, true);
		return true;
	}

	public void publicAwakenScrollBars() {
		awakenScrollBars();
	}
}
