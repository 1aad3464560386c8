/*
 * Lays pages side by side in a horizontal row, centres the row when it fits the offered area, and
 * turns taps, double taps, drags and pinches into zoom and scroll changes. Each touch event goes
 * first to the scale detector, and reaches the tap and scroll detector only when no pinch is in
 * progress. Zoom lives in zoomScale, null meaning unzoomed, and children read it with isMoving
 * through the package getters. Whenever scale or scroll changes, the children are asked to lay out
 * or redraw. Horizontal scrolling and pinching turn the activity's paging off, and resetting the
 * zoom turns it back on.
 */
package net.elnolor.ui.page;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import net.elnolor.ui.ActivityMain;
import net.elnolor.utils.PROPERTY;

public class PagesViewGroup extends LinearLayout {
    private static final float MIN_ZOOM_SCALE = 0.5f;
    private static final float MAX_ZOOM_SCALE = 4.0f;
    private final ActivityMain                  activityMain;
    private final GestureDetector               gestureDetector;
    private final ScaleGestureDetector          scaleGestureDetector;
    private final int                           screenIndex;
    private final boolean                       showPageCenter;
    private       int                           fittedHeight;
    private       int                           fittedWidth;
    private       int                           mPaddingTop;
    private       int                           mPaddingBottom;

    /**
     * Null when unzoomed. It becomes 1 at pinch start and 4 on double tap, stays within 0.5 to 4
     * during a pinch, and returns to null in resetPage.
     */
    private volatile Float zoomScale;
    private volatile boolean moving=false;

    public PagesViewGroup(ActivityMain activity, int screenIndex) {
        super(activity);
        activityMain=activity;
        this.screenIndex=screenIndex;
        showPageCenter= PROPERTY.SHOW_PAGE_CENTER.isSet(activity);
        setOrientation(LinearLayout.HORIZONTAL);
        setWillNotDraw(false);
        gestureDetector = new GestureDetector(activity, new PagesViewGroupGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(activity, new PagesViewGroupScaleGestureListener());
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size offered by the parent, used as the visible area that the row must fill or
        // scroll within.
        fittedWidth =resolveSizeAndState(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec, 0);
        fittedHeight =resolveSizeAndState(MeasureSpec.getSize(heightMeasureSpec), heightMeasureSpec, 0);
        // Children get the offered height minus the configured top and bottom padding, in the same
        // measure mode.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - mPaddingTop - mPaddingBottom, MeasureSpec.getMode(heightMeasureSpec));

        View child;
        int totalWidth = 0;
        int paddingLeft = 0;
        int maxHeight = 0;
        int childCount=getChildCount();

        for (int i=0;i<childCount;i++){
            child=getChildAt(i);
            // Each child is measured against the full offered width, and the row width is the sum
            // of the children's widths.
            child.measure(widthMeasureSpec,childHeightSpec);
            maxHeight=Math.max(maxHeight,child.getMeasuredHeight());
            totalWidth+=child.getMeasuredWidth();
        }

        int thisPaddingTop=mPaddingTop;
        int thisPaddingBottom=mPaddingBottom;

        // With page centring on, a shorter row gets at least half the spare height as top padding:
        // fitted 1000 and pages 800 give 100.
        if (maxHeight< fittedHeight && showPageCenter)
            thisPaddingTop=Math.max(thisPaddingTop,(fittedHeight -maxHeight)/2);

        // A row narrower than the offered width fills it and is centred by left padding: 1080 wide
        // with pages 900 gives 90. A wider row keeps its full width and at least the fitted
        // height, and the scroll limits in onScroll measure against that.
        if (totalWidth<fittedWidth){
            setMeasuredDimension(fittedWidth, fittedHeight);
            paddingLeft =(fittedWidth - totalWidth)/2;

        }else {
            setMeasuredDimension(totalWidth, Math.max(fittedHeight, maxHeight + thisPaddingTop + thisPaddingBottom));
        }
        setPadding(paddingLeft, thisPaddingTop, 0, thisPaddingBottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Every page is invalidated whenever the group draws, so pages repaint after scrolling or
        // zooming.
        for(int i=0;i<getChildCount();i++){
            getChildAt(i).invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // moving is true from down to up or cancel. Up or cancel also invalidates children so
        // they redraw once movement stops.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            moving=true;

        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL){
            moving=false;
            for(int i=0;i<getChildCount();i++)
                getChildAt(i).invalidate();
        }

        // During a pinch the event is consumed before the gesture detector sees it, so two fingers
        // do not also tap or scroll. The method always returns true so the group keeps receiving
        // the gesture.
        scaleGestureDetector.onTouchEvent(event);
        if (scaleGestureDetector.isInProgress()) {
            return true;
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Returns to the unzoomed state: zoom cleared, scroll and top at zero, children laid out
     * again, scaled bitmaps dropped and paging re-enabled.
     */
    private void resetPage(){
        zoomScale=null;
        scrollTo(0,0);
        setTop(0);
        int childCount=getChildCount();

        for(int i=0;i<childCount;i++){
            getChildAt(i).requestLayout();
        }
        clearScaledBitmap();
        activityMain.setPagingEnabled(true);
    }

    void clearScaledBitmap(){
        View child;
        int childCount=getChildCount();
        for(int i=0;i<childCount;i++){
            child=getChildAt(i);
            if (child instanceof PageView)
                ((PageView)child).clearScaledBitmap();
        }
    }

    /**
     * The scale to use in arithmetic, which is 1 when not zoomed.
     */
    float getZoomScaleValue(){
        return zoomScale==null?1:zoomScale;
    }

    Float getZoomScale(){
        return zoomScale;
    }

    boolean isMoving(){
        return moving;
    }

    int getScreenIndex(){
        return screenIndex;
    }

    public void setPaddingTop(int paddingTop) {
        this.mPaddingTop =paddingTop;
    }
    public void setPaddingBottom(int paddingBottom) {
        this.mPaddingBottom=paddingBottom;
    }


    private class PagesViewGroupGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Adds the scroll offset to turn the touch into content coordinates, the frame that
            // getHitRect reports in.
            int x= (int) e.getX() + getScrollX();
            int y= (int) e.getY() + getScrollY();
            boolean isEventHandled=false;

            for(int i=0;i<getChildCount();i++){
                View view=getChildAt(i);
                if (!(view instanceof PageView))
                    continue;

                PageView pageView=(PageView)view;
                Rect rect=new Rect();
                pageView.getHitRect(rect);

                if (rect.contains(x,y)){
                    // The hot spot is looked up relative to the page's own top-left corner.
                    activityMain.onPageClicked(pageView.getPageKey(), pageView.getHotSpot(x - rect.left, y - rect.top));
                    isEventHandled=true;
                }
            }
            // A tap that misses every page toggles the toolbar instead.
            if (!isEventHandled)
                activityMain.switchToolbar();

            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap toggles: a zoomed view is reset, and an unzoomed view jumps to scale 4
            // around the tapped point.
            if (zoomScale !=null){
                resetPage();
            }
            else{
                zoomScale =MAX_ZOOM_SCALE;
                Rect viewRect=new Rect();
                getChildAt(0).getGlobalVisibleRect(viewRect);
                int left=viewRect.left;
                int top=viewRect.top;
                float[] points={e.getX(),e.getY()};
                Matrix matrix=new Matrix();

                // Moves the tap into the first child's frame, scales it by 4, then moves it back.
                // With the child at left 100, tap x 300 becomes (300-100)*4+100 = 900.
                matrix.setTranslate(-left,-top);
                matrix.mapPoints(points);
                matrix.reset();

                matrix.setScale(zoomScale,zoomScale);
                matrix.mapPoints(points);
                matrix.reset();

                matrix.setTranslate(left,top);
                matrix.mapPoints(points);

                int realX=(int)points[0];
                int realY=(int)points[1];
                // Continuing that case with a measured width of 1080 and left padding 90, 900 -
                // 495 = 405, and scrollTo receives 315.
                realX -= (getMeasuredWidth() - getPaddingLeft())/2;
                realY -= (getMeasuredHeight() - getPaddingTop())/2;

                scrollTo(realX- getPaddingLeft(), realY-getPaddingTop());
                // Children lay out again so they can size themselves for the new scale.
                for(int i=0; i<getChildCount(); i++)
                    getChildAt(i).requestLayout();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // Rounded deltas are clamped so the scroll stays between 0 and the measured size minus
            // the fitted size. At scrollX 50 a dx of -80 becomes -50, and a row no taller than the
            // fitted height cannot scroll vertically.
            int roundDx=Math.round(dx);
            int roundDy=Math.round(dy);
            int currentScrollX=getScrollX();
            int currentScrollY=getScrollY();

            if (roundDx<0)
                roundDx=Math.max(roundDx,-currentScrollX);
            else
                roundDx=Math.min(roundDx,-currentScrollX+getMeasuredWidth()- fittedWidth);

            if (roundDy<0)
                roundDy=Math.max(roundDy,-currentScrollY);
            else if (getMeasuredHeight()> fittedHeight)
                roundDy=Math.min(roundDy,-currentScrollY+getMeasuredHeight()- fittedHeight);
            else
                roundDy=0;

            // Paging stays on only when this drag moves nothing horizontally, so a drag pinned at
            // a side edge leaves it enabled.
            activityMain.setPagingEnabled(roundDx==0);
            scrollBy(roundDx,roundDy);
            return true;
        }
    }

    private class PagesViewGroupScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        private float prevFocusX;
        private float prevFocusY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor accumulates per event. At a bound the scale is clamped, and only the
            // focus drift below moves the view.
            zoomScale*=detector.getScaleFactor();
            float focusX=detector.getFocusX();
            float focusY=detector.getFocusY();

            if (zoomScale >MAX_ZOOM_SCALE){
                zoomScale =MAX_ZOOM_SCALE;
            }
            else if (zoomScale <MIN_ZOOM_SCALE){
                zoomScale =MIN_ZOOM_SCALE;
            }
            else{
                // Keeps content under the focus in place: new scroll = (scroll + focus) * factor -
                // focus. Scroll 100, focus 500 and factor 1.1 give 160.
                int nextScrollX=(int)((getScrollX()+focusX)*detector.getScaleFactor() - focusX);
                int nextScrollY=(int)((getScrollY()+focusY)*detector.getScaleFactor() - focusY);

                if (zoomScale <1)
                    nextScrollX/=getChildCount();
                scrollTo(nextScrollX,nextScrollY);
            }
            // Then follows how far the focus moved since the last event, so moving both fingers
            // together pans the view.
            int moveX=Math.round(prevFocusX - focusX);
            int moveY=Math.round(prevFocusY - focusY);
            scrollBy(moveX,moveY);

            // Stored as the baseline for the next scale event.
            prevFocusX =focusX;
            prevFocusY =focusY;

            int childCount=getChildCount();
            for(int i=0;i<childCount;i++)
                getChildAt(i).requestLayout();

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch from the unzoomed state starts at 1. Paging is disabled, and the starting
            // focus becomes the baseline for panning.
            if (zoomScale ==null){
                zoomScale =1f;
            }
            activityMain.setPagingEnabled(false);
            prevFocusX =detector.getFocusX();
            prevFocusY =detector.getFocusY();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // A pinch ending below 1 snaps back to the unzoomed layout, and scales from 1 to 4 are
            // kept.
            if (zoomScale <1)
                resetPage();
        }
    }
}
