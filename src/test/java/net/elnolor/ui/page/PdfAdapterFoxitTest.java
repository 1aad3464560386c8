/*
 * Checks PdfAdapter's page sizing and rendering against a one-page PDF with a 600x800 MediaBox,
 * which is written to the app cache directory before each test. Setup hands the adapter the
 * default display and then takes its shared instance, which tearDown destroys after each test.
 * Robolectric runs with native graphics, so the returned bitmaps hold real pixels. The xhdpi
 * 360x640 dp qualifier gives a 720x1280 pixel display. Plain page bitmaps keep the page's 3:4
 * shape, while zoomed bitmaps take the display's size.
 */
package net.elnolor.ui.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.WindowManager;

import com.foxit.sdk.PDFException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.PageKey;
import net.elnolor.utils.ImageCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The page pictures through the Foxit stand-in: a 600x800 pt page written here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PdfAdapterFoxitTest {
    private PdfAdapter adapter;
    private File pdf;
    /**
     * JUnit 4 builds a new test object for each test method, so each test gets its own ImageCache
     * with default parameters.
     */
    private final ImageCache cache = new ImageCache(new ImageCache.ImageCacheParams());

    @Before
    public void setUp() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // The PDF has a catalog, a page tree with one kid, and a single page object with MediaBox
        // 0 0 600 800, but no cross-reference table; the tests expect the adapter to open it
        // anyway.
        pdf = write(new File(app.getCacheDir(), "A01.pdf"), "%PDF-1.4\n"
                + "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
                + "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n"
                + "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 600 800] >>\nendobj\n"
                + "trailer\n<< /Root 1 0 R >>\n%%EOF\n");
        // The display is set before the instance is fetched; its 720x1280 pixel size is what
        // zoomedBitmapIsDisplaySized expects.
        PdfAdapter.setDisplay(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        adapter = PdfAdapter.getInstance();
    }

    @After
    public void tearDown() {
        adapter.destroyInstance();
    }

    @Test
    public void pageSizeIsMediaBox() throws Exception {
        // The size comes back in points straight from the MediaBox, not scaled by the display
        // density of 2.
        assertEquals(new RectF(0, 0, 600, 800), adapter.getPageSize(pdf.getPath()));
    }

    @Test
    public void pageBitmapKeepsPageShapeAndIsWhite() {
        // Width 300 is asked for and the height follows the page ratio, 300 * 800 / 600 = 400; the
        // page is blank, so both corners are white.
        Bitmap b = adapter.createPageBitmap(pdf.getPath(), cache, 300);
        assertEquals(300, b.getWidth());
        assertEquals(400, b.getHeight());
        assertEquals(Color.WHITE, b.getPixel(0, 0));
        assertEquals(Color.WHITE, b.getPixel(299, 399));
    }

    @Test
    public void pageBitmapShrinksToTextureLimit() {
        // 3000x4000 is over the 2048 floor: divided by 2.
        Bitmap b = adapter.createPageBitmap(pdf.getPath(), cache, 3000);
        assertEquals(1500, b.getWidth());
        assertEquals(2000, b.getHeight());
    }

    @Test
    public void zoomedBitmapIsDisplaySized() throws Exception {
        PageKey key = new PageKey(new IssueKey("Daily", new Date()), "A", 1);
        // With zoom 2 and a Point of 100,100, the bitmap still matches the display, 360x640 dp at
        // density 2, and its last pixel is white from the blank page.
        Bitmap b = adapter.createZoomedBitmap(key, pdf.getPath(), 2f, new Point(100, 100));
        assertEquals(720, b.getWidth());
        assertEquals(1280, b.getHeight());
        assertEquals(Color.WHITE, b.getPixel(719, 1279));
    }

    @Test
    public void fileThatIsNotPdfGivesNoBitmap() throws Exception {
        // HTML text under a .pdf name: createPageBitmap answers with null, while getPageSize
        // throws PDFException, so the two calls report failure differently.
        File bad = write(new File(pdf.getParentFile(), "bad.pdf"), "<html/>");
        assertNull(adapter.createPageBitmap(bad.getPath(), cache, 300));
        try {
            adapter.getPageSize(bad.getPath());
            fail("size of a file that is not a PDF");
        } catch (PDFException expected) {
        }
    }

    /**
     * Writes each character as one ISO-8859-1 byte, so the PDF text lands byte for byte.
     * Try-with-resources closes the stream before the file is returned and read.
     */
    private static File write(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }
}
