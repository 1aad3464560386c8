/*
 * Drives the issue jobs end to end in Robolectric with native graphics on a fixed screen size.
 * Each test starts the app through a fresh AppHost, steers it with menu clicks, item clicks, taps,
 * swipes and a pinch, and waits with settle for background work against the host's server. Child
 * screens such as the publication and issue lists are reached with host.follow, and returnResult
 * hands their results back to ActivityMain through its shadow's receiveResult. Issue files are
 * checked under content/<publication>/<date> in the app's external files dir, and settleWithClock
 * moves the main looper's clock for jobs that wait on timers.
 */
package net.elnolor.ui;

import static net.elnolor.host.AppHost.shownView;
import static net.elnolor.host.Gestures.swipe;
import static net.elnolor.host.Gestures.tap;
import static net.elnolor.host.Gestures.tapPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.elnolor.host.AppHost;
import net.elnolor.host.MediaSessionRouting;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.ui.page.PagesViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Choosing, downloading, deleting and reading issues, each from the app's start against
 * the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IssuesJobsTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // 1. The start opens the issue read last (the default issue on a first start: AppStartTest).
    @Test
    public void startOpensTheSavedIssue() {
        // PUBNAME and PUBDATE in the preferences name the issue the start opens.
        save("Weekly", "2024-02-24");
        ActivityMain main = host.startMain(null).get();
        host.awaitCover(main, "Weekly/2024-02-24");
    }

    // 2. Menu publications -> the publications with their covers -> the chosen one's issues.
    @Test
    public void choosingAPublicationListsItsIssues() {
        ActivityMain main = host.startMain(null).get();
        host.awaitCover(main, "Daily/2024-03-04");
        // clickMenuItem looks the item up by the string resource id that the menu uses as its item
        // id.
        shadowOf(main).clickMenuItem(R.string.publications);
        ActivitySelectPub pubs = host.follow(main, ActivitySelectPub.class).get();
        final GridView grid = pubs.findViewById(R.id.grid_layout);
        // Counting tiles is not enough: each of the two tiles must also have a drawable in its
        // thumbnail view.
        assertTrue("covers", host.settle(20000, () -> grid.getChildCount() == 2
                && hasImage(grid.getChildAt(0), R.id.idThumbnailImage) && hasImage(grid.getChildAt(1), R.id.idThumbnailImage)));
        assertEquals("Daily", label(grid.getChildAt(0), R.id.idThumbnailText));
        assertEquals("Weekly", label(grid.getChildAt(1), R.id.idThumbnailText));

        click(grid, 1);
        // The publication screen must have finished with a result, which ActivityMain receives
        // before it starts the issue list.
        returnResult(main, pubs);
        ActivitySelectIssue issues = host.follow(main, ActivitySelectIssue.class).get();
        GridView list = issues.findViewById(R.id.grid_layout_issues);
        host.settle(500, null);
        assertEquals(2, list.getChildCount());
        // The first tile is the newest issue of the chosen publication.
        assertEquals("March 02, 2024", label(list.getChildAt(0), R.id.issuePreviewLabel));
    }

    // 3. The issue list, newest first, the ones not downloaded darkened; the calendar filters it; a
    // choice is loaded and downloaded. PUBNAME without PUBDATE opens the list at the start.
    @Test
    public void choosingAnIssueFromTheFilteredListDownloadsIt() {
        host.prefs().edit().putString("PUBNAME", "Weekly").commit();
        ActivityMain main = host.startMain(null).get();
        // The wait is for any activity ActivityMain starts, which the next line takes to be the
        // issue list.
        host.settle(10000, () -> shadowOf(main).peekNextStartedActivity() != null);
        ActivitySelectIssue issues = host.follow(main, ActivitySelectIssue.class).get();
        final GridView list = issues.findViewById(R.id.grid_layout_issues);
        host.settle(500, null);
        assertEquals("March 02, 2024", label(list.getChildAt(0), R.id.issuePreviewLabel));
        assertEquals("February 24, 2024", label(list.getChildAt(1), R.id.issuePreviewLabel));
        // The newest issue is darkened because it is not downloaded yet.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.issuePreviewDarkeningImage).getVisibility());

        shadowOf(issues).clickMenuItem(R.string.menuItem_calendar);
        host.settle(500, null);
        assertEquals(View.VISIBLE, issues.findViewById(R.id.calendarContainer).getVisibility());
        GridView years = issues.findViewById(R.id.years);
        // The year is found by its label rather than by position, so the grid's order does not
        // matter.
        click(years, indexOf(years, "2024"));
        GridView months = issues.findViewById(R.id.months);
        host.settle(500, null);
        // Month position 1 is chosen, and the list then keeps only the one issue of that month.
        click(months, 1);
        host.settle(500, null);
        assertEquals(1, list.getChildCount());
        assertEquals("February 24, 2024", label(list.getChildAt(0), R.id.issuePreviewLabel));

        click(list, 0);
        // Handing back the issue list's result makes ActivityMain load and download the chosen
        // issue.
        returnResult(main, issues);
        ViewPager pages = host.awaitPages(main);
        assertTrue(file(main, "Weekly/2024-02-24/manifest.xml").exists());
        // The downloaded issue has two pages in the pager.
        assertEquals(2, pages.getAdapter().getCount());
    }

    // 4. Download from the cover: progress in the bar and the notification, then the pages with
    // their previews.
    @Test
    public void downloadFromTheCoverShowsProgressAndBuildsThePages() {
        // Pausing on each file served keeps the download running long enough for the bar and the
        // notification to be seen.
        host.server.setFilePause(100);
        ActivityMain main = host.startMain(null).get();
        host.awaitCover(main, "Daily/2024-03-04");
        host.acceptDownloadFromCover(main);
        final ProgressBar bar = main.findViewById(R.id.id_progress_bar);
        final IssueManagerService service = host.service(IssueManagerService.class);
        // A one-element array lets the lambda hand out the notification it last saw.
        final Notification[] seen = new Notification[1];
        assertTrue("progress", host.settle(20000, () -> {
            seen[0] = shadowOf(service).getLastForegroundNotification();
            return bar.isShown() && bar.getProgress() > 0 && seen[0] != null;
        }));
        // The foreground notification's first action is Cancel.
        assertEquals("Cancel", seen[0].actions[0].title.toString());
        host.awaitPages(main);
        File pages = file(main, "Daily/2024-03-04/pages");
        // The pages can show before B01's low-res image is written, so that file gets its own
        // settle; the rest are then checked at once.
        assertTrue(host.settle(5000, () -> new File(pages, "B01_lores.png").exists()));
        assertTrue(new File(pages, "A01_lores.png").exists() && new File(pages, "A01_small.png").exists()
                && new File(pages, "B01_small.png").exists());
    }

    // 4. Cancel stops the download and says so.
    @Test
    public void cancelStopsTheDownload() {
        // A longer pause per file keeps the download running while the cancel button is found and
        // clicked.
        host.server.setFilePause(300);
        ActivityMain main = host.startMain(null).get();
        host.awaitCover(main, "Daily/2024-03-04");
        host.acceptDownloadFromCover(main);
        final View cancel = main.findViewById(R.id.id_indicator_btn_cancel);
        assertTrue("progress", host.settle(20000, cancel::isShown));
        cancel.performClick();
        final TextView text = main.findViewById(R.id.id_indicator_text);
        final String canceled = main.getString(R.string.issue_download_was_canceled);
        assertTrue("canceled", host.settle(10000, () -> canceled.equals(text.getText().toString())));
        // A further settle lets the canceled job wind down before the test checks that no manifest
        // was kept and the pager stays hidden.
        host.settle(1500, null);
        assertFalse(file(main, "Daily/2024-03-04/manifest.xml").exists());
        assertEquals(View.GONE, main.findViewById(R.id.page_switcher).getVisibility());
    }

    // 4. A chunked issue: its first chunk opens it, the page of the second chunk shows when that
    // chunk is in.
    @Test
    public void chunkedIssueBringsThePageOfItsSecondChunk() {
        host.server.setFilePause(300);
        save("Daily", "2024-03-01");
        ActivityMain main = host.startMain(null).get();
        host.awaitCover(main, "Daily/2024-03-01");
        host.acceptDownloadFromCover(main);
        final ViewPager pager = host.awaitPages(main);
        // Jumping without smooth scroll to item 1 puts the second chunk's page on screen before
        // that chunk has arrived.
        pager.setCurrentItem(1, false);
        host.settle(100, null);
        assertFalse(shownView(pager) instanceof PagesViewGroup);
        assertTrue("second chunk's page", host.settle(20000, () -> shownView(pager) instanceof PagesViewGroup));
        List<String> files = new ArrayList<>();
        for (String r : host.server.getRequests()) {
            if (r.contains("methodName=getFile")) {
                // The regex keeps only the chunk=NNN part of each getFile request.
                files.add(r.replaceAll(".*(chunk=\\d+).*", "$1"));
            }
        }
        // Exactly two getFile requests, for chunk 001 and then 002, in that order.
        assertEquals("[chunk=001, chunk=002]", files.toString());
    }

    // 5. Delete one issue from its tile. Its audio (a story's mp3) is let go by the media player
    // first, through its media session.
    @Test
    @Config(shadows = {MediaSessionRouting.Session.class, MediaSessionRouting.Controller.class})
    public void deletingAnIssueFromItsTileRemovesIt() {
        ActivityMain main = host.openDefaultIssue().get();
        // Back from the main screen opens the issue list.
        main.onBackPressed();
        ActivitySelectIssue issues = host.follow(main, ActivitySelectIssue.class).get();
        final GridView list = issues.findViewById(R.id.grid_layout_issues);
        host.settle(500, null);
        View tile = list.getChildAt(0);
        // The open issue is downloaded, so its tile is not darkened.
        assertEquals(View.GONE, tile.findViewById(R.id.issuePreviewDarkeningImage).getVisibility());
        tile.findViewById(R.id.issuePreviewDeleteButton).performClick();
        confirm();
        final File manifest = file(main, "Daily/2024-03-04/manifest.xml");
        // The purge waits on timers until the media player lets go of the audio, so the clock must
        // move; the tile turning dark shows the list has refreshed.
        assertTrue("deleted", settleWithClock(10, () -> !manifest.exists()
                && list.getChildAt(0).findViewById(R.id.issuePreviewDarkeningImage).getVisibility() == View.VISIBLE));
        assertFalse(file(main, "Daily/2024-03-04/pages").exists());
        // A tile for an issue no longer downloaded has no delete button.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.issuePreviewDeleteButton).getVisibility());
    }

    // 5. Delete several issues in multi-select mode.
    @Test
    @Config(shadows = {MediaSessionRouting.Session.class, MediaSessionRouting.Controller.class})
    public void deletingSeveralIssuesInMultiSelectMode() {
        ActivityMain main = host.openDefaultIssue().get();
        main.onBackPressed();
        ActivitySelectIssue issues = host.follow(main, ActivitySelectIssue.class).get();
        // Picking the second issue makes ActivityMain download it; its B01.pdf appearing is taken
        // as the end of that download.
        click((GridView) issues.findViewById(R.id.grid_layout_issues), 1);
        returnResult(main, issues);
        assertTrue(host.settle(30000, () -> file(main, "Daily/2024-03-01/pages/B01.pdf").exists()));
        main.onBackPressed();
        issues = host.follow(main, ActivitySelectIssue.class).get();
        final GridView list = issues.findViewById(R.id.grid_layout_issues);

        // The first click on this menu item enters multi-select mode; the second, after two tiles
        // are picked, asks to delete them.
        shadowOf(issues).clickMenuItem(R.string.delete_sel_issues);
        click(list, 0);
        click(list, 1);
        // The title counts the picked issues.
        assertEquals(issues.getString(R.string.title_issue_selected, "2"), issues.getTitle().toString());
        shadowOf(issues).clickMenuItem(R.string.delete_sel_issues);
        assertEquals(issues.getString(R.string.to_delete_several_issues, 2), message(ShadowAlertDialog.getLatestAlertDialog()));
        confirm();
        // Both issues are kept in the list as two tiles, the second now darkened.
        assertTrue("deleted", settleWithClock(10, () -> !file(main, "Daily/2024-03-04/manifest.xml").exists()
                && !file(main, "Daily/2024-03-01/manifest.xml").exists() && list.getChildCount() == 2
                && list.getChildAt(1).findViewById(R.id.issuePreviewDarkeningImage).getVisibility() == View.VISIBLE));
    }

    // 6. Flip by swipe and by a tap near an edge; zoom by a double tap and by a pinch.
    @Test
    public void pagesFlipAndZoom() {
        ViewPager pager = host.openDefaultIssue().get().findViewById(R.id.page_switcher);
        // The shown page view is taken before any flip, so the zoom checks act on page 0.
        final ViewGroup group = (ViewGroup) shownView(pager);
        swipe(pager);
        assertTrue("swiped", host.settle(3000, () -> pager.getCurrentItem() == 1));
        // A tap 10 pixels from the left edge flips back one page.
        tap(pager, 10, pager.getHeight() / 2f);
        assertTrue("edge tap", host.settle(3000, () -> pager.getCurrentItem() == 0));

        // The width of the page's first child before zooming is the baseline for the zoom checks.
        final int width = group.getChildAt(0).getWidth();
        doubleTap(group, group.getWidth() / 2f, group.getHeight() / 2f);
        // A double tap must grow the page to more than three times its width.
        assertTrue("double tap zoom", host.settle(3000, () -> group.getChildAt(0).getWidth() > 3 * width));
        doubleTap(group, group.getWidth() / 2f, group.getHeight() / 2f);
        // A second double tap restores exactly the original width.
        assertTrue("unzoomed", host.settle(3000, () -> group.getChildAt(0).getWidth() == width));
        pinch(group);
        assertTrue("pinch zoom", host.settle(3000, () -> group.getChildAt(0).getWidth() > width * 1.5));
        // None of the zoom gestures flipped the page.
        assertEquals(0, pager.getCurrentItem());
    }

    // 6. The page thumbnails, the sections dialog and a jumpline hot spot each go to their page.
    @Test
    public void thumbnailsSectionsAndJumplineGoToTheirPage() {
        ActivityMain main = host.openDefaultIssue().get();
        final ViewPager pager = main.findViewById(R.id.page_switcher);
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);

        // performIdentifierAction runs the navigation item whose id is the pages string resource
        // id.
        assertTrue(nav.getMenu().performIdentifierAction(R.string.pages, 0));
        final AdapterView<?> thumbnails = main.findViewById(R.id.gallery_page_preview);
        assertTrue("thumbnails", host.settle(3000, () -> thumbnails.isShown() && thumbnails.getChildCount() == 2));
        click(thumbnails, 1);
        // Choosing a thumbnail opens its page and hides the thumbnail strip.
        assertTrue(host.settle(3000, () -> pager.getCurrentItem() == 1 && !thumbnails.isShown()));

        assertTrue(nav.getMenu().performIdentifierAction(R.string.sections, 0));
        host.settle(200, null);
        // The first entry of the sections dialog leads to page 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(host.settle(3000, () -> pager.getCurrentItem() == 0));

        // This spot on page A1 holds a jumpline hot spot that leads to page 1.
        tapPage(main, 0.7f, 0.88f);
        assertTrue("jumpline", host.settle(3000, () -> pager.getCurrentItem() == 1));
        // B1's jumpline names a section that the issue lacks.
        tapPage(main, 0.5f, 0.9f);
        String noSuchPage = main.getString(R.string.requested_page_does_not_exist, "Daily", "2024-03-04");
        assertTrue("no such page", host.settle(3000, () -> noSuchPage.equals(message(ShadowAlertDialog.getLatestAlertDialog()))));
    }

    // 6. A deep link names publication, date, section and page: the issue is downloaded and opened there.
    @Test
    public void deepLinkOpensItsPage() {
        // The deep link's query string names the publication, date, section and page.
        ActivityMain main = host.startMain("publication=Daily&date=2024-03-04&section=B&page=1").get();
        assertTrue("dialog", host.settle(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The issue is not downloaded yet, so the app asks before downloading it.
        assertEquals(main.getString(R.string.issue_is_not_downloaded_message, "Daily", "2024-03-04"), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final ViewPager pager = host.awaitPages(main);
        // After the download the pager opens at section B, page 1, which is item 1.
        assertTrue(host.settle(3000, () -> pager.getCurrentItem() == 1));
    }

    // 7. The first start asks for the edition zone; the RSS is then asked for that zone only.
    @Test
    public void firstStartAsksForTheZone() {
        // Without ZONE_NAME the app must ask for the edition at start.
        host.prefs().edit().remove("ZONE_NAME").commit();
        ActivityMain main = host.startMain(null).get();
        host.settle(500, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please select your edition", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals("South edition", String.valueOf(dialog.getListView().getAdapter().getItem(1)));
        // Item 1 of the zone list is the south edition.
        shadowOf(dialog).clickOnItem(1);
        host.awaitCover(main, "Daily/2024-03-04");
        // The issue dates are requested for the chosen zone only.
        assertTrue(host.server.getRequests().toString().contains("methodName=retrievePubIssueDates&zone=south"));
        // The south zone lists one Daily issue.
        assertEquals(1, PublicationManager.getInstance(main).getPublicationIssueKeys("Daily").size());
    }

    // ---- helpers

    private void save(String pub, String date) {
        host.prefs().edit().putString("PUBNAME", pub).putString("PUBDATE", date).commit();
    }

    private static File file(Activity main, String issuePath) {
        // The path under content/ is the publication name and the issue date.
        return new File(main.getExternalFilesDir(null), "content/" + issuePath);
    }

    private void confirm() {
        // The settle lets the confirmation dialog show before its positive button is clicked.
        host.settle(200, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into "null", so comparisons fail instead of
        // throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Like settle, with the clock moved a second at each of up to that many rounds: a purge waits
     * (3 s a round) for the media player to let go of the issue's audio.
     */
    private boolean settleWithClock(int seconds, BooleanSupplier done) {
        for (int i = 0; i < seconds; i++) {
            // Each round first settles with a budget of 300 and returns as soon as the condition
            // holds.
            if (host.settle(300, done)) {
                return true;
            }
            // idleFor moves the main looper's clock by one second and runs whatever falls due,
            // such as a purge's timed wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // One last settle checks the condition after the final clock move.
        return host.settle(300, done);
    }

    private void returnResult(Activity main, Activity child) {
        host.settle(200, null);
        // The child screen must have finished before its result is handed over.
        assertTrue(child.isFinishing());
        // receiveResult passes the child's own intent along with its result code and data, as if
        // the platform delivered the result.
        shadowOf(main).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static boolean hasImage(View item, int id) {
        return ((ImageView) item.findViewById(id)).getDrawable() != null;
    }

    private static String label(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static int indexOf(AdapterView<?> grid, String text) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (text.equals(String.valueOf(grid.getItemAtPosition(i)))) {
                return i;
            }
        }
        throw new AssertionError(text + " not in the grid");
    }

    private void click(AdapterView<?> grid, int position) {
        host.settle(200, null);
        // Child views exist only for visible items, so the position is made relative to the first
        // visible one: with item 3 first on screen, position 5 is child 2.
        View item = grid.getChildAt(position - grid.getFirstVisiblePosition());
        assertTrue(grid.performItemClick(item, position, grid.getItemIdAtPosition(position)));
    }

    private static void doubleTap(View v, float x, float y) {
        tap(v, x, y);
        // 100 ms between the taps keeps the pair within the platform's double-tap timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(v, x, y);
    }

    /** Two fingers, one above the other, moving apart. */
    private static void pinch(View v) {
        // Every event of the gesture shares this down time, and the later event times are offsets
        // from it.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        // With a count of 1 only the upper finger, at y - 100, goes down.
        v.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 1, x, y - 100, y + 100));
        // The pointer index 1 shifted into the action marks the second finger going down at y +
        // 100.
        v.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y - 100, y + 100));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 20 pixels each push the fingers apart, from 200 pixels apart to 600 at
            // the end.
            v.dispatchTouchEvent(fingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, x, y - 100 - 20 * i, y + 100 + 20 * i));
        }
        // The second finger lifts first, again marked with pointer index 1, and the last event
        // lifts the remaining finger.
        v.dispatchTouchEvent(fingers(t, t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y - 300, y + 300));
        v.dispatchTouchEvent(fingers(t, t + 250, MotionEvent.ACTION_UP, 1, x, y - 300, y + 300));
    }

    private static MotionEvent fingers(long down, long time, int action, int count, float x, float y0, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            // Pointer 0 takes y0 and pointer 1 takes y1, so with a count of 1 only y0 is used.
            coords[i].y = i == 0 ? y0 : y1;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Precisions are 1, and meta state, button state, device, edge flags, source and flags are
        // all 0.
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
