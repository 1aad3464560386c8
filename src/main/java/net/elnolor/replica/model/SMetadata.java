/*
 * Builds an index of stories by id from the story children of a metadata element. Each story
 * receives its position among those children and the page map used to attach its audio.
 */
package net.elnolor.replica.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.elnolor.replica.parser.XmlHelpers;

import org.w3c.dom.Element;

public class SMetadata {
    public static final String TAG_NAME = "metadata";

    private Map<String, SStory> map;

    public SMetadata(Element eMetadata, Map<String, SPage> mapPageById, boolean useLogicalSectionInsteadSectionName) {
        // Position counter: the first story gets 0, the next 1, and so on, and SStory uses it as
        // the order of its audio clips.
        int i = 0;
        Element eStory = XmlHelpers.FirstChildElement(eMetadata, SStory.TAG_NAME);
        while (eStory != null) {
            SStory story = new SStory(eStory, mapPageById, useLogicalSectionInsteadSectionName, i++);

            if (map == null)
                map = new HashMap<>();
            // A later story with the same id replaces the earlier one.
            map.put(story.id, story);

            eStory = XmlHelpers.NextSiblingElement(eStory, SStory.TAG_NAME);
        }

        if (map == null)
            map = Collections.emptyMap();
    }

    /**
     * Returns null for an unknown id.
     */
    public SStory getStory(String id) {
        return map.get(id);
    }

    public Collection<SStory> getAllStory() {
        return map.values();
    }
}
