/*
 * Builds PNG previews of issue pages and issue covers, sized in physical inches from the
 * horizontal DPI stored by setDisplay; setDisplay must run first, or sizes and resolutions come
 * out as zero. create gets a big page preview, either decoded from disk or rendered through the
 * adapter, then derives the small preview from it. createIssuePreview downsamples a cover image
 * file. Each step skips work when its target file already exists, and big previews pass through
 * the ImageCache so decoding can reuse bitmap memory.
 */
package net.elnolor.replica;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.elnolor.ui.page.PdfAdapter;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.ImageCache;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssuePagePreviewCreator {

    private static Logger logger = LoggerFactory.getLogger(S.log.pictureGenerator);
    private static float xDpi;
    private static int displayWidth;
    private static int displayHeight;

    public static void create(PdfAdapter adapter, String pagePath, String bigPreviewPath,
                              String smallPreviewPath, ImageCache imageCache, boolean isPortrait) {
        // If only the small file is missing, the big one is still loaded below to derive it.
        if (FileHelpers.exists(bigPreviewPath) && FileHelpers.exists(smallPreviewPath))
            return;

        Bitmap bigPreviewBitmap = createBigPreview(adapter, pagePath, bigPreviewPath,
                imageCache, isPortrait);

        if (bigPreviewBitmap != null)
            createSmallPreview(smallPreviewPath, bigPreviewBitmap);
    }

    private static Bitmap createSmallPreview(String previewPath, Bitmap bigPreviewBitmap) {
        Bitmap smallPreviewBitmap = null;
        if (!FileHelpers.exists(previewPath)) {
            // At an xdpi of 160 this requests 208 by 239 pixels.
            smallPreviewBitmap = createPreviewFromBitmap(bigPreviewBitmap, pixelsFromInches(1.2992126f), pixelsFromInches(1.496063f));
            if (smallPreviewBitmap != null) {
                saveBitmapAsPng(smallPreviewBitmap, previewPath);
                // The bitmap is recycled right after saving, and create ignores the returned
                // reference.
                smallPreviewBitmap.recycle();
            }
        }
        return smallPreviewBitmap;
    }

    private static Bitmap createBigPreview(PdfAdapter adapter, String pagePath,
                                           String previewPath,
                                           ImageCache imageCache, boolean isPortrait) {
        Bitmap previewBitmap = null;
        if (FileHelpers.exists(previewPath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            // Looks up a cached bitmap with the same width and height as the file (read without
            // decoding pixels by getBounds) so decoding can write into its memory; inMutable is
            // set because reuse needs it.
            options.inBitmap = imageCache.getBitmapFromMemCache(new ImageCache.Key(getBounds(previewPath)));
            previewBitmap = BitmapFactory.decodeFile(previewPath, options);
            // A file that cannot be decoded is deleted, so the page is rendered afresh below.
            if (previewBitmap == null)
                FileHelpers.delete(previewPath);
        }
        if (previewBitmap == null) {
            int longer = Math.max(displayWidth, displayHeight);
            int shorter = Math.min(displayWidth, displayHeight);
            // Portrait uses half the shorter side, landscape half the longer; e.g. an 800x1280
            // display gives 400 in portrait and 640 in landscape.
            int resolution = isPortrait ? shorter / 2 : longer / 2;
            previewBitmap = adapter.createPageBitmap(pagePath, imageCache, resolution);
            if (previewBitmap != null)
                saveBitmapAsPng(previewBitmap, previewPath);
        }
        if (previewBitmap != null)
            imageCache.addBitmapToCache(new ImageCache.Key(previewBitmap.getWidth(), previewBitmap.getHeight()), previewBitmap);
        return previewBitmap;
    }

    private static BitmapFactory.Options getBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    public static void createIssuePreview(String imagePath, String previewPath) {
        if (FileHelpers.exists(previewPath))
            return;

        Bitmap previewBitmap = createPreviewFromImagePath(imagePath, pixelsFromInches(1.2992126f), pixelsFromInches(1.496063f));
        if (previewBitmap != null) {
            saveBitmapAsPng(previewBitmap, previewPath);
            previewBitmap.recycle();
        }
    }

    private static Bitmap createPreviewFromImagePath(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Subsampling while decoding keeps memory low before the exact resize.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        if (bitmap != null) {
            Bitmap scaledBitmap = createPreviewFromBitmap(bitmap, reqWidth, reqHeight);
            bitmap.recycle();
            return scaledBitmap;
        }
        return null;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Uses the smaller of the two rounded ratios; e.g. a 1000x2000 image for 208x239 gives
            // width ratio round(4.81)=5 and height ratio round(8.37)=8, so the factor is 5.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    private static Bitmap createPreviewFromBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        // Scales to fit the width, keeping the aspect ratio, then crops from the top edge; e.g.
        // 416x600 for 208x239 scales by 0.5 to 208x300, then crops to 208x239. A result shorter
        // than the requested height keeps its own height.
        float scale = (float) reqWidth / imageWidth;
        int newWidth = (int) (imageWidth * scale);
        int newHeight = (int) (imageHeight * scale);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        if (newWidth == reqWidth && newHeight == reqHeight) return resizedBitmap;
        Bitmap croppedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, reqWidth, Math.min(reqHeight, newHeight));
        resizedBitmap.recycle();
        return croppedBitmap;
    }

    private static void saveBitmapAsPng(Bitmap bitmap, String path) {
        try {
            File file = new File(path);
            // A missing page directory is logged and skipped, not created.
            if (!file.getParentFile().exists()) {
                logger.info("Preview is not saved, because page directory doesn't exist. " + file.getParent());
                return;
            }
            OutputStream outStream = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality argument 0 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, outStream);
            } finally {
                outStream.close();
            }
            logger.info("Preview saved " + path);
        } catch (Exception e) {
            logger.error("error saving bitmap as png", e);
        }
    }

    public static void setDisplay(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        xDpi = metrics.xdpi;
        // Pixel size of the display; the big preview resolution is derived from these.
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
    }

    public static int getDisplayWidth() {
        return displayWidth;
    }

    public static int getDisplayHeight() {
        return displayHeight;
    }

    private static int pixelsFromInches(float size) {
        // e.g. 1.2992126 inches at 160 dpi gives round(207.87) = 208 pixels.
        return Math.round(size * xDpi);
    }
}
