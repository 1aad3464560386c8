/*
 * Holds one audio clip of a story and turns a batch of clips into ContentValues rows for storage.
 * A clip is built either from an audio element or from raw values. The element-based create reads
 * src and alt and hands them to the value-based create, which fills every field and uses the title
 * as the label when alt is empty. transform stamps each row with the issue's date and publication
 * name. It also computes a sort_order that groups clips by the issue's section order.
 */
package net.elnolor.replica.model;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Audio model class.<br/>
 * Created by {@link SAudio#create(String storyId, String sectionName, String logicalSectionName, int pageNumber, int order, String title, String image, String chunk, Element element)}
 */
public class SAudio {
    public static final String TAG_NAME_AUDIO = "audio";
    public static final String TAG_NAME_AUDIO_STREAM = "audio-stream";

    public String chunk;
    public String src;
    public String image;
    public String alt;
    public String sectionName;
    public String logicalSectionName;
    public int pageNumber;
    public int order;
    public IssueKey issueKey;
    public String storyId;

    /**
     * Protected, so code outside the package and its subclasses obtains instances through the
     * create factories.
     */
    protected SAudio() {
    }

    @Override
    public String toString() {
        return "SAudio{" +
                "sectionName='" + sectionName + '\'' +
                ", logicalSectionName='" + logicalSectionName + '\'' +
                ", src='" + src + '\'' +
                ", alt='" + alt + '\'' +
                ", image='" + image + '\'' +
                ", issueKey=" + issueKey +
                '}';
    }

    /**
     * Story audio line factory.
     */
    @SuppressWarnings("JavaDoc")
    public static SAudio create(String storyId, String sectionName, String logicalSectionName, int pageNumber, int order, String title, String image, String chunk, Element element) {
        // DOM getAttribute returns an empty string, not null, for a missing attribute, so a
        // missing alt reaches the title fallback in the next factory.
        String src = element.getAttribute("src");
        String alt = element.getAttribute("alt");
        return create(storyId, sectionName, logicalSectionName, pageNumber, order, title, image, src, alt, chunk);
    }

    /**
     * Story audio line factory.
     */
    @SuppressWarnings("JavaDoc")
    public static SAudio create(String storyId, String sectionName, String logicalSectionName, int pageNumber, int order, String title, String image, String src, String alt, String chunk) {
        SAudio audio = new SAudio();
        audio.src = src;
        audio.alt = alt;
        // A null or empty alt is replaced by title, so a clip with alt="" and title "Weather" is
        // labelled "Weather".
        if (audio.alt == null || audio.alt.isEmpty()) {
            audio.alt = title;
        }
        audio.sectionName = sectionName;
        audio.logicalSectionName = logicalSectionName;
        audio.image = image;
        audio.order = order;
        audio.storyId = storyId;
        audio.pageNumber = pageNumber;
        audio.chunk = chunk;
        return audio;
    }

    /**
     * Converts audios into ContentValues rows.
     */
    @SuppressWarnings("JavaDoc")
    public static void transform(Collection<SAudio> srcs, Collection<ContentValues> dsts, SIssue issue) {
        IssueKey issueKey = issue.getIssueKey();

        // Each known section gets a spaced base order; audio whose logical section is not among the
        // issue sections keeps its own order only.
        Map<String, Integer> namedGroupIndexOf = null;
        // Names come from getIssueSections, which uses logical section names when any page has one
        // and section descriptions otherwise. An audio matches only when its logicalSectionName
        // holds the same kind of name.
        ArrayList<String> secNames = issue.getIssueSections().first;
        if (!secNames.isEmpty()) {
            namedGroupIndexOf = new HashMap<>();
            // Bases start at 10000 and grow by 10000 in section order. With sections News then
            // Sports, a Sports clip of order 3 gets sort_order 20003. Groups stay apart only while
            // order stays below 10000.
            int index = 10000;

            for (String sectionName : secNames) {
                namedGroupIndexOf.put(sectionName, index);
                index += 10000;
            }
        } else {
            // An empty map lets the lookup below run without a null check, so every clip keeps its
            // plain order.
            namedGroupIndexOf = Collections.emptyMap();
        }

        for (SAudio audio : srcs) {
            ContentValues v = new ContentValues();
            // The issue date is stored as epoch milliseconds.
            v.put("issue_date", issueKey.getIssDate().getTime());
            v.put("pub_name", issueKey.getPubName());
            v.put("file_name", audio.src);
            v.put("section", audio.sectionName);
            v.put("logical_section", audio.logicalSectionName);
            v.put("file_title", audio.alt);
            v.put("image", audio.image);
            v.put("story_id", audio.storyId);
            v.put("page_number", audio.pageNumber);
            v.put("chunk", audio.chunk);

            // A null logical section, or one not among the issue sections, goes straight to the
            // plain order, e.g. order 3 stays 3.
            if (audio.logicalSectionName != null && namedGroupIndexOf.containsKey(audio.logicalSectionName)) {
                Integer groupOrder = namedGroupIndexOf.get(audio.logicalSectionName);
                v.put("sort_order", audio.order + groupOrder);
            } else {
                v.put("sort_order", audio.order);
            }
            // Rows are appended to dsts in the iteration order of srcs.
            dsts.add(v);
        }
    }
}
