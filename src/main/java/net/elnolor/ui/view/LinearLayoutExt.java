/*
 * Pads the layout by the top and right system window insets and sets left and bottom padding to 0,
 * replacing any padding set earlier. API 20 and later receive the insets through a listener; older
 * versions receive them through fitSystemWindows.
 */
package net.elnolor.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

public class LinearLayoutExt extends LinearLayout {

	public LinearLayoutExt(Context context) {
		super(context);
		setPaddingInternal();
	}

	public LinearLayoutExt(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPaddingInternal();
	}

	public LinearLayoutExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setPaddingInternal();
	}

	private void setPaddingInternal() {
		if (Build.VERSION.SDK_INT >= 20) {
			final View.OnApplyWindowInsetsListener listener = new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					// The insets are returned unconsumed so child views still see them.
					setPadding(0, insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), 0);
					return insets;
				}
			};
			setOnApplyWindowInsetsListener(listener);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		if (Build.VERSION.SDK_INT < 20) {
			setPadding(0, insets.top, insets.right, 0);
			// Returning false lets the insets continue on to other views.
			return false;
		} else
			return super.fitSystemWindows(insets);
	}

}
