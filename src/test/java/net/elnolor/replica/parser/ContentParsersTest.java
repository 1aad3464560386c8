/*
 * Runs four file parsers on XML written to temporary files, and the story HTML parser on a string,
 * then checks the model objects each one fills. Breaking news are split into numbered HTML files
 * in a given folder. Custom properties become ordered name and value pairs. Classified categories
 * and ads are read into a list and into a map keyed by category name. Story HTML gives a title and
 * paragraph text with character entities decoded.
 */
package net.elnolor.replica.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.elnolor.replica.model.ClassifiedAd;
import net.elnolor.replica.model.ClassifiedAdCategory;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.SBreakingNews;
import net.elnolor.utils.FileHelpers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Breaking news, custom properties, classifieds and story html parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentParsersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call writes to a new temporary file as UTF-8 and returns its path for the parser to
     * open.
     */
    private String write(String xml) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    @Test
    public void breakingNewsAreSplitIntoHtmlFiles() throws Exception {
        String first = "<html><head><title>Storm</title><meta name=\"pubDate\" content=\"2020-03-05\"/>"
                + "<meta name=\"storyURL\" content=\"http://h/s\"/><meta name=\"commentsURL\" content=\"http://h/c\"/></head>"
                + "<body><p>Rain <img src=\"a.jpg\" alt=\"Sky\"/></p></body></html>";
        // Each html element inside news is expected to become one SBreakingNews, kept in document
        // order.
        String file = write("<news>" + first + "<html><head><title>Calm</title></head><body/></html></news>");
        String cssDir = tmp.newFolder("css").getPath();
        ArrayList<SBreakingNews> news = new ArrayList<>();

        BreakingNewsParser.parseFile(file, news, cssDir);

        assertEquals(2, news.size());
        SBreakingNews bn = news.get(0);
        assertEquals("Storm", bn.title);
        assertEquals("2020-03-05", bn.date);
        assertEquals("http://h/s", bn.friendUrl);
        assertEquals("http://h/c", bn.commentsUrl);
        // Each img contributes a pair of its src and its alt text.
        assertEquals(Arrays.asList(Pair.create("a.jpg", "Sky")), bn.gallery);
        assertFalse(bn.isBodyEmpty);
        // Files are named with a six-digit zero-padded counter inside cssDir, so the first is
        // 000000.html and the second 000001.html.
        assertEquals(cssDir + "/000000.html", bn.html);
        // The written file must match the first html element exactly as it appears in the source
        // text.
        assertEquals(first, FileHelpers.readUtf8(bn.html));
        // An html element with an empty body is still turned into an item and a file, only flagged
        // as empty.
        assertTrue(news.get(1).isBodyEmpty);
        assertEquals(cssDir + "/000001.html", news.get(1).html);
    }

    @Test
    public void customPropertiesKeepOrderAndTrimValues() throws Exception {
        // The value " 1 " is expected trimmed to "1", and an empty value element gives "", not
        // null.
        String file = write("<props><prop><name>spread.mode</name><value> 1 </value></prop>"
                + "<prop><name>empty</name><value/></prop></props>");
        ArrayList<Pair<String, String>> props = new ArrayList<>();

        CustomPropertiesParser.parse(file, props);

        // The result is a list, so the order of the prop elements is kept.
        assertEquals(Arrays.asList(Pair.create("spread.mode", "1"), Pair.create("empty", "")), props);
    }

    @Test
    public void classifiedCategoriesPointIntoCacheFolder() throws Exception {
        String file = write("<categories><category><name>Cars</name><picture>cars.jpg</picture><count>2</count></category>"
                + "<category><name>Jobs</name></category></categories>");
        ArrayList<ClassifiedAdCategory> categories = new ArrayList<>();

        // A picture name is joined to the folder, so "cars.jpg" under "/cache" gives
        // "/cache/cars.jpg".
        ClassifiedAdsCategoriesParser.parseFile(file, categories, "/cache");

        assertEquals(2, categories.size());
        assertEquals("Cars", categories.get(0).name);
        assertEquals("/cache/cars.jpg", categories.get(0).imageUrl);
        assertEquals(2, categories.get(0).count);
        // A category without picture or count gets a null imageUrl and a count of 0.
        assertNull(categories.get(1).imageUrl);
        assertEquals(0, categories.get(1).count);
    }

    @Test
    public void classifiedAdsAreGroupedByCategory() throws Exception {
        // The two "Cars" elements are expected to merge into one list, and "Jobs" with no ads
        // still gets an entry holding an empty list.
        String file = write("<ads><c><n>Cars</n><a><i>17</i><d>Red car</d><p>u1.jpg</p><p>u2.jpg</p></a></c>"
                + "<c><n>Cars</n><a><i>18</i><d>Blue car</d></a></c><c><n>Jobs</n></c></ads>");
        HashMap<String, ArrayList<ClassifiedAd>> ads = new HashMap<>();

        new ClassifiedAdsParser().ParseFile(file, ads);

        ArrayList<ClassifiedAd> cars = ads.get("Cars");
        assertEquals(2, cars.size());
        assertEquals("17", cars.get(0).adnumber);
        assertEquals("Red car", cars.get(0).description);
        assertEquals(Arrays.asList("u1.jpg", "u2.jpg"), cars.get(0).imageUrls);
        assertEquals("18", cars.get(1).adnumber);
        assertTrue(ads.get("Jobs").isEmpty());
    }

    @Test
    public void storyHtmlGivesDecodedTitleAndParagraphs() {
        Container container = new Container();

        // The title mixes a named entity, &amp;, a decimal reference (8212), a hex reference
        // (0x41) and an unknown name.
        HtmlParser.parse("<html><title>Caf&eacute; &amp; Bar &#8212; &#x41; &bogus;</title><body>"
                + "<p>One &lt;b&gt; <b>two</b></p><p>Three&nbsp;</p></body></html>", container);

        // Known references are decoded, with 8212 giving an em dash and 0x41 giving "A", while
        // &bogus; is kept as written.
        assertEquals("Caf\u00e9 & Bar \u2014 A &bogus;", container.title);
        // Paragraphs are joined with "\n", markup tags are dropped while the escaped &lt;b&gt;
        // becomes the text "<b>", and the non-breaking space from &nbsp; is kept, not trimmed.
        assertEquals("One <b> two\nThree\u00a0", container.firstParagraph);
    }
}
