/*
 * Fills the given CustomLink in place from an XML manifest. Its name comes from the root's first
 * CustomLinkName child and its url from the first CustomLinkFile child. A missing element leaves
 * that field as it was. A parse failure is logged rather than thrown, so the caller cannot tell a
 * failed read from an empty manifest.
 */
package net.elnolor.replica.parser;

import static net.elnolor.replica.parser.XmlHelpers.ElementText;
import static net.elnolor.replica.parser.XmlHelpers.FirstChildElement;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.replica.model.CustomLink;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CustomLinkManifestParser {
    public void ParseFile(String filename, CustomLink data) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new File(filename));
            Element root = doc.getDocumentElement();
            Element name = FirstChildElement(root, "CustomLinkName");
            if (name != null) {
                data.name = ElementText(name);
            }
            Element file = FirstChildElement(root, "CustomLinkFile");
            if (file != null) {
                data.url = ElementText(file);
            }
        } catch (Exception e) {
            Logger logger = LoggerFactory.getLogger(S.log.parser);
            logger.error("File " + filename, e );
        }
    }
}
