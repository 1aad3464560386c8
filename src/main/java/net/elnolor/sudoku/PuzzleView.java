/*
 * Builds and runs the on-screen puzzle for either a sudoku or a crossword, picking one by
 * storage.pObj.puzzleType_2. The constructor creates shared Paints once and allocates the static
 * storage grids if they are missing. It then creates one inner view, whose init attaches it to
 * puzzleFieldLayout and prepares keyPadLayout, and calls SizeChanged to size the grid and keypad
 * from the display. Cell state lives in the static storage (m_resolved, m_wrong,
 * m_wrongDigitInCellLine, m_selected), indexed [column][row] and shared by all views here. The
 * outer selX/selY hold the cursor. Grid touches go through select, keypad touches write into
 * m_resolved, and each change ends with invalidate so onDraw repaints from storage.
 */
package net.elnolor.sudoku;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.elnolor.ui.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts the puzzle screen and owns the layout geometry and the cursor, while SudokuView or
 * CrossWordView does the drawing and key handling. Only one of the two is created per instance;
 * the other stays null, and the shared methods check both.
 */
public class PuzzleView extends View {

    private Logger logger = LoggerFactory.getLogger("dmiv.MainView");

    private static final String VIEW_STATE = "viewState";
    private static final int ID = 20;

    /**
     * Static, so it must be assigned before the first PuzzleView is built: the constructor reads
     * getObj(), pObj and the grid arrays straight away.
     */
    static CStorage storage;

    /**
     * Side length in pixels of the square grid, set by SizeChanged to the shorter display side
     * minus two margins.
     */
    private float szpuzzle = 0;
    /**
     * Side length of one cell, szpuzzle divided by the number of cells per side; every pixel/cell
     * conversion here divides or multiplies by it.
     */
    private float szTile = 0;
    /**
     * Column and row of the cursor cell, or -1 when nothing is selected; key handlers ignore
     * entries while either is -1.
     */
    private int selX = -1;
    private int selY = -1;
    /**
     * Top-left corner of the grid layout within the activity layout, computed in SizeChanged and
     * reused to place the keypad and clue tables.
     */
    private float startX = 0;
    private float startY = 0;
    /**
     * Pixel rectangle of the cursor cell inside the grid view, refilled by getRect whenever the
     * cursor or tile size changes and painted by onDraw.
     */
    private final Rect selRect = new Rect();
    private static final String SELX = "selX";
    private static final String SELY = "selY";
    /**
     * Gap in pixels used around the grid, between clue tables and inside the sudoku keypad.
     */
    private static final int margin = 20;

    private RelativeLayout puzzleFieldLayout = null;
    private RelativeLayout keyPadLayout = null;
    private static Paint foreground;
    private static Paint numberforeground;
    private static Paint border;
    private static Paint background;
    private static Paint edited;
    private static Paint wrongPaint;
    private static Paint borderSudoku;
    private static Paint borderSudokuBold;
    private static Paint selectedPaint;
    private static int titleHeight;

    /**
     * Saved crossword keypad positions, slot 0 for portrait and slot 1 for landscape; a slot left
     * at (0,0) counts as unset and initKeyBoard falls back to a default spot.
     */
    private static PointF[] keyBoardPos;

    static final int uiColorCommon = Color.WHITE;
    static final int uiColorBorder = 0xFFA1A1A1;
    static final int uiColorEditField = Color.YELLOW;
    static final int uiColorSelectedField = 0xFFFFFFB4;
    static final int uiColorWrong = 0xFFE6AAAA;
    static final int uiColorBorderSudoku = 0xFF818181;
    static final int uiColorBorderSudokuBold = 0xFF000000;

    private static Paint wrongCellTextPaint;

    /**
     * Static, so the chosen crossword keyboard (0 for the Latin set, 1 for the Cyrillic set)
     * carries over to later instances; the language key cycles it.
     */
    private static int keyBoardType = 0;
    static final int keyBoardTypeEng = 0;
    static final int keyBoardTypeRus = 1;

    TextView title = null;
    int displeyW = 0;
    int displeyH = 0;

    /**
     * Letters in keyboard order: 26 Latin letters split 10/9/7 and 32 Cyrillic letters split
     * 12/11/9, matching the row breaks in CrossWordView.initKeyBoard.
     */
    final String keyPadLettersEng = "qwertyuiopasdfghjklzxcvbnm";
    final String keyPadLettersRus = "йцукенгшщзхъфывапролджэячсмитьбю";

    /**
     * Crossword keypad size, static and computed only once while both are zero, so a later
     * rotation keeps the first size.
     */
    private static int wKeyBoard = 0;
    private static int hKeyBoard = 0;

    /**
     * View ids for the sudoku control buttons; they sit above '9' (57), so digit buttons, whose
     * ids are their character codes, never collide with them.
     */
    static final int mButtonSudokuClearID = 98;
    static final int mButtonSudokuNoteID = 99;
    static final int mButtonSudokuSolveRestartID = 100;

    private Button mButtonSudoku[] = null;
    private ImageButton mButtonSudokuClear = null;
    private ImageButton mButtonSudokuSolveRestart = null;
    private Button mButtonSudokuNote = null;

    private Button bns[] = null;
    private ImageButton bnBackspace = null;
    private ImageButton bnCheck = null;
    private ImageButton bnClear = null;
    private ImageButton bnLang = null;
    private ImageButton bnDrag = null;

    private SudokuView sudokuView = null;
    private CrossWordView crossWordView = null;

    /**
     * Setup order matters: Paints and storage grids first, then this view joins the activity
     * layout, then the inner view's init sets puzzleFieldLayout and keyPadLayout, and only then
     * can SizeChanged read their layout params.
     */
    public PuzzleView(Context context) {
        super(context);

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        // Any failure in setup, including a missing storage or a layout id not found, is only
        // logged; construction still finishes and setId runs.
        try {
            if( PuzzleView.borderSudokuBold == null ) {
                borderSudokuBold = new Paint();
                borderSudokuBold.setStrokeWidth(3);
                borderSudokuBold.setColor(uiColorBorderSudokuBold);
            }

            if( PuzzleView.borderSudoku == null ) {
                borderSudoku = new Paint();
                borderSudoku.setStrokeWidth(1);
                borderSudoku.setColor(uiColorBorderSudoku);
            }

            if (PuzzleView.background == null) {
                background = new Paint();
                background.setColor(uiColorCommon);
            }

            if (PuzzleView.foreground == null) {
                foreground = new Paint(Paint.ANTI_ALIAS_FLAG);
                foreground.setColor(Color.BLACK);
                foreground.setStyle(Paint.Style.FILL);
                foreground.setTextAlign(Paint.Align.CENTER);
            }

            if (PuzzleView.numberforeground == null) {
                numberforeground = new Paint(Paint.ANTI_ALIAS_FLAG);
                numberforeground.setColor(Color.BLACK);
                numberforeground.setStyle(Paint.Style.FILL);
                numberforeground.setTextAlign(Paint.Align.LEFT);
                numberforeground.setTypeface(Typeface.DEFAULT_BOLD);
            }

            if (PuzzleView.border == null) {
                border = new Paint();
                border.setStrokeWidth(1);
                border.setColor(uiColorBorder);
            }

            if (PuzzleView.edited == null) {
                edited = new Paint();
                edited.setColor(uiColorEditField);
            }

            if (PuzzleView.wrongPaint == null) {
                wrongPaint = new Paint();
                wrongPaint.setColor(uiColorWrong);
            }

            if (PuzzleView.wrongCellTextPaint == null) {
                wrongCellTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                wrongCellTextPaint.setColor(Color.RED);
                wrongCellTextPaint.setStyle(Paint.Style.FILL);
                wrongCellTextPaint.setTextAlign(Paint.Align.CENTER);
            }

            // Grids are allocated only when null, so a new PuzzleView reuses entries and flags
            // already held in the static storage.
            final int size = storage.getObj().getPuzzleSize();
            if (PuzzleView.storage.m_resolved == null) {
                PuzzleView.storage.m_resolved = new char[size][size];
            }

            if (PuzzleView.storage.m_wrong == null) {
                PuzzleView.storage.m_wrong = new boolean[size][size];
                for (int i = 0; i < size; i++) {
                    for (int j = 0; j < size; j++) {
                        PuzzleView.storage.m_wrong[i][j] = false;
                    }
                }
            }

            if (PuzzleView.storage.m_wrongDigitInCellLine == null) {
                PuzzleView.storage.m_wrongDigitInCellLine = new boolean[size][size];
                for (int i = 0; i < size; i++) {
                    for (int j = 0; j < size; j++) {
                        PuzzleView.storage.m_wrongDigitInCellLine[i][j] = false;
                    }
                }
            }

            // Casts the context to ActivitySudoku, so this view can only be built from that
            // activity.
            RelativeLayout relativeLayout = (RelativeLayout)((ActivitySudoku)context).findViewById(R.id.mainid);
            relativeLayout.addView(this);

            if( keyBoardPos == null ) {
                keyBoardPos = new PointF[2];
                keyBoardPos[0] = new PointF(0, 0);
                keyBoardPos[1] = new PointF(0, 0);
            }

            // The sudoku path needs no parent layout; the crossword path gets it to add its title
            // and clue tables beside the grid.
            if( xmlparser.puzzleType.eSudoku == storage.pObj.puzzleType_2 ) {
                sudokuView = new SudokuView(context);
                sudokuView.init(context);
            } else {
                crossWordView = new CrossWordView(context);
                crossWordView.init(context, relativeLayout);
            }

            // Must follow the inner view's init, since SizeChanged sizes puzzleFieldLayout and
            // calls the inner view's initKeyBoard.
            SizeChanged(context);

            ((ActivitySudoku)context).setContentView(relativeLayout);
        } catch (Exception e) {
            // Setup errors end here without being rethrown, so later calls may meet null layouts
            // or inner views.
            logger.debug("creating puzzle view error", e);
        }

        setId(ID);
    }

    /**
     * Uses the view's current size, so it reflects the laid-out orientation; a square view counts
     * as landscape.
     */
    private boolean isPortraitView()
    {
        return (getWidth() < getHeight());
    }

    /**
     * Resets the game: line-conflict flags go for every cell, while entries and wrong marks go
     * only for non-given cells, so the given values stay. Notes themselves are not touched here;
     * the Restart dialog clears them separately.
     */
    void clearpuzzle()
    {
        final int size = storage.getObj().getPuzzleSize();
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                storage.m_wrongDigitInCellLine[i][j] = false;
                if( storage.getObj().IsVisible(i,j) )
                    continue;
                storage.m_wrong[i][j] = false;
                storage.m_resolved[i][j] = 0;
            }
        }

        // Leaves notes mode if it is on, so the keypad goes back to entering values.
        if( sudokuView != null ) {
            if( sudokuView.bHintOff == false )
                sudokuView.NoteSwitch();
            sudokuView.invalidate();
        }

        if( crossWordView != null )
            crossWordView.invalidate();
    }

    /**
     * Reveals the solution: for each non-given cell whose entry differs from the answer, ignoring
     * letter case, it marks the cell wrong and writes in the answer. An empty cell holds 0, so it
     * always counts as wrong. For example, an entered 'a' against the answer 'A' stays unmarked.
     */
    void verifypuzzle()
    {
        final int size = storage.getObj().getPuzzleSize();
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                storage.m_wrongDigitInCellLine[i][j] = false;

                if( storage.getObj().IsVisible(i,j) )
                    continue;

                char c;
                if(xmlparser.puzzleType.eSudoku == storage.pObj.puzzleType_2)
                {
                    c = storage.getObj().getSudokuDigit( i, j );
                } else {
                    c = storage.getObj().getCrosswordChar( i, j );
                }

                // Case is folded on both sides so crossword letters typed in either case match.
                if( Character.toLowerCase(c) != Character.toLowerCase(storage.m_resolved[i][j]) ) {
                    storage.m_wrong[i][j] = true;
                    storage.m_resolved[i][j] = c;
                }
            }
        }

        // Drops the cursor so no cell can be edited after the solution is shown; key handlers
        // check for -1.
        selX = -1;
        selY = -1;

        if( crossWordView != null ) {
            crossWordView.clearSelectedFields();
            crossWordView.clearTableRows();
            crossWordView.invalidate();
        }

        if( sudokuView != null ) {
            if( sudokuView.bHintOff == false )
                sudokuView.NoteSwitch();
            sudokuView.invalidate();
        }
    }

    /**
     * Computes grid, tile and keypad geometry from the display size, minus the action bar height
     * when the theme defines one. For a portrait 1080x1752 area: szpuzzle = 1080 - 40 = 1040, a
     * sudoku tile is 1040/9 ≈ 115.6, startX = 540 - 520 = 20 and startY = 20.
     */
    public void SizeChanged( Context context)
    {
        logger.debug("onSizeChanged");

        final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        // Display size, not this view's size, since the view may not be laid out yet when the
        // constructor calls here.
        int H = display.getHeight();
        int W = display.getWidth();

        TypedValue tv = new TypedValue();
        // resolveAttribute returns false when the theme has no action bar size, and then the full
        // height is used.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            H -= TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }

        displeyW = W;
        displeyH = H;

        boolean bPortraitViewLocal;
        // The shorter side bounds the grid so it fits whole in either orientation.
        if( isPortraitView(W,H) )
        {
            bPortraitViewLocal = true;
            this.szpuzzle = W;
        }
        else
        {
            bPortraitViewLocal = false;
            this.szpuzzle = H;
        }

        //border at left and right
        this.szpuzzle -= margin * 2;

        if(xmlparser.puzzleType.eSudoku == storage.pObj.puzzleType_2)
        {
            // A sudoku is always 9 cells wide here, whatever getPuzzleSize reports.
            szTile = this.szpuzzle / 9;
            if( bPortraitViewLocal )
            {
                startX = W/2.0f - szpuzzle/2;
                startY = margin;
            }
            else
            {
                // Landscape sudoku centres the grid on the first third of the width to leave room
                // for the keypad on the right; for W=1920, H=1000, szpuzzle = 960, startX = 640 -
                // 480 = 160, startY = 500 - 480 = 20.
                startX = W/3.0f - szpuzzle/2;
                startY = H/2 - szpuzzle/2;
            }
        } else {
            final int puzzleSize = storage.getObj().getPuzzleSize();
            this.szTile = this.szpuzzle / puzzleSize;
            startX = W/2.0f - szpuzzle/2;
            startY = margin;
        }

        // Entries take three quarters of a tile and clue numbers and notes a fifth, so text scales
        // with the tile after any resize.
        foreground.setTextSize(szTile * 0.75f);
        wrongCellTextPaint.setTextSize(szTile * 0.75f);
        numberforeground.setTextSize(szTile * 0.2f);

        logger.debug( String.valueOf(startX) + ";" + String.valueOf(startY) + ";" + String.valueOf(szpuzzle) );

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) puzzleFieldLayout.getLayoutParams();
        params.leftMargin = (int)startX;
        params.topMargin = (int)startY;
        // One extra pixel so the last grid line, drawn at coordinate szpuzzle, still falls inside
        // the layout.
        params.width = (int)this.szpuzzle + 1;
        params.height = (int)this.szpuzzle + 1;
        puzzleFieldLayout.setLayoutParams(params);

        if( xmlparser.puzzleType.eSudoku == storage.pObj.puzzleType_2  ) {
            sudokuView.initKeyBoard(W, H);
        } else if( xmlparser.puzzleType.eCrossword == storage.pObj.puzzleType_2  ) {
            crossWordView.initTables(W, H);
            crossWordView.initKeyBoard(W, H);
        } else {
            logger.debug("unknown puzzle");
        }

        // The cursor keeps its cell after a resize, but its pixel rectangle must be rebuilt from
        // the new tile size.
        if (-1 != this.selX && -1 != this.selY) {
            getRect(this.selX, this.selY, this.selRect);
        }
    }

    /**
     * Maps a touch point in grid-view pixels to a cell and makes it the cursor. With tiles of
     * 115.6, x = 250 gives column 2 (231.1 < 250 < 346.7). The tests are strict, so a point
     * exactly on a line selects nothing. Touches on given cells are ignored and leave the old
     * cursor.
     */
    public void select(float x, float y)
    {
        int selectX = -1;
        int selectY = -1;

        final int size1 = storage.getObj().getPuzzleSize();
        for (int i = 0; i < size1; i++) {
            // Column and row share one loop because the grid is square.
            if (x > i * this.szTile && x < (i + 1) * this.szTile) {
                selectX = i;
            }
            if (y > i * this.szTile && y < (i + 1) * this.szTile) {
                selectY = i;
            }
            // Stops once both indices are found, since later tiles cannot match too.
            if (-1 != selectX && -1 != selectY){
                break;
            }
        }

        if (-1 != selectX && -1 != selectY) {
            // Given cells cannot become the cursor, so entries never overwrite them.
            if( storage.getObj().IsVisible(selectX, selectY) )
                return;

            this.selX = selectX;
            this.selY = selectY;
            getRect(this.selX, this.selY, this.selRect);

            if( crossWordView != null )
                crossWordView.invalidate();

            if( sudokuView != null )
                sudokuView.invalidate();
        }
    }

    /**
     * Converts a cell to its pixel rectangle with rounding; cell 2 at tile 115.6 gives left 231
     * and right 231 + 116 = 347.
     */
    private void getRect(int x, int y, Rect rect) {
        final int x1 = Math.round(this.szTile * x);
        final int y1 = Math.round(this.szTile * y);
        rect.set(x1, y1, (x1 + Math.round(this.szTile)), (y1 + Math.round(this.szTile)));
    }

    /**
     * Orientation from explicit sizes, used where only display sizes are known; equal sides count
     * as landscape.
     */
    private boolean isPortraitView(int W, int H)
    {
        return (W < H);
    }

    /**
     * Crossword mode: draws the letter grid, shows across and down clue tables beside it, and runs
     * a draggable on-screen keyboard. A tap on the grid selects a cell and highlights the word
     * through it; a tap on a clue row highlights that word; typed letters fill the cursor cell and
     * step along the highlighted word.
     */
    class CrossWordView extends View {

        String sLogID = "dmiv.CrossWordView";
        /**
         * Last raw screen point of a keypad drag, so each move event shifts the keypad only by the
         * distance since the previous event.
         */
        PointF dragPoint = new PointF();
        public CrossWordView( Context context ) {
            super(context);
            setWillNotDraw(false);
        }

        /**
         * Must run before PuzzleView.SizeChanged, which reads puzzleFieldLayout and keyPadLayout.
         * It attaches this view to the grid layout, adds the title text and clue tables to the
         * parent layout, and readies the keypad container.
         */
        void init(Context context, RelativeLayout relativeLayout) throws IOException {

            puzzleFieldLayout = (RelativeLayout) ((ActivitySudoku)context).findViewById(R.id.puzzleFieldLayoutID);
            puzzleFieldLayout.addView(crossWordView);
            puzzleFieldLayout.bringToFront();

            // Has the puzzle object compute its clue numbers before onDraw asks for them through
            // getNumber.
            storage.getObj().setNumber();

            title = new TextView(context);
            title.setText(storage.getObj().title);
            title.setGravity(Gravity.CENTER);

            relativeLayout.addView(title);

            int count = storage.getObj().getPuzzleSize();
            // m_selected is only needed in crossword mode; sudoku drawing checks it for null
            // before reading it.
            if (PuzzleView.storage.m_selected == null) {
                PuzzleView.storage.m_selected = new boolean[count][count];
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < count; j++) {
                        PuzzleView.storage.m_selected[i][j] = false;
                    }
                }
            }

            if (PuzzleView.selectedPaint == null) {
                selectedPaint = new Paint();
                selectedPaint.setColor(uiColorSelectedField);
            }

            createTables(context, relativeLayout);

            keyPadLayout = (RelativeLayout)((ActivitySudoku)context).findViewById(R.id.keyPadLayoutID);
            keyPadLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));
            // The keypad layout itself gets the key listener too, so touches on its background can
            // drag it; such touches carry the layout id, which the listener treats as no key.
            keyPadLayout.setOnTouchListener(fTouchKeyPad);
            keyPadLayout.bringToFront();
        }

        /**
         * Builds two clue tables, index 0 from the across list and index 1 from the down list.
         * Each table gets a title image, one row per clue showing number and text, and a scroll
         * view. Table ids 0 and 1 and row ids equal to list positions are what fRowClick uses
         * later to find the clue.
         */
        public void createTables( Context context, RelativeLayout relativeLayout ) throws IOException
        {
            logger.debug("createTables");

            sTables = new STable[2];

            for( int i = 0; i < 2; i++ ) {

                sTables[i] = new STable(context);

                // Table 0 takes the across title and getElementListFor(true), so a table id of 0
                // always means across.
                int id = (i==0)? R.raw.x_tbl_across : R.raw.x_tbl_down;
                InputStream is = context.getResources().openRawResource(id);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                sTables[i].titleView.setImageBitmap(bmp);
                titleHeight = bmp.getHeight();
                is.close();
                relativeLayout.addView(sTables[i].titleView);

                // fRowClick tells the tables apart by this id.
                sTables[i].table.setId(i);

                List<SElement> list = PuzzleView.storage.getObj().getElementListFor(i == 0);
                int size = list.size();

                for( int k = 0; k < size; k++ ) {

                    TableRow tr = new TableRow(context);
                    tr.setClickable(true);
                    tr.setOnClickListener(fRowClick);
                    // The row id is the clue's list position; highlightRow passes it back to the
                    // puzzle object to find the word.
                    tr.setId(k);

                    TextView tVNumber = new TextView(context);
                    tVNumber.setTextColor(Color.BLACK);
                    tVNumber.setTextSize(21);
                    String s = String.valueOf(list.get(k).number);
                    tVNumber.setText(s);
                    tVNumber.setGravity(Gravity.LEFT);
                    // Weights of 2 and 9 split each row so the number takes about 2/11 of the
                    // width and the clue text the rest.
                    TableRow.LayoutParams params1 = new TableRow.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 2.0f);
                    tr.addView(tVNumber, params1);

                    TextView tVDesc = new TextView(context);
                    tVDesc.setSingleLine(false);
                    tVDesc.setTextColor(Color.BLACK);
                    tVDesc.setTextSize(21);
                    tVDesc.setText(list.get(k).sDesc);
                    tVDesc.setTypeface(null, Typeface.BOLD);
                    tVDesc.setGravity(Gravity.LEFT);
                    TableRow.LayoutParams params2 = new TableRow.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 9.0f);
                    tr.addView(tVDesc, params2);

                    sTables[i].table.addView(tr);
                }

                // titleHeight is static and ends up as the height of the last decoded title image;
                // initTables uses it to place both titles above their tables.
                relativeLayout.addView(sTables[i].scrlView);
                sTables[i].scrlView.addView(sTables[i].table);
            }
        }

        /**
         * Places the clue tables around the grid. In portrait with w=1080 and szpuzzle=1040, both
         * start at y = 1080, are each 540 - 40 = 500 wide, and the right one starts at x = 560. In
         * landscape they fill the strips left and right of the centred grid.
         */
        public void initTables(int w, int h)
        {
            // Returns quietly if createTables has not run or failed part-way, since the layout
            // params below would be missing.
            if( sTables == null || sTables[0] == null || sTables[0].scrlView == null || sTables[1] == null || sTables[1].scrlView == null )
                return;

            RelativeLayout.LayoutParams paramsLeft = (RelativeLayout.LayoutParams)sTables[0].scrlView.getLayoutParams();
            RelativeLayout.LayoutParams paramsRight = (RelativeLayout.LayoutParams)sTables[1].scrlView.getLayoutParams();

            // In portrait the tables share the space below the grid; height runs to the bottom
            // edge less one margin.
            if( isPortraitView(w, h) ) {
                paramsLeft.leftMargin = margin;
                paramsLeft.topMargin = (int)(szpuzzle + margin + margin);
                paramsLeft.width = w / 2 - margin - margin;
                paramsLeft.height = h - paramsLeft.topMargin - margin;

                paramsRight.leftMargin = paramsLeft.width + margin + margin + margin;
                paramsRight.topMargin = (int)(szpuzzle + margin + margin);
                paramsRight.width = paramsLeft.width;
                paramsRight.height = h - paramsLeft.topMargin - margin;
            } else {
                // Landscape crossword grids are centred (startX = W/2 - szpuzzle/2), so both side
                // strips are startX - 2*margin wide; for W=1920, startX=480 gives 440.
                paramsLeft.leftMargin = margin;
                paramsLeft.topMargin = margin;
                paramsLeft.width = (int)(startX - margin - margin);
                paramsLeft.height = h - margin - margin;

                paramsRight.leftMargin = (int)(startX + szpuzzle + margin);
                paramsRight.topMargin = margin;
                paramsRight.width = paramsLeft.width;
                paramsRight.height = paramsLeft.height;
            }

            sTables[0].scrlView.setLayoutParams(paramsLeft);
            sTables[1].scrlView.setLayoutParams(paramsRight);

            // Sets the first view of each row, the number text, to the table width.
            int count = sTables[0].table.getChildCount();
            for( int i = 0; i < count; i++) {
                TableRow tr = (TableRow) sTables[0].table.getChildAt(i);
                TextView tv = (TextView) tr.getChildAt(0);
                tv.setWidth(paramsLeft.width);
            }
            count = sTables[1].table.getChildCount();
            for( int i = 0; i < count; i++) {
                TableRow tr = (TableRow) sTables[1].table.getChildAt(i);
                TextView tv = (TextView) tr.getChildAt(0);
                tv.setWidth(paramsRight.width);
            }

            RelativeLayout.LayoutParams paramTitle = (RelativeLayout.LayoutParams) title.getLayoutParams();
            paramTitle.width = w;
            title.setLayoutParams(paramTitle);

            // Each title image sits directly above its table, titleHeight pixels higher, sharing
            // its left edge and width.
            RelativeLayout.LayoutParams paramTitleTable = (RelativeLayout.LayoutParams) sTables[0].titleView.getLayoutParams();
            paramTitleTable.leftMargin = paramsLeft.leftMargin;
            paramTitleTable.width = paramsLeft.width;
            paramTitleTable.topMargin = paramsLeft.topMargin - titleHeight;
            sTables[0].titleView.setLayoutParams(paramTitleTable);

            paramTitleTable = (RelativeLayout.LayoutParams) sTables[1].titleView.getLayoutParams();
            paramTitleTable.leftMargin = paramsRight.leftMargin;
            paramTitleTable.width = paramsRight.width;
            paramTitleTable.topMargin = paramsRight.topMargin - titleHeight;
            sTables[1].titleView.setLayoutParams(paramTitleTable);
        }

        /**
         * Removes the highlight colour from every row of both tables before a new row is marked.
         */
        public void clearTableRows() {
            for( int i = 0; i < 2; i++) {
                int count = sTables[i].table.getChildCount();
                for( int j = 0; j < count; j++) {
                    TableRow tr = (TableRow)sTables[i].table.getChildAt(j);
                    tr.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }

        /**
         * Highlights the word at a tapped grid point and its clue row. onTouchEvent calls select
         * first, so the tap usually matches the cursor and the direction comes from the highlight
         * still shown; that lets repeated taps on a crossing cell alternate between its two words.
         * Otherwise a cell inside the current highlight leaves it unchanged.
         */
        public void selectTableRow( float x, float y)
        {
            logger.debug("selectTableRow");
            Point num = screen2num(x,y);
            int direct;
            // When the tap is on the cursor, the bounds check below is skipped, since the cursor
            // indices are already valid.
            if( num.x == PuzzleView.this.selX && num.y == PuzzleView.this.selY )
            {
                direct = currentDirection();
            } else {
                final int size1 = storage.getObj().getPuzzleSize();
                if (num.x < 0 || num.x > size1 - 1 || num.y < 0 || num.y > size1 - 1)
                    return;

                // A new cell that already belongs to the highlighted word keeps the present
                // highlight.
                if (PuzzleView.storage.m_selected[num.x][num.y])
                    return;

                direct = 0;
            }

            // Two slots for the words through this cell; a cell with no word clears nothing and
            // returns.
            SElement[] ppE = PuzzleView.storage.getObj().getElement(num.x, num.y);
            if (ppE[0] == null && ppE[1] == null)
                return;

            clearSelectedFields();
            clearTableRows();

            SElement pE;
            // Continuing an existing highlight: if it runs along columns (direction 1) take slot
            // 1, otherwise slot 0, so the choice swaps each time the same cell is tapped.
            if( direct != 0 && ppE[0] != null && ppE[1] != null ) {
                pE = (direct == 1)?ppE[1]:ppE[0];
            } else if (ppE[0] != null && ppE[1] != null) {
                // With no current direction, prefer the slot-1 word when it starts on this very
                // cell.
                if( ppE[1].x == num.x && ppE[1].y == num.y) {
                    //switch direction
                    pE = ppE[1];
                } else {
                    pE = ppE[0];
                }
            } else {
                // Only one word passes through the cell, so take whichever slot is filled.
                pE = (ppE[0] == null)?ppE[1]:ppE[0];
            }

            // Marks each cell of the word from its start; the across flag decides whether x or y
            // advances and which table's row is coloured.
            final int l = pE.sWord.length();
            if ( pE.across ) {
                for (int i = 0; i < l; i++) {
                    PuzzleView.storage.m_selected[pE.x + i][pE.y] = true;
                }
                // pE.row is used as the row index in the table built from the matching list;
                // getChildAt returns null when out of range, so that case is skipped.
                TableRow tr = (TableRow) sTables[0].table.getChildAt(pE.row);
                if( tr != null )
                    tr.setBackgroundColor(PuzzleView.uiColorSelectedField);
            } else {
                for (int i = 0; i < l; i++) {
                    PuzzleView.storage.m_selected[pE.x][pE.y + i] = true;
                }
                TableRow tr = (TableRow) sTables[1].table.getChildAt(pE.row);
                if( tr != null )
                    tr.setBackgroundColor(PuzzleView.uiColorSelectedField);
            }

            invalidate();
        }

        /**
         * Clears the word highlight over the whole square grid; it does not touch table row
         * colours.
         */
        public void clearSelectedFields() {
            final int size = storage.getObj().getPuzzleSize();
            for( int i = 0; i < size; i++ )
                for( int j = 0; j < size; j++ )
                    PuzzleView.storage.m_selected[i][j] = false;
        }

        /**
         * Cell to a pixel point one pixel inside the cell's top-left corner; the +1 keeps the
         * point off the line, since select's tests are strict. With tile 115.6, cell 2 maps to
         * 232.
         */
        public Point num2Screen( int x, int y ) {
            Point p = new Point();
            p.x = (int)(x*szTile+1);
            p.y = (int)(y*szTile+1);
            return p;
        }

        /**
         * Pixel to cell by truncation, so x = 250 at tile 115.6 gives 2. Points left of or above
         * the grid give 0, not -1, because the cast truncates toward zero.
         */
        public Point screen2num( float x, float y ) {
            Point p = new Point();
            p.x = (int)(x/szTile);
            p.y = (int)(y/szTile);
            return p;
        }

        /**
         * Highlights a clue's word from its table row and moves the cursor to the word's first
         * cell. Row colours are left to the caller, fRowClick, which clears them first.
         */
        public void highlightRow( int rowNumber, boolean across )
        {
            logger.debug("highlightRow");
            SElement pE = storage.getObj().getSelectionElementFromTableRow(rowNumber, across);
            if( null != pE ) {

                clearSelectedFields();

                final int l = pE.sWord.length();
                if ( across ) {
                    for (int i = 0; i < l; i++) {
                        PuzzleView.storage.m_selected[pE.x + i][pE.y] = true;
                    }
                } else {
                    for (int i = 0; i < l; i++) {
                        PuzzleView.storage.m_selected[pE.x][pE.y + i] = true;
                    }
                }

                // Goes through select so the usual given-cell check applies; if the first cell is
                // a given, the cursor stays where it was.
                Point pt = num2Screen(pE.x, pE.y);
                select(pt.x, pt.y);
            }
        }

        /**
         * Works out which way the highlight runs from the first highlighted cell found with a
         * highlighted neighbour: 1 when the next column is also highlighted, 2 when the next row
         * is, 0 when there is no highlight or only a single cell.
         */
        public int currentDirection()
        {
            logger.debug("currentDirection");
            int SIZE = storage.getObj().getPuzzleSize();
            for(int i=0; i<SIZE; i++)
                for(int j=0; j<SIZE; j++) {
                    if (PuzzleView.storage.m_selected[i][j]) {
                        if (SIZE > i + 1 && PuzzleView.storage.m_selected[i + 1][j])
                            return 1;
                        if (SIZE > j + 1 && PuzzleView.storage.m_selected[i][j + 1])
                            return 2;
                    }
                }
            return 0;
        }

        /**
         * Rebuilds the keypad for the current keyboard type. Letter buttons get their character
         * code as id, and five image buttons get ids 8, 10, 127, 9 and 13, which fTouchKeyPad
         * dispatches on. Keys are laid out in three rows, and the pad is placed at the position
         * saved for the current orientation.
         */
        public void initKeyBoard(int w, int h) {
            keyPadLayout.removeAllViews();

            switch( keyBoardType )
            {
                case keyBoardTypeEng:
                bns = new Button[26];
                for( int i=0; i<26; i++ )
                {
                    bns[i] = new Button(getContext());
                    bns[i].setTextColor(Color.WHITE);
                    String le = keyPadLettersEng.substring(i,i+1);
                    bns[i].setText(le);
                    // The id is the letter's character code, so fTouchKeyPad can write (char) id
                    // straight into the cell.
                    bns[i].setId(keyPadLettersEng.charAt(i));
                    keyPadLayout.addView(bns[i]);
                    bns[i].setOnTouchListener(fTouchKeyPad);
                }
                break;

                case keyBoardTypeRus:
                bns = new Button[32];
                for( int i=0; i<32; i++ )
                {
                    bns[i] = new Button(getContext());
                    bns[i].setTextColor(Color.WHITE);
                    String le = keyPadLettersRus.substring(i,i+1);
                    bns[i].setText(le);
                    bns[i].setId(keyPadLettersRus.charAt(i));
                    keyPadLayout.addView(bns[i]);
                    bns[i].setOnTouchListener(fTouchKeyPad);
                }
                break;
            }

            try {
                InputStream is = getContext().getResources().openRawResource(R.raw.backspace);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                bnBackspace = new ImageButton(getContext());
                bnBackspace.setImageBitmap(bmp);
                // These small ids stay below every letter code and apart from the layout id, which
                // fTouchKeyPad maps to 0.
                bnBackspace.setId((byte)8);
                bnBackspace.setOnTouchListener(fTouchKeyPad);
                keyPadLayout.addView(bnBackspace);

                is = getContext().getResources().openRawResource(R.raw.check);
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                bnCheck = new ImageButton(getContext());
                bnCheck.setImageBitmap(bmp);
                bnCheck.setId((byte)10);
                bnCheck.setOnTouchListener(fTouchKeyPad);
                keyPadLayout.addView(bnCheck);

                is = getContext().getResources().openRawResource(R.raw.clear);
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                bnClear = new ImageButton(getContext());
                bnClear.setImageBitmap(bmp);
                bnClear.setId((byte)127);
                bnClear.setOnTouchListener(fTouchKeyPad);
                keyPadLayout.addView(bnClear);

                is = getContext().getResources().openRawResource(R.raw.lang);
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                bnLang = new ImageButton(getContext());
                bnLang.setImageBitmap(bmp);
                bnLang.setId((byte)9);
                bnLang.setOnTouchListener(fTouchKeyPad);
                keyPadLayout.addView(bnLang);

                is = getContext().getResources().openRawResource(R.raw.move_keyboard);
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                bnDrag = new ImageButton(getContext());
                bnDrag.setImageBitmap(bmp);
                bnDrag.setId((byte)13);
                bnDrag.setOnTouchListener(fTouchKeyPad);
                keyPadLayout.addView(bnDrag);

            } catch (Exception e) {
                logger.debug( "initKeyBoard error", e );
            }

            // First call only: for szpuzzle=1040 the pad is 1040 x 346 pixels.
            if( 0 == wKeyBoard || 0 == hKeyBoard ) {
                wKeyBoard = (int)szpuzzle;
                hKeyBoard = wKeyBoard / 3;
            }

            // Width of the wide control keys, a tenth of the pad; 104 for a 1040 pixel pad.
            int wSpaceKeyboard = wKeyBoard / 10;

            switch(keyBoardType)
            {
                case keyBoardTypeEng:
                {
                    // Latin layout: keys are a 1/11 pad width wide (94 for a 1040 pad), rows are a
                    // third of the pad tall (115), and the second row is shifted by half a key (2
                    // x 23).
                    int ww = (wKeyBoard / 11);
                    int hh = hKeyBoard / 3;
                    int commonSpaceKeyboard = ww / 4;
                    for( int i=0; i<26; i++ )
                    {
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)bns[i].getLayoutParams();
                        p.width = ww;
                        p.height = hh;

                        // Row one holds keys 0 to 9 from x = 0; backspace takes the right-hand
                        // slot at 1040 - 94 = 946.
                        if( i<= 9 )
                        {
                            p.topMargin = 0;
                            p.leftMargin = i*ww;
                            if( 9 == i ) {
                                RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams) bnBackspace.getLayoutParams();
                                pp.width = ww;
                                pp.height = hh;
                                pp.topMargin = p.topMargin;
                                pp.leftMargin = wKeyBoard - ww;
                                bnBackspace.setLayoutParams(pp);
                            }
                        } else if( i<= 18 ) {
                            // Row two holds keys 10 to 18 from x = 46; the check key sits at the
                            // right edge, 1040 - 104 = 936.
                            p.topMargin = hh;
                            p.leftMargin = (i - 10)*ww + commonSpaceKeyboard*2;
                            if( 18 == i ) {
                                RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams) bnCheck.getLayoutParams();
                                pp.width = wSpaceKeyboard;
                                pp.height = hh;
                                pp.topMargin = p.topMargin;
                                pp.leftMargin = wKeyBoard - wSpaceKeyboard;
                                bnCheck.setLayoutParams(pp);
                            }
                        } else {
                            // Row three holds keys 19 to 25 from x = 104; the last ends at 6*94 +
                            // 104 + 94 = 762, just short of drag at 832 and clear at 936, with the
                            // language key at the left.
                            p.topMargin = hh*2;
                            p.leftMargin = (i - 19)*ww + wSpaceKeyboard;
                            if( 25 == i ) {
                                RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams) bnLang.getLayoutParams();
                                pp.width = wSpaceKeyboard;
                                pp.height = hh;
                                pp.topMargin = p.topMargin;
                                pp.leftMargin = 0;
                                bnLang.setLayoutParams(pp);

                                pp = (RelativeLayout.LayoutParams) bnClear.getLayoutParams();
                                pp.width = wSpaceKeyboard;
                                pp.height = hh;
                                pp.topMargin = p.topMargin;
                                pp.leftMargin = wKeyBoard - wSpaceKeyboard;
                                bnClear.setLayoutParams(pp);

                                pp = (RelativeLayout.LayoutParams) bnDrag.getLayoutParams();
                                pp.width = wSpaceKeyboard;
                                pp.height = hh;
                                pp.topMargin = p.topMargin;
                                pp.leftMargin = wKeyBoard - wSpaceKeyboard*2;
                                bnDrag.setLayoutParams(pp);
                            }
                        }
                        bns[i].setLayoutParams(p);
                    }
                }
                break;

                case keyBoardTypeRus:
                {
                    // Cyrillic layout: 13 key widths per pad (80 for a 1040 pad) with rows of 12,
                    // 11 and 9 keys; the last key of row three ends at 8*80 + 104 + 80 = 824,
                    // before drag at 832.
                    int ww = (wKeyBoard / 13);
                    int hh = hKeyBoard / 3;
                    int commonSpaceKeyboard = ww / 4;
                    for( int i=0; i<32; i++ )
                    {
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)bns[i].getLayoutParams();
                        p.width = ww;
                        p.height = hh;

                        if( i<= 11 )
                        {
                            p.topMargin = 0;
                            p.leftMargin = i*ww;
                            if( 11 == i ) {
                                RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams) bnBackspace.getLayoutParams();
                                pp.width = ww;
                                pp.height = hh;
                                pp.topMargin = p.topMargin;
                                pp.leftMargin = wKeyBoard - ww;
                                bnBackspace.setLayoutParams(pp);
                            }
                        } else if( i<= 22 ) {
                            p.topMargin = hh;
                            p.leftMargin = (i - 12)*ww + commonSpaceKeyboard*2;
                            if( 22 == i ) {
                                RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams) bnCheck.getLayoutParams();
                                pp.width = wSpaceKeyboard;
                                pp.height = hh;
                                pp.topMargin = p.topMargin;
                                pp.leftMargin = wKeyBoard - wSpaceKeyboard;
                                bnCheck.setLayoutParams(pp);
                            }
                        } else {
                            p.topMargin = hh*2;
                            p.leftMargin = (i - 23)*ww + wSpaceKeyboard;
                            if( 31 == i ) {
                                RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams) bnLang.getLayoutParams();
                                pp.width = wSpaceKeyboard;
                                pp.height = hh;
                                pp.topMargin = p.topMargin;
                                pp.leftMargin = 0;
                                bnLang.setLayoutParams(pp);

                                pp = (RelativeLayout.LayoutParams) bnClear.getLayoutParams();
                                pp.width = wSpaceKeyboard;
                                pp.height = hh;
                                pp.topMargin = p.topMargin;
                                pp.leftMargin = wKeyBoard - wSpaceKeyboard;
                                bnClear.setLayoutParams(pp);

                                pp = (RelativeLayout.LayoutParams) bnDrag.getLayoutParams();
                                pp.width = wSpaceKeyboard;
                                pp.height = hh;
                                pp.topMargin = p.topMargin;
                                pp.leftMargin = wKeyBoard - wSpaceKeyboard*2;
                                bnDrag.setLayoutParams(pp);
                            }
                        }
                        bns[i].setLayoutParams(p);
                    }
                }
            }

            // Uses the saved spot for the current orientation, else puts the pad at the grid's
            // left edge touching the bottom of the area.
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)keyPadLayout.getLayoutParams();

            if( isPortraitView(w,h) )
            {
                // A saved position of exactly (0,0) cannot be told from unset, so it also falls
                // back to the default.
                if( 0 == keyBoardPos[0].x && 0 == keyBoardPos[0].y ) {
                    params.leftMargin = (int)startX;
                    params.topMargin = h - hKeyBoard;
                } else {
                    params.leftMargin = (int) keyBoardPos[0].x;
                    params.topMargin = (int) keyBoardPos[0].y;
                }
            }
            else
            {
                if( 0 == keyBoardPos[1].x && 0 == keyBoardPos[1].y ) {
                    params.leftMargin = (int)startX;
                    params.topMargin = h - hKeyBoard;
                } else {
                    params.leftMargin = (int) keyBoardPos[1].x;
                    params.topMargin = (int) keyBoardPos[1].y;
                }
            }
            params.width = wKeyBoard;
            params.height = hKeyBoard;
            keyPadLayout.setLayoutParams(params);
        }

        /**
         * Stores the pad's current margins in the slot for the current orientation; called before
         * the pad is rebuilt on a language switch and after each touch release.
         */
        public void saveKeyBoardPos() {

            if( keyPadLayout == null )
                return;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)keyPadLayout.getLayoutParams();
            if( isPortraitView() ) {
                keyBoardPos[0].x = params.leftMargin;
                keyBoardPos[0].y = params.topMargin;
            } else {
                keyBoardPos[1].x = params.leftMargin;
                keyBoardPos[1].y = params.topMargin;
            }
        }

        /**
         * Steps the cursor back one cell within the highlighted word, trying the previous column
         * first and then the previous row; at the word's start it only redraws.
         */
        public void selectPrev( )
        {
            Point pt;
            if( PuzzleView.this.selX - 1 >= 0 && PuzzleView.storage.m_selected[PuzzleView.this.selX - 1][PuzzleView.this.selY] ) {
                pt = num2Screen(PuzzleView.this.selX - 1, PuzzleView.this.selY);
            } else if(PuzzleView.this.selY - 1 >= 0 && PuzzleView.storage.m_selected[PuzzleView.this.selX][PuzzleView.this.selY - 1] ) {
                pt = num2Screen(PuzzleView.this.selX, PuzzleView.this.selY - 1);
            } else {
                if( PuzzleView.this.crossWordView != null )
                    PuzzleView.this.crossWordView.invalidate();
                return;
            }
            PuzzleView.this.select(pt.x, pt.y);
        }

        /**
         * Steps the cursor forward one cell within the highlighted word, next column first, then
         * next row. For a word across from (3,5), a cursor at (4,5) moves to (5,5); at the word's
         * end it stays and redraws.
         */
        public void selectNext( )
        {
            final int size = storage.getObj().getPuzzleSize();

            Point pt;
            if( size > PuzzleView.this.selX + 1 && PuzzleView.storage.m_selected[PuzzleView.this.selX + 1][PuzzleView.this.selY] ) {
                pt = num2Screen(PuzzleView.this.selX + 1, PuzzleView.this.selY);
            } else if(size > PuzzleView.this.selY + 1 && PuzzleView.storage.m_selected[PuzzleView.this.selX][PuzzleView.this.selY + 1] ) {
                pt = num2Screen(PuzzleView.this.selX, PuzzleView.this.selY + 1);
            } else {
                if( PuzzleView.this.crossWordView != null )
                    PuzzleView.this.crossWordView.invalidate();
                return;
            }
            PuzzleView.this.select(pt.x, pt.y);
        }

        /**
         * Shared by the keypad layout and every key, so a touch anywhere on the pad can either
         * drag it or, if short, act as a key press. Key actions happen on release and depend only
         * on the touch's duration, not on how far it moved.
         */
        private OnTouchListener fTouchKeyPad = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int key;
                RelativeLayout.LayoutParams params;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // timeClick is a field of the outer class, so the press time survives to
                        // the matching move and up events.
                        timeClick = event.getEventTime();
                        dragPoint.set(event.getRawX(), event.getRawY());
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Moves in the first 100 ms after a press are ignored so a tap does not
                        // shift the pad.
                        if( event.getEventTime() - timeClick < 100 )
                            break;
                        logger.debug("ACTION_MOVE");
                        float xx = event.getRawX(), yy = event.getRawY();
                        float dx = xx - dragPoint.x, dy = yy - dragPoint.y;

                        params = (RelativeLayout.LayoutParams)keyPadLayout.getLayoutParams();
                        Rect r = new Rect();
                        keyPadLayout.getDrawingRect(r);
                        keyPadLayout.setAlpha(0.6f);

                        keyPadLayout.setBackgroundResource(R.raw.move_arrows);
                        // The edge tests use the position before this move: once the pad is past
                        // an edge, the whole step is replaced by the amount that brings it back.
                        // For example, a leftMargin of -15 gives addedW = 15, returning it to 0.
                        float addedW=dx, addedH=dy;
                        if( params.leftMargin < 0 )
                            addedW = -params.leftMargin;
                        if( params.topMargin < 0 )
                            addedH = -params.topMargin;
                        if( params.leftMargin + params.width > displeyW )
                            addedW = displeyW - (params.leftMargin + params.width);
                        if( params.topMargin + params.height > displeyH )
                            addedH = displeyH - (params.topMargin + params.height);

                        // The float offsets are added to int margins, so fractional parts are
                        // dropped.
                        params.leftMargin += addedW;
                        params.topMargin += addedH;
                        dragPoint.set(xx,yy);
                        keyPadLayout.setLayoutParams(params);

                        break;

                    case MotionEvent.ACTION_UP:
                        logger.debug("ACTION_UP");
                        long timeRes = event.getEventTime() - timeClick;
                        timeClick = 0;
                        // Only presses shorter than 800 ms count as key presses; longer touches
                        // are treated as drags only.
                        if( timeRes < 800 ) {
                            logger.debug("Tick count:" + String.valueOf(timeRes) );

                            key = v.getId();
                            // A touch on the pad background arrives with the layout's own id,
                            // mapped to 0 so it does nothing.
                            if (R.id.keyPadLayoutID == key)
                                key = 0;

                            switch (key) {
                                case 0:
                                case 13:
                                    //skip it
                                    break;

                                // Cycles the keyboard type 0 → 1 → 0. The position is saved first
                                // so the rebuilt pad reappears where it was.
                                case 9:
                                    keyBoardType++;
                                    if (keyBoardType > 1)
                                        keyBoardType = 0;
                                    saveKeyBoardPos();
                                    initKeyBoard(displeyW, displeyH);
                                    break;

                                case 127:
                                    clearpuzzle();
                                    break;

                                // Backspace empties the cursor cell and steps back within the
                                // word.
                                case 8:
                                    if (-1 != PuzzleView.this.selX && -1 != PuzzleView.this.selY) {
                                        storage.m_resolved[PuzzleView.this.selX][PuzzleView.this.selY] = 0;
                                        selectPrev();
                                    }
                                    break;

                                case 10:
                                    verifypuzzle();
                                    break;

                                // Any other id is a letter's character code; it fills the cursor
                                // cell and advances along the word.
                                default:
                                    if (-1 != PuzzleView.this.selX && -1 != PuzzleView.this.selY) {
                                        storage.m_resolved[PuzzleView.this.selX][PuzzleView.this.selY] = (char) key;
                                        selectNext();
                                    }
                                    break;
                            }
                        }

                        // Restores the look changed during a drag and records where the pad ended
                        // up, on every release whether or not a key acted.
                        keyPadLayout.setAlpha(1.0f);
                        keyPadLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));
                        saveKeyBoardPos();
                        break;
                }

                // Forwards the event so the button still shows its pressed state; returning true
                // keeps the event from going further.
                v.onTouchEvent(event);
                return true;
            }
        };

        /**
         * A clue row tap highlights its word on the grid and colours only that row; the parent
         * table id 0 marks the across list.
         */
        private OnClickListener fRowClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TableLayout tl = (TableLayout)v.getParent();
                clearTableRows();
                // The row id is its index in that table's clue list, set in createTables.
                if( tl.getId() == 0 )
                    highlightRow(v.getId(), true);
                else
                    highlightRow(v.getId(), false);
                v.setBackgroundColor(uiColorSelectedField);
            }
        };

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            final int size = storage.getObj().getPuzzleSize();

            // Font metrics from the entry Paint, whose text size SizeChanged keeps at 0.75 of a
            // tile.
            Paint.FontMetrics fm = PuzzleView.foreground.getFontMetrics();
            final float x = szTile / 2;
            // ascent is negative, so subtracting half of ascent+descent moves the baseline to
            // centre the glyphs vertically in the cell.
            final float y = szTile / 2 - (fm.ascent + fm.descent) / 2;

            Paint.FontMetrics fmNumber = PuzzleView.numberforeground.getFontMetrics();
            final float xx = szTile / 10;
            // Clue numbers start a tenth of a tile from the cell's top-left corner, with the
            // baseline one text height lower so they sit inside the cell.
            final float yy = szTile / 10 - (fmNumber.ascent + fmNumber.descent);

            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    // Given cells are filled with the grey border Paint; non-given cells get the
                    // wrong colour first, else the highlight colour, else nothing. The cursor
                    // colour is drawn over either.
                    if( storage.getObj().IsVisible(i,j) )
                    {
                        canvas.drawRect( i * szTile, j * szTile, (i+1) * szTile, (j+1) * szTile, border );
                    }
                    else
                    {
                        // A wrong mark outranks the word highlight, so after verification wrong
                        // cells stay red-tinted.
                        if (storage.m_wrong[i][j]) {
                            //no borders
                            canvas.drawRect( i * szTile, j * szTile, (i+1) * szTile, (j+1) * szTile, wrongPaint );
                        } else if (null != PuzzleView.storage.m_selected && PuzzleView.storage.m_selected[i][j]) {
                            //no borders
                            canvas.drawRect( i * szTile, j * szTile, (i+1) * szTile, (j+1) * szTile, selectedPaint );
                        }
                    }

                    if ((PuzzleView.this.selX == i) && (PuzzleView.this.selY == j))
                        canvas.drawRect(PuzzleView.this.selRect, edited);

                    // 0 means empty; any other char is drawn as entered, the given letter or the
                    // revealed answer.
                    if(storage.m_resolved[i][j] != 0) {
                        canvas.drawText( String.valueOf(storage.m_resolved[i][j]), i * szTile + x, j * szTile + y, foreground);
                    }

                    // getNumber returns an empty string for cells that do not start a clue.
                    String s = storage.getObj().getNumber(i,j);
                    if( s.length() != 0)
                    {
                        canvas.drawText( s, i * szTile + xx, j * szTile + yy, numberforeground);
                    }
                }
            }

            // Each grid line is drawn twice, one pixel apart, for a two-pixel line; size+1 lines
            // close the right and bottom edges.
            for ( int k = 0; k < size + 1; k++) {
                canvas.drawLine(0, k * szTile, szpuzzle, k * szTile, borderSudoku);
                canvas.drawLine(0, k * szTile + 1, szpuzzle, k * szTile + 1, borderSudoku);
                canvas.drawLine(k * szTile, 0, k * szTile, szpuzzle, borderSudoku);
                canvas.drawLine(k * szTile + 1, 0, k * szTile + 1, szpuzzle, borderSudoku);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            logger.debug("onTouchEvent");
            switch (event.getAction()) {
                // A press picks the cell first and then the word; selectTableRow relies on select
                // having run to read the current direction.
                case MotionEvent.ACTION_DOWN: {
                    final float x = event.getX();
                    final float y = event.getY();
                    select(x, y);
                    selectTableRow( x, y );
                    return true;
                }
                case MotionEvent.ACTION_MOVE:
                    return true;
            }

            return super.onTouchEvent(event);
        }
    }

    /**
     * Sudoku mode: a fixed 9x9 grid with a nine-digit keypad plus clear, solve/restart and note
     * buttons. Each entry re-runs CheckSame to mark clashing digits in red, and notes mode lets
     * digits toggle small pencil marks instead of setting the cell.
     */
    class SudokuView extends View {

        String sLogID = "dmiv.SudokuView";
        /**
         * true means notes mode is off, so digit keys set the cell value.
         */
        boolean bHintOff = true;
        int mColorKeyBourd = Color.argb(200,117,117,117);
        AlertDialog alert = null;

        public SudokuView( Context context ) {
            super(context);
            setWillNotDraw(false);
        }

        /**
         * Pencil marks for one cell; index k holds the note for digit k+1.
         */
        class Notes {
            boolean[] mNotes = new boolean[9];
            public Notes()
            {
                for( int i = 0; i < 9; i++)
                {
                    mNotes[i] = false ;
                }
            }
        };

        Notes[][] m_noteCell = null;

        /**
         * Toggles the note for digit c at the cursor; c is '1' to '9', so '5' maps to index 4.
         * Callers must make sure a cursor exists.
         */
        public void setNote( char c )
        {
            int index = c - '1';
            if( m_noteCell[ selX ][ selY ].mNotes[index] == true )
            {
                m_noteCell[ selX ][ selY ].mNotes[index] = false;
            }
            else
            {
                m_noteCell[ selX ][ selY ].mNotes[index] = true;
            }
        }

        /**
         * Clears all notes of the cursor cell, used when the cell is emptied.
         */
        public void clearNote( )
        {
            for( int i = 0; i < 9; i++ )
            {
                m_noteCell[ selX ][ selY ].mNotes[i] = false;
            }
        }

        /**
         * Clears notes in all 81 cells, used by Solve and Restart.
         */
        public void clearNotes( )
        {
            for( int i = 0; i < 9; i++ )
                for( int j = 0; j < 9; j++ )
                    for( int k = 0; k < 9; k++) {
                        m_noteCell[ i ][ j ].mNotes[k] = false;
                    }
        }

        /**
         * Toggles notes mode and shows it by turning the Note button's text red while notes mode
         * is on.
         */
        public void NoteSwitch( )
        {
            if( bHintOff == true )
            {
                bHintOff = false;
                mButtonSudokuNote.setTextColor(Color.RED);
            }
            else
            {
                bHintOff = true;
                mButtonSudokuNote.setTextColor(Color.WHITE);
            }
        }

        /**
         * Draws each note in a 3x3 sub-grid of its cell, one third of a tile apart: note k sits at
         * column k%3 and row k/3, so digit 5 (k=4) lands in the middle.
         */
        public void DrawNotes( Canvas canvas )
        {
            Paint.FontMetrics fontMetrix = numberforeground.getFontMetrics();
            float y0 = PuzzleView.this.szTile / 10;
            float y = PuzzleView.this.szTile / 10 - (fontMetrix.ascent + fontMetrix.descent);
            float x = PuzzleView.this.szTile / 3 ;
            for( int i = 0 ; i < 9 ; i++)
            {
                for( int j = 0 ; j < 9 ; j++)
                {
                    for( int k = 0 ; k < 9 ; k++)
                    {
                        if( m_noteCell[i][j].mNotes[k] == true )
                        {
                            // x here is the sub-grid step (szTile/3) and y0 the left offset, so
                            // the column is placed by y0 + txK*x and the row by y + tyK*x.
                            int txK = k % 3;
                            int tyK = k / 3;
                            String str = String.valueOf(k+1);
                            canvas.drawText(str, i * PuzzleView.this.szTile + y0 + txK * x, j * PuzzleView.this.szTile + y + tyK * x, numberforeground);
                        }
                    }
                }
            }
        }

        /**
         * Creates empty notes, attaches this view to the grid layout, builds the keypad buttons
         * and copies the given digits into m_resolved so they draw and count in CheckSame. Buttons
         * are only added and sized later in initKeyBoard.
         */
        void init(Context context) throws IOException {
            logger.debug("init");

            m_noteCell = new Notes[9][9];
            for( int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    m_noteCell[ i ][ j ] = new Notes();
                }
            }

            final ActivitySudoku x = (ActivitySudoku)context;

            PuzzleView.this.puzzleFieldLayout = (RelativeLayout)x.findViewById(R.id.puzzleFieldLayoutID);
            PuzzleView.this.puzzleFieldLayout.addView(sudokuView);
            PuzzleView.this.puzzleFieldLayout.bringToFront();

            keyPadLayout = (RelativeLayout)x.findViewById(R.id.keyPadLayoutID);
            keyPadLayout.setBackgroundColor(mColorKeyBourd);

            mButtonSudoku = new Button[9];

            // Each digit button's id is its character code, '1' + i, so the key handler can cast
            // the id straight to the digit char.
            for( byte i = 0; i < 9; i++ ) {
                mButtonSudoku[i] = new Button(context);
                mButtonSudoku[i].setOnTouchListener(fTouchKeyPad);
                // The cast to byte does not change the value, since '1' to '9' are below 128.
                mButtonSudoku[i].setId((byte) ('1' + i));
                String s = String.valueOf(i + 1);
                mButtonSudoku[i].setText(s);
                mButtonSudoku[i].setTextColor(Color.WHITE);
                mButtonSudoku[i].setPadding(mButtonSudoku[i].getPaddingLeft(),0,mButtonSudoku[i].getPaddingRight(),0);
            }

            mButtonSudokuClear = new ImageButton(context);
            mButtonSudokuClear.setOnTouchListener(fTouchKeyPad);
            mButtonSudokuClear.setId(mButtonSudokuClearID);

            mButtonSudokuSolveRestart = new ImageButton(context);
            mButtonSudokuSolveRestart.setOnTouchListener(fTouchKeyPad);
            mButtonSudokuSolveRestart.setId(mButtonSudokuSolveRestartID);

            mButtonSudokuNote = new Button(context);
            mButtonSudokuNote.setOnTouchListener(fTouchKeyPad);
            mButtonSudokuNote.setId(mButtonSudokuNoteID);
            mButtonSudokuNote.setText("Note");
            mButtonSudokuNote.setTextColor(Color.WHITE);
            mButtonSudokuNote.setPadding(mButtonSudokuNote.getPaddingLeft(),0,mButtonSudokuNote.getPaddingRight(),0);

            // initialize the game view filled with digits
            for (int i = 0; i < 9; i++) {
                // Givens are written only for visible cells; other cells keep whatever storage
                // already holds.
                for (int j = 0; j < 9; j++) {
                    if (PuzzleView.storage.getObj().IsVisible(i, j)) {
                        PuzzleView.storage.m_resolved[i][j] = PuzzleView.storage.getObj().getSudokuDigit(i, j);
                    }
                }
            }

            //init notes cell:
            if( m_noteCell == null ) {
                m_noteCell = new Notes[9][9];
            }
        }

        /**
         * Adds all twelve buttons to the keypad and lays them out: in landscape a 3x3 digit block
         * with a control row under it to the right of the grid, in portrait one row of nine digits
         * under the grid with three wider control buttons below.
         */
        void initKeyBoard( int w, int h ) {
            logger.debug("initKeyBoard");

            keyPadLayout.removeAllViews();
            for( int i = 0; i < 9; i++ ) {
                keyPadLayout.addView(mButtonSudoku[i]);
            }

            keyPadLayout.addView(mButtonSudokuClear);
            keyPadLayout.addView(mButtonSudokuSolveRestart);
            keyPadLayout.addView(mButtonSudokuNote);

            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)keyPadLayout.getLayoutParams();

            logger.debug( "params before:" + String.valueOf(params.leftMargin) + ";" + String.valueOf(params.topMargin) + ";" + String.valueOf(params.width) + ";" + String.valueOf(params.height) );

            int btnWidth, btnHeight;

            // Landscape example with W=1920, startX=160, szpuzzle=960: left = 1140, width = 1920 -
            // 1140 - 100 = 680, button width (680 - 80)/3 = 200, height 100, pad height 4*100 +
            // 100 = 500.
            if( !isPortraitView(w,h) )
            {
                params.leftMargin = (int)(startX + szpuzzle + margin);
                params.topMargin = (int)startY;
                params.width = w - params.leftMargin - 100;
                int widthKeyPad = params.width - 80;
                btnWidth = widthKeyPad/3;
                btnHeight = btnWidth / 2;
                params.height = btnHeight * 4 + 100;

             } else {
                // Portrait example with tile 115.6: buttons are 115 x 57, the pad starts at y = 20
                // + 1040 + 20 = 1080, is 1040 wide and 57*2 + 60 = 174 tall.
                btnWidth = (int)szTile;
                btnHeight = btnWidth / 2;
                params.leftMargin = (int)startX;
                params.topMargin = (int)(startY + szpuzzle) + margin;
                params.width = (int)szpuzzle;
                params.height = btnHeight * 2 + 60;
            }
            logger.debug( "params after:" + String.valueOf(params.leftMargin) + ";" + String.valueOf(params.topMargin) + ";" + String.valueOf(params.width) + ";" + String.valueOf(params.height) );

            keyPadLayout.setLayoutParams(params);

            try {
                InputStream is = PuzzleView.this.getContext().getResources().openRawResource(R.raw.btn_bkground);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                // The background bitmap is scaled to the button size once, and the same drawable
                // is given to all nine digit buttons.
                bmp = Bitmap.createScaledBitmap(bmp, btnWidth, btnHeight, false);
                BitmapDrawable bmd2 = new BitmapDrawable(PuzzleView.this.getResources(), bmp);
                is.close();
                bmp = null;
                is=null;

                if( !isPortraitView(w,h) ) {
                    for (int i = 0; i < 9; i++) {
                        int x = i / 3; //row
                        int y = i % 3; //column
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mButtonSudoku[i].getLayoutParams();
                        // Landscape digits fill a 3x3 block in reading order, i/3 as row and i%3
                        // as column; with 200 x 100 buttons and margin 20, column steps are 220
                        // and row steps 120.
                        p.leftMargin = y * (btnWidth+margin) + margin;
                        p.topMargin = x * (btnHeight+margin) + margin;
                        p.width = btnWidth;
                        p.height = btnHeight;
                        mButtonSudoku[i].setLayoutParams(p);
                        mButtonSudoku[i].setBackgroundDrawable(bmd2);
                        mButtonSudoku[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, btnHeight/2);
                    }

                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)mButtonSudokuClear.getLayoutParams();
                    p.leftMargin = margin; //column
                    // The control row sits below the three digit rows, at 3*120 + 20 = 380 in the
                    // example, so its bottom (480) stays within the 500 pixel pad.
                    p.topMargin = 3*(btnHeight+margin) + margin; //row
                    p.width = btnWidth;
                    p.height = btnHeight;
                    mButtonSudokuClear.setLayoutParams(p);

                    is = PuzzleView.this.getContext().getResources().openRawResource(R.raw.btn_clear);
                    bmp = BitmapFactory.decodeStream(is);
                    bmp = Bitmap.createScaledBitmap(bmp, btnWidth, btnHeight, false);
                    bmd2 = new BitmapDrawable(PuzzleView.this.getResources(), bmp);
                    mButtonSudokuClear.setBackgroundDrawable(bmd2);
                    is.close();
                    bmp = null;
                    is=null;

                    p = (RelativeLayout.LayoutParams)mButtonSudokuSolveRestart.getLayoutParams();
                    p.leftMargin = (btnWidth+margin) + margin; //column
                    p.topMargin = 3*(btnHeight+margin) + margin; //row
                    p.width = btnWidth;
                    p.height = btnHeight;
                    mButtonSudokuSolveRestart.setLayoutParams(p);

                    is = PuzzleView.this.getContext().getResources().openRawResource(R.raw.btn_restart);
                    bmp = BitmapFactory.decodeStream(is);
                    bmp = Bitmap.createScaledBitmap(bmp, btnWidth, btnHeight, false);
                    bmd2 = new BitmapDrawable(PuzzleView.this.getResources(), bmp);
                    mButtonSudokuSolveRestart.setBackgroundDrawable(bmd2);
                    is.close();
                    bmp = null;
                    is=null;

                    p = (RelativeLayout.LayoutParams)mButtonSudokuNote.getLayoutParams();
                    p.leftMargin = 2*(btnWidth+margin) + margin; //column
                    p.topMargin = 3*(btnHeight+margin) + margin; //row
                    p.width = btnWidth;
                    p.height = btnHeight;
                    mButtonSudokuNote.setLayoutParams(p);

                    is = PuzzleView.this.getContext().getResources().openRawResource(R.raw.btn_bkground);
                    bmp = BitmapFactory.decodeStream(is);
                    bmp = Bitmap.createScaledBitmap(bmp, btnWidth, btnHeight, false);
                    bmd2 = new BitmapDrawable(PuzzleView.this.getResources(), bmp);
                    mButtonSudokuNote.setBackgroundDrawable(bmd2);
                    mButtonSudokuNote.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnHeight/2);
                    is.close();
                    bmp = null;
                    is=null;

                } else {

                    for (int i = 0; i < 9; i++) {
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mButtonSudoku[i].getLayoutParams();
                        // Digits run in one row with a 1 pixel gap; button 8 ends at 8*116 + 115 =
                        // 1043, slightly past a 1040 pad.
                        p.leftMargin = i * btnWidth + i;
                        p.topMargin = margin;
                        p.width = btnWidth;
                        p.height = btnHeight;
                        mButtonSudoku[i].setLayoutParams(p);
                        mButtonSudoku[i].setBackgroundDrawable(bmd2);
                        mButtonSudoku[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, btnHeight/2);
                    }

                    // Controls are two digit widths wide and centred on the quarter points of the
                    // grid; with szpuzzle 1040 the quarter is 260 and the centres are 260, 520 and
                    // 780.
                    int btnClearWidth = 2*btnWidth;
                    int quarter = (int)(szpuzzle/4);

                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)mButtonSudokuClear.getLayoutParams();
                    p.leftMargin = quarter - btnClearWidth/2;
                    p.topMargin = btnHeight + margin + margin;
                    p.width = btnClearWidth;
                    p.height = btnHeight;
                    mButtonSudokuClear.setLayoutParams(p);

                    is = PuzzleView.this.getContext().getResources().openRawResource(R.raw.btn_clear);
                    bmp = BitmapFactory.decodeStream(is);
                    bmp = Bitmap.createScaledBitmap(bmp, btnClearWidth, btnHeight, false);
                    bmd2 = new BitmapDrawable(PuzzleView.this.getResources(), bmp);
                    mButtonSudokuClear.setBackgroundDrawable(bmd2);
                    is.close();
                    bmp = null;
                    is=null;

                    p = (RelativeLayout.LayoutParams)mButtonSudokuSolveRestart.getLayoutParams();
                    p.leftMargin = quarter*2 - btnClearWidth/2; //column
                    p.topMargin = btnHeight + margin + margin; //row
                    p.width = btnClearWidth;
                    p.height = btnHeight;
                    mButtonSudokuSolveRestart.setLayoutParams(p);

                    is = PuzzleView.this.getContext().getResources().openRawResource(R.raw.btn_restart);
                    bmp = BitmapFactory.decodeStream(is);
                    bmp = Bitmap.createScaledBitmap(bmp, btnClearWidth, btnHeight, false);
                    bmd2 = new BitmapDrawable(PuzzleView.this.getResources(), bmp);
                    mButtonSudokuSolveRestart.setBackgroundDrawable(bmd2);
                    is.close();
                    bmp = null;
                    is=null;

                    p = (RelativeLayout.LayoutParams)mButtonSudokuNote.getLayoutParams();
                    p.leftMargin = quarter*3 - btnClearWidth/2; //column
                    p.topMargin = btnHeight + margin + margin; //row
                    p.width = btnClearWidth;
                    p.height = btnHeight;
                    mButtonSudokuNote.setLayoutParams(p);

                    is = PuzzleView.this.getContext().getResources().openRawResource(R.raw.btn_bkground);
                    bmp = BitmapFactory.decodeStream(is);
                    bmp = Bitmap.createScaledBitmap(bmp, btnClearWidth, btnHeight, false);
                    bmd2 = new BitmapDrawable(PuzzleView.this.getResources(), bmp);
                    mButtonSudokuNote.setBackgroundDrawable(bmd2);
                    mButtonSudokuNote.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnHeight/2);
                    is.close();
                    bmp = null;
                    is=null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        /**
         * Marks every filled cell whose digit also appears elsewhere in its column line, row line
         * or 3x3 block; both cells of a clash get the flag and onDraw shows them in red. Empty
         * cells hold 0 and are skipped, so blanks never clash. For example '5' at [0][0] and
         * [0][4] flags both cells.
         */
        public void CheckSame()
        {
            boolean[][] bCheckBox = new boolean[9][9];
            for( int i= 0; i < 9; i++ )
                for( int j = 0; j < 9; j++ )
                {
                    PuzzleView.storage.m_wrongDigitInCellLine[i][j] = false;
                    bCheckBox[i][j] = false;
                }

            // bCheckBox records cells already visited or already found in a clash, so each is used
            // as a starting point at most once.
            for( int i= 0; i < 9; i++ )
                for( int j = 0; j < 9; j++ )
                {
                    if( !bCheckBox[i][j] )
                    {
                        bCheckBox[i][j] = true;
                        if( storage.m_resolved[i][j] != 0 )
                        {
                            // Scans the other cells with the same second index, then the other
                            // cells with the same first index; the block scan below skips those
                            // two lines since they are already covered.
                            for( int k = 0; k < 9; k++ )
                            {
                                if( k != i )
                                    if( storage.m_resolved[k][j] == storage.m_resolved[i][j] )
                                    {
                                        storage.m_wrongDigitInCellLine[ i ][ j ] = true;
                                        storage.m_wrongDigitInCellLine[ k ][ j ] = true;
                                        bCheckBox[ k ][ j ] = true;
                                    }
                            }
                            for( int k = 0; k < 9; k++ )
                            {
                                if( k != j )
                                    if( storage.m_resolved[ i ][ k ] == storage.m_resolved[ i ][ j ] )
                                    {
                                        storage.m_wrongDigitInCellLine[ i ][ j ] = true;
                                        storage.m_wrongDigitInCellLine[ i ][ k ] = true;
                                        bCheckBox[ i ][ k ] = true;
                                    }
                            }

                            // i/3 and j/3 pick the 3x3 block; cell (4,7) gives block (1,2),
                            // covering indices 3 to 5 and 6 to 8.
                            int blocki = i /3;
                            int blockj = j /3;
                            for( int h = blocki * 3; h < blocki * 3 + 3 ; h++ )
                            for( int g = blockj * 3; g < blockj * 3 + 3 ; g++ )
                            {
                                if( !(g == j) )
                                {
                                    if( !(h == i) )
                                    {
                                        if( storage.m_resolved[ h ][ g ] == storage.m_resolved[ i ][ j ] )
                                        {
                                            storage.m_wrongDigitInCellLine[ i ][ j ] = true;
                                            storage.m_wrongDigitInCellLine[ h ][ g ] = true;
                                            bCheckBox[ h ][ g ] = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        }

        /**
         * Handles all sudoku keypad buttons on press, not on release: the press swaps in the
         * pressed image and acts, and the release restores the normal image. It always returns
         * true, so the buttons' own touch handling never runs.
         */
        private OnTouchListener fTouchKeyPad = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int w = v.getWidth(),
                        h = v.getHeight(),
                        id = v.getId();
                logger.debug( "onTouchEvent");

                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        try {
                            // The pressed image is scaled to the touched button's current size so
                            // it fits whichever button was hit.
                            InputStream btn_is = SudokuView.this.getContext().getResources().openRawResource(R.raw.btn_bkground_dn);
                            Bitmap bmp = BitmapFactory.decodeStream(btn_is);
                            bmp = Bitmap.createScaledBitmap(bmp, w, h, false);
                            BitmapDrawable bmd = new BitmapDrawable(SudokuView.this.getResources(), bmp);
                            btn_is.close();
                            v.setBackgroundDrawable(bmd);

                            // Clear empties the cursor cell and its notes and then rechecks
                            // clashes, since removing a digit can resolve one.
                            switch (id) {
                                case PuzzleView.mButtonSudokuClearID:
                                    if(-1 != PuzzleView.this.selX && -1 != PuzzleView.this.selY) {
                                        storage.m_resolved[PuzzleView.this.selX][PuzzleView.this.selY] = 0;
                                        clearNote();
                                        CheckSame();
                                        if( sudokuView!=null )
                                            sudokuView.invalidate();
                                    }
                                    break;

                                case PuzzleView.mButtonSudokuSolveRestartID:
                                    {
                                        //create builder with context
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SudokuView.this.getContext());
                                        // The three dialog buttons each dismiss the dialog through
                                        // the alert field, which holds the dialog created below.
                                        builder.setMessage("Do you want to Solve or Restart the puzzle?");

                                        builder.setNeutralButton("Solve", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Notes are cleared before the solution is revealed
                                                // so they do not draw over the answers.
                                                clearNotes();
                                                verifypuzzle();
                                                alert.dismiss();
                                            }
                                        });

                                        // Set up the buttons
                                        builder.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Restart keeps the givens and empties everything
                                                // else, including all notes.
                                                PuzzleView.this.clearpuzzle();
                                                clearNotes();
                                                alert.dismiss();
                                            }
                                        });

                                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                alert.dismiss();
                                            }
                                        });

                                        // Kept in the alert field so the button handlers above can
                                        // reach it.
                                        alert = builder.create();
                                        alert.show();
                                    }
                                break;

                                case PuzzleView.mButtonSudokuNoteID:
                                    NoteSwitch();
                                    break;

                                default:
                                    if(-1 != PuzzleView.this.selX && -1 != PuzzleView.this.selY) {
                                        final char key = (char) id;
                                        // In notes mode a digit only toggles its pencil mark; the
                                        // break leaves the switch before the cell value is
                                        // touched.
                                        if( !bHintOff ) {
                                            setNote(key);
                                            SudokuView.this.invalidate();
                                            break;
                                        }
                                        // Pressing the digit already in the cell empties it, so
                                        // one key both sets and removes a value.
                                        if( PuzzleView.storage.m_resolved[ PuzzleView.this.selX ][ PuzzleView.this.selY ] == key )
                                            PuzzleView.storage.m_resolved[ PuzzleView.this.selX ][ PuzzleView.this.selY ] = 0;
                                        else
                                            PuzzleView.storage.m_resolved[ PuzzleView.this.selX ][ PuzzleView.this.selY ] = key;
                                        SudokuView.this.CheckSame();
                                        SudokuView.this.invalidate();
                                    }
                                    break;
                            }
                        } catch( Exception e ) {
                            logger.debug( "onTouchEvent", e );
                        }
                    }
                    break;

                    // Restores each button's normal image: clear and restart have their own
                    // images, and every other button, including Note, goes back to the common
                    // background.
                    case MotionEvent.ACTION_UP:
                    {
                        try {
                            InputStream btn_is;
                            // The id picks which raw image to reload; the stream is closed after
                            // decoding below.
                            switch( id ) {
                                case PuzzleView.mButtonSudokuClearID:
                                    btn_is = SudokuView.this.getContext().getResources().openRawResource(R.raw.btn_clear);
                                    break;

                                case PuzzleView.mButtonSudokuSolveRestartID:
                                    btn_is = SudokuView.this.getContext().getResources().openRawResource(R.raw.btn_restart);
                                    break;

                                default:
                                    btn_is = SudokuView.this.getContext().getResources().openRawResource(R.raw.btn_bkground);
                                    break;
                            }

                            Bitmap bmp = BitmapFactory.decodeStream(btn_is);
                            bmp = Bitmap.createScaledBitmap(bmp, w, h, false);
                            BitmapDrawable bmd = new BitmapDrawable(SudokuView.this.getResources(), bmp);
                            btn_is.close();
                            v.setBackgroundDrawable(bmd);
                        } catch( Exception e ) {
                            logger.debug( "onTouchEvent", e );
                        }
                    }
                    break;
                }
                // Always consumes the event, for every action.
                return true;
            }
        };

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            Paint.FontMetrics fm = PuzzleView.foreground.getFontMetrics();
            final float x = PuzzleView.this.szTile / 2;
            final float y = PuzzleView.this.szTile / 2 - (fm.ascent + fm.descent) / 2;

            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    // Same fill order as the crossword grid: given cells grey, then wrong, then
                    // the word highlight if one exists, then the cursor colour.
                    if( storage.getObj().IsVisible(i,j) )
                    {
                        canvas.drawRect( i * szTile, j * szTile, (i+1) * szTile, (j+1) * szTile, border );
                    }
                    else
                    {
                        if (storage.m_wrong[i][j]) {
                            //no borders
                            canvas.drawRect( i * szTile, j * szTile, (i+1) * szTile, (j+1) * szTile, wrongPaint );
                        } else if (null != PuzzleView.storage.m_selected && PuzzleView.storage.m_selected[i][j]) {
                            //no borders
                            canvas.drawRect( i * szTile, j * szTile, (i+1) * szTile, (j+1) * szTile, selectedPaint );
                        }
                    }

                    if ((PuzzleView.this.selX == i) && (PuzzleView.this.selY == j))
                        canvas.drawRect(PuzzleView.this.selRect, edited);

                    if(storage.m_resolved[i][j] != 0) {

                        // Clashing digits found by CheckSame are drawn in red; others in black.
                        if( storage.m_wrongDigitInCellLine[i][j] ) {
                            canvas.drawText(String.valueOf(storage.m_resolved[i][j]), i * szTile + x, j * szTile + y, wrongCellTextPaint);
                        } else {
                            canvas.drawText( String.valueOf(storage.m_resolved[i][j]), i * szTile + x, j * szTile + y, foreground);
                        }
                    }
                }
            }

            for ( int k = 0; k < 10; k++) {
                canvas.drawLine(0, k * szTile, szpuzzle, k * szTile, borderSudoku);
                canvas.drawLine(0, k * szTile + 1, szpuzzle, k * szTile + 1, borderSudoku);
                canvas.drawLine(k * szTile, 0, k * szTile, szpuzzle, borderSudoku);
                canvas.drawLine(k * szTile + 1, 0, k * szTile + 1, szpuzzle, borderSudoku);
            }

            // bold lines between the 3x3 blocks
            for ( int k = 0; k < 10; k += 3) {
                canvas.drawLine(0, k * szTile, szpuzzle, k * szTile, borderSudokuBold);
                canvas.drawLine(k * szTile, 0, k * szTile, szpuzzle, borderSudokuBold);
            }

            // Notes are drawn last, on top of cell fills and lines.
            DrawNotes( canvas );
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            logger.debug("onTouchEvent");
            switch (event.getAction()) {
                // A press only moves the cursor; there is no word highlight in sudoku mode.
                case MotionEvent.ACTION_DOWN: {
                    final float x = event.getX();
                    final float y = event.getY();
                    PuzzleView.this.select(x, y);
                    return true;
                }
                case MotionEvent.ACTION_MOVE:
                    return true;
            }

            return super.onTouchEvent(event);
        }

    }

    /**
     * The two crossword clue tables, index 0 across and index 1 down; null until createTables
     * runs, and in sudoku mode.
     */
    STable[] sTables = null;
    /**
     * Time of the last keypad press, used by the crossword keypad to tell taps from drags; reset
     * to 0 on release.
     */
    long timeClick = 0;

    /**
     * Groups one clue table's title image, its scroll view and the table inside it, so
     * createTables and initTables can handle both tables the same way.
     */
    class STable
    {
        ImageView titleView = null;
        ScrollView scrlView = null;
        TableLayout table;

        STable( Context context ) {
            titleView = new ImageView(context);
            scrlView = new ScrollView(context);
            table = new TableLayout(context);
        }
    }
}
