/*
 * Appends one ClassifiedAdCategory to the caller's list for each category element directly under
 * the root. Its name, picture and count come from the first child element of each kind, and a
 * missing child leaves that field at its default. The picture text is made into a path under
 * cacheFolder.
 */
package net.elnolor.replica.parser;

import static net.elnolor.replica.parser.XmlHelpers.ElementText;
import static net.elnolor.replica.parser.XmlHelpers.FirstChildElement;
import static net.elnolor.replica.parser.XmlHelpers.NextSiblingElement;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.replica.model.ClassifiedAdCategory;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClassifiedAdsCategoriesParser {
    public static void parseFile(String filename, List<ClassifiedAdCategory> categories, String cacheFolder) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new File(filename));
            Element root = doc.getDocumentElement();
            Element category = FirstChildElement(root, "category");
            while (category != null) {
                Element categoryName = FirstChildElement(category, "name");
                Element categoryPicture = FirstChildElement(category, "picture");
                Element categoryCount = FirstChildElement(category, "count");
                ClassifiedAdCategory creatingCategory = new ClassifiedAdCategory();
                if (categoryName != null) {
                    creatingCategory.name = ElementText(categoryName);
                }
                if (categoryPicture != null) {
                    // For example, cacheFolder "/cache" and picture "cars.png" give
                    // "/cache/cars.png".
                    creatingCategory.imageUrl = cacheFolder + "/" + ElementText(categoryPicture);
                }
                if (categoryCount != null) {
                    // If the count text is not an integer, the exception reaches the catch below
                    // and stops the loop, so only the categories before this one stay in the list.
                    creatingCategory.count = Integer.parseInt(ElementText(categoryCount));
                }
                categories.add(creatingCategory);
                category = NextSiblingElement(category, "category");
            } 
        } catch (Exception e) {
            Logger logger = LoggerFactory.getLogger(S.log.parser);
            logger.error("File " + filename, e );
        }
    }
}
