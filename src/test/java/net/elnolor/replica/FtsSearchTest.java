/*
 * setUp lays out a downloaded issue on disk. It holds a manifest with hot spots s1 and s2 on page
 * A1, the HTML of s1 only, and an fts3 Story table with rows for s1, s2 and s9, each containing
 * "bridge". The test searches it through PublicationManager, then checks which hits remain and
 * what each takes from its hot spot and story file.
 */
package net.elnolor.replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.elnolor.host.AppHost;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.StorySearchResult;
import net.elnolor.utils.DateHelpers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search hits from an issue's fts.db, matched to the story hot spots of its manifest. */
@RunWith(RobolectricTestRunner.class)
public class FtsSearchTest {
    private AppHost host;
    private File issue;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // This is the folder that ftsSearchStory must find for the key Test, 2024-05-01.
        issue = new File(host.app.getExternalFilesDir(null), "content/Test/2024-05-01");
        // Only stories/A is created, and s2.html is never written.
        new File(issue, "stories/A").mkdirs();
        write("manifest.xml", "<manifest id=\"t\"><issue><section name=\"A\">"
                + "<page number=\"1\" id=\"A1\" filename=\"A01.pdf\" width=\"612\" height=\"792\">"
                + "<story id=\"s1\" x=\"0.1\" y=\"0.1\" width=\"0.5\" height=\"0.2\" filename=\"A/s1.html\" anchor=\"\" type=\"\"/>"
                + "<story id=\"s2\" x=\"0.1\" y=\"0.5\" width=\"0.5\" height=\"0.2\" filename=\"A/s2.html\" anchor=\"\" type=\"\"/>"
                + "</page></section></issue></manifest>");
        // The test expects the &amp; entity decoded in the title, the tags dropped and the two
        // paragraphs joined with a newline.
        write("stories/A/s1.html", "<html><head><title>Bridge &amp; road</title></head>"
                + "<body><p>The <b>bridge</b> opens.</p><p>Traffic eases.</p></body></html>");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(issue, "fts.db"), null);
        db.execSQL("CREATE VIRTUAL TABLE Story USING fts3(section_name, page_number, id, content)");
        for (String id : new String[] {"s1", "s2", "s9"}) {
            // s9 gets a search row but has no hot spot in the manifest.
            db.execSQL("INSERT INTO Story VALUES (?, ?, ?, ?)", new Object[] {"A", 1, id, "the bridge " + id});
        }
        db.close();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void hitsTakeTheirHotSpotsStoryAndHitsWithoutFileAreDropped() {
        PublicationManager pm = PublicationManager.getInstance(host.app);
        List<StorySearchResult.Item> hits = pm.ftsSearchStory("bridge", new IssueKey("Test", DateHelpers.dateFromString("2024-05-01")));
        // Closes the databases the search opened, before tearDown stops the host.
        pm.ftsCloseAllDb();

        // All three rows match. s2 has a hot spot but no file, so it is dropped; s9 stays without
        // a hot spot, which leaves 2.
        assertEquals("s2's file is missing", 2, hits.size());
        StorySearchResult.Item s1 = hits.get(0);
        assertEquals("s1", s1.id);
        assertEquals("A", s1.pageKey.getSectionName());
        assertEquals(new File(issue, "stories/A/s1.html").getPath(), s1.hotSpotFileName);
        assertEquals("Bridge & road", s1.hotSpotTitle);
        assertEquals("The bridge opens.\nTraffic eases.", s1.hotSpotFirstParagraph);
        assertEquals("s9", hits.get(1).id);
        assertNull("no hot spot", hits.get(1).hotSpotFileName);

        // An issue with no folder on disk gives null, not an empty list.
        assertNull("issue not downloaded", pm.ftsSearchStory("bridge", new IssueKey("Test", DateHelpers.dateFromString("2024-05-02"))));
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(issue, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
