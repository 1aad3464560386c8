/*
 * Reads sample issues from the app's start: stories, HTML stories, galleries, the articles window
 * and search, each opened from a tapped page spot or a menu. Each test opens an issue through
 * AppHost, either the default one or a deep-linked one accepted through its download dialog. It
 * then follows the launched screens and checks what they load, store on disk and send back. The
 * helpers below handle waiting for a new page, passing a child screen's result to its parent, and
 * finding the shown pager page's headline or body.
 */
package net.elnolor.ui;

import static net.elnolor.host.AppHost.currentPage;
import static net.elnolor.host.AppHost.shownView;
import static net.elnolor.host.Gestures.singleTap;
import static net.elnolor.host.Gestures.swipeAcross;
import static net.elnolor.host.Gestures.tapPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.elnolor.host.AppHost;
import net.elnolor.ui.page.PagesViewGroup;
import net.elnolor.ui.story.ActivityHtmlStory;
import net.elnolor.utils.FileHelpers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * Reading an issue from the app's start: stories, HTML stories, galleries, the articles window and
 * search, on the sample issues of the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadingJobsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Normally built in setUp; one test stops it and replaces it with a host serving reduced data.
     */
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
    public void storyHotSpotOpensStyledStoryAndBackGoesToItsPage() throws Exception {
        ActivityMain main = host.openDefaultIssue().get();
        // The issue's stories are written under the app's external files folder, per publication,
        // date and section.
        File stories = new File(main.getExternalFilesDir(null), "content/Daily/2024-03-04/stories");
        // Tapping the page at half its width and a quarter of its height opens the first story.
        tapPage(main, 0.5f, 0.25f);
        ActivityStory story = host.follow(main, ActivityStory.class).get();

        // Section A has its own stylesheet (stylesheets/Daily/A on the server), section B the default one.
        final ViewPager pager = story.findViewById(R.id.stories);
        // headline stays null until the shown page's headline is visible, so the wait covers
        // loading and styling.
        assertTrue("styled story", host.settle(20000, () -> headline(pager) != null));
        assertEquals("Council approves new library", headline(pager).getText().toString());
        // The headline colour comes from section A's own stylesheet, which the stored s1.xhtml
        // marks with "daily-a".
        assertEquals(0xFF8B0000, headline(pager).getCurrentTextColor());
        assertTrue(read(new File(stories, "A/s1.xhtml")).contains("daily-a"));
        View page = shownView(pager);
        // The breakout WebView loads its own file, s1_breakout.xhtml, by file URL.
        assertEquals("file://" + new File(stories, "A/s1_breakout.xhtml"),
                shadowOf((WebView) page.findViewById(R.id.galleryBreakout)).getLastLoadedUrl());
        ViewPager small = page.findViewById(R.id.id_gallery);
        assertEquals(1, small.getAdapter().getCount());
        // A single tap on the one-image story gallery opens the full gallery on that image's
        // caption.
        singleTap(small, 10, 10);
        ActivityGallery gallery = host.follow(story, ActivityGallery.class).get();
        assertEquals("The market square site", ((TextView) gallery.findViewById(R.id.imageDescription)).getText().toString());
        back(gallery, story);

        swipeAcross(pager);
        // After the swipe, the wait ends only when the second story's headline shows; its file in
        // section B lacks the section A marker.
        assertTrue("next story", host.settle(5000, () -> headline(pager) != null
                && "Late goal settles derby".equals(headline(pager).getText().toString())));
        assertEquals("2 of 2", story.getTitle().toString());
        assertFalse(read(new File(stories, "B/s2.xhtml")).contains("daily-a"));

        Menu menu = new RoboMenu(story);
        story.onCreateOptionsMenu(menu);
        // The size SeekBar is the action view of the first menu item; progress 0 gives a 24 sp
        // headline (pixel size divided by scaledDensity) and a SMALLER WebView body.
        SeekBar size = (SeekBar) menu.getItem(0).getActionView().findViewById(R.id.seekBar);
        size.setProgress(0);
        assertEquals(24f, headline(pager).getTextSize() / story.getResources().getDisplayMetrics().scaledDensity, 0.1f);
        assertEquals(WebSettings.TextSize.SMALLER,
                ((WebView) shownView(pager).findViewById(R.id.idWebBody)).getSettings().getTextSize());

        back(story, main);
        final ViewPager pages = main.findViewById(R.id.page_switcher);
        // Back to the main screen leaves the page switcher at index 1, page B1, where the second
        // story sits.
        assertEquals("page B1", 1, pages.getCurrentItem());
    }

    @Test
    public void storyUsesBundledStylesheetsWhenServerHasNone() throws Exception {
        // Stops the setUp host first and starts one whose server data lacks the stylesheets
        // folder.
        host.stop();
        host = new AppHost(dataWithout("stylesheets"));
        ActivityMain main = host.openDefaultIssue().get();
        tapPage(main, 0.5f, 0.25f);
        ActivityStory story = host.follow(main, ActivityStory.class).get();

        final ViewPager pager = story.findViewById(R.id.stories);
        assertTrue("styled story", host.settle(20000, () -> headline(pager) != null));
        File files = main.getExternalFilesDir(null);
        // With none served, section A's to-portrait.xsl still ends up on disk and the stored story
        // still carries the line-height rule.
        assertTrue(new File(files, "stylesheets/Daily/A/to-portrait.xsl").exists());
        assertTrue(read(new File(files, "content/Daily/2024-03-04/stories/A/s1.xhtml")).contains("line-height: 1.45"));
    }

    @Test
    public void htmlStoryFollowsItsLinksAndTextSize() throws Exception {
        ActivityMain main = openLinkedIssue("publication=Weekly&date=2024-02-24");
        File stories = new File(main.getExternalFilesDir(null), "content/Weekly/2024-02-24/stories");
        tapPage(main, 0.5f, 0.25f);
        ActivityHtmlStory story = host.follow(main, ActivityHtmlStory.class).get();

        final ViewPager pager = story.findViewById(R.id.stories);
        String s1 = "file://" + new File(stories, "A/s1.html");
        // Waits until the shown page's body WebView has loaded s1.html as a file URL.
        assertTrue("html story", host.settle(20000, () -> body(pager) != null
                && s1.equals(shadowOf(body(pager)).getLastLoadedUrl())));
        WebView web = body(pager);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // onPageFinished is called by hand since the shadow WebView runs no page; the client then
        // sets text size 2 through a javascript: URL.
        client.onPageFinished(web, s1);
        assertEquals("javascript:setTextSizeAdjust(2)", shadowOf(web).getLastLoadedUrl());
        ImageButton textSize = story.getActionBar().getCustomView().findViewById(R.id.imageButtonTextSize);
        assertNotNull("served icon", ((BitmapDrawable) textSize.getDrawable()).getBitmap());
        // Each tap steps the size up by one, here from 2 to 3, and stores 3 under FONT_SIZE_INDEX
        // in iReplica_prefs.
        textSize.performClick();
        assertEquals("javascript:setTextSizeAdjust(3)", shadowOf(web).getLastLoadedUrl());
        assertEquals(3, story.getSharedPreferences("iReplica_prefs", 0).getInt(ActivityHtmlStory.FONT_SIZE_INDEX, 0));

        // The story's links, as the page hands them to its client when tapped.
        List<String> links = new ArrayList<String>();
        // Takes each href from the story file and turns "&amp;" back into "&", as a WebView would
        // hand the link to its client.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(read(new File(stories, "A/s1.html")));
        while (m.find()) {
            links.add(m.group(1).replace("&amp;", "&"));
        }
        assertEquals(3, links.size());
        // Returning true means the client handled the link itself. The third link starts the video
        // screen on the proxy URL with "proxy" swapped for "web/market.mp4".
        assertTrue(client.shouldOverrideUrlLoading(web, links.get(2)));
        Intent video = shadowOf(story).getNextStartedActivity();
        assertEquals(ActivityWebViewVideo.class.getName(), video.getComponent().getClassName());
        assertEquals(host.server.getProxyUrl().replace("proxy", "web/market.mp4"),
                String.valueOf(video.getParcelableExtra("ActivityBrightCoveVideo.url")));

        // The second link opens a gallery of two images, starting on the first caption.
        assertTrue(client.shouldOverrideUrlLoading(web, links.get(1)));
        ActivityGallery gallery = host.follow(story, ActivityGallery.class).get();
        assertEquals("The first stall", ((TextView) gallery.findViewById(R.id.imageDescription)).getText().toString());
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.viewPager)).getAdapter().getCount());

        // The first link jumps inside the same pager to item 1, with no new screen started.
        assertTrue(client.shouldOverrideUrlLoading(web, links.get(0)));
        assertEquals("jumped to the choir story", 1, pager.getCurrentItem());
    }

    @Test
    public void galleryHotSpotShowsCaptionedImagesAndReturnsPosition() throws Exception {
        ActivityMain main = host.openDefaultIssue().get();
        // The spot at 28% across and 60% down on the first page opens the gallery.
        tapPage(main, 0.28f, 0.6f);
        ActivityGallery gallery = host.follow(main, ActivityGallery.class).get();

        TextView caption = gallery.findViewById(R.id.imageDescription);
        ViewGroup bar = gallery.findViewById(R.id.descriptionBar);
        ViewPager images = gallery.findViewById(R.id.viewPager);
        assertEquals("The market square site", caption.getText().toString());
        // The index strip holds one child per image, two here.
        assertEquals(2, ((ViewGroup) gallery.findViewById(R.id.indexLayout)).getChildCount());
        assertNotNull(((ImageView) shownView(images).findViewById(R.id.imageView)).getDrawable());

        swipeAcross(images);
        assertEquals(1, images.getCurrentItem());
        assertEquals("The market square site, later", caption.getText().toString());
        View image = shownView(images).findViewById(R.id.imageView);
        // Each single tap on the image toggles the description bar between INVISIBLE and VISIBLE.
        singleTap(image, 10, 10);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        singleTap(image, 10, 10);
        assertEquals(View.VISIBLE, bar.getVisibility());

        back(gallery, main);
        // The gallery returns the index it was left on, 1, yet the main screen stays on page 0.
        assertEquals(1, shadowOf(gallery).getResultIntent().getIntExtra(ActivityGallery.PARAM_POSITION, -1));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.page_switcher)).getCurrentItem());
    }

    @Test
    public void articlesWindowListsPagesWithStories() throws Exception {
        ActivityMain main = host.openDefaultIssue().get();
        Menu menu = new RoboMenu(main);
        // The RoboMenu only checks that the articles item exists; clickMenuItem on the shadow
        // performs the selection.
        main.onCreateOptionsMenu(menu);
        assertNotNull("articles button", menu.findItem(R.string.articles));
        shadowOf(main).clickMenuItem(R.string.articles);

        // The articles window is a PopupWindow, so it is found through the application shadow's
        // latest popup.
        PopupWindow window = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        ListView list = window.getContentView().findViewById(R.id.lisPages);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are made directly with getView and no recycled view, one per page that has stories.
        View a1 = list.getAdapter().getView(0, null, list);
        View b1 = list.getAdapter().getView(1, null, list);
        assertEquals("Page 1", ((TextView) a1.findViewById(R.id.pageNumber)).getText().toString());
        ViewGroup a1Stories = a1.findViewById(R.id.stories);
        assertEquals(1, a1Stories.getChildCount());
        assertEquals("Council approves new library",
                ((TextView) a1Stories.getChildAt(0).findViewById(R.id.articlesItemHead)).getText().toString());

        // Tapping a row's page number moves the main pager to that page, B1 at index 1.
        b1.findViewById(R.id.pageNumber).performClick();
        host.settle(300, null);
        assertEquals("page B1", 1, ((ViewPager) main.findViewById(R.id.page_switcher)).getCurrentItem());

        a1Stories.getChildAt(0).performClick();
        ActivityStory story = host.follow(main, ActivityStory.class).get();
        // Tapping a story under a page opens the story screen with that story's id.
        assertEquals("s1", story.getIntent().getStringExtra(ActivityStory.PARAM_STORY_ID));
    }

    @Test
    public void searchFindsStoriesOfTheIssueOrAllIssuesAndOpensThem() throws Exception {
        ActivityMain main = openLinkedIssue("publication=Weekly&date=2024-02-24");
        // Going to the Daily issue and downloading it means the device holds both Daily and the
        // linked Weekly issue, which the all-issues search needs.
        main.goToPage("Daily", "2024-03-04", null, null);
        download(main);
        shadowOf(main).clickMenuItem(R.string.menuItem_search);
        ActivitySearch search = host.follow(main, ActivitySearch.class).get();

        EditText text = search.findViewById(R.id.text2search);
        Button current = search.findViewById(R.id.btn_search_cur);
        Button all = search.findViewById(R.id.btn_search_all);
        View noResult = search.findViewById(R.id.act_search_no_result);
        ListView list = search.findViewById(R.id.act_search_ListView);
        // Both search buttons stay disabled while the query is empty.
        assertFalse("empty query", current.isEnabled() || all.isEnabled());

        text.setText("zebra");
        current.performClick();
        // Idling the main looper 200 ms lets the search results reach the list before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, noResult.getVisibility());

        text.setText("market");
        current.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, noResult.getVisibility());
        assertEquals("Daily's library story", 1, list.getAdapter().getCount());
        all.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("and Weekly's spring market", 2, list.getAdapter().getCount());
        // Of the two hits, only the one from Weekly is tapped; it must open in ActivityHtmlStory.
        for (int i = 0; i < 2; i++) {
            View hit = list.getAdapter().getView(i, null, list);
            if (((TextView) hit.findViewById(R.id.idSearchItemIssue)).getText().toString().startsWith("Weekly")) {
                hit.performClick();
            }
        }
        assertTrue("Weekly's story opens in its own viewer", host.follow(search, ActivityHtmlStory.class).get() != null);

        text.setText("derby");
        current.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Late goal settles derby", ((TextView) row.findViewById(R.id.idSearchItemHead)).getText().toString());
        // A hit shows the story's headline and the page it is on, B1.
        assertEquals("B1", ((TextView) row.findViewById(R.id.idSearchItemPage)).getText().toString());

        row.performClick();
        // The Daily hit opens the regular story screen, which must load and show that story.
        ActivityStory story = host.follow(search, ActivityStory.class).get();
        final ViewPager pager = story.findViewById(R.id.stories);
        assertTrue("found story", host.settle(20000, () -> headline(pager) != null));
        assertEquals("Late goal settles derby", headline(pager).getText().toString());
    }

    /** A copy of the server's data without that folder. */
    private File dataWithout(String folder) throws IOException {
        // Files.walk visits each folder before its contents, so each target folder exists before
        // its files are copied. Path.startsWith compares whole name parts, so only the named
        // folder and what is under it are left out.
        Path from = Paths.get("stubs/data");
        Path to = temp.newFolder("data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path rel = from.relativize(f);
                if (!rel.startsWith(folder)) {
                    Files.copy(f, to.resolve(rel.toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return to.toFile();
    }

    /** Opens the issue a deep link names, from its download dialog. */
    private ActivityMain openLinkedIssue(String deepLink) {
        // Starts the main screen on the deep link, then accepts and waits through its download.
        ActivityMain main = host.startMain(deepLink).get();
        download(main);
        return main;
    }

    /** Says yes to the download dialog and waits for the issue's first page in place of what was shown. */
    private void download(ActivityMain main) {
        host.acceptDownloadDialog();
        final ViewPager pages = main.findViewById(R.id.page_switcher);
        // The page shown before the download is kept, and the wait ends only when a different page
        // object is shown, up to 60 s.
        final PagesViewGroup before = currentPage(pages);
        assertTrue("pages", host.settle(60000, () -> currentPage(pages) != null && currentPage(pages) != before));
    }

    /** Back on a screen, its result handed to the screen that asked for it. */
    private void back(Activity child, Activity parent) {
        child.onBackPressed();
        // Hands the child's result code and data to the parent through receiveResult, so the
        // parent reacts as when a launched screen returns, then settles 300 ms.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        host.settle(300, null);
    }

    private static WebView body(ViewPager pager) {
        View page = shownView(pager);
        // Null until the pager shows a page; the story body is the WebView idWebBody.
        return page == null ? null : (WebView) page.findViewById(R.id.idWebBody);
    }

    private static TextView headline(ViewPager pager) {
        View page = shownView(pager);
        TextView t = page == null ? null : (TextView) page.findViewById(R.id.idTextHeadline);
        // A headline that is missing or not visible counts as null, so waits go on until it shows.
        return t != null && t.getVisibility() == View.VISIBLE ? t : null;
    }

    private static String read(File f) {
        // A missing file reads as "", so contains checks fail instead of throwing.
        return f.exists() ? FileHelpers.readUtf8(f.getPath()) : "";
    }
}
