// Stand-in for the Foxit PDF SDK's com.foxit.sdk.pdf.PDFPage (the SDK is not served here):
// a page's size in points from its /MediaBox; there is no content to parse.
package com.foxit.sdk.pdf;

import android.graphics.Matrix;

import com.foxit.sdk.common.Progressive;

public class PDFPage {

    private final float width;
    private final float height;

    PDFPage(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The size was read when the page was got, so nothing is left to parse: null, as the SDK
     * returns for a finished job. pause is the SDK's pause callback (the callers pass null).
     */
    public Progressive startParse(int flags, Object pause, boolean isReparse) {
        return null;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * Maps the page (x, y in points from its lower-left corner, y up) onto the device rectangle
     * left, top, width, height (y down), turned by rotate quarter turns clockwise.
     */
    public Matrix getDisplayMatrix(int left, int top, int width, int height, int rotate) {
        int turns = ((rotate % 4) + 4) % 4;
        Matrix matrix = new Matrix();
        matrix.setScale(1, -1);
        matrix.postTranslate(0, this.height);
        matrix.postRotate(90 * turns);
        if (turns == 1) {
            matrix.postTranslate(this.height, 0);
        } else if (turns == 2) {
            matrix.postTranslate(this.width, this.height);
        } else if (turns == 3) {
            matrix.postTranslate(0, this.width);
        }
        float turnedWidth = turns % 2 == 0 ? this.width : this.height;
        float turnedHeight = turns % 2 == 0 ? this.height : this.width;
        matrix.postScale(width / turnedWidth, height / turnedHeight);
        matrix.postTranslate(left, top);
        return matrix;
    }

    public void delete() {
    }
}
