/*
 * Parses the whole puzzle file into a DOM and copies it into the CObj held by
 * CStorage.getStorage(). The root tag picks the kind: "row" elements become sudoku rows, and
 * "word" elements become crossword words. Each row or word is checked against the root's size
 * before it is appended. Any exception ends parse with a logged error and false.
 */
package net.elnolor.sudoku;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the puzzle file named by ActivitySudoku.getFilePath() (format in the README, "Puzzle
 * files") into the CObj of a storage restored by CStorage.getStorage(), and sets
 * PuzzleView.storage to it.
 */
public class xmlparser
{
    private static Logger logger = LoggerFactory.getLogger(S.log.sudoku);

    enum puzzleType { eSudoku, eCrossword }

    /**
     * Returns false, leaving PuzzleView.storage as it was, when there is no file, the XML is bad
     * or the puzzle does not fit its size.
     */
    boolean parse()
    {
        String path = ActivitySudoku.getFilePath();
        if (path == null) return false;
        try
        {
            Element  root    = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                                     .parse(new File(path)).getDocumentElement();
            CStorage storage = CStorage.getStorage();
            CObj     pObj    = storage.getObj();
            // A missing size attribute reads as "" and fails parseInt, and the catch turns that
            // into false.
            pObj.size        = Integer.parseInt(root.getAttribute("size").trim());

            if ("sudoku".equals(root.getTagName()))
            {
                pObj.puzzleType_2 = puzzleType.eSudoku;
                // getElementsByTagName collects matching elements at any depth in document order,
                // and that order becomes the row order.
                NodeList rows     = root.getElementsByTagName("row");
                for (int i = 0; i < rows.getLength(); i++)
                {
                    Element  e   = (Element) rows.item(i);
                    SElement row = new SElement(e.getAttribute("solution"), e.getAttribute("given"));
                    // With size 9, both the solution and the given mask must have 9 characters, so
                    // an 8-character third row throws "bad row 3".
                    if (row.sSudoku.length() != pObj.size || row.sVisible.length() != pObj.size)
                        throw new Exception("bad row " + (i + 1));
                    pObj.elements.add(row);
                }
                // The row count must also equal size, which makes the grid square.
                if (pObj.elements.size() != pObj.size) throw new Exception("rows != size");
            }
            else if ("crossword".equals(root.getTagName()))
            {
                pObj.puzzleType_2 = puzzleType.eCrossword;
                pObj.title        = root.getAttribute("title");
                NodeList words    = root.getElementsByTagName("word");
                for (int i = 0; i < words.getLength(); i++)
                {
                    Element  e    = (Element) words.item(i);
                    // Any dir other than "across" makes a down word.
                    SElement word = new SElement(e.getAttribute("answer"), e.getAttribute("clue"),
                                                 e.getAttribute("x"), e.getAttribute("y"),
                                                 "across".equals(e.getAttribute("dir")));
                    // end is one past the word's last cell. In a size 10 grid, an across word at x
                    // 7 of length 3 ends at 10 and fits, while one of length 4 ends at 11 and
                    // throws.
                    int end = (word.across ? word.x : word.y) + word.sWord.length();
                    if (word.x < 0 || word.y < 0 || word.x >= pObj.size || word.y >= pObj.size || end > pObj.size)
                        throw new Exception("word outside the grid: " + word.sWord);
                    pObj.elements.add(word);
                }
            }
            else
            {
                throw new Exception("unknown puzzle " + root.getTagName());
            }

            // Reached only after every row or word has passed its checks.
            PuzzleView.storage = storage;
            return true;
        }
        catch (Exception ex)
        {
            // Covers I/O and XML errors, number parsing and the size checks alike.
            logger.error("puzzle parsing error: " + path, ex);
        }
        return false;
    }
}
