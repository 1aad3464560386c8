/*
 * Hosts the Sudoku screen. StartActivity passes a puzzle file path and a save directory as extras;
 * onCreate reads them from the extras or the saved state into static fields that other classes
 * read through getFilePath and getSaveFilePath. The puzzle is then parsed and a PuzzleView is
 * built, or an error dialog closes the activity. On back, the resolved grid is written to a save
 * file as "<sz>N</sz><resolved>...</resolved>", the format CStorage.getStorage parses back.
 */
package net.elnolor.sudoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileWriter;

import net.elnolor.ui.R;
import net.elnolor.utils.FileHelpers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySudoku extends Activity
{
    // Keys for the BUNDLEs
    private static final String CS_SUDOKU_URL       = "SUDOKU_URL";
    /**
     * The same keys serve the launch Intent extras and the saved instance state, so both paths
     * restore the fields identically.
     */
    private static final String CS_SAVE_PATH_       = "savepath";
    
    // Path to the puzzle file; cleared if the file does not exist
    static String sFilePath;
    // Absolute path to save the solutions/answers of Sudoku
    static String sSavePath;
    
    private static Logger logger = LoggerFactory.getLogger("dmiv.Activity");
    
    /**
     * The save path should end in a directory; onCreate adds a trailing slash if it is missing.
     */
    public static void StartActivity(Activity activity, String filepath, String savepath)
    {
        Intent intent = new Intent(activity, ActivitySudoku.class);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.putExtra(CS_SUDOKU_URL, filepath);
        intent.putExtra(CS_SAVE_PATH_, savepath);
        activity.startActivity(intent);
    }

    /**
     * Returns "" when there is no puzzle file; otherwise it is the save directory plus the
     * puzzle's file name plus ".save", e.g. "/s/" and "/a/p.xml" give "/s/p.xml.save".
     */
    public static String getSaveFilePath()
    {
        if (null == sFilePath) return "";
        File   f = new File(sFilePath);
        String s = sSavePath.concat(f.getName()).concat(".save");
        logger.debug("getSaveFilePath: "+s);
        return s;
    }
    
    public static String getFilePath()
    {
        return sFilePath;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.sudoku_main);        
        getActionBar().hide();
        
        // The fields are static, so they are cleared first to keep values from an earlier instance
        // out of this one.
        sFilePath = null;
        sSavePath = null;
        if ( savedInstanceState == null )
        {
            Intent  i   = getIntent();
            Bundle  b   = (null != i) ? i.getExtras() : null;
            sFilePath   = b.getString (CS_SUDOKU_URL);
            sSavePath   = b.getString (CS_SAVE_PATH_);
        }
        else
        {
            sFilePath = savedInstanceState.getString(CS_SUDOKU_URL);
            sSavePath = savedInstanceState.getString(CS_SAVE_PATH_);
        }
        
        // A missing file becomes null, so getSaveFilePath returns "" and onSaveMenu writes
        // nothing.
        if ( sFilePath != null && ! FileHelpers.exists(sFilePath))
        {
            sFilePath = null;
        }   
        
        // getSaveFilePath joins by plain concatenation, so "/s" becomes "/s/".
        if ( sSavePath != null && sSavePath.charAt(sSavePath.length()-1)!='/')
        {
            sSavePath = sSavePath.concat("/");
        }

        logger.debug("sFilePath: "+(sFilePath==null ?"null" :sFilePath));
        logger.debug("sSavePath: "+(sSavePath==null ?"null" :sSavePath));
        
        if (initialize() == true)
        {
            RelativeLayout layout       = (RelativeLayout) findViewById(R.id.mainid);
            layout.setBackgroundResource(R.raw.bk_copybook);
            
            // Kept in v so configuration changes can resize it; v stays null when parsing fails.
            v = new PuzzleView(this);
        }
        else
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivitySudoku.this);
            dialogBuilder.setTitle             ("Error");
            dialogBuilder.setMessage           ("Can't display Game");
            dialogBuilder.setIcon              (android.R.drawable.ic_dialog_alert);
            dialogBuilder.setCancelable        (false);
            dialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    // alert is assigned below before the dialog is shown, so it is set by the time
                    // OK is clicked.
                    alert.cancel();
                    finish();
                }
            });
            alert                      = dialogBuilder.create();                    
            alert.show();
        }

        String version = getVersionString();
        logger.debug("current version: " + version);
    }
        
    AlertDialog alert = null;
    
    /**
     * Only the parser's result decides whether the puzzle screen or the error dialog is shown.
     */
    boolean initialize()
    {
        xmlparser parser  = new xmlparser();
        return parser.parse();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);    
        if (v != null) v.SizeChanged(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored so a recreated activity reopens the same puzzle and save directory.
        outState.putString(CS_SUDOKU_URL, sFilePath);
        outState.putString(CS_SAVE_PATH_, sSavePath);
    }

    /**
     * Does nothing without both paths. Each call overwrites the previous save for this puzzle.
     */
    protected void onSaveMenu()
    {
        {
        {
            if (sSavePath == null || sSavePath.length() == 0)  
            {
                return;
            }
            if (sFilePath == null || sFilePath.length() == 0)  
            {
                return;
            }
            
            String sSave = getSaveFilePath();
            logger.debug("sSave: "+sSave);
            FileWriter fw = null;
            try
            {
                // Overwrite any previous save
                fw = new FileWriter( sSave, false );

                // The grid comes from the static storage in PuzzleView, not from this activity.
                CObj   pObj = PuzzleView.storage.getObj();
                // load size value
                int size = pObj.getPuzzleSize();

                // write size value
                fw.write("<sz>");
                // A 9 by 9 puzzle writes "<sz>9</sz>".
                fw.append( String.valueOf(size) );
                fw.write("</sz>");
               
                // write resolved answer
                fw.write("<resolved>");

                // Row by row with no separators, so a 9 by 9 grid writes 81 characters that
                // CStorage reads back in the same order.
                for(int i=0; i<size; i++)
                {
                    for(int j=0; j<size; j++)
                    {
                        fw.append( PuzzleView.storage.m_resolved[i][j] );
                    }
                }
                fw.write("</resolved>");
                fw.close();
            }
            catch( Exception ex )
            {
                logger.error("saving error", ex);
            }
            finally
            {
                if (fw != null)
                {
                    try { fw.close(); } catch( Exception e ) { logger.error("closing error", e); }
                }
            }
            return;
        }
      }
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Saves each time back is pressed.
        onSaveMenu();
    }

    PuzzleView v = null;
    
    /**
     * Fixed version string, logged during onCreate.
     */
    public static String getVersionString()
    {
        return "41"; 
    }

}
