/*
 * Checks that stored statistics rows are uploaded in one batch and then removed from the database.
 * setUp points the app at the test server and installs the sample issue manifest, so the page key
 * used by the events resolves to a loaded issue. The test stores 49 rows, confirms none are sent
 * yet, then adds the fiftieth. It waits for 50 entries at the server, checks fields of the ad,
 * video and icon entries by CSV position, and waits for the stored rows to reach zero.
 */
package net.elnolor.replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;

import net.elnolor.host.AppHost;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.PageKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Statistics rows in statistics.db go to logContentReadingAction as one batch of CSV entries once 50 are stored. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsSendingTest {
    private final IssueKey issueKey = new IssueKey("Daily", new GregorianCalendar(2024, 2, 4).getTime());
    /**
     * Section "A", page 1 of the sample issue; the ad entry is expected to carry these as fields 6
     * and 8.
     */
    private final PageKey a1 = new PageKey(issueKey, "A", 1);
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.saveServerAsProxy();
        // The sample issue's manifest, as a download leaves it: its pages are what the events name.
        File manifest = new File(FileStructure.getInstance(host.app).issueManifestFile(issueKey));
        manifest.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/publications/Daily/2024-03-04/manifest.xml").toPath(), manifest.toPath());
        // Runs after the copy so the loaded publication data includes the manifest just placed.
        PublicationManager.getInstance(host.app).loadOfflinePublicationsData();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void fiftyStoredEventsAreSentAsCsvEntriesAndDeleted() {
        StatisticsManager stats = StatisticsManager.getInstance(host.app);
        // One ad, one video and 47 icon presses make 49 rows, which shows that opening and closing
        // the video stores a single row.
        stats.activateAd(a1, "ad1");
        stats.closeEvent(stats.openVideo(a1, "https://youtu.be/v1", "s1"));
        for (int i = 0; i < 47; i++) {
            stats.iconPressed("Front, page");
        }
        assertEquals(49, host.storedStatisticsEvents());
        // The fiftieth row starts the upload, and settle polls for up to 10000 ms until all 50
        // entries have arrived.
        stats.iconPressed("Front, page");

        assertTrue("sent", host.settle(10000, () -> host.server.getReadingActions().size() == 50));
        List<String> entries = host.server.getReadingActions();
        // A limit of -1 keeps trailing empty fields, so the count of 23 includes empty columns at
        // the end of the line.
        String[] ad = entries.get(0).split(",", -1);
        assertEquals(23, ad.length);
        assertEquals("ad", ad[1]);
        assertEquals("Daily", ad[3]);
        assertEquals("A", ad[6]);
        assertEquals("1", ad[8]);
        assertEquals("ad1", ad[10]);
        String[] video = entries.get(1).split(",", -1);
        assertEquals("video", video[1]);
        assertEquals("https://youtu.be/v1", video[11]);
        // A video entry puts the second argument of openVideo in field 9 and the URL in field 11.
        assertEquals("s1", video[9]);
        String[] icon = entries.get(49).split(",", -1);
        assertEquals("Icon pressed", icon[1]);
        // The comma inside the icon name is sent as %2C, so "Front, page" stays one field instead
        // of splitting the CSV line.
        assertEquals("Front%2C page", icon[21]);
        // Deletion follows the upload, so it is polled separately once the entries have been seen.
        assertTrue("sent rows deleted", host.settle(5000, () -> host.storedStatisticsEvents() == 0));
    }
}
