/*
 * Gesture listener that turns horizontal flings into swipeRight or swipeLeft calls, which do
 * nothing unless a subclass overrides them. Distances are in pixels and velocity is in pixels per
 * second.
 */
package net.elnolor.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SwipeListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * The last down event seen, kept for subclasses.
     */
    protected MotionEvent lastOnDownEvent = null;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    public boolean onDown(MotionEvent event) {
        lastOnDownEvent = event;
        return super.onDown(event);
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY)
    {
                    /* Если движение не горизонтальное, то быстро выходим */
        if (Math.abs(e1.getY()-e2.getY())> SWIPE_MAX_OFF_PATH)
            return true;

                    /* Если горизонтальное, то определяем влево или вправо прохведено */
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE &&
                Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
        {
            // A fling toward smaller x calls swipeRight; for example, moving from x 500 to x 300
            // (200 > 120) at a speed of 800 qualifies. A vertical drift over 250 has already
            // returned true without any call.
            swipeRight();
            return true;
        }
        else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE &&
                Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
        {
            swipeLeft();
            return true;
        }

        return false;
    }

    public void swipeRight() {
    }

    public void swipeLeft() {
    }
}
