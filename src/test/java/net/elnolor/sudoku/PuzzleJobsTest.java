/*
 * Runs the puzzle screens end to end in Robolectric with native graphics on a fixed 360x640 dp
 * screen. Each test opens the default issue through AppHost, taps a spot on page A1 and follows
 * the ActivitySudoku it starts, then drives it with touches on grid cells and keypad keys. Results
 * are read straight from the static PuzzleView.storage, whose arrays are indexed column first.
 * touch and dialogButton idle the main looper after each action, so the app's handlers have run
 * before the next assertion.
 */
package net.elnolor.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;

import net.elnolor.host.AppHost;
import net.elnolor.host.Gestures;
import net.elnolor.ui.ActivityMain;
import net.elnolor.ui.ActivityWebAbout;
import net.elnolor.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Puzzles from the app's start, on the default issue (Daily 2024-03-04): its page A1 has a
 * crossword, a sudoku and an unreadable puzzle hot spot, and its manifest names an HTML puzzles
 * page for the bottom navigation's puzzles button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PuzzleJobsTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void crosswordTypingCheckClearAndBackSavesProgress() throws Exception {
        ActivityMain main = host.openDefaultIssue().get();
        // The clue lookups below confirm that this tap opens the crossword.
        ActivitySudoku a = openPuzzle(main, 0.64f, 0.535f);
        // findViewsWithText matches any view whose text contains the phrase, ignoring case, so
        // exactly one view may carry this clue.
        assertEquals(1, clues(a, "The baker's loaf").size());
        ArrayList<View> ear = clues(a, "You hear with it");      // 2 down
        ((View) ear.get(0).getParent()).performClick();
        // Selecting 2 down marks its cells from (2,0) to (2,2) in m_selected; both ends are
        // checked.
        assertTrue(PuzzleView.storage.m_selected[2][0] && PuzzleView.storage.m_selected[2][2]);
        key(a, 'e');
        key(a, 'a');
        key(a, 'x');
        key(a, 8);                                          // backspace
        // e and a fill (2,0) and (2,1) as the entry point moves down the word; x goes into (2,2)
        // and backspace erases it again, leaving char 0.
        assertEquals("ea\0", "" + res(2, 0) + res(2, 1) + res(2, 2));
        a.onBackPressed();
        // Back writes the answers to a .save file beside the puzzle in the issue's stories folder,
        // which is what the reopened screen restores from.
        assertTrue(new File(main.getExternalFilesDir(null), "content/Daily/2024-03-04/stories/crossword.xml.save").exists());

        a = openPuzzle(main, 0.64f, 0.535f);
        assertEquals("ea", "" + res(2, 0) + res(2, 1));     // restored
        // On the 5-wide grid the touch lands in the middle of tile (0,2), where APRON begins.
        cell(a, 0, 2, 5);                                   // 4 across, APRON
        key(a, 'a');
        assertEquals('a', res(0, 2));
        key(a, 10);                                         // check: wrong cells shaded and given the answer
        // The empty (2,2) is flagged and filled with R, the third letter of both APRON and EAR,
        // while the correct a at (0,2) is not flagged.
        assertTrue(PuzzleView.storage.m_wrong[2][2] && !PuzzleView.storage.m_wrong[0][2]);
        assertEquals('R', res(2, 2));
        key(a, 127);                                        // clear
        // Clear empties the word's cells and also drops the wrong flag set by the check.
        assertEquals(0, res(0, 2));
        assertFalse(PuzzleView.storage.m_wrong[2][2]);

        Bundle saved = new Bundle();                        // recreated from its saved state alone
        // The state is saved through Instrumentation and a new activity is built from that Bundle
        // alone, so the grid must come back without the first instance.
        new Instrumentation().callActivityOnSaveInstanceState(a, saved);
        a = Robolectric.buildActivity(ActivitySudoku.class).setup(saved).get();
        assertNotNull("the game shows again", grid(a));
    }

    @Test
    public void sudokuEntryNotesConflictsClearRestartSolve() throws Exception {
        ActivitySudoku a = openPuzzle(host.openDefaultIssue().get(), 0.83f, 0.535f);
        // The sudoku hot spot puts a SudokuView in the puzzle layout; its note cells are read
        // directly.
        PuzzleView.SudokuView sv = (PuzzleView.SudokuView) grid(a);

        // Cell (0,0) holds a given 5 that cannot be selected, so the 9 typed next does not change
        // it.
        cell(a, 0, 0, 9);                                   // a given 5: not selectable
        key(a, '9');
        assertEquals('5', res(0, 0));
        cell(a, 2, 0, 9);
        key(a, '4');
        assertEquals('4', res(2, 0));
        key(a, '5');                                        // the row's given 5: a conflict
        // Both cells holding 5 in that row are flagged: the one typed at (2,0) and the given one
        // at (0,0).
        assertTrue(PuzzleView.storage.m_wrongDigitInCellLine[2][0] && PuzzleView.storage.m_wrongDigitInCellLine[0][0]);
        key(a, 99);                                         // notes on
        key(a, '7');
        // The note for digit 7 lands at index 6 of the cell's notes, while the cell's value stays
        // 5.
        assertTrue(sv.m_noteCell[2][0].mNotes[6]);
        assertEquals('5', res(2, 0));
        key(a, 98);                                         // clear the cell and its notes
        assertEquals(0, res(2, 0));
        // Clearing the cell also lifts the conflict flag on the given 5, since nothing in the row
        // clashes with it any more.
        assertFalse(sv.m_noteCell[2][0].mNotes[6] || PuzzleView.storage.m_wrongDigitInCellLine[0][0]);

        key(a, 99);                                         // notes off
        key(a, '4');
        key(a, 100);
        dialogButton(DialogInterface.BUTTON_POSITIVE);      // Restart
        // Restart keeps the given 5 and empties the 4 entered at (2,0).
        assertEquals("5\0", "" + res(0, 0) + res(2, 0));
        key(a, 100);
        dialogButton(DialogInterface.BUTTON_NEUTRAL);       // Solve
        StringBuilder row = new StringBuilder();
        // The bottom row, y = 8, is read column by column and compared with its solution.
        for (int x = 0; x < 9; x++) {
            row.append(res(x, 8));
        }
        assertEquals("345286179", row.toString());
    }

    @Test
    public void unreadablePuzzleShowsTheCodesMessage() throws Exception {
        // A tap lower on the page hits the unreadable puzzle's hot spot, which shows an alert
        // instead of a game.
        ActivitySudoku a = openPuzzle(host.openDefaultIssue().get(), 0.64f, 0.695f);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Can't display Game", dialog.getMessage().toString());
        // The negative button closes the alert and finishes the puzzle screen.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void puzzlesButtonOpensTheIssuesPuzzlesPage() throws Exception {
        ActivityMain main = host.openDefaultIssue().get();
        // The bottom navigation uses the puzzles string resource id as the item's view id, so the
        // button is found by it.
        View button = main.findViewById(R.id.bottom_navigation).findViewById(R.string.puzzles);
        button.performClick();
        ActivityWebAbout web = host.follow(main, ActivityWebAbout.class).get();
        String url = shadowOf((WebView) web.findViewById(R.id.web_view_body)).getLastLoadedUrl();
        // startsWith leaves room for anything the screen appends after the file path.
        assertTrue(url, url.startsWith("file:///" + new File(main.getExternalFilesDir(null),
                "content/Daily/2024-03-04/puzzles/index.html").getPath()));
    }

    private static char res(int x, int y) {
        // Reads the shared static storage, so a test sees whatever the last parse or edit put
        // there.
        return PuzzleView.storage.m_resolved[x][y];
    }

    /** A finger's tap at a fraction of page A1, then the puzzle screen it asks for. */
    private ActivitySudoku openPuzzle(ActivityMain main, float fx, float fy) {
        Gestures.tapPage(main, fx, fy);
        ActivitySudoku a = host.follow(main, ActivitySudoku.class).get();
        // A short settle lets the puzzle screen lay out its grid and keypad, whose sizes cell and
        // key depend on.
        host.settle(100, null);
        return a;
    }

    private static View grid(ActivitySudoku a) {
        return ((ViewGroup) a.findViewById(R.id.puzzleFieldLayoutID)).getChildAt(0);
    }

    /** A touch on cell (x, y) of a grid size cells wide. */
    private static void cell(ActivitySudoku a, int x, int y, int size) {
        View g = grid(a);
        // The tile is the grid width minus one pixel over the cell count: a 901-pixel grid with
        // size 9 gives 100-pixel tiles, so cell (2,0) is touched at (250, 50).
        float tile = (g.getWidth() - 1f) / size;
        touch(g, (x + 0.5f) * tile, (y + 0.5f) * tile);
    }

    /** A tap on the keypad's key with that id (a letter or digit is its own character code). */
    private static void key(ActivitySudoku a, int id) {
        // The key is looked up inside the keypad layout, and the touch at (5, 5) falls just inside
        // its top-left corner.
        touch(a.findViewById(R.id.keyPadLayoutID).findViewById(id), 5, 5);
    }

    private static void touch(View v, float x, float y) {
        Gestures.tap(v, x, y);
        // Idling runs the work the tap posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        // Idling lets the dialog's button handler finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<View> clues(ActivitySudoku a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searching from the decor view covers every view in the window, the clue lists included.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }
}
