package net.elnolor.sudoku;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The puzzle as read by xmlparser. Cells are addressed [x][y], x the column and y the row, both
 * 0-based. A sudoku holds one SElement per row (sSudoku the solution digits, sVisible a mask with
 * '1' for a given cell); a crossword holds one SElement per word.
 */
public class CObj
{
    xmlparser.puzzleType puzzleType_2 = xmlparser.puzzleType.eSudoku;
    String               title        = "";
    int                  size         = 0;
    List<SElement>       elements     = new ArrayList<SElement>();

    int getPuzzleSize()
    {
        return size;
    }

    /**
     * True for a cell the player cannot edit: a given digit in a sudoku, a cell no word covers in
     * a crossword.
     */
    boolean IsVisible(int x, int y)
    {
        if (xmlparser.puzzleType.eSudoku == puzzleType_2)
        {
            return elements.get(y).sVisible.charAt(x) == '1';
        }
        SElement[] pp = getElement(x, y);
        return pp[0] == null && pp[1] == null;
    }

    char getSudokuDigit(int x, int y)
    {
        return elements.get(y).sSudoku.charAt(x);
    }

    /** The letter of the word covering the cell, 0 when no word covers it. */
    char getCrosswordChar(int x, int y)
    {
        SElement[] pp = getElement(x, y);
        if (pp[0] != null) return pp[0].sWord.charAt(x - pp[0].x);
        if (pp[1] != null) return pp[1].sWord.charAt(y - pp[1].y);
        return 0;
    }

    /** The clue number of the word(s) starting at the cell, "" when none starts there. */
    String getNumber(int x, int y)
    {
        for (SElement e : elements)
        {
            if (e.x == x && e.y == y && e.number != 0) return String.valueOf(e.number);
        }
        return "";
    }

    /**
     * Orders the words by their first cell, row by row, and numbers the first cells 1, 2, ...;
     * an across and a down word starting in the same cell share the number. row is the word's
     * index in its across or down list.
     */
    void setNumber()
    {
        Collections.sort(elements, new Comparator<SElement>()
        {
            @Override
            public int compare(SElement a, SElement b)
            {
                return a.compare(b);
            }
        });

        int      number  = 0;
        int      across  = 0;
        int      down    = 0;
        SElement prev    = null;
        for (SElement e : elements)
        {
            if (prev == null || e.compare(prev) != 0) number++;
            e.number = number;
            e.row    = e.across ? across++ : down++;
            prev     = e;
        }
    }

    List<SElement> getElementListFor(boolean across)
    {
        List<SElement> list = new ArrayList<SElement>();
        for (SElement e : elements)
        {
            if (e.across == across) list.add(e);
        }
        return list;
    }

    /** [0] the across word and [1] the down word covering the cell, each null when none. */
    SElement[] getElement(int x, int y)
    {
        SElement[] pp = new SElement[2];
        for (SElement e : elements)
        {
            int l = e.sWord.length();
            if (e.across && e.y == y && x >= e.x && x < e.x + l)
            {
                pp[0] = e;
            }
            else if (!e.across && e.x == x && y >= e.y && y < e.y + l)
            {
                pp[1] = e;
            }
        }
        return pp;
    }

    SElement getSelectionElementFromTableRow(int row, boolean across)
    {
        for (SElement e : elements)
        {
            if (e.across == across && e.row == row) return e;
        }
        return null;
    }
}
