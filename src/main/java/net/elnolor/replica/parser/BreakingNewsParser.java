/*
 * Turns an XML file whose root holds a run of sibling html elements into SBreakingNews entries
 * appended to the caller's list. Each entry takes its title, pubDate, storyURL and commentsURL
 * meta values from the head and its gallery from the body images. The raw file text is read as
 * well, and a regex walks its html blocks in step with the DOM loop. Each block is copied out to a
 * numbered file under cssUrl, and that file's path becomes the entry's html field.
 */
package net.elnolor.replica.parser;

import static net.elnolor.replica.parser.XmlHelpers.ElementText;
import static net.elnolor.replica.parser.XmlHelpers.FirstChildElement;
import static net.elnolor.replica.parser.XmlHelpers.NextSiblingElement;

import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.replica.model.SBreakingNews;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BreakingNewsParser {
    public static void parseFile(String filename, ArrayList<SBreakingNews> bns, String cssUrl) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new File(filename));
            Element root = doc.getDocumentElement();
            String rawString = FileHelpers.readUtf8(filename);
            // The pattern is lazy and uses (?s) so that a block can span lines, and each find()
            // returns the next html block in file order.
            Matcher matchHtml = Pattern.compile("(?s)<html.*?</html>").matcher(rawString);
            Element html = FirstChildElement(root, "html");
            int index = 0;
            while (html != null) {
                SBreakingNews bn = new SBreakingNews();

                // Parse header for comments and stories urls
                Element meta;
                Element head = FirstChildElement(html, "head");
                Element body = FirstChildElement(html, "body");
                if (head != null) {
                    Element title = FirstChildElement(head, "title");
                    if (title != null) {
                        bn.title = ElementText(title);
                    }
                    meta = FirstChildElement(head, "meta");
                    // Only meta elements that are direct children of head are read. A meta with no
                    // matching name attribute changes nothing, and a later meta with the same name
                    // overwrites the earlier value.
                    while (meta != null) {
                        String name = meta.getAttribute("name");
                        String content = meta.getAttribute("content");
                        if (name.equals("pubDate")) {
                            bn.date = content;
                        } else if(name.equals("storyURL")) {
                            bn.friendUrl = content;
                        } else if(name.equals("commentsURL")) {
                            bn.commentsUrl = content;
                        }
                        meta = NextSiblingElement(meta, "meta");
                    }
                }
                // Parse body for gallery images
                if (body != null) {
                    // getElementsByTagName gathers img elements at any depth inside body, in
                    // document order, and each becomes a (src, alt) pair.
                    NodeList images = body.getElementsByTagName("img");
                    if (images != null) {
                        for (int i = 0; i < images.getLength(); ++i) {
                            Element image = (Element)images.item(i);
                            bn.gallery.add(Pair.create(image.getAttribute("src"), image.getAttribute("alt")));
                        }
                    }
                }
                // Whitespace text between tags counts as a child node, so a body holding only
                // whitespace is not marked empty.
                bn.isBodyEmpty = body == null || !body.hasChildNodes();
                // find() is called exactly once per DOM html element, so the n-th element is
                // paired with the n-th raw block.
                matchHtml.find();
                // For example, index 7 with cssUrl "/data/css" gives "/data/css/000007.html".
                bn.html = String.format("%s/%06d.html", cssUrl, index);
                FileHelpers.writeUtf8(bn.html, matchHtml.group(0));
                ++index;
                bns.add(bn);
                html = NextSiblingElement(html, "html");
            }
        } catch (Exception e) {
            Logger logger = LoggerFactory.getLogger(S.log.parser);
            logger.error("File " + filename, e );
        }

    }
}
