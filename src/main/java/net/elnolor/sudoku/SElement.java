/*
 * Holds either a word with its description, zero-based position and direction, or a sudoku string
 * with its visible value, and orders elements by row then column.
 */
package net.elnolor.sudoku;

public class SElement
{

    public SElement(String sWord, String sDesc, String sX, String sY, boolean across)
    {
        this.sWord  = sWord;
        this.sDesc  = sDesc;
        // Positions arrive one-based as text, e.g. "3" becomes 2.
        x           = Integer.valueOf(sX).intValue()- 1;
        y           = Integer.valueOf(sY).intValue() -1;
        this.across = across;
    }
    
    public SElement(String sElement, String value)
    {
        sSudoku     = sElement;
        sVisible    = value;
    }
    
    public  String  sSudoku;
    public  String  sVisible;

    public  String  sWord;
    public  String  sDesc;

    int     x      = 0;
    int     y      = 0;
    boolean across = false;
    int     number = 0;
        
    int     row    = 0;

    //  -1   this <  s
    //  0    this == s
    //  1    this >  s
    public int compare(SElement s)
    {
        // Compares y before x, so (x=5, y=1) sorts before (x=0, y=2).
        if ( y == s.y )
        {
            if (x == s.x) return 0;
            return x < s.x? -1 : 1;
        }
        return y < s.y ? -1 : 1;
    }
}
