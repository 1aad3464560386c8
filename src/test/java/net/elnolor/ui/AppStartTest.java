package net.elnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import net.elnolor.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: the app against the content server stand-in, from the launcher to the default
 * issue's cover (drawn to target/start.png), and from the cover's download to its first page
 * (target/start-page.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startShowsDefaultCoverAndDownloadOpensFirstPage() throws Exception {
        ActivityMain main = host.startMain(null).get();
        final ImageView cover = main.findViewById(R.id.issuePreviewImage);
        final File preview = new File(main.getExternalFilesDir(null), "content/Daily/2024-03-04/preview.jpg");
        assertTrue("cover", host.settle(30000, () -> cover.getVisibility() == View.VISIBLE && shows(cover, preview)));
        host.settle(500, null);
        host.screenshot(main, new File("target/start.png"));

        swipe(cover);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("download dialog", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final ViewPager pages = main.findViewById(R.id.page_switcher);
        assertTrue("first page", host.settle(60000, () -> pages.getVisibility() == View.VISIBLE
                && pages.getAdapter() != null && pages.getAdapter().getCount() > 0));
        assertEquals(0, pages.getCurrentItem());
        host.settle(1000, null);
        host.screenshot(main, new File("target/start-page.png"));
    }

    /** The cover shows the served preview (not the splash or the no-preview art). */
    private static boolean shows(ImageView cover, File preview) {
        if (!preview.exists() || !(cover.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(preview.getPath(), bounds);
        return ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == bounds.outWidth;
    }

    private static void swipe(View v) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, y, 0));
    }
}
