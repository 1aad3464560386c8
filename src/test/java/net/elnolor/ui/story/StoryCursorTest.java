/*
 * Builds a small issue manifest on disk and checks how StoryCursor lines up its stories and ads.
 * Page A1 lists two hot spots sharing one story file plus a crossword, page A2 has no stories, and
 * page B1 has two more; section A also asks for an ad every two stories. Setup writes the manifest
 * under the external files directory at content/<issue name>/<date>/manifest.xml, matching the
 * IssueKey. Each test opens a cursor at story s3, one by article and one by story, and reads its
 * entities through ids.
 */
package net.elnolor.ui.story;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.elnolor.host.AppHost;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.utils.DateHelpers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The order in which stories are read (page order, then hot-spot order, each story file once, no
 * puzzles, pages without stories left out) and where interstitial ads fall among them.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryCursorTest {
    /**
     * s2b is listed after s1 but points at A/s2.html, the file s2 already uses, and pz has type
     * crossword; both are expected to drop out, as is A2 with no stories. Only s1 to s4 get titles
     * in metadata.
     */
    private static final String MANIFEST = "<manifest id=\"t\" newStory=\"0\"><issue>"
            + "<section name=\"A\">"
            + "<page number=\"1\" id=\"A1\" filename=\"A01.pdf\" width=\"612\" height=\"792\">"
            + story("s2", "A/s2.html", "") + story("s1", "A/s1.html", "") + story("s2b", "A/s2.html", "")
            + story("pz", "p.xml", "crossword") + "</page>"
            + "<page number=\"2\" id=\"A2\" filename=\"A02.pdf\" width=\"612\" height=\"792\"/>"
            + "<interstitialAds storyInterval=\"2\"><ad>ad1.html</ad></interstitialAds></section>"
            + "<section name=\"B\"><page number=\"1\" id=\"B1\" filename=\"B01.pdf\" width=\"612\" height=\"792\">"
            + story("s3", "B/s3.html", "") + story("s4", "B/s4.html", "") + "</page></section>"
            + "<metadata><story id=\"s1\" title=\"One\"/><story id=\"s2\" title=\"Two\"/><story id=\"s3\" title=\"Three\"/>"
            + "<story id=\"s4\" title=\"Four\"/></metadata></issue></manifest>";

    private AppHost host;
    private IssueKey key;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The date string here is the same one used in the manifest path below, which ties the key
        // to that folder.
        key = new IssueKey("Test", DateHelpers.dateFromString("2024-05-01"));
        File manifest = new File(host.app.getExternalFilesDir(null), "content/Test/2024-05-01/manifest.xml");
        // mkdirs creates the content, issue and date folders first, because Files.write fails when
        // the parent is missing.
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), MANIFEST.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void storiesFollowPagesAndHotSpotsOnce() {
        StoryCursor cursor = StoryCursor.getInstanceForArticle(host.app, key, "s3");
        // The expected order is s2 and s1 from A1 in listing order, then s3 and s4 from B1, which
        // puts s3 at index 2.
        assertEquals("[s2, s1, s3, s4]", ids(cursor).toString());
        assertEquals(2, cursor.getCurrentEntityIndex());
        // Only A1 and B1 count, so index 1 is B1 and its stories are s3 and s4.
        assertEquals("pages with stories", 2, cursor.getTotalNumberOfPages());
        assertEquals("B1", cursor.getPage(1).id);
        List<String> ofB1 = new ArrayList<String>();
        for (StoryCursorItem item : cursor.getStoriesOfPage(1)) {
            ofB1.add(item.id);
        }
        assertEquals("[s3, s4]", ofB1.toString());
        // The entity's story carries the title from metadata, here Three for s3.
        assertEquals("Three", cursor.getEntity(2).story.title);
    }

    @Test
    public void interstitialAdFollowsEveryStoryInterval() {
        StoryCursor cursor = StoryCursor.getInstanceForStory(host.app, key, "s3", null, null);
        // With the ad interval of 2, an ad entry with a null id follows s1, the second story, and
        // none follows s4. The opened story therefore moves to index 3, while the story count
        // stays 4.
        assertEquals("[s2, s1, null, s3, s4]", ids(cursor).toString());
        StoryCursorItem ad = cursor.getEntity(2);
        assertEquals("interstitialAds", ad.type);
        // The ad's path resolves to an ads folder beside the manifest.
        assertEquals(new File(host.app.getExternalFilesDir(null), "content/Test/2024-05-01/ads/ad1.html").getPath(),
                ad.path);
        assertEquals("opened story after the ad", 3, cursor.getCurrentEntityIndex());
        assertEquals(4, cursor.getTotalNumberOfStories());
    }

    private static String story(String id, String file, String type) {
        // Every hot spot gets the same box and an empty anchor, so only id, file and type tell
        // them apart.
        return "<story id=\"" + id + "\" x=\"0.1\" y=\"0.1\" width=\"0.5\" height=\"0.2\" filename=\"" + file
                + "\" anchor=\"\" type=\"" + type + "\"/>";
    }

    private static List<String> ids(StoryCursor cursor) {
        List<String> ids = new ArrayList<String>();
        // Walks every entity, including ads, whose null id prints as null in the list.
        for (int i = 0; i < cursor.getNumberOfEntities(); i++) {
            ids.add(cursor.getEntity(i).id);
        }
        return ids;
    }
}
