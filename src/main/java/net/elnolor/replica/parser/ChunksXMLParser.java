/*
 * Reads an XML file and returns a map from each direct chunk child of the root, keyed by its name
 * attribute, to its url attribute. A repeated name keeps the last url. On any failure it prints
 * the stack trace and returns the chunks gathered so far, so the result is never null and may be
 * empty.
 */
package net.elnolor.replica.parser;

import static net.elnolor.replica.parser.XmlHelpers.FirstChildElement;
import static net.elnolor.replica.parser.XmlHelpers.NextSiblingElement;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChunksXMLParser {
    public static Map<String, String> parse(File xmlFile) {
        Map<String, String> chunks = new HashMap<String, String>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(xmlFile);
            Element e = doc.getDocumentElement();
            Element chunkElement = FirstChildElement(e, "chunk");
            while(chunkElement != null) {
                chunks.put(chunkElement.getAttribute("name"), chunkElement.getAttribute("url"));
                chunkElement = NextSiblingElement(chunkElement, "chunk");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chunks;
    }
}
