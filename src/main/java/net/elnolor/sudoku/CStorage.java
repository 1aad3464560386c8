package net.elnolor.sudoku;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Array;

import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the puzzle and per-cell answer and flag arrays, each indexed [row][column].
 */
public class  CStorage
{
    private static Logger logger = LoggerFactory.getLogger(S.log.sudoku);
    
    final CObj getObj()
    {
        return pObj; 
    }
    
    //  puzzle
    CObj pObj       = new CObj();
    
    //  'resolved' storage
    char[][] m_resolved = null;
    
  //  flag array, shows where the area w/o an error or not
    boolean [][]    m_wrong                 = null;
    //  selected flags
    boolean [][]    m_selected              = null;
    
    boolean [][]    m_wrongDigitInCellLine  = null;

    /**
     * Always returns a storage. On a missing file or bad content the error is only logged and
     * m_resolved stays null or partly filled.
     */
    static CStorage getStorage()
    {
        CStorage storage = new CStorage();
        
        String   save    = ActivitySudoku.getSaveFilePath();
        File     f       = new File(save);

        try
        {
            if ( false == f.exists() )
            {
                throw new Exception("no restore");
            }
            
            //
            //  read predefined file
            //   
            // Create a new FileReader
            FileReader fr = new FileReader( f );
            //  read all file to char array
            char[] str    = new char[(int) f.length()];
            // One read call is trusted to fill the buffer; the file length is used as the char
            // count.
            fr.read(str);
            fr.close();

            int   a;
            int   b;
            //  create string
            String  raw   = new String(str);   
            //
            //  start load
            //   
            // Size section
            // start load 'size' value
            a = raw.indexOf("<sz>");
            if (-1 == a)   throw new Exception("sz not found");
            b = raw.indexOf("</sz>");
            if (-1 == b)   throw new Exception("sz not found");
             
            // skip the "<sz>" tag itself
            // create sub string for integer value
            String sValue = raw.substring(a + (new String("<sz>")).length(), b);
            
            if (sValue.length() == 0 ) throw new Exception("sValue isEmpty");
            int size = Integer.parseInt(sValue);
            
            // Zero is rejected here; a negative size fails at the array allocation and lands in
            // the same catch.
            if (size == 0) throw new Exception("invalid value");
            
            //  resolved section
            //  start load 'resolved' section
            a = raw.indexOf("<resolved>");
            if (-1 == a)   throw new Exception("resolved not found");
            b = raw.indexOf("</resolved>");
            if (-1 == b)   throw new Exception("resolved not found");
             
            // skip the "<resolved>" tag itself
            sValue = raw.substring(a + (new String("<resolved>")).length(), b);

            // check loaded value
            if (sValue.length() == 0 ) throw new Exception("sValue isEmpty");

            // allocate memory
            storage.m_resolved        = (char[][]) Array.newInstance(char.class, size, size);

            // k walks the flat string row-major, matching how onSaveMenu writes it. Too few chars
            // throws and leaves the rows read so far filled.
            for(int k=0, i=0; i<size; i++)
            {
              for(int j=0; j<size; j++, k++)
              {
                  storage.m_resolved[i][j] = sValue.charAt(k);
              }
            }
            
        }
        catch (Exception ex)
        {
          logger.error("loading error", ex);
        }
        return storage;
    }
};
