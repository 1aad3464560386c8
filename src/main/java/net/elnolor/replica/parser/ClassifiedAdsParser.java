/*
 * Merges ads from an XML file into a map of ads keyed by category name. Each c element under the
 * root is a category whose first n child gives the name. Its a children are ads, each with an i
 * number, a d description and any number of p image URLs. Lists already in the map are reused, so
 * ads from repeated categories or repeated calls pile up under the same key.
 */
package net.elnolor.replica.parser;

import static net.elnolor.replica.parser.XmlHelpers.ElementText;
import static net.elnolor.replica.parser.XmlHelpers.FirstChildElement;
import static net.elnolor.replica.parser.XmlHelpers.NextSiblingElement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.replica.model.ClassifiedAd;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClassifiedAdsParser {
    public void ParseFile(String filename, HashMap<String, ArrayList<ClassifiedAd>> adsData) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new File(filename));
            Element root = doc.getDocumentElement();
            Element category = FirstChildElement(root, "c");
            while (category != null) {
               Element categoryName = FirstChildElement(category, "n");
               // A category with no n element is skipped together with all of its ads.
               if (categoryName != null) {
                   String categoryNameStr = ElementText(categoryName);
                   ArrayList<ClassifiedAd> ads = adsData.get(categoryNameStr);
                   // A list is created only when this name has none yet. Otherwise new ads are
                   // appended after the ones already held.
                   if (ads == null) {
                       ads = new ArrayList<ClassifiedAd>();
                       adsData.put(categoryNameStr, ads);
                   }
                   Element ad  = FirstChildElement(category, "a");
                   while(ad != null) {
                        ClassifiedAd creatingAd = new ClassifiedAd();
                        Element adnumber = FirstChildElement(ad, "i");
                        if ( adnumber!= null ) {
                            creatingAd.adnumber = ElementText(adnumber);
                        }

                        Element description = FirstChildElement(ad, "d");
                        if ( description != null ) {
                            creatingAd.description = ElementText(description);
                        }

                        Element image = FirstChildElement(ad, "p");
                        // Every p sibling is added in document order, so an ad can have zero or
                        // more image URLs.
                        while(image != null) {
                            creatingAd.imageUrls.add(ElementText(image));
                            image = NextSiblingElement(image, "p");
                        }

                        ads.add(creatingAd);

                        ad = NextSiblingElement(ad, "a");
                   }
               }
               category = NextSiblingElement(category, "c");
            }
        } catch (Exception e) {
            Logger logger = LoggerFactory.getLogger(S.log.parser);
            logger.error("File " + filename, e );
        }
    }
}
