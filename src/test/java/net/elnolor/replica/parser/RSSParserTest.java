/*
 * Checks that RSSParser turns an issue-list feed into SIssue objects keyed by title and issue
 * date, and cw:modified elements into Modified entries. Both maps are passed in and filled by the
 * parser. Items with an unreadable issue date are expected to be skipped. A feed that cannot be
 * parsed is expected to be deleted from disk, with no issues added.
 */
package net.elnolor.replica.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.Modified;
import net.elnolor.replica.model.SIssue;
import net.elnolor.utils.DateHelpers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RSSParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both maps start empty for each test method, since JUnit makes a new test instance for each
     * one.
     */
    private final Map<IssueKey, SIssue> issues = new HashMap<>();
    private final Map<Modified.Key, Modified> modifieds = new HashMap<>();

    private String write(String xml) throws Exception {
        // The fixed name is safe because each test writes only one file.
        File f = tmp.newFile("rss.xml");
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    @Test
    public void issueListGivesIssuesAndModifiedEntries() throws Exception {
        String file = write("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<rss xmlns:cw=\"http://example.com/cw\"><channel>"
                + "<cw:modified method=\"getStylesheetArchive\">2020-01-02T03:04:05+0000</cw:modified>"
                + "<item><title>Daily</title><cw:issueDate>2020-03-05</cw:issueDate><cw:default>0</cw:default>"
                + "<description>Thursday</description>"
                + "<enclosure type=\"application/zip\" url=\"http://h/issue.zip\"/>"
                + "<enclosure type=\"image/jpeg\" url=\"http://h/p.jpg\"/>"
                + "<cw:attachment name=\"chunks.xml\" url=\"http://h/chunks\"/>"
                + "<cw:attachment name=\"preview1600.jpg\" type=\"image/jpeg\" url=\"http://h/p1600.jpg\"/>"
                + "</item>"
                + "<item><title>Daily</title><cw:issueDate>no date</cw:issueDate></item>"
                + "<item><title>Weekly</title><cw:issueDate>2020-03-01</cw:issueDate></item>"
                + "</channel></rss>");

        RSSParser.parseFile(file, issues, modifieds);

        // Only two issues are kept, because the item whose date reads "no date" is dropped.
        assertEquals(2, issues.size());
        SIssue daily = issues.get(new IssueKey("Daily", DateHelpers.dateFromString("2020-03-05")));
        // The zip enclosure becomes contentUrl, while the preview URL comes from the
        // preview1600.jpg attachment, not the jpeg enclosure.
        assertEquals("http://h/issue.zip", daily.contentUrl);
        assertEquals("http://h/p1600.jpg", daily.previewUrl);
        // The chunks.xml attachment supplies chunkUrl.
        assertEquals("http://h/chunks", daily.chunkUrl);
        // cw:default "0" makes the issue non-default, while Weekly, which has no cw:default, is
        // expected to be default.
        assertFalse(daily.isDefault);
        assertEquals("Thursday", daily.description);
        // With no modified time of its own, an issue's modified value equals its issue date.
        assertEquals(daily.getIssueKey().getIssDate(), daily.modified);
        SIssue weekly = issues.get(new IssueKey("Weekly", DateHelpers.dateFromString("2020-03-01")));
        assertTrue(weekly.isDefault);
        // With no enclosure, contentUrl is expected to be "", not null.
        assertEquals("", weekly.contentUrl);

        // The stylesheet-archive method is stored under a key with STYLESHEETS_ZIP and a null
        // third part, and its time is kept as the raw string.
        Modified css = modifieds.get(new Modified.Key(Modified.GET_STYLE_SHEET_ARCHIVE, Modified.STYLESHEETS_ZIP, null));
        assertEquals("2020-01-02T03:04:05+0000", css.value);
    }

    @Test
    public void brokenFileIsDeleted() throws Exception {
        // The XML breaks off inside an item, so parsing fails.
        String file = write("<rss><channel><item><title>Daily</title>");

        RSSParser.parseFile(file, issues, modifieds);

        assertFalse(new File(file).exists());
        assertTrue(issues.isEmpty());
    }
}
