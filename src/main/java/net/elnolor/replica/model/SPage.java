/*
 * One page of an issue, identified by an immutable PageKey of issue, section and page number. It
 * also holds naming fields, a file path, hot spots, containers, a chunk name and a PDF size.
 * Section naming switches between the logical section name and the API-given description according
 * to a flag. SIssue chooses that flag once for the whole issue.
 */
package net.elnolor.replica.model;

import java.util.LinkedList;
import java.util.List;

public class SPage {

    public static final String TAG_NAME = "page";
    public final static String ATTR_SECTION = "attr_section";
    public final static String ATTR_TOPIC_NAME = "ATTR_TOPIC_NAME";
    public final static String ATTR_SITE_SECTION = "ATTR_SITE_SECTION";
    public final static String ATTR_SEQUENTIAL_NUMBER = "sequential_number";

    /**
     * SIssue.getPageIdBySectionAndNumber matches pages by this key.
     */
    private final PageKey pageKey;
    public String id = "";
    public String spread = "";
    public String sectionDescription = "";
    public String logicalSectionName = "";
    public String desc;
    public String filePath = "";
    public int order;
    /**
     * Both lists start empty, and SIssue.getStoryPathById walks containers in list order.
     */
    public List<Container> hotSpots = new LinkedList<>();
    public List<Container> containers = new LinkedList<>();
    public String chunk;
    //region PDF files
    public float pdfWidth;
    public float pdfHeight;
    //endregion

    public SPage(final IssueKey issue, final String section, final int page) {
        this.pageKey = new PageKey(issue, section, page);
    }

    public SPage(final PageKey pageKey) {
        this.pageKey = pageKey;
    }

    public PageKey getPageKey() {
        return pageKey;
    }

    /**
     * Returns the logical section name if requested, otherwise the section description given by the API.
     *
     * @param forceLogicalSections get logical sections if <code>true</code>
     */
    public String getSectionName(boolean forceLogicalSections) {
        // With true, a page whose logicalSectionName is "Sport" returns "Sport". With false it
        // returns sectionDescription even when a logical name exists.
        return forceLogicalSections ? logicalSectionName : sectionDescription;
    }

    public String getTopicName() {
        // desc is used only when logicalSectionName is null. Because that field starts as "", an
        // unset logical name yields "" rather than desc.
        return logicalSectionName == null ? desc : logicalSectionName;
    }

    @Override
    public String toString() {
        return "SPage{" +
               "page key='" + pageKey + '\'' +
               ", id='" + id + '\'' +
               ", spread='" + spread + '\'' +
               ", sectionDescription='" + sectionDescription + '\'' +
               ", logicalSectionName='" + logicalSectionName + '\'' +
               ", filePath='" + filePath + '\'' +
               ", pdfWidth='" + pdfWidth + '\'' +
               ", pdfHeight='" + pdfHeight + '\'' +
               '}';
    }
}
