/*
 * Draws a row of page-indicator dots along the bottom edge, over the normal image, with one dot
 * highlighted. setPosition stores the selected index and the dot count, and onDraw reads them on
 * the next draw.
 */
package net.elnolor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.elnolor.ui.R;

public class DotsImageView extends ImageView {
	/**
	 * Each dot is drawn in a 14 by 14 pixel square, with no gap between dots.
	 */
	private static final int widthDrawable = 14;

	private int position;
	private int count;
	private Drawable bmpItemSel;
	private Drawable bmpItemOff;

	public DotsImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bmpItemOff = context.getResources().getDrawable(R.drawable.item_off);
		bmpItemSel = context.getResources().getDrawable(R.drawable.item_sel);
	}

	public void setPosition(int position, int count) {
		this.position = position;
		this.count = count;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A single dot or none draws nothing; a position outside 0..count-1 leaves every dot
		// unselected.
		if (count > 1) {
			int width = getWidth();
			// Centers the row horizontally: width 200 with 5 dots gives left = (200 - 70) / 2 =
			// 65.
			int left = (width - count * widthDrawable) / 2;
			int top = getHeight() - widthDrawable;
			int bottom = getHeight();
			for (int index = 0; index < count; index++) {
				Drawable bmp = index == position ? bmpItemSel : bmpItemOff;
				bmp.setBounds(left + widthDrawable * index, top, left + widthDrawable * index + widthDrawable, bottom);
				bmp.draw(canvas);
			}
		}
	}
}
