package net.elnolor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.View;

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
import net.elnolor.ui.page.PagesCache;
import net.elnolor.ui.page.PdfAdapter;
import net.elnolor.utils.U;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's part of a run, and no more: Robolectric plays the device. It starts the content
 * server stand-in, starts the launcher activity with the server's address, creates the app's
 * real services when the app starts them (Robolectric only records those intents), and idles
 * the main looper while the app's threads work.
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
        app.getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE).edit().putString("ZONE_NAME", "#empty").commit();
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

    public void stop() {
        server.stop();
    }
}
