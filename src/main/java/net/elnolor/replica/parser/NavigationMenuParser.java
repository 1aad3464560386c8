/*
 * Builds an SMenu from an XML navigation-menu file, with a font style taken from Fonts/Font
 * elements and an ordered set of items taken from MenuItems/MenuItem elements. Each item's icon
 * and background go through ReplaceableIconManager with built-in drawables as fallbacks. parse
 * returns null when the file is absent or cannot be parsed.
 */
package net.elnolor.replica.parser;

import android.text.TextUtils;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.replica.ReplaceableIconManager;
import net.elnolor.replica.model.SFont;
import net.elnolor.replica.model.SMenu;
import net.elnolor.replica.model.SMenuItem;
import net.elnolor.ui.R;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class NavigationMenuParser {
    private static Logger logger = LoggerFactory.getLogger(S.log.parser);

    /**
     * Returns null for a null or missing file or any parse error; otherwise returns an SMenu whose
     * font is null if no Fonts element holds a Font.
     */
    public static SMenu parse(File filePath) {
        if (filePath != null && filePath.exists()) {
            // LinkedHashSet keeps document order and drops any item equal, by SMenuItem's equals
            // and hashCode, to an earlier one.
            Set<SMenuItem> menuItems = new LinkedHashSet<>();
            SFont fontStyle = null;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Element enclosingElement = db.parse(filePath).getDocumentElement();

                Element fontsItem = XmlHelpers.FirstChildElement(enclosingElement, "Fonts");
                // Each Fonts element's first Font replaces the style, so the last Fonts element
                // with a Font wins and further Font siblings are ignored.
                while (fontsItem != null) {
                    Element fontItem = XmlHelpers.FirstChildElement(fontsItem, "Font");
                    if (fontItem != null) {
                        String fontName = fontItem.getAttribute("name");
                        // 16 is passed to U.convertToFloat as the fallback size.
                        float fontSize = U.convertToFloat(fontItem.getAttribute("size"), 16);
                        int  fontColor = U.ConvertToColor(fontItem.getAttribute("color"));
                        fontStyle = new SFont(fontName, fontSize, fontColor);
                    }
                    fontsItem = XmlHelpers.NextSiblingElement(fontsItem, "Fonts");
                }

                Element menuItems_ = XmlHelpers.FirstChildElement(enclosingElement, "MenuItems");
                while (menuItems_ != null) {
                    Element menuItem = XmlHelpers.FirstChildElement(menuItems_, "MenuItem");
                    while (menuItem != null) {
                        // Items with empty or missing text are skipped, and every item added is
                        // typed as URL.
                        if (!TextUtils.isEmpty(menuItem.getAttribute("text"))) {
                            menuItems.add(new SMenuItem(ReplaceableIconManager.create(menuItem.getAttribute("image"), R.drawable.ic_nav_item),
                                    menuItem.getAttribute("text"), menuItem.getAttribute("url"),
                                    SMenuItem.Type.URL,
                                    menuItem.getAttribute("toolbarOn"),
                                    ReplaceableIconManager.create(menuItem.getAttribute("background"), R.drawable.ic_nav_item_back)
                            ));
                        }
                        menuItem = XmlHelpers.NextSiblingElement(menuItem, "MenuItem");
                    }
                    menuItems_ = XmlHelpers.NextSiblingElement(menuItems_, "MenuItems");
                }
                return new SMenu(fontStyle, menuItems);
            } catch (Exception e) {
                logger.warn("Can't parse, e", e);
            }
        } else {
            logger.warn("file {} does not exist", filePath);
        }
        return null;
    }
}
