package net.elnolor.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import net.elnolor.ui.ActivityMain;
import net.elnolor.ui.R;
import net.elnolor.ui.page.PagesViewGroup;

/** A finger on the app's views, as the device hands its touches over. */
public final class Gestures {
    private Gestures() {
    }

    /** A short finger drag from right to left (x 300 to 100), across the middle of the view. */
    public static void swipe(View v) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, y, 0));
    }

    /** A finger swipe from right to left across the view's width, then the frames its scroll goes on in. */
    public static void swipeAcross(View v) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        float w = v.getWidth();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.15f), y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.15f, y, 0));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            v.computeScroll();
        }
    }

    /** A finger put down at (x, y) of the view and lifted. */
    public static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A single tap, confirmed once the double-tap time is over. */
    public static void singleTap(View v, float x, float y) {
        tap(v, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A single tap at a fraction (fx, fy) of the issue page on screen. */
    public static void tapPage(ActivityMain main, float fx, float fy) {
        PagesViewGroup group = AppHost.currentPage((ViewPager) main.findViewById(R.id.page_switcher));
        View page = group.getChildAt(0);
        singleTap(group, page.getLeft() + fx * page.getWidth() - group.getScrollX(),
                page.getTop() + fy * page.getHeight() - group.getScrollY());
    }
}
