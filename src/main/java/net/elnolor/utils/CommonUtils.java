/*
 * Static helpers for menus, streams, touch, connectivity, notifications and bitmap sizing, with no
 * state but a logger. Each works only on its arguments and platform services.
 * calculateInSampleSize is the step BitmapUtils.decodeFile runs between reading an image's bounds
 * and decoding it.
 */
package net.elnolor.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.elnolor.replica.ReplaceableIcon;
import net.elnolor.replica.ReplaceableIconManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommonUtils {

    private static Logger logger = LoggerFactory.getLogger(S.log.utils);

    private CommonUtils() {
    }

    /**
     * A null icon leaves the item as text only.
     */
    public static void initMenuItem(ReplaceableIconManager iconManager, MenuItem item, boolean enabled,
                                    int showAsAction, ReplaceableIcon icon, Context context) {
        initMenuItem(iconManager, item, enabled, showAsAction, icon, context, null);
    }

    /**
     * A non-empty badge (e.g. a count) is drawn in a red circle at the icon's top right corner.
     */
    public static void initMenuItem(ReplaceableIconManager iconManager, MenuItem item, boolean enabled,
                                    int showAsAction, ReplaceableIcon icon, Context context, String badge) {
        item.setEnabled(enabled);
        item.setShowAsAction(showAsAction);
        if (icon == null)
            return;
        Drawable drawable = iconManager.getIconDrawable(context, icon);
        if (!TextUtils.isEmpty(badge))
            drawable = drawBadge(context, drawable, badge);
        item.setIcon(drawable);
    }

    private static Drawable drawBadge(Context context, Drawable icon, String badge) {
        // getIntrinsicWidth and getIntrinsicHeight return -1 for a drawable with no intrinsic
        // size, and createBitmap rejects sizes below 1, hence the floor of 1.
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);

        // For a 48 by 48 icon the radius is 12 and the circle is centred at (36, 12), touching the
        // top and right edges.
        float radius = Math.min(width, height) / 4f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        canvas.drawCircle(width - radius, radius, radius, paint);

        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // Up to two characters get 1.3 times the radius (15.6 for radius 12), and longer badges
        // get 0.9 times (10.8).
        paint.setTextSize(radius * (badge.length() > 2 ? 0.9f : 1.3f));
        // ascent is negative, so subtracting half of descent plus ascent puts the text's vertical
        // middle on the circle's centre.
        canvas.drawText(badge, width - radius, radius - (paint.descent() + paint.ascent()) / 2, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Reads the stream as UTF-8 text and closes it. A read error is logged and gives the text
     * read so far.
     */
    public static String convertStreamToStringAndClose(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int len;
            while ((len = in.read(buffer)) > -1)
                out.write(buffer, 0, len);
        } catch (IOException e) {
            logger.error("Reading stream error", e);
        } finally {
            try {
                // Closed in finally, after both a full read and a failed one.
                in.close();
            } catch (IOException e) {
                logger.error("Closing stream error", e);
            }
        }
        try {
            // Decoding once, after all bytes are collected, keeps a multi-byte character that is
            // split across two 4096-byte reads intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Compares the event's screen coordinates with the view's rectangle on the screen.
     */
    public static boolean isEventWithinView(MotionEvent event, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        // The far edges are excluded: a view at (100, 200) that is 50 by 40 covers x 100 up to 150
        // and y 200 up to 240.
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }

    public static boolean isConnectedOrConnecting(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which counts as not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * The notification channels the app posts to. Needed from Android 8 on.
     */
    public static void createNotificationChannels(Context context) {
        // The NotificationChannel class is absent below API 26, so older devices return before any
        // channel is built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first argument is the channel id used when posting, and the second is the name shown
        // in system settings.
        nm.createNotificationChannel(new NotificationChannel("ISSUE_MANAGER", "Issue downloads",
                NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel("AUTO_DOWNLOAD_ISSUE_MANAGER", "Automatic issue downloads",
                NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel("MEDIA_PLAYER", "Audio player",
                NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel("NOTIFICATIONS", "Notifications",
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static float convertDpToPixel(float dp, Context context) {
        // At 160 dpi one dp is one pixel, so 8 dp at 480 dpi gives 8 × 480 / 160 = 24 pixels.
        return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
    }

    /**
     * Sets options.inSampleSize from the bounds in options (outWidth, outHeight) and returns it:
     * the smaller of the rounded width and height ratios, at least 1. A size of 0 or less (a view
     * not measured yet) gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // For a 4000 by 3000 image and a 1000 by 1000 request, the height ratio is 3 and the width
        // ratio is 4, and the smaller one, 3, is kept.
        if (reqWidth > 0 && reqHeight > 0 && (options.outHeight > reqHeight || options.outWidth > reqWidth)) {
            int heightRatio = Math.round((float) options.outHeight / (float) reqHeight);
            int widthRatio = Math.round((float) options.outWidth / (float) reqWidth);
            // Math.round can give 0 for a side that already fits: 1200 by 400 against 1000 by 1000
            // gives width 1 and height 0, which is raised here to 1.
            inSampleSize = Math.max(1, Math.min(heightRatio, widthRatio));
        }
        // BitmapFactory rounds this down to a power of two when decoding, so 3 acts as 2.
        options.inSampleSize = inSampleSize;
        return inSampleSize;
    }
}
