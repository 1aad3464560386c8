// Stand-in for the Foxit PDF SDK's com.foxit.sdk.common.Renderer (the SDK is not served here):
// no page content is drawn; the page's area under the display matrix is filled with plain white.
package com.foxit.sdk.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.foxit.sdk.pdf.PDFPage;

import java.util.Arrays;

public class Renderer {

    private Bitmap bitmap;

    public Renderer(Bitmap bitmap, boolean rgbOrder) {
        this.bitmap = bitmap;
    }

    /**
     * matrix comes from PDFPage.getDisplayMatrix; pause is the SDK's pause callback (the callers pass null).
     */
    public Progressive startRender(final PDFPage page, final Matrix matrix, Object pause) {
        final Bitmap target = bitmap;
        return new Progressive(new Runnable() {
            @Override
            public void run() {
                RectF area = new RectF(0, 0, page.getWidth(), page.getHeight());
                matrix.mapRect(area);
                int left = Math.max(0, Math.round(area.left));
                int top = Math.max(0, Math.round(area.top));
                int right = Math.min(target.getWidth(), Math.round(area.right));
                int bottom = Math.min(target.getHeight(), Math.round(area.bottom));
                if (right <= left || bottom <= top) {
                    return;
                }
                int[] row = new int[right - left];
                Arrays.fill(row, Color.WHITE);
                for (int y = top; y < bottom; y++) {
                    target.setPixels(row, 0, row.length, left, y, row.length, 1);
                }
            }
        });
    }

    public void delete() {
        bitmap = null;
    }
}
