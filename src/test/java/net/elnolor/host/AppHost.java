package net.elnolor.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;
import net.elnolor.replica.FileStructure;
import net.elnolor.replica.MetaDataManager;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.ReplaceableIconManager;
import net.elnolor.replica.StatisticsManager;
import net.elnolor.ui.ActivityMain;
import net.elnolor.ui.R;
import net.elnolor.ui.page.PagesCache;
import net.elnolor.ui.page.PagesViewGroup;
import net.elnolor.ui.page.PdfAdapter;
import net.elnolor.utils.U;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's part of a run, and no more: Robolectric plays the device. It starts the content
 * server stand-in, starts the launcher activity with the server's address, creates the app's
 * real services when the app starts them (Robolectric only records those intents), and idles
 * the main looper while the app's threads work. Below those, the steps the app-start tests share.
 */
public class AppHost {
    public final ContentServer server;
    public final Application app;
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int startId;

    public AppHost() throws IOException {
        this(new File("stubs/data"));
    }

    /** The same, with the server's data taken from that folder (e.g. a copy of stubs/data with more in it). */
    public AppHost(File data) throws IOException {
        // A new process: the app's singletons don't outlive a run.
        for (Class<?> c : new Class<?>[] {FileStructure.class, MetaDataManager.class, PublicationManager.class,
                RSSManager.class, ReplaceableIconManager.class, StatisticsManager.class, PagesCache.class,
                PdfAdapter.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && f.getType().isAssignableFrom(c)) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        // Likewise the support FileProvider's cache of the app's folders, which change from run to run.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (Boolean.getBoolean("host.log")) {
            ShadowLog.stream = System.out;
        }
        // Robolectric's native graphics must be loaded on the main thread before the app's threads draw.
        // Copying pixels to a NIO buffer also sets up the native JNI class references here: done first
        // on an app thread, it aborts the VM now and then ("Class not found: java/nio/FloatBuffer").
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        server = ContentServer.start(data, 0);
        app = RuntimeEnvironment.getApplication();
        // The Application was created before the reset above: its log files went to the last run's folder.
        U.initLogs(app);
        // With res/raw/zones the first start asks for an edition zone. A run starts as a reader who
        // has chosen none ("#empty", which the app never sends), so it gets the whole RSS; a test of
        // the zone dialog removes ZONE_NAME before startMain.
        prefs().edit().putString("ZONE_NAME", "#empty").commit();
    }

    /** The app's preferences. */
    public SharedPreferences prefs() {
        return app.getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE);
    }

    /** As ActivityMain.setProxyUrl leaves it: the app's downloads go to the server stand-in. */
    public void saveServerAsProxy() {
        prefs().edit().putString("PROXY_URL", server.getProxyUrl()).commit();
    }

    /** The launcher as the device starts it, pointed at the server; extra is more of the query, or null. */
    public ActivityController<ActivityMain> startMain(String extra) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(app, ActivityMain.class);
        intent.setData(Uri.parse("replica://start?proxyURL=" + Uri.encode(server.getProxyUrl())
                + (extra == null ? "" : "&" + extra)));
        return Robolectric.buildActivity(ActivityMain.class, intent).setup();
    }

    /** Starts the activity that from has asked for, as the device would. */
    public <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The app's real service of that class, created once, its binder handed to later binds. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service s = services.get(type.getName());
        if (s == null) {
            s = Robolectric.buildService(type).create().get();
            services.put(type.getName(), s);
            ComponentName name = new ComponentName(app, type);
            shadowOf(app).setComponentNameAndServiceForBindService(name, s.onBind(new Intent(app, type)));
        }
        return (T) s;
    }

    /** Runs the started services and the main looper until done holds, or the time is out. */
    public boolean settle(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done != null && done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return done == null;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Runs the main looper task by task for that long, its clock moving on a millisecond a task as
     * on a device: for a screen that reposts its work at once (the breaking news ticker), where
     * settle would never find the looper idle. Started services are not run.
     */
    public void run(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            Duration next = looper.getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() >= end) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
                return;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            looper.runOneTask();
        }
    }

    /** The device's part when another screen covers this one: paused, stopped, its window hidden. */
    public void cover(ActivityController<?> controller) {
        controller.pause().stop();
        controller.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
    }

    /**
     * And when the screen that covered it has finished: started again, handed the result, shown.
     * The result comes through a Parcel, as the system hands it over: its extras are copies.
     */
    public void uncover(ActivityController<?> controller, Activity finished) {
        Intent result = null;
        if (shadowOf(finished).getResultIntent() != null) {
            Parcel parcel = Parcel.obtain();
            shadowOf(finished).getResultIntent().writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            result = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        }
        controller.restart();
        shadowOf(controller.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), result);
        controller.resume();
        controller.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
    }

    /** Draws the activity's window to a PNG (the test needs GraphicsMode NATIVE). */
    public void screenshot(Activity activity, File png) throws IOException {
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** settle, with the main looper's clock moving a frame a round, as on a device (layout waits for frames). */
    public boolean settleInFrames(long millis, BooleanSupplier done) {
        return settle(millis, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return done.getAsBoolean();
        });
    }

    /** The default issue from the start: its served cover, swiped, downloaded, its first page shown. */
    public ActivityController<ActivityMain> openDefaultIssue() {
        ActivityController<ActivityMain> controller = startMain(null);
        ActivityMain main = controller.get();
        awaitCover(main, "Daily/2024-03-04");
        acceptDownloadFromCover(main);
        final ViewPager pages = main.findViewById(R.id.page_switcher);
        assertTrue("first page", settleInFrames(60000, () -> currentPage(pages) != null));
        return controller;
    }

    /** Waits for the cover to show the served preview of that issue ("Daily/2024-03-04"), not the splash. */
    public void awaitCover(ActivityMain main, String issuePath) {
        final ImageView cover = main.findViewById(R.id.issuePreviewImage);
        final File preview = new File(main.getExternalFilesDir(null), "content/" + issuePath + "/preview.jpg");
        assertTrue("cover of " + issuePath, settle(30000, () -> cover.getVisibility() == View.VISIBLE
                && cover.getScaleType() == ImageView.ScaleType.MATRIX && preview.exists()
                && cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(preview.getPath()))));
    }

    /** Swipes the cover until the download dialog shows, and says yes to it. */
    public void acceptDownloadFromCover(ActivityMain main) {
        final ImageView cover = main.findViewById(R.id.issuePreviewImage);
        assertTrue("download dialog", settle(60000, () -> {
            if (!dialogShowing()) {
                Gestures.swipe(cover);
            }
            return dialogShowing();
        }));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the download dialog (the latest dialog) to show, and says yes to it. */
    public void acceptDownloadDialog() {
        assertTrue("download dialog", settle(30000, AppHost::dialogShowing));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean dialogShowing() {
        return ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing();
    }

    /** Waits for the issue's pager to show with pages in it. */
    public ViewPager awaitPages(ActivityMain main) {
        final ViewPager pages = main.findViewById(R.id.page_switcher);
        assertTrue("pages", settle(60000, () -> pages.getVisibility() == View.VISIBLE
                && pages.getAdapter() != null && pages.getAdapter().getCount() > 0));
        return pages;
    }

    /**
     * The view of the pager's item on screen: the child under its scroll position (a story pager,
     * once idle, is scrolled 1 px on by the app), or null.
     */
    public static View shownView(ViewPager pager) {
        int x = pager.getScrollX() + pager.getPaddingLeft();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() <= x && x < child.getRight()) {
                return child;
            }
        }
        return null;
    }

    /** The issue page on screen in the main pager, laid out with its page in it, or null. */
    public static PagesViewGroup currentPage(ViewPager pages) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            View v = pages.getChildAt(i);
            if (v instanceof PagesViewGroup && ((PagesViewGroup) v).getChildCount() > 0
                    && v.getLeft() - pages.getPaddingLeft() == pages.getScrollX() && v.getWidth() > 0) {
                return (PagesViewGroup) v;
            }
        }
        return null;
    }

    /** Taps the drawer row with that title, once the toolbar's menu is loaded; the intent it started, left for follow. */
    public Intent drawer(ActivityMain main, String title) {
        final ListView list = main.findViewById(R.id.nav_view_items);
        assertTrue("menu " + title, settle(30000, () -> drawerRow(list, title) >= 0));
        int position = drawerRow(list, title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle(100, null);
        return shadowOf(main).peekNextStartedActivity();
    }

    private static int drawerRow(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) v.findViewById(R.id.title)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** The statistics events the app has stored and not yet sent. */
    public long storedStatisticsEvents() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(FileStructure.getInstance(app).fileStatisticDatabase(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "Statistics");
        } finally {
            db.close();
        }
    }

    public void stop() {
        server.stop();
    }
}
