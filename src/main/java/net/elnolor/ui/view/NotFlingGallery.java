/*
 * A Gallery whose onFling returns false, so the fling velocity never scrolls it further after a
 * drag ends.
 */
package net.elnolor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class NotFlingGallery extends Gallery {
	public NotFlingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

}
