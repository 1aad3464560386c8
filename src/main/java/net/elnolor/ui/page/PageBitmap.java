/*
 * Holds one rendered bitmap of a page region, the rectangle it covers and the zoom it was rendered
 * at. The same pixels can then be redrawn at a changed zoom until setScaledBitmap replaces them or
 * clear recycles them.
 */
package net.elnolor.ui.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

class PageBitmap {

    static private final boolean DEBUG = false;

    private Bitmap scaledBitmap;
    private Rect scaledRect;
    private float scaledBitmapZoom;

    void draw( Canvas canvas, float zoom, PageView.TYPE type ) {

        if (scaledBitmap != null) {

            int saveCount = canvas.save();
             
            // Ratio of the current zoom to the render zoom. A bitmap rendered at zoom 2 and drawn
            // at zoom 3 gives k = 1.5, which stretches scaledRect and its pixels by that factor.
            float k = zoom / scaledBitmapZoom;
            
            canvas.scale(k, k);

            canvas.drawBitmap(scaledBitmap, null, scaledRect, null);
            canvas.restoreToCount(saveCount);
        }
    }

    void setScaledBitmap( Bitmap scaledBitmap, Rect scaledRect, float zoom ) {

        // Recycles any previous bitmap first, so this object owns the passed bitmap from here on.
        clear();

        this.scaledBitmap = scaledBitmap;
        this.scaledRect = scaledRect;
        this.scaledBitmapZoom = zoom;
    }

    void clear() {

        if (scaledBitmap != null) {

            scaledBitmap.recycle();

            scaledBitmap = null;
            scaledRect = null;
            scaledBitmapZoom = 1f;
        }

    }

    /**
     * True only when the held bitmap was rendered for the same top-left offset; PageView passes
     * its negated on-screen position.
     */
    boolean checkScaledBitmapPosition( Point location ) {
        return scaledBitmap != null && scaledRect != null &&
                ( scaledRect.left == location.x ) && ( scaledRect.top == location.y );
    }

    int getByteCount() {

        return scaledBitmap == null ? 0 : scaledBitmap.getByteCount();
    }


    public boolean isRecycled() {
        return scaledBitmap == null || scaledBitmap.isRecycled();
    }

}
