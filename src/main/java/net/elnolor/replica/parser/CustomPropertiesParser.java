/*
 * Appends a (name, value) pair to params for each prop element directly under the root, in
 * document order. Each pair takes the text of the prop's first name and value children. Only the
 * value is trimmed, and duplicate names are all kept.
 */
package net.elnolor.replica.parser;

import static net.elnolor.replica.parser.XmlHelpers.ElementText;
import static net.elnolor.replica.parser.XmlHelpers.FirstChildElement;
import static net.elnolor.replica.parser.XmlHelpers.NextSiblingElement;

import android.util.Pair;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CustomPropertiesParser {
    public static void parse(String filename, ArrayList<Pair<String, String>> params)
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new File(filename));
            Element root = doc.getDocumentElement();
            Element prop = FirstChildElement(root, "prop");
            while (prop != null) {
                Element propName = FirstChildElement(prop, "name");
                Element propValue = FirstChildElement(prop, "value");
                String name = ElementText(propName);
                String value = ElementText(propValue);

                // Surrounding whitespace or newlines in the value text are removed, while the name
                // is kept exactly as written.
                params.add(new Pair<String, String>(name, value.trim()));
                prop = NextSiblingElement(prop, "prop");
            }
        } catch (Exception e) {
            Logger logger = LoggerFactory.getLogger(S.log.parser);
            logger.error("File " + filename, e );
        }
    }
}
