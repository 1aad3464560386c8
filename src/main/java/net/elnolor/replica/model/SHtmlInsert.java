/*
 * Describes an HTML insert element by copying each of its attributes as a string, with a default
 * content type when the element gives none.
 */
package net.elnolor.replica.model;

import android.text.TextUtils;

import org.w3c.dom.Element;

public class SHtmlInsert {
    public static final String TAG_NAME = "htmlInsert";
    public static final String ATTR_FILE = "file";
    public static final String ATTR_SECTION = "section";

    public static final String POSITION_BEFORE = "before";
    public static final String POSITION_AFTER = "after";

    public String file;
    public String preview;
    public String position;
    public String section;
    public String page;
    public String contentType;
    public String chunk;

    /**
     * Missing attributes come back from getAttribute as empty strings, so no field is null after
     * construction.
     */
    public SHtmlInsert(Element e) {
        file = e.getAttribute("file");
        preview = e.getAttribute("preview");
        position = e.getAttribute("position");
        section = e.getAttribute("section");
        page = e.getAttribute("page");
        contentType = e.getAttribute("contentType");
        chunk = e.getAttribute("chunk");
    }

    @Override
    public String toString() {
        return String.format("[HtmlInsert - %s - %s - %s]", section, page, position);
    }

    public String getContentType() {
        // An empty or null contentType yields "htmlinsert", so an element without a contentType
        // attribute reports "htmlinsert".
        return TextUtils.isEmpty(contentType) ? "htmlinsert" : contentType;
    }
}
