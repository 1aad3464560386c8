/*
 * Tests CObj, the parsed puzzle model, on two sample files. open copies a sample into a temporary
 * folder, points ActivitySudoku's static file and save paths at it, runs xmlparser and takes the
 * CObj from PuzzleView.storage. The tests then read clue numbers, the word lists for each
 * direction, the words through a cell, cell letters and digits, and visibility. Coordinates are
 * column then row, counted from zero, so the class comment's row 1 is y = 0.
 */
package net.elnolor.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The puzzle rules the views rest on, over the sample files (crossword: BREAD, APRON, KNIFE
 * across at rows 1, 3, 5; BLACK, EAR, DANCE down at columns 1, 3, 5).
 */
@RunWith(RobolectricTestRunner.class)
public class CObjTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Copies a sample into tmp, points ActivitySudoku at it and parses it. */
    static CObj open(TemporaryFolder tmp, String sample) throws Exception {
        File f = new File(tmp.getRoot(), sample);
        // The copy leaves the sample under stubs untouched, and since sSavePath is the same
        // folder, any save file also lands in tmp.
        Files.copy(Paths.get("stubs/data/puzzles", sample), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ActivitySudoku.sFilePath = f.getPath();
        ActivitySudoku.sSavePath = tmp.getRoot().getPath() + "/";
        // parse returns false on failure; asserting here stops the test before a storage that was
        // never replaced is read.
        assertTrue(new xmlparser().parse());
        return PuzzleView.storage.getObj();
    }

    private static String words(List<SElement> list) {
        StringBuilder sb = new StringBuilder();
        for (SElement e : list) sb.append(e.number).append(e.sWord).append(e.row).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void cluesAreNumberedRowByRowAndSharedByWordsStartingInOneCell() throws Exception {
        CObj c = open(tmp, "crossword.xml");
        // setNumber has to run before clue numbers are read; the test without it reads only words,
        // letters and visibility.
        c.setNumber();

        assertEquals("1", c.getNumber(0, 0));
        // Numbering goes row by row: (0,0) starts both BREAD and BLACK and gets 1, (2,0) starts
        // EAR and gets 2, (4,0) starts DANCE and gets 3, so APRON at (0,2) gets 4.
        assertEquals("2", c.getNumber(2, 0));
        assertEquals("4", c.getNumber(0, 2));
        // A cell that starts no word has an empty string, not null.
        assertEquals("", c.getNumber(1, 0));
        assertEquals("1BREAD0 4APRON1 5KNIFE2", words(c.getElementListFor(true)));
        assertEquals("1BLACK0 2EAR1 3DANCE2", words(c.getElementListFor(false)));
    }

    @Test
    public void cellGivesItsAcrossAndDownWordAndUncoveredCellsAreBlocked() throws Exception {
        CObj c = open(tmp, "crossword.xml");

        // getElement returns the across word at index 0 and the down word at index 1; (2,2) lies
        // on both APRON and EAR.
        SElement[] crossing = c.getElement(2, 2);
        assertEquals("APRON", crossing[0].sWord);
        assertEquals("EAR", crossing[1].sWord);
        SElement[] downOnly = c.getElement(2, 1);
        // (2,1) is covered only by EAR, so the across slot is null.
        assertNull(downOnly[0]);
        assertEquals("EAR", downOnly[1].sWord);

        // (2,1) holds EAR's second letter, and (3,2) holds APRON's fourth letter, O.
        assertEquals('A', c.getCrosswordChar(2, 1));
        assertEquals('O', c.getCrosswordChar(3, 2));
        // For a crossword IsVisible is true where no word covers the cell: (1,1) and (2,3) lie
        // outside every word, while (2,1) lies inside EAR.
        assertFalse(c.IsVisible(2, 1));
        assertTrue(c.IsVisible(1, 1));
        assertTrue(c.IsVisible(2, 3));
    }

    @Test
    public void tableRowSelectsTheWordListedInThatRow() throws Exception {
        CObj c = open(tmp, "crossword.xml");
        c.setNumber();

        assertEquals("EAR", c.getSelectionElementFromTableRow(1, false).sWord);
        // The row argument matches the list's row field, so across row 2 is KNIFE, the third
        // across word.
        assertEquals("KNIFE", c.getSelectionElementFromTableRow(2, true).sWord);
        // There are only three across words, so table row 3 gives null.
        assertNull(c.getSelectionElementFromTableRow(3, true));
    }

    @Test
    public void onlyGivenSudokuCellsAreVisible() throws Exception {
        CObj c = open(tmp, "sudoku.xml");

        // x is the column, y the row: row 2 is 672195348 with 100111000 given
        assertTrue(c.IsVisible(3, 1));
        // (3,1) is the fourth digit of that row, 1, and its given flag is 1, so it is visible.
        assertEquals('1', c.getSudokuDigit(3, 1));
        assertFalse(c.IsVisible(1, 3));
        // For a cell that is not given, getSudokuDigit still returns its solution digit.
        assertEquals('5', c.getSudokuDigit(1, 3));
    }
}
