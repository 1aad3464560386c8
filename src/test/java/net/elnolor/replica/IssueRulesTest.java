/*
 * Each test gets a fresh AppHost and its FileStructure, then writes the files an issue job reads
 * (the RSS feed or a manifest) at FileStructure's paths. The first three tests read the start
 * issues PublicationManager picks and the screens ScreenModelFactory builds from a parsed
 * manifest. The download tests use download(), which registers a main-thread Messenger with
 * IssueManagerService and runs DownloadMainPartOfIssue against the host's server, returning the
 * data of the first message 6. count() tallies the server requests that match.
 */
package net.elnolor.replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.elnolor.host.AppHost;
import net.elnolor.replica.model.InterstitialModel2;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.ScreenModel;
import net.elnolor.replica.model.ScreenModelFactory;
import net.elnolor.replica.parser.ManifestParser;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.replica.services.commands.DownloadMainPartOfIssue;
import net.elnolor.replica.services.commands.RegisterClient;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.PROPERTY;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under the issue jobs: which issue the app starts with, how pages make
 * screens, and the codes an issue download ends with.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueRulesTest {
    private AppHost host;
    private FileStructure files;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        files = FileStructure.getInstance(host.app);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static IssueKey key(String pub, String date) {
        return new IssueKey(pub, DateHelpers.dateFromString(date));
    }

    /**
     * An isDefault of "1" marks the item as a default issue.
     */
    private static String item(String pub, String date, String isDefault) {
        return "<item><title>" + pub + "</title><cw:issueDate>" + date + "</cw:issueDate><cw:default>" + isDefault
                + "</cw:default></item>";
    }

    // The start falls back from a free weekday (FREE_DAYS, 0 = Sunday) to the newest default
    // issue and then to the newest issue.
    @Test
    public void startIssueIsTheNewestFreeThenDefaultThenNewestIssue() throws Exception {
        File rss = new File(files.rssMostRecentFile());
        rss.getParentFile().mkdirs();
        Files.write(rss.toPath(), ("<rss xmlns:cw=\"urn:cw\"><channel>" + item("Daily", "2024-02-23", "0")
                + item("Daily", "2024-03-01", "0") + item("Daily", "2024-03-04", "1") + item("Weekly", "2024-02-24", "1")
                + item("Weekly", "2024-03-09", "0") + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        // Friday is free. 2024-03-01 and 2024-02-23 are Fridays, and the newer one wins. The
        // defaults are Daily 2024-03-04 and Weekly 2024-02-24, so 03-04 is picked; the newest
        // issue of all is Weekly 2024-03-09.
        PROPERTY.FREE_DAYS.set(host.app, "5");
        PublicationManager pubs = PublicationManager.getInstance(host.app);

        assertEquals(key("Daily", "2024-03-01"), pubs.getLatestFreeIssueKey());
        assertEquals(key("Daily", "2024-03-04"), pubs.getDefaultIssueKey());
        assertEquals(key("Weekly", "2024-03-09"), pubs.getFirstIssueKey());
        // An empty FREE_DAYS leaves no free weekday, so there is no free issue.
        PROPERTY.FREE_DAYS.set(host.app, "");
        assertNull(pubs.getLatestFreeIssueKey());
        PROPERTY.DISABLE_PUBLICATIONS.set(host.app, "1");
        assertNull(pubs.getDefaultIssueKey());
    }

    // In spread mode a portrait screen shows one page, a landscape one the first page alone and
    // then two pages a screen.
    @Test
    public void spreadIssueGivesSinglePagesInPortraitAndPairsInLandscape() throws Exception {
        SIssue issue = new SIssue(key("Daily", "2024-03-04"));
        File manifest = new File(files.issueManifestFile(issue.getIssueKey()));
        manifest.getParentFile().mkdirs();
        // spreadMode="1" puts the issue in spread mode.
        StringBuilder xml = new StringBuilder("<manifest id=\"m\" spreadMode=\"1\"><issue><section name=\"A\" description=\"Front\">");
        for (int i = 1; i <= 5; i++) {
            xml.append("<page number=\"").append(i).append("\" id=\"p").append(i).append("\" filename=\"A0").append(i)
                    .append(".pdf\" width=\"612\" height=\"792\"/>");
        }
        Files.write(manifest.toPath(), xml.append("</section></issue></manifest>").toString().getBytes(StandardCharsets.UTF_8));
        // Parsing fills issue.pages and issue.ads, which the factories below read.
        ManifestParser.parseFile(host.app, issue, "");

        ScreenModel portrait = new ScreenModelFactory().getInstance(host.app, issue);
        assertEquals(5, portrait.getScreenCount());
        // With one page a screen, five pages make five screens, and none has a right page.
        assertTrue(portrait.getScreen(3).isRightAbsent());
        // The final true asks for the landscape layout, and the interstitials come from the parsed
        // ads, placed by page.
        ScreenModel landscape = new ScreenModelFactory().getInstance(host.app, issue,
                InterstitialModel2.create(issue.ads, issue.pages.size(), InterstitialModel2.Type.Page), true);
        // Five pages become [p1], [p2, p3] and [p4, p5], which is three screens.
        assertEquals(3, landscape.getScreenCount());
        assertTrue(landscape.getScreen(0).isRightAbsent());
        assertEquals("p2", landscape.getScreen(1).getLeft().id);
        assertEquals("p3", landscape.getScreen(1).getRight().id);
        // Screen numbers count from zero, so p5 is on the third screen, the same one getScreen(2)
        // returns.
        assertEquals(2, landscape.getScreenByEntityId("p5").getNumber());
        assertEquals("Pages 4&5", "4", landscape.getScreen(2).getLeftAttr("sequential_number"));
        assertEquals("5", landscape.getScreen(2).getRightAttr("sequential_number"));
    }

    // Ads with a story interval alone place no page ads, and the issue still opens.
    @Test
    public void adsWithoutAPageIntervalPlaceNoAdScreens() throws Exception {
        SIssue issue = new SIssue(key("Daily", "2024-03-04"));
        File manifest = new File(files.issueManifestFile(issue.getIssueKey()));
        manifest.getParentFile().mkdirs();
        // There is only a storyInterval and no page interval.
        Files.write(manifest.toPath(), ("<manifest id=\"m\"><issue><section name=\"A\" description=\"Front\">"
                + "<page number=\"1\" id=\"p1\" filename=\"A01.pdf\" width=\"612\" height=\"792\"/>"
                + "<page number=\"2\" id=\"p2\" filename=\"A02.pdf\" width=\"612\" height=\"792\"/>"
                + "<interstitialAds storyInterval=\"1\"><ad>ad1.jpg</ad></interstitialAds>"
                + "</section></issue></manifest>").getBytes(StandardCharsets.UTF_8));
        ManifestParser.parseFile(host.app, issue, "");
        // Two pages give two screens, with no ad screen added.
        assertEquals(2, new ScreenModelFactory().getInstance(host.app, issue).getScreenCount());
    }

    // A subscribers-only issue: the server's errorCode 1 ends the download with -1, which is not
    // retried (another failure is, 5 s later).
    @Test
    public void subscriptionRefusalEndsTheDownloadWithMinusOne() {
        // Three attempts are allowed, so the single getFile request counted below shows that the
        // refusal was not retried.
        Bundle end = download(key("Weekly", "2024-03-02"), "getFile&pub=Weekly&date=2024-03-02", 3);
        assertFalse(end.getBoolean("DownloadIssue.SUCCESS"));
        assertEquals(-1, end.getInt("DownloadIssue.CODE"));
        // Runs the main looper for 6 s, past the 5 s retry delay that another failure would wait,
        // so any retry would already have sent its request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        host.settle(1000, null);
        assertEquals(1, count("methodName=getFile"));
    }

    // An archive without manifest.xml (here the toolbar's) is a failed download: -1001.
    @Test
    public void archiveWithoutManifestEndsTheDownloadWithMinus1001() {
        // toolbar.zip holds no manifest.xml, so the run fails after the archive arrives.
        Bundle end = download(key("Daily", "2024-03-04"), "getStylesheetArchive&filename=toolbar.zip", 1);
        assertFalse(end.getBoolean("DownloadIssue.SUCCESS"));
        assertEquals(-1001, end.getInt("DownloadIssue.CODE"));
        // The failed run leaves no manifest file behind.
        assertFalse(new File(files.issueManifestFile(key("Daily", "2024-03-04"))).exists());
    }

    /** Runs DownloadMainPartOfIssue from that proxy method in the service; the bundle of its message 6. */
    private Bundle download(IssueKey key, String method, int attempts) {
        final List<Bundle> ends = new ArrayList<>();
        // The handler runs on the main looper, so messages arrive only while the host settles.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 6) {
                    ends.add(msg.getData());
                }
            }
        });
        IssueManagerServiceConnector connector = new IssueManagerServiceConnector(host.app,
                new Intent(host.app, IssueManagerService.class), 1, client);
        // The client registers first, so the service has somewhere to send message 6; the 500 ms
        // settle lets the registration arrive.
        connector.run(RegisterClient.create());
        host.settle(500, null);
        // The methodName query picks which proxy method the host's server answers, and so which
        // reply the download gets.
        connector.run(DownloadMainPartOfIssue.create(host.app, key, host.server.getProxyUrl() + "?methodName=" + method,
                null, "", "", false, attempts));
        // The test fails unless settle reports that message 6 arrived within 15000.
        assertTrue("message 6", host.settle(15000, () -> !ends.isEmpty()));
        return ends.get(0);
    }

    /**
     * Counts the requests that contain the given text; a request counts once however often the
     * text appears in it.
     */
    private int count(String request) {
        int n = 0;
        for (String r : host.server.getRequests()) {
            if (r.contains(request)) {
                n++;
            }
        }
        return n;
    }
}
