/*
 * Drives the app's web screens, video players, audio service, drawer menu and custom link under
 * Robolectric, with an AppHost made fresh in setUp and stopped in tearDown. Most tests start
 * ActivityMain, trigger a menu item, a page tap or a link, then use host.follow to build the
 * activity main started and check its shadow WebView, VideoView or media controller. Script
 * bridges are reached through call, which runs only methods marked @JavascriptInterface, as a
 * page's script would. One test swaps the host for one whose data is a temporary copy of
 * stubs/data with an overlay laid on top, built by dataWith. The class's Config installs the
 * MediaSessionRouting shadows for every test.
 */
package net.elnolor.ui;

import static net.elnolor.host.AppHost.currentPage;
import static net.elnolor.host.Gestures.tapPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.brightcove.player.view.BrightcoveVideoView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.elnolor.host.AppHost;
import net.elnolor.host.MediaSessionRouting;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.audio.MediaPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/**
 * Web pages, video, audio, the drawer menu and the custom link, from the app's start against the
 * content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {MediaSessionRouting.Session.class,
        MediaSessionRouting.Controller.class, MediaSessionRouting.Transport.class})
public class WebMediaJobsTest {
    // Holds the folder dataWith copies into; the rule deletes it after each test.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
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
    public void drawerItemsFromToolbarMenuRunTheirActions() {
        ActivityMain main = host.startMain(null).get();
        // All served URLs are built from the loopback address and the port host.server reports.
        String base = "http://127.0.0.1:" + host.server.getPort();

        // taken checks the drawer's Intent is the one main actually started; Website must show the
        // action bar, and the default of true makes a missing extra fail.
        Intent web = taken(main, host.drawer(main, "Website"));
        assertEquals(ActivityWebBrowser.class.getName(), web.getComponent().getClassName());
        assertEquals(base + "/replica/web/site.html", web.getStringExtra(ActivityWebBrowser.PARAM_URL));
        assertFalse(web.getBooleanExtra(ActivityWebBrowser.PARAM_HIDE_ACTION_BAR, true));

        Intent forum = taken(main, host.drawer(main, "Forum"));
        assertEquals(base + "/replica/web/forum.html", forum.getStringExtra(ActivityWebBrowser.PARAM_URL));
        // Forum hides the action bar; the default of false likewise makes a missing extra fail.
        assertTrue(forum.getBooleanExtra(ActivityWebBrowser.PARAM_HIDE_ACTION_BAR, false));

        assertEquals("help", taken(main, host.drawer(main, "Help")).getStringExtra("CONTENT_TYPE_PARAM"));
        assertEquals(ActivityPreferences.class.getName(), taken(main, host.drawer(main, "Settings")).getComponent().getClassName());
        assertEquals(ActivitySelectIssue.class.getName(), taken(main, host.drawer(main, "All issues")).getComponent().getClassName());
        // Report a problem starts a chooser around an ACTION_SEND Intent that carries the log
        // archive as its stream.
        Intent mail = taken(main, host.drawer(main, "Report a problem"));
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull("log archive", send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Sections before the issue is downloaded: the download dialog.
        assertNull(taken(main, host.drawer(main, "Sections")));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    // Drives ActivityWebBrowser's menu over a served page, then a custom-scheme link naming an
    // issue, then the back key, which returns the current URL as the result.
    @Test
    public void webBrowserShowsPageGoesBackForwardReloadsClosesAndOpensIssueLinks() {
        ActivityMain main = host.startMain(null).get();
        host.drawer(main, "Website");
        ActivityWebBrowser browser = host.follow(main, ActivityWebBrowser.class).get();
        WebView webView = browser.findViewById(R.id.act_webview);
        ShadowWebView page = shadowOf(webView);
        String site = "http://127.0.0.1:" + host.server.getPort() + "/replica/web/site.html";
        assertEquals(site, page.getLastLoadedUrl());

        // An http link stays in this WebView, which goes there (its history as the WebView keeps it).
        String deals = "http://127.0.0.1:" + host.server.getPort() + "/replica/web/deals.html";
        // Returning false leaves an http link to the WebView itself instead of the app.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(webView, deals));
        // The shadow WebView is given two history entries by hand so go_back has a page to return
        // to; after it, the original URL is the site page again.
        page.pushEntryToHistory(site);
        page.pushEntryToHistory(deals);
        shadowOf(browser).clickMenuItem(R.id.go_back);
        assertEquals(site, webView.getOriginalUrl());
        shadowOf(browser).clickMenuItem(R.id.go_forward);
        // The shadow only counts goForward and reload calls, so those counts are what is checked.
        assertEquals(1, page.getGoForwardInvocations());
        shadowOf(browser).clickMenuItem(R.id.reload_current_page);
        assertEquals(1, page.getReloadInvocations());
        // Close stops the loading; the page stays.
        shadowOf(browser).clickMenuItem(R.id.close);
        assertFalse(browser.isFinishing());

        // A link naming a publication and date opens that issue in ActivityMain.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView,
                "adrenalin://?publication=Daily&date=2024-03-04"));
        // The link's publication and date reach ActivityMain, which finds the issue missing and
        // shows a dialog naming both, in that order.
        ActivityMain issue = host.follow(browser, ActivityMain.class).get();
        assertTrue("issue dialog", host.settle(20000, () -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing()));
        assertEquals(issue.getString(R.string.issue_is_not_downloaded_message, "Daily", "2024-03-04"),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        // Back finishes the browser with its URL in the result Intent, still the site page after
        // the history steps.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
        assertEquals(site, shadowOf(browser).getResultIntent().getStringExtra(ActivityWebBrowser.PARAM_URL));
    }

    @Test
    public void customLinkMenuItemOpensItsPage() throws Exception {
        ActivityMain main = host.startMain(null).get();
        final File page = new File(main.getExternalFilesDir(null), "custom_link/custom_link_file.html");
        assertTrue("custom link", host.settle(30000, page::exists));
        host.drawer(main, "Deals");
        ActivityWebBrowser browser = host.follow(main, ActivityWebBrowser.class).get();
        assertEquals("file:///" + page.getPath(), shadowOf((WebView) browser.findViewById(R.id.act_webview)).getLastLoadedUrl());
        assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").contains("Reader deals"));
    }

    @Test
    public void brightcoveLinkInHelpPagePlaysThroughCatalog() {
        ActivityMain main = host.startMain(null).get();
        host.drawer(main, "Help");
        ActivityWebAbout help = host.follow(main, ActivityWebAbout.class).get();
        WebView webView = help.findViewById(R.id.web_view_body);
        assertTrue("help page", host.settle(20000, () -> shadowOf(webView).getLastLoadedUrl() != null));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "brightcove://?videoId=6001&userToken=demo-token"));
        ActivityBrightCoveVideo video = host.follow(help, ActivityBrightCoveVideo.class).get();
        final BrightcoveVideoView view = video.findViewById(R.id.video_view);
        assertTrue("playing", host.settle(5000, view::isPlaying));
    }

    // The activity is built straight from an Intent carrying the Uri, without main.
    @Test
    public void videoPlayerPlaysTheUrlItIsGiven() {
        String url = "http://127.0.0.1:" + host.server.getPort() + "/replica/web/clip.mp4";
        Intent intent = new Intent(host.app, ActivityVideoPlayer.class)
                .putExtra(ActivityVideoPlayer.PARAMETER_URI, Uri.parse(url));
        ActivityVideoPlayer player = Robolectric.buildActivity(ActivityVideoPlayer.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.video);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(url, shadow.getVideoURIString());
        // The test calls the registered prepared listener itself, with null for the player; the
        // activity then starts the video and hides its progress bar.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());
    }

    // Help from the drawer and Information in a story's menu both load index pages from the about
    // folder in external files, with both account flags in the query set to 0.
    @Test
    public void helpAndStoryInformationPagesShowServedArchives() throws Exception {
        ActivityMain main = host.openDefaultIssue().get();
        File about = new File(main.getExternalFilesDir(null), "about");
        host.drawer(main, "Help");
        assertEquals("file:///" + about + "/app_about/index.html?hasMppAccount=0&hasOneAccount=0", loadedPage(main));

        // A tap at the upper middle of the page is expected to open ActivityStory.
        tapPage(main, 0.5f, 0.25f);
        ActivityStory story = host.follow(main, ActivityStory.class).get();
        // The menu item's id is the string resource's id.
        shadowOf(story).clickMenuItem(R.string.information);
        assertEquals("file:///" + about + "/story_about/index.html?hasMppAccount=0&hasOneAccount=0", loadedPage(story));
        assertTrue(new String(Files.readAllBytes(new File(about, "story_about/index.html").toPath()), "UTF-8")
                .contains("Swipe between stories"));
    }

    // Restarts on data with the welcome overlay, so main starts two ActivityWebAbout screens, the
    // canRun gate and the welcome page, and each page's ireader bridge is driven as its script
    // would drive it.
    @Test
    public void welcomeAndCanRunScreensAsServedReachTheirBridges() throws Exception {
        // The host from setUp is stopped first so only one app runs.
        host.stop();
        host = new AppHost(dataWith("welcome"));
        ActivityController<ActivityMain> start = host.startMain(null);
        ActivityMain main = start.get();
        Map<String, Intent> screens = startedScreens(main, 2);

        ActivityWebAbout canRun = Robolectric.buildActivity(ActivityWebAbout.class, screens.get("canRun")).setup().get();
        assertTrue(shadowOf((WebView) canRun.findViewById(R.id.web_view_body)).getLastLoadedUrl().contains("/about/canRunScreen/index.html"));
        Object gate = shadowOf((WebView) canRun.findViewById(R.id.web_view_body)).getJavascriptInterface("ireader");
        // The gate reports the store market and closes on onContinue.
        assertEquals("GOOGLE", call(gate, "getMarket"));
        call(gate, "onContinue");
        assertTrue(canRun.isFinishing());

        ActivityWebAbout welcome = Robolectric.buildActivity(ActivityWebAbout.class, screens.get("welcome")).setup().get();
        WebView webView = welcome.findViewById(R.id.web_view_body);
        assertTrue("welcome page", host.settle(20000, () -> shadowOf(webView).getLastLoadedUrl() != null));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/about/splash/index.html"));
        Object page = shadowOf(webView).getJavascriptInterface("ireader");
        // getDoNotShowAgain takes a default and returns false before the user has chosen.
        assertEquals(false, call(page, "getDoNotShowAgain", false));
        // The consent link is consumed by the client; onContinue(true) then closes the page with
        // RESULT_OK and stores the choice, read back as true.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "adrenalin://?action=setconsents&performance=1&functionality=1&tracking=0"));
        call(page, "onContinue", true);
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        assertEquals(true, call(page, "getDoNotShowAgain", false));

        // Back in the app (the first return after starting a screen never shows it): only the gate again.
        start.pause().stop().restart().start().resume();
        // Two full background-and-return cycles: since the first never shows a screen, the second
        // must show only the gate.
        start.pause().stop().restart().start().resume();
        assertEquals(Collections.singleton("canRun"), startedScreens(main, 1).keySet());
        // Idling 1500 ms on the main looper goes past the welcome page's one-second delay, so
        // nothing started here means the welcome page was not asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    // On the second page, four hotspots laid out two by two (left and right at 0.27 and 0.73 of
    // the width, rows at 0.60 and 0.70 of the height) each hold a video link; three open
    // ActivityWebViewVideo, each loading differently, and the last is refused with a toast.
    @Test
    public void videoHotSpotsOpenTheirPlayersWithTheirArguments() throws Exception {
        ActivityMain main = host.openDefaultIssue().get();
        toSecondPage(main);

        tapPage(main, 0.27f, 0.60f);
        WebView youtube = host.follow(main, ActivityWebViewVideo.class).get().findViewById(R.id.webView);
        // The first player's page is loaded as data whose script asks the args bridge for the
        // video id, which the bridge answers from the hotspot's link.
        assertTrue(shadowOf(youtube).getLastLoadData().data.contains("args.getYoutubeVideoId()"));
        assertEquals("dQw4w9WgXcQ", call(shadowOf(youtube).getJavascriptInterface("args"), "getYoutubeVideoId"));

        tapPage(main, 0.73f, 0.60f);
        WebView vimeo = host.follow(main, ActivityWebViewVideo.class).get().findViewById(R.id.webView);
        // The second loads data with the player's site as base URL, and its bridge gives the full
        // player URL.
        assertEquals("https://player.vimeo.com", shadowOf(vimeo).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("https://player.vimeo.com/video/76979871", call(shadowOf(vimeo).getJavascriptInterface("args"), "getVimeoSrc"));

        tapPage(main, 0.27f, 0.70f);
        WebView http = host.follow(main, ActivityWebViewVideo.class).get().findViewById(R.id.webView);
        // A plain http link is loaded as the page URL itself.
        assertEquals("http://127.0.0.1:" + host.server.getPort() + "/replica/web/clip.html", shadowOf(http).getLastLoadedUrl());

        tapPage(main, 0.73f, 0.70f);
        // An rtsp link starts nothing and shows the invalid-link toast quoting the link.
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertEquals("Invalid video link 'rtsp://media.example/derby'", ShadowToast.getTextOfLatestToast());
    }

    // On the second page, the left hotspot of the bottom row is an ad that opens the browser and
    // stores an ad event; the right one builds an e-mail.
    @Test
    public void adHotSpotOpensItsLinkAndCountsMailHotSpotMakesEmail() {
        ActivityMain main = host.openDefaultIssue().get();
        toSecondPage(main);

        tapPage(main, 0.27f, 0.80f);
        Intent ad = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityWebBrowser.class.getName(), ad.getComponent().getClassName());
        assertEquals("http://127.0.0.1:" + host.server.getPort() + "/replica/web/deals.html",
                ad.getStringExtra(ActivityWebBrowser.PARAM_URL));
        // The statistics database is opened read-only from its file so the row written for the tap
        // can be checked directly.
        SQLiteDatabase stats = SQLiteDatabase.openDatabase(new File(main.getExternalFilesDir(null), "statistics.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = stats.rawQuery("SELECT section_name, page_number FROM Statistics WHERE content_type = ? AND ad_id = ?",
                new String[] {"ad", "ad1"})) {
            assertTrue("ad event", c.moveToFirst());
            // The second page, B1, is stored as section B and page number 1.
            assertEquals("B", c.getString(0));
            assertEquals(1, c.getInt(1));
        } finally {
            stats.close();
        }

        tapPage(main, 0.73f, 0.80f);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"sport@daily.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Derby", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // Plays audio of the open issue through MediaPlayerService, driving ActivityMediaPlayer's list
    // and buttons, then deletes the issue and checks that the service drops its tracks and stops.
    @Test
    public void mediaButtonListsPlaylistAndStoryAudioAndPlaysThroughService() throws Exception {
        // The device's decoder: every source is a minute of sound, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // With the provider above, every source lasts 60000 ms and prepares with no delay, so half
        // the seek bar later means 30000 ms.
        ActivityMain main = host.openDefaultIssue().get();
        // Registering the binder the service returns for the media browser action under its
        // component name makes a media browser's bindService receive that binder.
        MediaPlayerService service = host.service(MediaPlayerService.class);
        // A media browser binds with the service's action, to which the service gives its binder.
        shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, MediaPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));

        // The media item in the bottom navigation uses a string resource as its view id.
        BottomNavigationView bottom = main.findViewById(R.id.bottom_navigation);
        bottom.findViewById(R.string.media).performClick();
        ActivityMediaPlayer player = host.follow(main, ActivityMediaPlayer.class).get();
        final ExpandableListView list = player.findViewById(R.id.expandableListView);
        // The list fills once the media browser has connected and loaded its children.
        assertTrue("play list", host.settle(20000, () -> list.getExpandableListAdapter().getGroupCount() > 0));
        assertEquals("Daily audio|Podcasts|Morning briefing - News desk|March 04, 2024|Sport|"
                + "The winning goal, on the radio|Match report|", playList(list));

        // A track: played from the list, paused and played, next, previous, sought, in the notification.
        list.expandGroup(3);
        // Group 3 is expanded first so its first child has a flat row; performItemClick at that
        // row plays the story track.
        int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0));
        list.performItemClick(list.getExpandableListAdapter().getChildView(3, 0, false, null, list), row, 0);
        assertTrue("playing", host.settle(10000, () -> playing(player, "The winning goal, on the radio")
                && shadowOf(service).getLastForegroundNotification() != null));
        // The service is expected to go foreground with the track's title as the notification
        // text.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("MEDIA_PLAYER", shown.getChannelId());
        assertEquals("The winning goal, on the radio", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The pause button toggles: when paused, the notification's second action shows the play
        // icon; clicked again, playback resumes.
        player.findViewById(R.id.pause).performClick();
        assertTrue("paused", host.settle(10000, () -> state(player) == PlaybackStateCompat.STATE_PAUSED
                && notification(service) != null && notification(service).actions[1].getIcon().getResId() == R.drawable.play));
        player.findViewById(R.id.pause).performClick();
        assertTrue("playing again", host.settle(10000, () -> playing(player, "The winning goal, on the radio")));
        // next and prev step between the expanded group's two tracks.
        player.findViewById(R.id.next).performClick();
        assertTrue("next", host.settle(10000, () -> playing(player, "Match report")));
        player.findViewById(R.id.prev).performClick();
        assertTrue("previous", host.settle(10000, () -> playing(player, "The winning goal, on the radio")));
        SeekBar seek = player.findViewById(R.id.mediacontroller_progress);
        // The seek bar has a width only after layout, so the wait runs in frames.
        assertTrue("seek bar", host.settleInFrames(5000, () -> seek.getWidth() > 0));
        // Touching at half the width of a 60000 ms track should move playback to 30000 ms or
        // later.
        touch(seek, seek.getWidth() / 2f);
        assertTrue("sought", host.settleInFrames(10000, () -> position(player) >= 30000));

        // The issue deleted from the issue list: PurgeIssue asks the service, which drops its tracks.
        host.drawer(main, "All issues");
        // The delete button shows only on downloaded issues; its tag is the IssueKey, matched here
        // by date.
        ActivitySelectIssue issues = host.follow(main, ActivitySelectIssue.class).get();
        GridView grid = issues.findViewById(R.id.grid_layout_issues);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View delete = grid.getChildAt(i).findViewById(R.id.issuePreviewDeleteButton);
            if (delete.getVisibility() == View.VISIBLE && "2024-03-04".equals(((IssueKey) delete.getTag()).getIssDateString())) {
                delete.performClick();
            }
        }
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirm, the list keeps only the first three entries, those not from the
        // deleted issue, and playback is stopped.
        assertTrue("purged", host.settle(20000, () -> "Daily audio|Podcasts|Morning briefing - News desk|".equals(playList(list))));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(player));
        // Play after the stop loads the track again.
        player.findViewById(R.id.pause).performClick();
        // The same button after a stop loads the first remaining track again.
        assertTrue("played after stop", host.settle(10000, () -> playing(player, "Morning briefing - News desk")));
    }

    // Asserts that main really started the drawer's returned Intent and consumes it from main's
    // started list; a null Intent passes only when nothing was started.
    private static Intent taken(ActivityMain main, Intent started) {
        assertEquals(started, shadowOf(main).getNextStartedActivity());
        return started;
    }

    /** A copy of stubs/data with the folder stubs/data/overlay laid over it. */
    private File dataWith(String overlay) throws IOException {
        // Walks stubs/data, then the overlay folder, copying each file to the same relative path
        // in the temporary folder, so REPLACE_EXISTING lets overlay files replace base files of
        // the same name; the first walk also copies the overlay folder under its own name, and
        // each root maps to the data folder itself.
        File data = tmp.newFolder("data");
        for (Path from : new Path[] {Paths.get("stubs/data"), Paths.get("stubs/data", overlay)}) {
            try (Stream<Path> paths = Files.walk(from)) {
                for (Path p : (Iterable<Path>) paths::iterator) {
                    Path to = data.toPath().resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        return data;
    }

    /** The ActivityWebAbout screens main starts next, by content type. */
    private Map<String, Intent> startedScreens(ActivityMain main, int count) {
        Map<String, Intent> screens = new HashMap<String, Intent>();
        // The welcome screen comes a second after it is asked for, by the main looper's clock.
        boolean started = host.settleInFrames(20000, () -> {
            // Each frame drains every Intent main has started, requiring each to be
            // ActivityWebAbout and keying it by CONTENT_TYPE_PARAM, so a later screen of the same
            // type replaces an earlier one; the wait ends once exactly count types are in, and
            // times out if more appear.
            Intent next;
            while ((next = shadowOf(main).getNextStartedActivity()) != null) {
                assertEquals(ActivityWebAbout.class.getName(), next.getComponent().getClassName());
                screens.put(next.getStringExtra("CONTENT_TYPE_PARAM"), next);
            }
            return screens.size() == count;
        });
        assertTrue("screens " + screens.keySet(), started);
        return screens;
    }

    /** Calls the script object's method as the page's script would. */
    private static Object call(Object bridge, String name, Object... args) throws Exception {
        // Picks the first declared method with the given name and argument count; inherited
        // methods are not searched, and a match without @JavascriptInterface fails since a page's
        // script could not call it.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                assertNotNull(name + " is not for scripts", m.getAnnotation(JavascriptInterface.class));
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError("no " + name);
    }

    /** The page the ActivityWebAbout that from started shows, once loaded. */
    private String loadedPage(Activity from) {
        // Follows the screen from started, then polls until its WebView has loaded a URL.
        ActivityWebAbout about = host.follow(from, ActivityWebAbout.class).get();
        final ShadowWebView page = shadowOf((WebView) about.findViewById(R.id.web_view_body));
        assertTrue("page", host.settle(20000, () -> page.getLastLoadedUrl() != null));
        return page.getLastLoadedUrl();
    }

    /** From the first page to B1, by the jumpline at the foot of A1. */
    private void toSecondPage(ActivityMain main) {
        // The tap at 0.7 by 0.88 of the page lands on A1's jumpline; the wait needs both pager
        // item 1 and its page view to be present.
        tapPage(main, 0.7f, 0.88f);
        final ViewPager pages = main.findViewById(R.id.page_switcher);
        assertTrue("page B1", host.settleInFrames(20000, () -> pages.getCurrentItem() == 1 && currentPage(pages) != null));
    }

    /** The player's groups and rows, as it lists them. */
    private static String playList(ExpandableListView list) {
        // Builds one string of each group's name followed by its child titles, each ending in '|';
        // a group with one track gives "Group|Track|".
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        StringBuilder names = new StringBuilder();
        for (int g = 0; g < groups.getGroupCount(); g++) {
            names.append(((ActivityMediaPlayer.Group) groups.getGroup(g)).name).append('|');
            for (int c = 0; c < groups.getChildrenCount(g); c++) {
                names.append(((MediaBrowserCompat.MediaItem) groups.getChild(g, c)).getDescription().getTitle()).append('|');
            }
        }
        return names.toString();
    }

    // state and position both read the controller's current playback state.
    private static int state(ActivityMediaPlayer player) {
        return player.mediaController.getPlaybackState().getState();
    }

    private static long position(ActivityMediaPlayer player) {
        return player.mediaController.getPlaybackState().getPosition();
    }

    private static boolean playing(ActivityMediaPlayer player, String title) {
        MediaMetadataCompat metadata = player.mediaController.getMetadata();
        // Both the playing state and the title must match; String.valueOf turns a missing title
        // into "null", which simply fails to match.
        return state(player) == PlaybackStateCompat.STATE_PLAYING && metadata != null
                && title.equals(String.valueOf(metadata.getDescription().getTitle()));
    }

    private static Notification notification(MediaPlayerService service) {
        // The service's notification with id 1 from the shadow NotificationManager, or null if
        // none is posted.
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** A finger put on the view at x, moved a little and lifted. */
    private static void touch(View v, float x) {
        // The three events share down time t, with the move 50 ms and the lift 100 ms after it;
        // moving one pixel along the view's vertical centre makes a drag the SeekBar reads at x.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 1, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 1, y, 0));
    }
}
