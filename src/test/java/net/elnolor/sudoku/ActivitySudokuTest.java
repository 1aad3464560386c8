package net.elnolor.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A crossword opened the way ActivityMain.runSudoku opens it: clues listed, a clue row picks its
 * word, Back saves the answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySudokuTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void crosswordShowsItsCluesAndBackSavesTheAnswers() throws Exception {
        File f = new File(tmp.getRoot(), "crossword.xml");
        Files.copy(Paths.get("stubs/data/puzzles/crossword.xml"), f.toPath());
        Intent intent = new Intent().putExtra("SUDOKU_URL", f.getPath()).putExtra("savepath", tmp.getRoot().getPath());
        ActivitySudoku a = Robolectric.buildActivity(ActivitySudoku.class, intent).setup().get();

        ArrayList<View> clue = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(clue, "You hear with it", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, clue.size());
        ((View) clue.get(0).getParent()).performClick();
        assertTrue(PuzzleView.storage.m_selected[2][0] && PuzzleView.storage.m_selected[2][2]);

        PuzzleView.storage.m_resolved[2][1] = 'a';
        a.onBackPressed();
        String saved = new String(Files.readAllBytes(new File(tmp.getRoot(), "crossword.xml.save").toPath()), "UTF-8");
        assertTrue(saved.startsWith("<sz>5</sz><resolved>"));
        assertEquals('a', saved.charAt("<sz>5</sz><resolved>".length() + 2 * 5 + 1));
    }
}
