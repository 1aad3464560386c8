/*
 * Drives the breaking-news, classifieds and ad screens under Robolectric from the app's start,
 * with a fresh AppHost for each test. Each journey starts the main screen with host.startMain and
 * waits through host.settle for asynchronous results such as enabled menus, loaded pages or files
 * on disk. It then reaches each launched screen with host.follow, using cover and uncover to pause
 * the calling screen around a child and hand the child's result back. Toast, Dialog and WebView
 * shadows show what a user would see, and the helpers at the end select menu items, tap views and
 * read a pager's loaded HTML.
 */
package net.elnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.elnolor.host.AppHost;
import net.elnolor.host.Gestures;
import net.elnolor.replica.FileStructure;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.model.SBreakingNews;
import net.elnolor.replica.model.StyleSheetKey;
import net.elnolor.ui.view.CreepingLineView;
import net.elnolor.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Breaking news and classified ads, each from the app's start against the content server stand-in;
 * then the rules they rest on: a news item without body, an ad's own picture download, a news page
 * whose stylesheet fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsClassifiedsJobsTest {
    /**
     * Harness for the app and its server, built anew in setUp and stopped in tearDown so no test
     * inherits another's screens or downloads.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // News are offered on Wi-Fi only.
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected, available Wi-Fi network before any test starts an activity, so the
        // first network check already sees it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so the next test's AppHost starts without this
        // one's leftovers.
        host.stop();
    }

    @Test
    public void breakingNewsTickerOpensNewsAndBackReportsUnread() throws Exception {
        ActivityController<ActivityMain> controller = host.startMain(null);
        ActivityMain main = controller.get();
        // settle gets up to 30000 ms for the toolbar's breaking-news item to become enabled, and
        // the test fails if it never does.
        assertTrue("news menu", host.settle(30000, () -> menuEnabled(main, R.string.breaking_news)));
        assertTrue(toolbarMenu(main).performIdentifierAction(R.string.breaking_news, 0));
        CreepingLineView ticker = main.findViewById(R.id.id_creeping_line_view);
        assertEquals(View.VISIBLE, ticker.getVisibility());
        // creeping_line_up is "0": the ticker takes the bottom stub, beside the page previews.
        assertSame(main.findViewById(R.id.gallery_page_preview).getParent(), ticker.getParent());
        // A short settle lets the ticker lay out its first child before that child's starting left
        // edge is recorded.
        host.settle(100, null);
        int left = ticker.getChildAt(0).getLeft();
        // Started 800 ms after it shows, it moves 2 px a frame from the right edge.
        host.run(2000);
        // The 100 px margin is small against 2000 ms of running, which still leaves movement after
        // the 800 ms start delay.
        assertTrue("moves", ticker.getChildAt(0).getLeft() < left - 100);

        TextView first = (TextView) ticker.getChildAt(0);
        assertEquals("Bridge closed for inspection", first.getText().toString());
        tap(main, first);
        // Running 400 ms lets the tap become a click and start the news screen; cover then pauses
        // the main screen the way a launch would.
        host.run(400);
        host.cover(controller);
        ActivityBreakingNews news = host.follow(main, ActivityBreakingNews.class).get();
        // The title counts from 1 over all three items, so the tapped first item reads "1 of 3".
        assertEquals("1 of 3", news.getTitle().toString());
        ViewPager pager = news.findViewById(R.id.breakingNews);
        // body returns the HTML of whichever pager page holds the text, so the wait ends once the
        // first item's styled page has loaded; the serif rule shows the stylesheet was applied.
        assertTrue("styled body", host.settle(10000, () -> body(pager, "The east bridge is closed") != null));
        assertTrue(body(pager, "The east bridge").contains("font-family:serif"));

        // One swipe moves to index 1, and the title follows as "2 of 3".
        Gestures.swipeAcross(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 of 3", news.getTitle().toString());
        assertTrue(shadowOf(news).clickMenuItem(R.id.menu_share_email));
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does; its
        // subject is the second item's title and its text is the deals page, the proxy URL with
        // "/proxy" swapped for "/web/deals.html".
        Intent send = shadowOf(news).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Library opens on Sunday", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(host.server.getProxyUrl().replace("/proxy", "/web/deals.html"), send.getStringExtra(Intent.EXTRA_TEXT));

        news.onBackPressed();
        // Back ends the screen with result code 7 and the PARAM_BREAKING_NEWS list; items 1 and 2
        // were viewed, so one of three is left.
        assertEquals(7, shadowOf(news).getResultCode());
        ArrayList<SBreakingNews> unread = shadowOf(news).getResultIntent().getParcelableArrayListExtra("PARAM_BREAKING_NEWS");
        assertEquals(1, unread.size());
        // uncover resumes the main screen with the news screen's result, and the ticker's adapter
        // then holds only the remaining item.
        host.uncover(controller, news);
        assertEquals(1, ticker.getAdapter().getCount());
        assertEquals("Live: council meeting", ((SBreakingNews) ticker.getAdapter().getItem(0)).title);
    }

    @Test
    public void newsWithoutBodyOpensItsLink() throws Exception {
        ActivityController<ActivityMain> controller = host.startMain(null);
        ActivityMain main = controller.get();
        assertTrue("news menu", host.settle(30000, () -> menuEnabled(main, R.string.breaking_news)));
        toolbarMenu(main).performIdentifierAction(R.string.breaking_news, 0);
        CreepingLineView ticker = main.findViewById(R.id.id_creeping_line_view);
        View live = null;
        // Up to 40 rounds of 500 ms (20 s in all) to wait until "Live: council meeting" has moved
        // at least 100 px in from the ticker's right edge, far enough for a tap to land on it.
        for (int i = 0; i < 40 && live == null; i++) {
            host.run(500);
            for (int c = 0; c < ticker.getChildCount(); c++) {
                TextView item = (TextView) ticker.getChildAt(c);
                if (item.getText().toString().equals("Live: council meeting") && item.getLeft() < ticker.getWidth() - 100) {
                    live = item;
                }
            }
        }
        assertNotNull("live on screen", live);
        tap(main, live);
        host.run(400);
        host.cover(controller);
        ActivityWebBrowser browser = host.follow(main, ActivityWebBrowser.class).get();
        // The browser's WebView is the only place the link shows, so its last loaded URL is
        // compared with the deals page built from the proxy URL.
        assertEquals(host.server.getProxyUrl().replace("/proxy", "/web/deals.html"),
                shadowOf((WebView) browser.findViewById(R.id.act_webview)).getLastLoadedUrl());
    }

    @Test
    public void classifiedsShowCategoriesAdsAndAds() throws Exception {
        // The deep link names one issue of Daily, which the classifieds menu needs downloaded.
        ActivityController<ActivityMain> controller = host.startMain("publication=Daily&date=2024-03-04");
        ActivityMain main = controller.get();
        // The classifieds menu is active once an issue is downloaded; the link asks for this one.
        host.acceptDownloadDialog();
        // The issue download gets up to 60 s before the classifieds item must be enabled.
        assertTrue("classifieds menu", host.settle(60000, () -> menuEnabled(main, R.string.classifieds)));
        assertTrue(toolbarMenu(main).performIdentifierAction(R.string.classifieds, 0));
        host.cover(controller);

        ActivityClassifieds categories = host.follow(main, ActivityClassifieds.class).get();
        GridView grid = categories.findViewById(R.id.grid_layout);
        // Three category tiles must be laid out before any child is read.
        assertTrue("categories", host.settle(10000, () -> grid.getChildCount() == 3));
        assertEquals("Jobs", ((TextView) grid.getChildAt(0).findViewById(R.id.idText)).getText().toString());
        assertNotNull(((ImageView) grid.getChildAt(1).findViewById(R.id.idImage)).getDrawable());
        // The third category, Notices, has no ads: tapping it shows a toast naming it, and no ads
        // screen opens.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals(categories.getString(R.string.category_is_empty, "Notices"), ShadowToast.getTextOfLatestToast());
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        ActivityClassifiedsAds ads = host.follow(categories, ActivityClassifiedsAds.class).get();
        GridView adGrid = ads.findViewById(R.id.grid_layout);
        // The ads screen counts as loaded only once both Jobs ads have a view with an image.
        assertTrue("ads with pictures", host.settle(10000, () -> adGrid.getChildCount() == 2
                && adGrid.getChildAt(0).findViewById(R.id.idImage) != null));
        assertEquals("Jobs", ads.getTitle().toString());
        // next_cat swaps the grid in place to Sales, which has one ad, and prev_cat brings back
        // the two Jobs ads.
        clickMenu(ads, R.string.next_cat);
        assertTrue("next category", host.settle(10000, () -> "Sales".contentEquals(ads.getTitle())
                && adGrid.getChildCount() == 1 && adGrid.getChildAt(0).findViewById(R.id.idImage) != null));
        clickMenu(ads, R.string.prev_cat);
        assertTrue("previous category", host.settle(10000, () -> adGrid.getChildCount() == 2));
        adGrid.performItemClick(adGrid.getChildAt(0), 0, 0);

        ActivityClassifiedsAd ad = host.follow(ads, ActivityClassifiedsAd.class).get();
        // The ad title is the category, then the ad's position counted from 1, then the count:
        // "Jobs. Ad 1/2".
        assertEquals("Jobs. Ad 1/2", ad.getTitle().toString());
        TextView text = ad.findViewById(R.id.idText);
        assertTrue(text.getText().toString().startsWith("Night editor wanted"));
        // Clicking the first link span in the ad text starts an activity whose data is the job
        // URL.
        text.getUrls()[0].onClick(text);
        assertEquals(Uri.parse("http://www.example.com/jobs"), shadowOf(ad).getNextStartedActivity().getData());
        Gallery gallery = ad.findViewById(R.id.idGallery);
        // The gallery's one picture must be the 80 px bitmap, not the placeholder, so the wait
        // covers the picture's download.
        assertTrue("ad picture", host.settle(10000, () -> gallery.getChildCount() == 1
                && isPicture((ImageView) gallery.getChildAt(0))));
        // next_ad and prev_ad change title and text on the same screen, with no new activity
        // started.
        clickMenu(ad, R.string.next_ad);
        assertEquals("Jobs. Ad 2/2", ad.getTitle().toString());
        assertEquals("Delivery riders for the morning round. Call 555 0142.", text.getText().toString());
        clickMenu(ad, R.string.prev_ad);
        assertEquals("Jobs. Ad 1/2", ad.getTitle().toString());
        ad.onBackPressed();

        // Before the first category comes the last one, which has no ads.
        clickMenu(ads, R.string.prev_cat);
        // From the first category, prev_cat goes to the last one, Notices, which has no ads, so
        // the ads screen finishes and shows the empty-list toast.
        assertTrue("empty category", host.settle(10000, () -> ads.isFinishing()));
        assertEquals(ads.getString(R.string.category_contains_empty_ad_list, "Notices"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adScreenFetchesPicturesNotYetLoaded() {
        // As ActivityMain.setProxyUrl leaves it; the ads of Sales are loaded, their pictures are not.
        host.saveServerAsProxy();
        List<Integer> done = new ArrayList<>();
        RSSManager.getInstance(host.app).downloadClassifiedAds(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages whose arg1 is 2 are skipped; the first with any other arg1 marks the
                // ads download as over.
                if (msg.arg1 != 2) {
                    done.add(msg.arg1);
                }
            }
        }, "Sales");
        assertTrue("ads", host.settle(10000, () -> !done.isEmpty()));

        Intent intent = new Intent(host.app, ActivityClassifiedsAd.class).putExtra("CATEGORY_NAME", "Sales");
        // Built straight from an intent with CATEGORY_NAME, so the screen opens on Sales without
        // going through the main or category screens.
        ActivityClassifiedsAd ad = Robolectric.buildActivity(ActivityClassifiedsAd.class, intent).setup().get();
        // The path for "/img/bike.png" comes from FileStructure; desk.png is expected in the same
        // folder, and neither exists until the screen fetches them.
        File bike = new File(FileStructure.getInstance(host.app).getClassifiedAdImageFile("/img/bike.png"));
        File desk = new File(bike.getParent(), "desk.png");
        assertTrue("pictures", host.settle(10000, () -> bike.exists() && desk.exists()));
        Gallery gallery = ad.findViewById(R.id.idGallery);
        assertEquals(2, gallery.getAdapter().getCount());
        // getView with no recycled view makes the first picture's view directly, and it must carry
        // the 80 px bitmap.
        assertTrue(isPicture((ImageView) gallery.getAdapter().getView(0, null, gallery)));

        // A screen closed while its pictures download shows no progress dialog afterwards.
        assertTrue(bike.delete() && desk.delete());
        // This screen is destroyed right after create, while its fetch is still running.
        Robolectric.buildActivity(ActivityClassifiedsAd.class, intent).create().destroy();
        int shown = ShadowDialog.getShownDialogs().size();
        // Once both files are back, 300 ms more gives any late dialog time to appear before the
        // counts are compared.
        assertTrue("pictures again", host.settle(10000, () -> bike.exists() && desk.exists()));
        host.settle(300, null);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void newsPageShowsErrorPageWhenStylesheetFails() throws Exception {
        File css = new File(FileStructure.getInstance(host.app).getStylesheetFolder(StyleSheetKey.createGlobalStyleSheetKey()));
        css.mkdirs();
        // Writes just an opening "<xsl:stylesheet>" tag as to-portrait.xsl in the global
        // stylesheet folder, so applying it to the item fails.
        Files.write(new File(css, "to-portrait.xsl").toPath(), "<xsl:stylesheet>".getBytes(StandardCharsets.UTF_8));
        SBreakingNews item = new SBreakingNews();
        item.title = "Storm";
        // The item's html field holds a file path, and the page written there is what the failed
        // transform would have styled.
        item.html = new File(css, "000000.html").getPath();
        Files.write(new File(item.html).toPath(), "<html><body><p>Rain</p></body></html>".getBytes(StandardCharsets.UTF_8));
        // A bare Activity serves as caller, so the news screen opens without the main screen.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<SBreakingNews> list = new ArrayList<>();
        list.add(item);

        // Opens the one-item list at index 0 with null as the last argument.
        ActivityBreakingNews.start(caller, list, 0, null);
        ActivityBreakingNews news = host.follow(caller, ActivityBreakingNews.class).get();
        ViewPager pager = news.findViewById(R.id.breakingNews);
        // An empty search text matches any loaded page, so the wait ends on the first HTML the
        // pager gets, which must equal the raw error resource.
        assertTrue("error page", host.settle(10000, () -> body(pager, "") != null));
        assertEquals(CommonUtils.convertStreamToStringAndClose(news.getResources().openRawResource(R.raw.error)),
                body(pager, ""));
    }

    private static void clickMenu(Activity activity, int title) {
        // Builds a fresh RoboMenu through the activity's own onCreateOptionsMenu and picks the
        // item by its title text, not its id. It fails if no title matches or if
        // onOptionsItemSelected returns false.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                assertTrue(activity.onOptionsItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /** The ads' pictures are 80 px wide; the placeholder is 260. */
    private static boolean isPicture(ImageView view) {
        // Only a BitmapDrawable exactly 80 px wide counts; any other drawable type, or no
        // drawable, is false.
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 80;
    }

    private static Menu toolbarMenu(ActivityMain main) {
        // The main screen's actions live on its Toolbar, so they are read from there, not from an
        // options menu.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private static boolean menuEnabled(ActivityMain main, int id) {
        MenuItem item = toolbarMenu(main).findItem(id);
        // A missing item counts as disabled, so settle keeps waiting instead of throwing.
        return item != null && item.isEnabled();
    }

    /** The html a page of the pager shows, the one holding that text. */
    private static String body(ViewGroup pager, String text) {
        // Checks pages in child order and reads only what each WebView got through
        // loadDataWithBaseURL. It returns null when no page has loaded yet or none holds the text.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) pager.getChildAt(i).findViewById(R.id.act_webview))
                    .getLastLoadDataWithBaseURL();
            if (data != null && data.data.contains(text)) {
                return data.data;
            }
        }
        return null;
    }

    private static void tap(Activity activity, View v) {
        // Taps the middle of the part of the view inside its parent: a view 400 px wide at left
        // 200 in a 360 px parent gets min(400, 160) / 2 = 80, so the tap lands 80 px right of its
        // screen left edge. A ticker item still sliding in from the right edge is thus hit on its
        // visible part.
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + Math.min(v.getWidth(), ((View) v.getParent()).getWidth() - v.getLeft()) / 2f;
        float y = at[1] + v.getHeight() / 2f;
        Gestures.tap(activity.getWindow().getDecorView(), x, y);
    }
}
