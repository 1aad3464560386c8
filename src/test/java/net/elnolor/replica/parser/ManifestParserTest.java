/*
 * Checks ManifestParser on manifests written to the path FileStructure gives for a Daily issue of
 * 2020-03-05. The parse helper writes the XML, runs the parser with a fallback spread-mode value
 * and returns the filled SIssue. One test reads a full manifest, covering page fields, story, ad
 * and jumpline containers, the hot spots taken from them, and interstitial ads. The other shows
 * that without a spreadMode attribute the passed value decides spread mode.
 */
package net.elnolor.replica.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SPage;
import net.elnolor.utils.DateHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestParserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * propSpreadMode is the value used when the manifest has no spreadMode attribute.
     */
    private SIssue parse(String xml, String propSpreadMode) throws Exception {
        SIssue issue = new SIssue(new IssueKey("Daily", DateHelpers.dateFromString("2020-03-05")));
        // The file goes where the parser will look for this issue's manifest, and mkdirs creates
        // the issue folder when it does not exist yet.
        File manifest = new File(FileStructure.getInstance(context).issueManifestFile(issue.getIssueKey()));
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        ManifestParser.parseFile(context, issue, propSpreadMode);
        return issue;
    }

    @Test
    public void manifestGivesPagesHotSpotsAndAds() throws Exception {
        SIssue issue = parse("<manifest id=\"iss1\" spreadMode=\"1\"><issue>"
                + "<section name=\"A\" description=\"News\">"
                + "<page number=\"1\" id=\"p1\" filename=\"a1.pdf\" chunk=\"c1\" width=\"600\" height=\"800\" section=\"Local\">"
                + "<story id=\"s1\" x=\"0.1\" y=\"0.2\" width=\"0.3\" height=\"0.4\" filename=\"s1.html\"/>"
                + "<story id=\"s2\" x=\"0.5\" y=\"0.5\" width=\"0.6\" height=\"0.1\" filename=\"s2.html\" type=\"sudoku\"/>"
                + "<ad id=\"a1\" x=\"0\" y=\"0\" width=\"1\" height=\"1\"/>"
                + "<jumpline id=\"j\" x=\"0\" y=\"0\" width=\"0.1\" height=\"0.1\" targetSection=\"B\" targetPage=\"2\"/>"
                + "<unknown/>"
                + "</page>"
                + "<page number=\"2\" filename=\"a2.pdf\" width=\"600\" height=\"800\"/>"
                + "<interstitialAds pageInterval=\"3, 4\"><ad chunk=\"c9\">ad1.jpg</ad></interstitialAds>"
                + "</section></issue></manifest>", "0");
        // File names in the manifest are expected to resolve under this folder, in pages/,
        // stories/ and ads/.
        String base = FileStructure.getInstance(context).issueFolder(issue.getIssueKey());

        assertEquals("iss1", issue.id);
        assertTrue(issue.spreadMode);
        assertTrue(issue.hastOneStoryAtLeast);
        assertEquals(2, issue.pages.size());
        SPage page = issue.pages.get(0);
        assertEquals("A", page.getPageKey().getSectionName());
        assertEquals(1, page.getPageKey().getPageNumber());
        assertEquals("News", page.sectionDescription);
        assertEquals("Local", page.logicalSectionName);
        assertEquals(base + "/pages/a1.pdf", page.filePath);
        assertEquals("c1", page.chunk);
        assertEquals(600f, page.pdfWidth, 0f);

        // the unknown tag is skipped; the sudoku story lies outside the page and the ad has no url
        assertEquals(4, page.containers.size());
        // The hot spots are expected to be story s1 and the jumpline, in that order.
        assertEquals(2, page.hotSpots.size());
        Container story = page.hotSpots.get(0);
        assertEquals(base + "/stories/s1.html", story.url);
        // The rect holds edges, not sizes: right is 0.1 + 0.3 = 0.4 and bottom is 0.2 + 0.4 = 0.6.
        assertEquals(0.4f, story.rect.right, 1e-6f);
        assertEquals(0.6f, story.rect.bottom, 1e-6f);
        // A story of type "sudoku" is still kept among the containers, with the type crossword.
        assertEquals(Container.TYPE.crossword, page.containers.get(1).type);
        Container jump = page.hotSpots.get(1);
        // The jumpline's own id "j" is not used; it is expected to get "JumplineId0".
        assertEquals("JumplineId0", jump.id);
        assertEquals("2", jump.targetPage);

        // The list "3, 4" is parsed with the space after the comma allowed.
        assertEquals(Arrays.asList(3, 4), issue.ads.pagesIntervals);
        assertEquals(Arrays.asList(4, 6), issue.ads.storyIntervals);
        // An ad's text content is its file name, resolved under the ads folder, and its chunk
        // attribute is kept.
        assertEquals(base + "/ads/ad1.jpg", issue.ads.ads.get(0).path);
        assertEquals("c9", issue.ads.ads.get(0).chunk);
    }

    @Test
    public void spreadModeFallsBackToProperty() throws Exception {
        // With no attribute, "1" turns spread mode on and an empty string leaves it off.
        assertTrue(parse("<manifest id=\"iss2\"/>", "1").spreadMode);
        assertFalse(parse("<manifest id=\"iss2\"/>", "").spreadMode);
    }
}
