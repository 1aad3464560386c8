/*
 * Holds one style block as eleven string slots, indexed by the block constants, and applies them
 * to Android views. The element constructor fills each slot from the attribute that GetItemName
 * gives for its index. apply either runs every supported style when called with no block
 * arguments, or only the ones listed. Numbers and colors are parsed only when applied, through U
 * helpers, and each of the two typefaces is cached after its first successful load.
 */
package net.elnolor.ui.story;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.elnolor.utils.U;

import org.w3c.dom.Element;

public class TBlockXml {
    /**
     * Slot indexes 0 to 10 map to attribute names in GetItemName, and blockTotal is the slot
     * count. padding and font are not slots but selectors accepted only by apply(View, int); their
     * values above 100 keep them apart from the slot indexes.
     */
    public static final int blockId = 0;
    public static final int blockColorFG = 1;
    public static final int blockColorBG = 2;
    public static final int blockFontFamily = 3;
    public static final int blockFontSize = 4;
    public static final int blockPaddTop = 5;
    public static final int blockPaddBottom = 6;
    public static final int blockPaddLeft = 7;
    public static final int blockPaddRight = 8;
    public static final int blockFontPath = 9;
    public static final int blockAlpha = 10;
    public static final int blockTotal = 11;
    public static final int padding = 101;
    public static final int font = 102;

    private ArrayList<String> m_elems;
    Context context;
    String styleSheetFolder;
    Typeface fontTypeface;
    Typeface fontFamilyTypeface;

    public TBlockXml(Context context) {
        this.context = context;
        // Every slot is filled up front, so get and Set work for any index below blockTotal.
        m_elems = new ArrayList(blockTotal);
        for (int x = 0; x < blockTotal; x++) {
            m_elems.add("");
        }
        // The four padding slots start at "0"; the other slots stay at their filled-in starting
        // value.
        SetDefaults();
    }

    public TBlockXml(Context context, Element e, String styleSheetFolder) {
        this(context);

        this.styleSheetFolder = styleSheetFolder;
        for (int i = 0; i < blockTotal; i++) {
            // Each slot index is looked up by its attribute name, for example blockFontSize reads
            // "size".
            String v = e.getAttribute(GetItemName(i));
            if (v != null) {
                Set(i, v);
            }
        }
    }

    void SetDefaults() {
        this.Set(blockPaddTop, 0);
        this.Set(blockPaddBottom, 0);
        this.Set(blockPaddLeft, 0);
        this.Set(blockPaddRight, 0);
    }

    public String get(int index) {
        return m_elems.get(index);
    }

    private int getAsInt(int index) {
        String v = m_elems.get(index);
        // Falls back to 0 when the slot's text does not convert.
        return U.convertToInt(v, 0);
    }

    public void Set(int index, String v) {
        m_elems.set(index, v);
    }

    public void Set(int index, int v) {
        m_elems.set(index, Integer.toString(v));
    }

    private void applyPadding(View v) {
        // A -1 fallback means the view keeps its current padding on that side. For example, a top
        // of "8" with the other sides falling back gives setPadding(oldLeft, 8, oldRight,
        // oldBottom).
        int top = U.convertToInt(get(TBlockXml.blockPaddTop), -1);
        int bottom = U.convertToInt(get(TBlockXml.blockPaddBottom), -1);
        int left = U.convertToInt(get(TBlockXml.blockPaddLeft), -1);
        int right = U.convertToInt(get(TBlockXml.blockPaddRight), -1);
        if (top == -1)
            top = v.getPaddingTop();
        if (bottom == -1)
            bottom = v.getPaddingBottom();
        if (left == -1)
            left = v.getPaddingLeft();
        if (right == -1)
            right = v.getPaddingRight();
        // Android's setPadding takes its sides in the order left, top, right, bottom.
        v.setPadding(left, top, right, bottom);
    }

    private void applyFontSize(TextView tv) {
        String t = get(TBlockXml.blockFontSize);
        // Only a non-empty slot changes the size; TextView.setTextSize with a plain number uses
        // scaled pixels.
        if (!TextUtils.isEmpty(t))
            tv.setTextSize(getAsInt(TBlockXml.blockFontSize));
    }

    private void applyColorFG(TextView tv) {
        String v = get(TBlockXml.blockColorFG);
        // The same seven-character rule as for the background color applies to the text color.
        if (v.length() == 7) {
            tv.setTextColor(U.ConvertToColor(v));
        }
    }

    private void applyFont(TextView tv) {
        // A font file from the stylesheet folder takes priority; the font family is used only if
        // no file font loads.
        Typeface typeface = getFontTypeFace(get(TBlockXml.blockFontPath));
        if (typeface != null) {
            tv.setTypeface(typeface);
        } else {
            typeface = getFontFamilyTypeFace(get(TBlockXml.blockFontFamily));
            if (typeface != null)
                tv.setTypeface(typeface);
        }
    }

    Typeface getFontTypeFace(String fontPath) {
        // After a first successful load, the cached typeface is returned on every later call,
        // whatever path is passed.
        if (fontTypeface != null)
            return fontTypeface;

        // The font path is resolved inside styleSheetFolder. That folder is null for the
        // context-only constructor, so such blocks never load a font file.
        if (!TextUtils.isEmpty(fontPath) && styleSheetFolder != null) {
            File folder = new File(styleSheetFolder);
            File fontFile = new File(folder, fontPath);

            if (fontFile.exists()) {
                fontTypeface = Typeface.createFromFile(fontFile);
                return fontTypeface;
            } else
                fontTypeface = null;
        }
        return null;
    }

    Typeface getFontFamilyTypeFace(String fontFamily) {
        if (fontFamilyTypeface != null)
            return fontFamilyTypeface;

        if (TextUtils.isEmpty(fontFamily))
            return null;
        // Typeface.create looks the family up by name and caches the result for later calls.
        fontFamilyTypeface = Typeface.create(fontFamily, Typeface.NORMAL);
        return fontFamilyTypeface;
    }

    private void applyColorBG(View v) {
        String bc = get(blockColorBG);
        if (bc.length() == 7) {   //only "#RRGGBB" values are applied
            v.setBackgroundColor(U.ConvertToColor(bc));
        }
    }

    private void applyAlpha(View v) {
        String s = get(TBlockXml.blockAlpha);
        float alpha = U.convertToFloat(s, -1);
        // The -1 fallback means no alpha is set; a stored alpha of exactly -1 is skipped the same
        // way.
        if (alpha == -1) return;

        v.setAlpha(alpha);
    }

    public void apply(View v, int... blocks) {
        // A call with one int argument resolves to the non-varargs overload, so only a call with
        // no block arguments reaches applyAll. Each listed block goes through the single-block
        // switch.
        if (blocks.length == 0) {
            applyAll(v);
        } else {
            for (int block : blocks) {
                apply(v, block);
            }
        }
    }

    public void apply(View v, int block) {
        // Blocks without a case here, such as blockId or blockFontPath, are ignored. Alpha is
        // applied only through this switch, because applyAll never calls applyAlpha.
        switch (block) {
            case blockColorFG:
                if (v instanceof TextView) {
                    applyColorFG((TextView) v);
                }
                break;
            case blockColorBG:
                applyColorBG(v);
                break;
            case blockFontSize:
                if (v instanceof TextView) {
                    applyFontSize((TextView) v);
                }
                break;
            case blockAlpha:
                applyAlpha(v);
                break;
            case padding:
                applyPadding(v);
                break;
            case font:
                if (v instanceof TextView) {
                    applyFont((TextView) v);
                }
                break;
        }
    }

    private void applyAll(View v) {
        // Unlike the single-block path, a null view is accepted here and simply ignored.
        if (v == null)
            return;

        applyPadding(v);
        applyColorBG(v);
        if (v instanceof TextView) {
            applyColorFG((TextView) v);
            applyFont((TextView) v);
            applyFontSize((TextView) v);
        }
    }

    /**
     * Attribute names read by the element constructor. Any index outside 0 to 10, including
     * padding and font, gets the unknown-attribute text.
     */
    public static String GetItemName(int index) {
        switch (index) {
            case TBlockXml.blockId:
                return "id";
            case TBlockXml.blockColorFG:
                return "color";
            case TBlockXml.blockColorBG:
                return "backgroundColor";
            case TBlockXml.blockFontFamily:
                return "fontFamily";
            case TBlockXml.blockFontSize:
                return "size";
            case TBlockXml.blockPaddTop:
                return "paddingTop";
            case TBlockXml.blockPaddBottom:
                return "paddingBottom";
            case TBlockXml.blockPaddLeft:
                return "paddingLeft";
            case TBlockXml.blockPaddRight:
                return "paddingRight";
            case TBlockXml.blockFontPath:
                return "fontPath";
            case TBlockXml.blockAlpha:
                return "alpha";
            default:
                return "??? Unknown Block Attr ???";
        }
    }
}
