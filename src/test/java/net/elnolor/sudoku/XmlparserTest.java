/*
 * Checks two outcomes of xmlparser.parse, which reads the file at ActivitySudoku.sFilePath into a
 * new CStorage in PuzzleView.storage. Answers written by onSaveMenu into a .save file under
 * sSavePath come back on the next parse. A file whose word does not fit its grid makes parse
 * return false and leaves the previous storage in place.
 */
package net.elnolor.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Parsing into PuzzleView.storage, the answers saved on Back and restored by the next parse.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlparserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedAnswersAreRestoredWhenThePuzzleIsParsedAgain() throws Exception {
        CObjTest.open(tmp, "sudoku.xml");
        CStorage first = PuzzleView.storage;
        // A first parse with no save file leaves m_resolved null, so the test builds the array
        // itself.
        assertNull(first.m_resolved);
        first.m_resolved = new char[9][9];
        first.m_resolved[2][0] = '4';

        // onSaveMenu is called on an ActivitySudoku that was never started and writes the file
        // named after the puzzle into sSavePath.
        new ActivitySudoku().onSaveMenu();
        assertTrue(new File(tmp.getRoot(), "sudoku.xml.save").exists());

        assertTrue(new xmlparser().parse());
        // A successful parse replaces the storage object instead of updating it.
        assertNotSame(first, PuzzleView.storage);
        assertEquals('4', PuzzleView.storage.m_resolved[2][0]);
        // Cells never entered come back as char 0 after the restore.
        assertEquals(0, PuzzleView.storage.m_resolved[0][1]);
        // The restored storage still holds the puzzle itself: a 9 by 9 sudoku.
        assertEquals(9, PuzzleView.storage.getObj().getPuzzleSize());
    }

    @Test
    public void wordOutsideTheGridFailsAndKeepsTheStorage() throws Exception {
        File f = tmp.newFile("bad.xml");
        // CATS has four letters starting at x=1 in a grid of size 3, so it runs past the edge.
        Files.write(f.toPath(), ("<crossword size=\"3\" title=\"t\">"
                + "<word answer=\"CATS\" clue=\"c\" x=\"1\" y=\"1\" dir=\"across\"/></crossword>")
                .getBytes(StandardCharsets.UTF_8));
        ActivitySudoku.sFilePath = f.getPath();
        ActivitySudoku.sSavePath = tmp.getRoot().getPath() + "/";
        CStorage before = PuzzleView.storage;

        assertFalse(new xmlparser().parse());
        // The failed parse must not have swapped in a half-filled storage.
        assertSame(before, PuzzleView.storage);
    }
}
