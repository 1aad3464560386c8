/*
 * Drives the app end to end under Robolectric through an AppHost built afresh for each test, then
 * checks what the host's server recorded (requests, reading actions, posted logs and transactions)
 * along with preferences, files and notifications. Most waits go through host.settle with a
 * condition, so each step polls until the app's background work lands or the time in milliseconds
 * runs out. tearDown stops the host and empties the static owned map of StoreBilling, since a
 * static map outlives every host. The purchase steps must run in this order: subscriptionScreen,
 * then subscribe, then returnResult to hand the screen's result back to ActivityMain.
 */
package net.elnolor.ui;

import static net.elnolor.host.Gestures.swipe;
import static net.elnolor.host.Gestures.tapPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import billingstub.StoreBilling;
import contentserver.ContentServer;
import net.elnolor.host.AppHost;
import net.elnolor.iab.ActivitySubscriptionScreen;
import net.elnolor.replica.DeviceMessagingHelper;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.exception.ExceptionHandler;
import net.elnolor.replica.services.LocationServiceTest;
import net.elnolor.ui.fragment.SettingsFragment;
import net.elnolor.utils.PROPERTY;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings, zones, statistics, push messages, crash reports, the send-log e-mail and the
 * subscription page, each from the app's start against the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsServicesJobsTest {
    /**
     * Created anew in setUp before each test and stopped in tearDown after it.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        // The billing stand-in keeps what a test made owned for the whole run.
        Field owned = StoreBilling.class.getDeclaredField("owned");
        // get(null) reads owned as a static field, and setAccessible lets reflection read it
        // whatever its access modifier.
        owned.setAccessible(true);
        ((Map<?, ?>) owned.get(null)).clear();
    }

    /**
     * Starts in the north zone, switches to the south zone from the settings screen, and checks
     * that the old zone's content goes while the auto-download switch keeps the value the user
     * set.
     */
    @Test
    public void settingsZoneChangeLoadsThatZoneAndKeepsAutoDownloadSwitch() {
        host.prefs().edit().putString("ZONE_NAME", "north").commit();
        ActivityController<ActivityMain> controller = host.startMain(null);
        ActivityMain main = controller.get();
        // The cover's preview file does two jobs: its appearance shows the north issue has loaded,
        // and its removal after the change shows the old zone's files were cleared.
        final File preview = new File(main.getExternalFilesDir(null), "content/Daily/2024-03-04/preview.jpg");
        assertTrue("cover", host.settle(30000, preview::exists));
        host.drawer(main, "Settings");
        // host.drawer only has main start the settings Intent; the test builds ActivityPreferences
        // from that Intent itself, between host.cover and host.uncover on main's controller.
        Intent settings = shadowOf(main).getNextStartedActivity();
        host.cover(controller);
        ActivityController<ActivityPreferences> screen = Robolectric.buildActivity(ActivityPreferences.class, settings).setup();
        // The settings fragment is placed in android.R.id.content, so it is looked up by that id.
        SettingsFragment fragment = (SettingsFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
        final ListPreference zones = (ListPreference) fragment.findPreference("ZONE_NAME");
        assertEquals("North edition", zones.getEntry());

        // The final check reads the switch with a default of true, so this click turning it off is
        // what lets that check tell a kept setting from a reset one.
        fragment.findPreference("AUTO_DOWNLOAD_IS_ENABLE").performClick(fragment.getPreferenceScreen());
        // Choosing "South edition" in the zone list hands its value to the change listener.
        assertFalse(zones.getOnPreferenceChangeListener().onPreferenceChange(zones, "south"));
        // The listener returns false, so the list does not store the value itself; the wait
        // instead polls until the entry reads the south label, the north preview is gone and the
        // latest dialog has closed.
        assertTrue("zone changed", host.settle(20000, () -> "South edition".equals(zones.getEntry()) && !preview.exists()
                && !ShadowDialog.getLatestDialog().isShowing()));
        // request matches by substring, so this finds an issue-date request whose zone parameter
        // follows the method name directly.
        assertNotNull(request("retrievePubIssueDates&zone=south"));
        assertFalse(PublicationManager.getInstance(main).getAllIssueKeys().toString().contains("2024-03-01"));
        assertFalse(host.prefs().getBoolean("AUTO_DOWNLOAD_IS_ENABLE", true));

        // Back on the reader: the new zone's list is opened afresh.
        screen.get().finish();
        // The settings screen is finished and taken through pause and stop before main is
        // uncovered, as Android does on return; within the one-second settle, main starts
        // ActivitySelectIssue.
        screen.pause().stop();
        host.uncover(controller, screen.get());
        host.settle(1000, null);
        assertEquals(ActivitySelectIssue.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With no zone stored and location permissions granted, the app shows a waiting dialog until a
     * location arrives; the Geocoding shadow turns that location into one address, from which the
     * test expects the north zone to be chosen and its issue dates requested.
     */
    @Test
    @Config(shadows = LocationServiceTest.Geocoding.class)
    public void zoneIsFoundFromTheLocation() {
        LocationServiceTest.Geocoding.addresses = Collections.singletonList(LocationServiceTest.address("10001", "US"));
        host.prefs().edit().remove("ZONE_NAME").commit();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        host.startMain(null);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.75);
        here.setLongitude(-73.99);
        // Delivers the fix through the shadow LocationManager, the way a GPS update would reach
        // the app's listeners.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertTrue("issues of the zone", host.settle(20000, () -> request("retrievePubIssueDates&zone=north") != null));
        assertEquals("north", host.prefs().getString("ZONE_NAME", null));
        assertFalse(waiting.isShowing());
    }

    /**
     * Reading events are stored locally while a page, a story and the drawer are used, and are
     * posted to the server only after main is paused and resumed; the posted rows are then
     * expected to be deleted.
     */
    @Test
    public void readingEventsAreStoredThenSentOnResume() {
        ActivityController<ActivityMain> controller = host.openDefaultIssue();
        ActivityMain main = controller.get();
        // The first page shown right after the download counts from then.
        host.settle(2100, null);
        tapPage(main, 0.5f, 0.25f);
        host.cover(controller);
        ActivityController<ActivityStory> story = host.follow(main, ActivityStory.class);
        host.settle(2100, null);
        story.get().finish();
        story.pause().stop();
        // Back on the page: its view counts from here, and ends (the tenth event) when it is left.
        host.uncover(controller, story.get());
        host.settle(2100, null);
        // Each Help tap from the drawer is expected to store an event; the loop repeats it until
        // at least nine are stored, and leaving the page adds the tenth.
        while (host.storedStatisticsEvents() < 9) {
            host.drawer(main, "Help");
        }
        // Pausing and resuming main is what triggers sending the stored events.
        controller.pause().resume();

        assertTrue("sent", host.settle(10000, () -> host.server.getReadingActions().size() >= 10));
        List<String> types = new ArrayList<String>();
        for (String entry : host.server.getReadingActions()) {
            // Each posted action is a comma-separated row whose second field is the event type;
            // the limit of -1 keeps empty fields so positions hold.
            types.add(entry.split(",", -1)[1]);
        }
        // indexOf compares first occurrences, so the first page event must come before the first
        // story event.
        assertTrue(types.toString(), types.contains("page") && types.indexOf("page") < types.indexOf("story") && types.contains("Icon pressed"));
        assertTrue("sent rows deleted", host.settle(5000, () -> host.storedStatisticsEvents() == 0));
    }

    /**
     * Checks that the device token is registered with the server, then feeds two push messages:
     * one that downloads a given issue in the background and one that posts a notification opening
     * ActivityMain.
     */
    @Test
    public void pushRegistrationIsSentAndMessagesDownloadAndNotify() throws Exception {
        host.startMain(null);
        assertTrue("token sent", host.settle(20000, () -> request("registerDeviceToken") != null));
        String token = DeviceMessagingHelper.getRegistrationId(host.app);
        // The request text doubles as the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(request("registerDeviceToken"), request("registerDeviceToken").contains("token=" + token));

        push(new Intent().putExtra("MSG_NAME", "DOWNLOAD_ISSUE").putExtra("PUB_NAME", "Weekly")
                .putExtra("ISSUE_DATE", "2024-02-24"));
        // The manifest appearing under the issue's content folder marks the download as done.
        final File manifest = new File(host.app.getExternalFilesDir(null), "content/Weekly/2024-02-24/manifest.xml");
        assertTrue("background download", host.settle(30000, manifest::exists));

        push(new Intent().putExtra("MSG_NAME", "SHOW_NOTIFICATION").putExtra("NOTIFICATION_TEXT", "Extra edition"));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("notification", host.settle(5000, () -> notification(nm, "Extra edition") != null));
        // contentIntent is a PendingIntent; its shadow gives back the Intent saved in it.
        Intent open = shadowOf(notification(nm, "Extra edition").contentIntent).getSavedIntent();
        assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
    }

    /**
     * Feeds an exception straight to the default handler and follows the report path: the error
     * dialog activity is started, and its positive button posts one log archive to the server,
     * tagged with the user id.
     */
    @Test
    public void crashInScreenOffersReportThatPostsLogArchive() throws Exception {
        host.startMain(null);
        // The handler check waits until the crash-report property is set, the point at which the
        // test expects the app's handler to be installed.
        assertTrue("properties", host.settle(20000, () -> PROPERTY.CRASH_REPORT.isSet(host.app)));
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof ExceptionHandler);
        // Called directly on the test thread rather than thrown, so the test keeps running
        // afterwards.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("screen failed"));

        assertTrue("error dialog", host.settle(5000, () -> shadowOf(host.app).peekNextStartedActivity() != null));
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ActivityErrorDialog.class.getName(), intent.getComponent().getClassName());
        // The dialog activity is built from the started Intent by hand, since Robolectric only
        // records the start.
        Robolectric.buildActivity(ActivityErrorDialog.class, intent).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Exactly one post is expected, so a second report from the same crash fails here.
        assertTrue("log posted", host.settle(10000, () -> host.server.getApplicationLogs().size() == 1));
        ContentServer.Posted log = host.server.getApplicationLogs().get(0);
        assertEquals(userId(), log.params.get("id"));
        // The posted body is read as a zip, and only its entry names are checked.
        assertTrue(zipEntries(new ByteArrayInputStream(log.body)).contains("replica.log"));
    }

    /**
     * The chooser from the drawer wraps an ACTION_SEND mail whose text names the user and whose
     * stream is a content Uri of the log archive, opened here through the app's ContentResolver.
     */
    @Test
    public void sendLogMailsTheLogArchive() throws Exception {
        ActivityMain main = host.startMain(null).get();
        Intent chooser = host.drawer(main, "Report a problem");
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains(userId()));
        Uri archive = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> entries = zipEntries(host.app.getContentResolver().openInputStream(archive));
        assertTrue(entries.toString(), entries.contains("replica.log") && entries.contains("device_info.txt"));
    }

    /**
     * Opens a subscribers' issue from start parameters; the first purchase fails because nothing
     * is owned, and the second succeeds after a product is marked owned, posting its receipt and
     * letting the download go ahead.
     */
    @Test
    public void subscribersIssueOpensSubscriptionPageAndDownloadsOncePaid() throws Exception {
        ActivityMain main = host.startMain("publication=Weekly&date=2024-03-02").get();
        File manifest = new File(main.getExternalFilesDir(null), "content/Weekly/2024-03-02/manifest.xml");

        // Unpaid: the store refuses, the screen closes with 1, the issue stays closed.
        ActivitySubscriptionScreen screen = subscriptionScreen(main);
        subscribe(screen);
        // Even when refused, the screen finishes at once; its result code reaches main only in
        // returnResult.
        assertTrue(screen.isFinishing());
        returnResult(main, screen);
        assertEquals(main.getString(R.string.subscription_absent_google),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused attempt posted no receipt and downloaded nothing.
        assertTrue(host.server.getTransactions().isEmpty());
        assertFalse(manifest.exists());

        // Paid: the receipt is saved on the server and the issue downloads.
        StoreBilling.addOwned("GOOGLE", "replica.monthly", "receipt-1", System.currentTimeMillis());
        // A swipe on the preview image asks for the issue again, leading through the download
        // dialog to a new subscription page.
        swipe(main.findViewById(R.id.issuePreviewImage));
        screen = subscriptionScreen(main);
        subscribe(screen);
        // This time the screen finishes only once the receipt is saved, so the test polls instead
        // of asserting at once.
        assertTrue("receipt saved", host.settle(10000, screen::isFinishing));
        ContentServer.Posted receipt = host.server.getTransactions().get(0);
        assertEquals("replica.monthly", receipt.params.get("productId"));
        // The receipt travels as the raw UTF-8 request body, with the product id as a parameter.
        assertEquals("receipt-1", new String(receipt.body, "UTF-8"));
        returnResult(main, screen);
        assertTrue("downloaded", host.settle(30000, manifest::exists));
    }

    // ---- steps

    /** Downloads the shown issue and follows the subscription page the refusal opens. */
    private ActivitySubscriptionScreen subscriptionScreen(ActivityMain main) {
        // Accepting the download dialog makes the app try the issue; the refusal shows up as a
        // started activity, which host.follow builds.
        host.acceptDownloadDialog();
        assertTrue("subscription page", host.settle(30000, () -> shadowOf(main).peekNextStartedActivity() != null));
        return host.follow(main, ActivitySubscriptionScreen.class).get();
    }

    /** The page's link as its script calls it: ireader.subscribe('replica.monthly'). */
    private void subscribe(ActivitySubscriptionScreen screen) throws Exception {
        WebView web = screen.findViewById(R.id.web_view_body);
        // The bridge object the page's script sees as ireader is fetched from the shadow WebView
        // and called by reflection; setAccessible lets the call pass even when the bridge's class
        // is not public.
        Object ireader = shadowOf(web).getJavascriptInterface("ireader");
        Method subscribe = ireader.getClass().getMethod("subscribe", String.class);
        subscribe.setAccessible(true);
        subscribe.invoke(ireader, "replica.monthly");
        // The short settle lets work the call posted to the main looper run before the caller
        // checks the screen.
        host.settle(200, null);
    }

    /**
     * Hands the finished screen's result code and data to main, as Android does when an activity
     * started for a result returns; the screen's own Intent is passed as the request Intent.
     */
    private void returnResult(ActivityMain main, ActivitySubscriptionScreen screen) {
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        host.settle(200, null);
    }

    /** A message as ADM delivers it: a RECEIVE broadcast to the app's receiver. */
    private void push(Intent message) {
        // setPackage limits the broadcast to this app's receivers.
        host.app.sendBroadcast(message.setAction("com.amazon.device.messaging.intent.RECEIVE")
                .setPackage(host.app.getPackageName()));
    }

    /**
     * Returns the posted notification whose text equals the given text, or null; String.valueOf
     * turns a missing text into "null" rather than throwing.
     */
    private static Notification notification(NotificationManager nm, String text) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    /**
     * Returns the first recorded request containing methodName= followed by the given text, or
     * null, which lets callers use it as a polling condition; parameters written right after the
     * name narrow the match.
     */
    private String request(String method) {
        for (String r : host.server.getRequests()) {
            if (r.contains("methodName=" + method)) {
                return r;
            }
        }
        return null;
    }

    private String userId() {
        // Null when the app has stored no USER_ID.
        return host.prefs().getString("USER_ID", null);
    }

    /**
     * Lists entry names in archive order without reading contents; closing the ZipInputStream also
     * closes the given stream.
     */
    private static List<String> zipEntries(InputStream in) throws Exception {
        List<String> names = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        return names;
    }
}
