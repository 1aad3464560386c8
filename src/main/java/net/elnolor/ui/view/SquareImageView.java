/*
 * Measures the image view with the height's measure spec for both dimensions, so the width is
 * constrained the same way as the height.
 */
package net.elnolor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is rebuilt from the height's size and mode; with an exact height of 200,
		// the view measures 200 by 200.
		super.onMeasure(
			MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.getMode(heightMeasureSpec)),
			heightMeasureSpec
		);
	}
}
