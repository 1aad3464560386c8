package net.elnolor.replica.parser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM walking helpers. Tag names are compared with the node name as written, prefix included
 * ("cw:modified"); a null tag name matches any element.
 */
public class XmlHelpers {

    public static Element FirstChildElement(Element parent, String tagName) {
        return nextElement(parent.getFirstChild(), tagName);
    }

    public static Element NextSiblingElement(Element e, String tagName) {
        return nextElement(e.getNextSibling(), tagName);
    }

    /**
     * The element's text content, untrimmed; "" for a null element.
     */
    public static String ElementText(Element e) {
        if (e == null) {
            return "";
        }
        String text = e.getTextContent();
        return text == null ? "" : text;
    }

    private static Element nextElement(Node node, String tagName) {
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE && (tagName == null || tagName.equals(node.getNodeName()))) {
                return (Element) node;
            }
            node = node.getNextSibling();
        }
        return null;
    }
}
