/*
 * Before the usual inset handling, overwrites the top system window inset with fixed values on one
 * device, matched by manufacturer and model, and picks the value by screen orientation. When the
 * static debug flag is set, each call logs the model and the final top inset.
 */
package net.elnolor.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class RelativeLayoutExt extends RelativeLayout {
	public static boolean debug;

	public RelativeLayoutExt(Context context) {
		super(context);
	}

	public RelativeLayoutExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeLayoutExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		if (applyFix()) {
			int screenOrientation = getResources().getConfiguration().orientation;
			// Orientations other than portrait and landscape leave the inset unchanged.
			if (Configuration.ORIENTATION_PORTRAIT == screenOrientation) {
				if (Build.MODEL.equals("KFSOWI")) {
					insets.top = 72;
				}
			} else if (Configuration.ORIENTATION_LANDSCAPE == screenOrientation) {
				if (Build.MODEL.equals("KFSOWI")) {
					insets.top = 60;
				}
			}
		}
		if (debug) {
			Log.d("RelativeLayoutExt", "Model=" + Build.MODEL + " top=" + insets.top);
		}
		return super.fitSystemWindows(insets);
	}

	/**
	 * True only when both Build.MANUFACTURER and Build.MODEL match the given strings.
	 */
	public static boolean applyFix() {
		return Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("KFSOWI");
	}

}
