/*
 * Pads the navigation view by the top and bottom system window insets and keeps the left and right
 * padding at 0, so its content clears the top and bottom system areas. API 20 and later use an
 * insets listener; older versions use fitSystemWindows.
 */
package net.elnolor.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

public class NavigationViewExt extends NavigationView {

	public NavigationViewExt(Context context) {
		super(context);
		setPaddingInternal();
	}

	public NavigationViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPaddingInternal();
	}

	public NavigationViewExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setPaddingInternal();
	}

	private void setPaddingInternal() {
		if (Build.VERSION.SDK_INT >= 20) {
			final View.OnApplyWindowInsetsListener listener = new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					// The insets are returned unconsumed so other views still receive them.
					setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
					return insets;
				}
			};
			setOnApplyWindowInsetsListener(listener);
		}
	}


	@Override
	protected boolean fitSystemWindows(Rect insets) {
		if (Build.VERSION.SDK_INT < 20) {
			setPadding(0, insets.top, 0, insets.bottom);
			// Returning false lets older versions pass the insets on to other views.
			return false;
		} else
			return super.fitSystemWindows(insets);
	}

}
