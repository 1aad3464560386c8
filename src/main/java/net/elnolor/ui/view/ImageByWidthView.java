/*
 * Shows one image, scaled through the image matrix to fill the view's width in portrait or its
 * height in landscape, and lets the user scroll it vertically. updateMatrix recomputes the scale
 * and offset whenever the size or the image changes. It also records the scaled height, which the
 * gesture listener uses to clamp scrolling. fitSystemWindows supplies the top inset that serves as
 * the default vertical offset.
 */
package net.elnolor.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import net.elnolor.utils.PROPERTY;

public class ImageByWidthView extends AppCompatImageView {

	private final GestureDetector gestureDetector;
	/**
	 * insetTop is the top inset captured in fitSystemWindows; imageHeight is the scaled image
	 * height from the last updateMatrix.
	 */
	private int insetTop, imageHeight;

	public ImageByWidthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new ImageGestureListener());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size invalidates the old scroll offset, so scrolling restarts at the top before
		// the matrix is rebuilt.
		scrollTo(0, 0);
		updateMatrix();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		setBackgroundColor(Color.WHITE);
		super.setImageBitmap(bm);
		updateMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		setBackgroundColor(Color.BLACK);
		super.setImageResource(resId);
		updateMatrix();
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// With the toolbar shown, the inset is recorded and false is returned so the insets keep
		// propagating to other views; otherwise insetTop keeps its last value.
		if (!PROPERTY.HIDE_TOOLBAR.isSet(getContext())) {
			super.fitSystemWindows(insets);
			insetTop = insets.top;
			return false;
		} else
			return super.fitSystemWindows(insets);
	}

	private void updateMatrix() {
		// Does nothing until there is a drawable with a width and the view has been measured;
		// onSizeChanged calls it again once a size exists.
		if (getDrawable() == null || getDrawable().getIntrinsicWidth() == 0 || getMeasuredWidth() == 0) {
			return;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// Orientation comes from the display, not the view. In portrait, a view 1080 wide with an
		// image 540 wide gives scale 2, so an image 800 high becomes 1600.
		boolean isLandscape = metrics.heightPixels < metrics.widthPixels;
		float scale;
		if (isLandscape) {
			scale = (float)getMeasuredHeight() / getDrawable().getIntrinsicHeight();
		} else {
			scale = (float)getMeasuredWidth() / getDrawable().getIntrinsicWidth();
		}
		imageHeight = Math.round(getDrawable().getIntrinsicHeight() * scale);
		int imageWidth = Math.round(getDrawable().getIntrinsicWidth() * scale);

		int top = insetTop;
		int left = 0;
		if (PROPERTY.SHOW_PAGE_CENTER.isSet(getContext())) {
			if (getMeasuredHeight() > imageHeight) {
				// Centering replaces the inset offset: a view 1000 high with an image 600 high and
				// no padding gives top 200.
				top = (getMeasuredHeight() - imageHeight - getPaddingTop()) / 2;
			}
			if (getMeasuredWidth() > imageWidth) {
				left = (getMeasuredWidth() - imageWidth) / 2;
			}
		}

		Matrix matrix = getImageMatrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(left, top);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Returns true so the view keeps receiving the rest of each gesture.
		return true;
	}

	/**
	 * Clamps vertical scrolling so getScrollY stays between 0 and imageHeight minus the view
	 * height.
	 */
	private class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Drags that are mostly horizontal are left unhandled.
			if (Math.abs(distanceY) < Math.abs(distanceX))
				return false;
			int ytop = -getScrollY();
			int ybottom = -getScrollY();

			int d = imageHeight - getMeasuredHeight();
			if (d > 0)
				ybottom += d;

			// Example: image 2000, view 800, scrollY 1100 and distanceY 300 give ybottom 100, so
			// the scroll stops at 1200.
			if (distanceY < ytop)
				distanceY = ytop;
			if (distanceY > ybottom)
				distanceY = ybottom;
			scrollBy(0, (int)distanceY);
			return true;
		}
	}

}
