/*
 * Writes a blocks.xml into a temporary folder, loads it with TBlocksXml.create and checks what
 * apply does to Android views. One test covers a duplicate id written in capitals, an unknown id,
 * an eight-digit colour and a block limited to chosen attributes. The other checks that a folder
 * without blocks.xml leaves views as they were. TemporaryFolder gives each test its own empty root
 * and deletes it afterwards.
 */
package net.elnolor.ui.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How a stylesheet's blocks.xml styles the story views. */
@RunWith(RobolectricTestRunner.class)
public class TBlocksXmlTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void blocksStyleTheirViewsAndOddEntriesAreLeftOut() throws Exception {
        // HEADING repeats heading in capitals, and nonsense names no known block. The body colour
        // carries an alpha byte in #AARRGGBB form, and gallerycaption sets only background and
        // alpha.
        Files.write(new File(folder.getRoot(), "blocks.xml").toPath(), ("<blocks>"
                + "<block id=\"heading\" color=\"#112233\" backgroundColor=\"#445566\" size=\"20\" paddingTop=\"3\" paddingLeft=\"4\"/>"
                + "<block id=\"HEADING\" color=\"#FFFFFF\"/>"
                + "<block id=\"nonsense\" color=\"#000000\"/>"
                + "<block id=\"body\" color=\"#80AABBCC\"/>"
                + "<block id=\"gallerycaption\" backgroundColor=\"#101010\" alpha=\"0.5\"/>"
                + "</blocks>").getBytes(StandardCharsets.UTF_8));
        TBlocksXml blocks = TBlocksXml.create(RuntimeEnvironment.getApplication(), folder.getRoot().getPath());

        TextView heading = new TextView(RuntimeEnvironment.getApplication());
        // Right and bottom padding of 9 are set first, to show that sides blocks.xml does not give
        // are kept.
        heading.setPadding(0, 0, 9, 9);
        blocks.apply(heading, TBlocksXml.BLOCK.HEADING);
        // The first heading wins over HEADING, and #112233 is read with full alpha as 0xFF112233.
        assertEquals("the first heading block", 0xFF112233, heading.getCurrentTextColor());
        assertEquals(0xFF445566, ((ColorDrawable) heading.getBackground()).getColor());
        // size is taken in sp: the pixel text size divided by scaledDensity gives back 20, within
        // 0.1.
        assertEquals(20f, heading.getTextSize() / heading.getResources().getDisplayMetrics().scaledDensity, 0.1f);
        assertEquals(3, heading.getPaddingTop());
        assertEquals(4, heading.getPaddingLeft());
        assertEquals("no padding given: kept", 9, heading.getPaddingRight());

        TextView body = new TextView(RuntimeEnvironment.getApplication());
        int color = body.getCurrentTextColor();
        // The eight-digit body colour is not applied, so the default text colour stays.
        blocks.apply(body, TBlocksXml.BLOCK.BODY);
        assertEquals("only #RRGGBB colours", color, body.getCurrentTextColor());
        // No breakout block was written, so getBLOCK gives null.
        assertNull(blocks.getBLOCK(TBlocksXml.BLOCK.BREAKOUT));

        // The gallery's caption bar takes only its background colour and alpha.
        LinearLayout bar = new LinearLayout(RuntimeEnvironment.getApplication());
        // The trailing arguments pick which block attributes apply. #101010 comes back as
        // 0xFF101010, and alpha 0.5 is set on the view.
        blocks.apply(bar, TBlocksXml.BLOCK.GALLERYCAPTION, TBlockXml.blockColorBG, TBlockXml.blockAlpha);
        assertEquals(0xFF101010, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(0.5f, bar.getAlpha(), 0.001f);
    }

    @Test
    public void missingBlocksXmlStylesNothing() {
        // The folder is empty here, yet create still returns an object whose apply leaves the text
        // colour and the null background untouched.
        TBlocksXml blocks = TBlocksXml.create(RuntimeEnvironment.getApplication(), folder.getRoot().getPath());
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        int color = view.getCurrentTextColor();
        blocks.apply(view, TBlocksXml.BLOCK.HEADING);
        assertEquals(color, view.getCurrentTextColor());
        assertNull(view.getBackground());
    }
}
