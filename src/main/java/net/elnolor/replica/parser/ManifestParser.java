/*
 * Reads an issue's XML manifest from the issue folder and fills the given SIssue in place with
 * pages and their containers, interstitial ads, html inserts, puzzles, metadata, spread mode and
 * the html-story flag. parseFile walks the DOM section by section and page by page. It builds an
 * SPage for each page and a Container for each known child element of that page, while a jumpline
 * counter, a story-to-page map and a logical-section flag are carried across all sections. Ad,
 * insert and puzzle blocks are chosen per platform through getPlatformSpecificElement.
 * validateHotSpot decides which containers also go into the page's hot spot list.
 */
package net.elnolor.replica.parser;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.SHtmlInsert;
import net.elnolor.replica.model.SImage;
import net.elnolor.replica.model.SInterstitialAds;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SMetadata;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.SPuzzle;
import net.elnolor.ui.page.PdfAdapter;
import net.elnolor.ui.story.StoryCursor;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class ManifestParser {
    private static Logger logger = LoggerFactory.getLogger(S.log.parser);

    /**
     * propSpreadMode is used only when the manifest root has no spreadMode value. Because the
     * issue is filled as parsing goes, a failure partway leaves pages read so far in place, and
     * fields set after that point keep whatever they held.
     */
    public static void parseFile(Context context, SIssue issue, String propSpreadMode) {
        // Check manifest
        FileStructure fs = FileStructure.getInstance(context);
        String manifestFilename = fs.issueManifestFile(issue.getIssueKey());

        // Without a manifest, the issue is returned unchanged and nothing is logged.
        if (!FileHelpers.exists(manifestFilename)) {
            return;
        }
        PdfAdapter pdfAdapter = PdfAdapter.getInstance();

        String basePath = fs.issueFolder(issue.getIssueKey());
        String platform = U.getPlatform(context);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The attribute reads below rely on DOM getAttribute returning an empty string, not
            // null, for an absent attribute.
            Element root = db.parse(new File(manifestFilename)).getDocumentElement();
            issue.id = root.getAttribute("id");

            Element elementSection = null;
            Element elementPage = null;
            Element elementHotSpot = null;

            // Sections, html inserts, puzzles and metadata all hang off this first issue child;
            // without it, only id, spread mode and the html-story flag are set.
            Element section = XmlHelpers.FirstChildElement(root, "issue");
            if (section != null) {
                elementSection = XmlHelpers.FirstChildElement(section, "section");

                // The counter is shared by all sections, so generated jumpline ids run
                // JumplineId0, JumplineId1 and so on through the whole issue instead of restarting
                // per section.
                int jumplineIndex = 0;
                // true once any page declares a logical section
                boolean hasLogicalSection = false;
                // Maps a story container id to the page holding it and is handed to SMetadata
                // after all sections are read; a repeated id keeps the last page.
                Map<String, SPage> storyPages = new HashMap<>();
                // <section
                while (elementSection != null) {
                    String sectionName = elementSection.getAttribute("name");
                    String sectionDesc = elementSection.getAttribute("description");

                    elementPage = XmlHelpers.FirstChildElement(elementSection, "page");
                    // <page...
                    while (elementPage != null) {
                        // A missing or non-numeric number attribute throws here and is caught only
                        // by the outer handler, which ends parsing of the whole manifest.
                        SPage page = new SPage(issue.getIssueKey(), sectionName, Integer.parseInt(elementPage.getAttribute("number")));
                        page.sectionDescription = sectionDesc;
                        page.logicalSectionName = elementPage.getAttribute("section");
                        page.id = elementPage.getAttribute("id");
                        page.spread = elementPage.getAttribute("spread");
                        page.desc = elementPage.getAttribute("description");
                        page.filePath = basePath + "/pages/" + elementPage.getAttribute("filename");
                        page.chunk = elementPage.getAttribute("chunk");
                        page.order = 1;
                        // When either size attribute is absent or not a number, the size is read
                        // from the page file itself through PdfAdapter.
                        try {
                            page.pdfWidth = Float.parseFloat(elementPage.getAttribute("width"));
                            page.pdfHeight = Float.parseFloat(elementPage.getAttribute("height"));
                        } catch (NumberFormatException e) {
                            logger.warn("Manifest parsing width & height " + e.getMessage() + " file=" + manifestFilename + " exists " + FileHelpers.exists(page.filePath));
                            RectF rect = pdfAdapter.getPageSize(page.filePath);
                            page.pdfWidth = rect.width();
                            page.pdfHeight = rect.height();
                        }
                        // A null tag name makes the helpers step through every child element
                        // whatever its tag; tags with no known type are skipped below.
                        elementHotSpot = XmlHelpers.FirstChildElement(elementPage, null);
                        while (elementHotSpot != null) {
                            try {
                                Container.TYPE type = Container.TYPE.valueOfByName(elementHotSpot.getTagName());
                                if (type == null) {
                                    logger.warn("skipping not known hot spot type=" + elementHotSpot.getTagName());
                                } else {
                                    Container container = new Container();
                                    container.type = type;
                                    container.id = elementHotSpot.getAttribute("id");
                                    try {
                                        // x and y give the top-left corner and width and height
                                        // the extent: x=0.1, y=0.2, width=0.3, height=0.4 yields
                                        // left 0.1, top 0.2, right 0.4, bottom 0.6. If any value
                                        // fails to parse, the rect is left as Container created
                                        // it.
                                        float left = Float.parseFloat(elementHotSpot.getAttribute("x"));
                                        float top = Float.parseFloat(elementHotSpot.getAttribute("y"));
                                        float right = Float.parseFloat(elementHotSpot.getAttribute("width"));
                                        float bottom = Float.parseFloat(elementHotSpot.getAttribute("height"));
                                        container.rect.set(0, 0, right, bottom);
                                        container.rect.offset(left, top);
                                    } catch (NumberFormatException e) {
                                        logger.error("Manifest parsing error ({}), file ({})", e.getMessage(), manifestFilename);
                                    }

                                    switch (type) {
                                        case video:
                                        case ad:
                                        case mail:
                                            container.url = elementHotSpot.getAttribute("url");
                                            break;
                                        case story:
                                            container.url = basePath + "/stories/" + elementHotSpot.getAttribute("filename");
                                            container.subType = elementHotSpot.getAttribute("type");
                                            container.anchor = elementHotSpot.getAttribute("anchor");
                                            // Only containers accepted by StoryCursor.isItStory
                                            // are mapped to their page and can set the issue's
                                            // story flag; the flag only goes from false to true,
                                            // so a later non-story never clears it.
                                            boolean isStoryFound = StoryCursor.isItStory(container);
                                            if (isStoryFound) {
                                                storyPages.put(container.id, page);
                                            }
                                            if (!issue.hastOneStoryAtLeast) {
                                                issue.hastOneStoryAtLeast = isStoryFound;
                                            }

                                            // Crossword and sudoku stories are re-typed only after
                                            // the story checks, so they are still mapped in
                                            // storyPages when accepted as stories.
                                            if ("crossword".equalsIgnoreCase(container.subType) || "sudoku".equalsIgnoreCase(container.subType)) {
                                                container.type = Container.TYPE.crossword;
                                            }
                                            break;
                                        case jumpline:
                                            // The manifest's own id is replaced by the issue-wide
                                            // counter value.
                                            container.id = String.format("JumplineId%d", jumplineIndex);
                                            container.targetSection = elementHotSpot.getAttribute("targetSection");
                                            container.targetPage = elementHotSpot.getAttribute("targetPage");
                                            jumplineIndex++;
                                            break;
                                        case html:
                                            container.url = basePath + "/stories/" + elementHotSpot.getAttribute("filename");
                                            break;
                                        case gallery:
                                            Element elementImage = XmlHelpers.FirstChildElement(elementHotSpot, "image");
                                            while (elementImage != null) {
                                                container.images.add(new SImage(elementImage, basePath));
                                                elementImage = XmlHelpers.NextSiblingElement(elementImage, "image");
                                            }
                                            break;
                                        default:
                                    }

                                    // Every known container goes into page.containers; only those
                                    // passing validateHotSpot are also added to page.hotSpots.
                                    if (validateHotSpot(container)) {
                                        page.hotSpots.add(container);
                                    }
                                    page.containers.add(container);
                                }
                            } finally {
                                // Advancing in finally moves the loop on in the unknown-type
                                // branch as well as in the normal one.
                                elementHotSpot = XmlHelpers.NextSiblingElement(elementHotSpot, null);
                            }
                        }
                        // Once any page has a non-empty logical section name, the flag stays true
                        // for the rest of the issue.
                        hasLogicalSection = hasLogicalSection || !TextUtils.isEmpty(page.logicalSectionName);
                        issue.pages.add(page);

                        elementPage = XmlHelpers.NextSiblingElement(elementPage, "page");
                    }

                    //Loading ads
                    Element advertisements = getPlatformSpecificElement(elementSection, "interstitialAds", platform);
                    if (advertisements != null) {
                        SInterstitialAds ads = new SInterstitialAds();
                        try {
                            // pageInterval is a comma list such as "3, 8"; an absent attribute
                            // splits to one empty string and leaves the list empty.
                            String[] pageIntervals = advertisements.getAttribute("pageInterval").split(",");
                            if (pageIntervals.length > 0 && !pageIntervals[0].isEmpty()) {
                                for (String interval : pageIntervals) {
                                    ads.pagesIntervals.add(Integer.parseInt(interval.trim()));
                                }
                            }
                            String[] storyIntervals = advertisements.getAttribute("storyInterval").split(",");
                            // String.split always yields at least one element, so the list is read
                            // when its first entry is non-empty. Otherwise each page interval
                            // times 1.5, truncated, becomes a story interval: 4 gives 6 and 5
                            // gives 7.
                            if (storyIntervals.length <= 0 || !storyIntervals[0].isEmpty()) {
                                for (String interval : storyIntervals) {
                                    ads.storyIntervals.add(Integer.parseInt(interval.trim()));
                                }
                            } else {
                                for (Integer pageInterval : ads.pagesIntervals) {
                                    ads.storyIntervals.add((int) (pageInterval * 1.5));
                                }
                            }
                        } catch (Throwable e) {
                            // A bad number stops interval parsing at that entry and keeps the
                            // intervals read so far; the ad entries below are still loaded.
                            logger.error("Manifest parsing error ({}), file ({})", e.getMessage(), manifestFilename);
                        }

                        for (Element e = XmlHelpers.FirstChildElement(advertisements, "ad"); e != null; e = XmlHelpers.NextSiblingElement(e, "ad")) {
                            ads.ads.add(new SInterstitialAds.Ad(basePath, e));
                        }
                        issue.ads = ads;
                    }

                    elementSection = XmlHelpers.NextSiblingElement(elementSection, "section");
                }

                // Html inserts are read once from the issue element; each names its own section and page.
                Element htmlInserts = getPlatformSpecificElement(section, "htmlInserts", platform);
                if (htmlInserts != null) {
                    Element htmlInsertNode = XmlHelpers.FirstChildElement(htmlInserts, "htmlInsert");
                    while (htmlInsertNode != null) {
                        issue.htmlInserts.add(new SHtmlInsert(htmlInsertNode));
                        htmlInsertNode = XmlHelpers.NextSiblingElement(htmlInsertNode, "htmlInsert");
                    }
                }

                // Puzzles use the same platform override as ads and inserts; metadata below is
                // read only from the issue element itself.
                Element puzzlesElement = getPlatformSpecificElement(section, "puzzles", platform);
                if (puzzlesElement != null) {
                    issue.puzzle = new SPuzzle(puzzlesElement);
                }

                Element metaDataElement = XmlHelpers.FirstChildElement(section, "metadata");
                if (metaDataElement != null) {
                    // Metadata needs the complete story map and logical-section flag, so it must
                    // be built after every section has been walked.
                    issue.metadata = new SMetadata(metaDataElement, storyPages, hasLogicalSection);
                }
            }

            String issueSpreadMode = root.getAttribute("spreadMode");
            logger.debug("issueSpreadMode=" + issueSpreadMode + "  propSpreadMode=" + propSpreadMode);
            //Spread mode settings choice
            if (issueSpreadMode != null && !"".equals(issueSpreadMode)) { //SpredMode set in manifest
                issue.spreadMode = "1".equals(issueSpreadMode);
            } else if (propSpreadMode != null && !"".equals(propSpreadMode)) {
                //SpredMode not set in manifest but set in configuration properties
                issue.spreadMode = "1".equals(propSpreadMode);
            } else {
                //in all other cases SpredMode is false
                issue.spreadMode = false;
            }
            logger.debug("issue.SpreadMode=" + issue.spreadMode);
            String isHtmlStory = root.getAttribute("newStory");
            // Only "1" sets the flag; an absent attribute gives false.
            issue.htmlStory = "1".equals(isHtmlStory);

        } catch (Throwable e) {
            // Throwable is caught so that parser setup, IO, number and runtime errors are all
            // logged rather than propagated.
            logger.error("Manifest parsing error, file=" + manifestFilename, e);
        }

    }
    /**
     * Returns the first elementToFind child of sectionElement unless a platform child's name
     * attribute matches platform, ignoring case. In that case the platform child's own
     * elementToFind child is used instead, even when it is null. With several matching platform
     * children, the last one decides.
     */
    private static Element getPlatformSpecificElement(Element sectionElement, String elementToFind, String platform) {
        Element defaultPlatformElement = XmlHelpers.FirstChildElement(sectionElement, elementToFind);
        Element platformsElement = XmlHelpers.FirstChildElement(sectionElement, "platform");
        while (platformsElement != null) {
            if (platform.equalsIgnoreCase(platformsElement.getAttribute("name"))) {
                defaultPlatformElement = XmlHelpers.FirstChildElement(platformsElement, elementToFind);
            }
            platformsElement = XmlHelpers.NextSiblingElement(platformsElement, "platform");
        }
        return defaultPlatformElement;
    }

    /**
     * hotSpot have to be completely inside the page!
     */
    private static boolean validateHotSpot(Container hotSpot) {
        //Check for ad type
        if ((hotSpot.type == Container.TYPE.ad) && TextUtils.isEmpty(hotSpot.url)) {
            // An ad container without a url is rejected before its geometry is checked.
            return false;
        }
        // The rect must lie within 0..1 on both axes: left 0.2 with width 0.9 gives right 1.1 and
        // fails, while edges exactly at 0 or 1 pass.
        return !(hotSpot.rect.right > 1 || hotSpot.rect.bottom > 1 || hotSpot.rect.left < 0 || hotSpot.rect.top < 0);
    }
}
