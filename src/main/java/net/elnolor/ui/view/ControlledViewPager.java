/*
 * Extends ViewPager with three behaviors: paging that can be switched off, edge taps that step
 * pages, and inset padding for the pages it holds. A single tap in the left or right 5% of the
 * width moves one page back or forward. Other touches go to normal ViewPager handling. Unless the
 * toolbar is hidden, it stores the system window insets plus the action bar height as top and
 * bottom padding. On API levels below 20 this comes from fitSystemWindows, and on 20 and above
 * from a listener registered in the constructor. Each insets pass pads the current PagesViewGroup
 * and LinearLayout children, and addView pads later children with the stored values.
 */
package net.elnolor.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import net.elnolor.ui.page.PagesViewGroup;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlledViewPager extends ViewPager {

    /**
     * When false, both touch methods return false at once, so the pager neither intercepts nor
     * scrolls and the detector sees nothing.
     */
    private boolean isPagingEnabled = true;
    private Logger logger =  LoggerFactory.getLogger(S.log.controlledViewPager);

    /**
     * These stay 0 until the first insets pass, so a child added earlier is padded with 0 until
     * insets arrive and repad it.
     */
    private volatile int insetTop,insetBottom;
    private int mPaddingTop;
    /**
     * This is the theme's action bar height in pixels, added to both the top and the bottom inset.
     */
    private int actionBarSize;
    GestureDetector detector;


    public ControlledViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context,new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                boolean retValue = false;
                float x = e.getX();
                float paddingLeft = 0.05f;
                float paddingRight = 0.95f;
                // With a 1080 px width, a tap below x=54 goes back and one above x=1026 goes
                // forward. On an Amazon device in landscape (orientation 2), the right zone widens
                // to the last 10%, above x=972.
                int totalWidth = ControlledViewPager.this.getMeasuredWidth();

         		if(Build.MANUFACTURER.equals("Amazon") && (2 == getResources().getConfiguration().orientation)){
        			paddingRight = 0.9f;
        		} 

                if (x < (paddingLeft * totalWidth)){
                   int currentPageIndex = ControlledViewPager.this.getCurrentItem();
                   // ViewPager clamps an out-of-range index, so an edge tap on the first or last
                   // page leaves the page where it is.
                   ControlledViewPager.this.setCurrentItem(currentPageIndex - 1, true);
                   retValue = true;
                }
                else if (x > (paddingRight * totalWidth)){
                   int currentPageIndex = ControlledViewPager.this.getCurrentItem();
                   ControlledViewPager.this.setCurrentItem(currentPageIndex + 1, true);
                   retValue = true;
                }
                // Returning false for a middle tap lets the event fall through to ViewPager's own
                // handling.
                return retValue;
            }
        },null,true);

        // In order to consume the android.R.attr.actionBarSize, we have to call
        // obtainStyledAttributes
        TypedArray actionBarStyledAttributes = context.getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        // The dimension is truncated to whole pixels and is 0 when the theme does not define the
        // attribute.
        actionBarSize = (int) actionBarStyledAttributes.getDimension(0, 0);
        actionBarStyledAttributes.recycle();

        // This must run after actionBarSize is read, because the listener adds it to each inset.
        setPaddingInternal();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isPagingEnabled)
            return false;

        try {
            // The detector goes first; when it consumes an edge tap, super is skipped. An
            // IllegalArgumentException from either handler is logged and the event reported as
            // unhandled.
            return detector.onTouchEvent(ev) || super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            logger.debug("error onInterceptTouchEvent() "+e.getMessage());
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isPagingEnabled)
            return false;

        try {
         // When an edge tap consumes the up event here, the pager intercepts it and child views do
         // not see that tap.
         return detector.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            logger.debug("error onInterceptTouchEvent() "+e.getMessage());
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }

    public void setPaddingTop(int paddingTop) {
        this.mPaddingTop = paddingTop;
    }

    /**
     * Only this single-argument overload applies the stored insets to a newly added child.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        // When the toolbar is hidden, no child gets inset padding.
        if (PROPERTY.HIDE_TOOLBAR.isSet(getContext()))
            return;

        if (child instanceof PagesViewGroup) {
            PagesViewGroup pageViewGroup = (PagesViewGroup) child;
            pageViewGroup.setPaddingTop(insetTop);
            pageViewGroup.setPaddingBottom(insetBottom);
        }

        // If interstitial, then pad the whole view
        if (!PROPERTY.HIDE_TOOLBAR_ON_INTERSTITIAL.isSet(getContext()) && child instanceof LinearLayout)
            child.setPadding(0, insetTop, 0, insetBottom);
    }

    @SuppressLint("NewApi")
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // API 20 and above skip this path; their padding comes from the listener set in
        // setPaddingInternal.
        if (Build.VERSION.SDK_INT < 20 /* Build.VERSION_CODES.KITKAT_WATCH */) {
            if (!PROPERTY.HIDE_TOOLBAR.isSet(getContext())) {
                super.fitSystemWindows(insets);
                // For a 24 px status bar and a 56 px action bar, insetTop is 80; a 48 px bottom
                // inset gives insetBottom 104.
                this.insetTop = insets.top + actionBarSize;
                this.insetBottom = insets.bottom + actionBarSize;
                int childCount = getChildCount();
                for (int index = 0; index < childCount; index++) {
                    View childAt = getChildAt(index);
                    if (childAt instanceof PagesViewGroup) {
                        PagesViewGroup pageViewGroup = (PagesViewGroup) childAt;
                        pageViewGroup.setPaddingTop(insetTop);
                        pageViewGroup.setPaddingBottom(insetBottom);
                    }

                    // If interstitial, then pad the whole view
                    if (!PROPERTY.HIDE_TOOLBAR_ON_INTERSTITIAL.isSet(getContext()) && childAt instanceof LinearLayout)
                        childAt.setPadding(0, insetTop, 0, insetBottom);

                }
                // Returning false leaves the insets unconsumed, so other views in the window still
                // receive them.
                return false;
            } else {
                return super.fitSystemWindows(insets);
            }
        } else {
            return super.fitSystemWindows(insets);
        }
    }

    @SuppressLint("NewApi")
    private void setPaddingInternal() {
        // The listener takes over the view's own inset handling on API 20 and above.
        if (Build.VERSION.SDK_INT >= 20 /* Build.VERSION_CODES.KITKAT_WATCH */) {
            setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {

                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    if (!PROPERTY.HIDE_TOOLBAR.isSet(getContext())) {
                        // This does the same as the pre-20 path but reads the values from
                        // WindowInsets. With the toolbar hidden, nothing is stored or padded.
                        ControlledViewPager.this.insetTop = insets.getSystemWindowInsetTop() + actionBarSize;
                        ControlledViewPager.this.insetBottom = insets.getSystemWindowInsetBottom() + actionBarSize;
                        int childCount = getChildCount();
                        for (int index = 0; index < childCount; index++) {
                            View childAt = getChildAt(index);
                            if (childAt instanceof PagesViewGroup) {
                                PagesViewGroup pageViewGroup = (PagesViewGroup) childAt;
                                pageViewGroup.setPaddingTop(insetTop);
                                pageViewGroup.setPaddingBottom(insetBottom);
                            }

                            // If interstitial, then pad the whole view
                            if (!PROPERTY.HIDE_TOOLBAR_ON_INTERSTITIAL.isSet(getContext()) && childAt instanceof LinearLayout)
                                childAt.setPadding(0, insetTop, 0, insetBottom);
                        }
                    }
                    // The insets are returned unconsumed.
                    return insets;
                }
            });
        }
    }
}
