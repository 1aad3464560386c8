package net.elnolor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Decodes the file sub-sampled to about the requested size. Null when the file cannot be
     * decoded.
     */
    public static Bitmap decodeFile(int reqWidth, int reqHeight, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        CommonUtils.calculateInSampleSize(options, reqWidth, reqHeight);
        return BitmapFactory.decodeFile(path, options);
    }
}
