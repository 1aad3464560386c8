/*
 * One story read from a story element, with its attributes, image galleries keyed by gallery id,
 * and the audio clips tied to its page. Direct image children form the default gallery under the
 * story's own id. Gallery children with a different non-empty id get their own entry, and the rest
 * are merged into the default. Audio is built only when the page map has an entry for the story
 * id, and each clip takes the page's section data and the story's position as its order. equals
 * and hashCode use only the id.
 */
package net.elnolor.replica.model;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elnolor.replica.parser.XmlHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class SStory {
    public static final String TAG_NAME = "story";
    public static final String ATTR_ID = "id";
    public static final String ATTR_DATE = "date";
    public static final String ATTR_FIRST_PARAGRAPH = "firstParagpaph";
    public static final String ATTR_HAS_BREAK_OUT = "hasBreakout";
    public static final String ATTR_STORY_URL = "storyUrl";
    public static final String ATTR_TITLE = "title";
    public static final String ATTR_ARTICLES_IMAGE_SRC = "articles.image.src";
    public static final String ATTR_GALLERY = "gallery";
    private static Logger logger = LoggerFactory.getLogger(S.log.parser);
    public String id;
    public Date date;
    public String firstParagraph;
    public boolean hasBreakout;
    public String storyUrl;
    public String title;
    public Map<String, ArrayList<SImage>> mapGalleries;
    public List<SAudio> audios;

    public SStory(Element eStory, Map<String, SPage> mapPageById, boolean useLogicalSectionInsteadSectionName, int orderedAudio) {
        id = eStory.getAttribute(ATTR_ID);

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("");
            // A value that fails to parse leaves date null instead of failing the whole story.
            date = sdf.parse(eStory.getAttribute(ATTR_DATE));
        } catch (ParseException ignore) {
            date = null;
        }

        firstParagraph = eStory.getAttribute(ATTR_FIRST_PARAGRAPH);
        // Only the exact text "1" sets hasBreakout; "true" or a missing attribute gives false.
        hasBreakout = "1".equals(eStory.getAttribute(ATTR_HAS_BREAK_OUT));
        storyUrl = eStory.getAttribute(ATTR_STORY_URL);
        title = eStory.getAttribute(ATTR_TITLE);

        mapGalleries = new HashMap<>(1);
        // The default gallery is created first, so the merge branch below finds an entry under id.
        mapGalleries.put(id, parseImageList(eStory));

        // The page map is looked up by the story's id. Without a match the story gets an immutable
        // empty audio list and a warning is logged.
        SPage sPage = mapPageById.get(id);
        if (sPage != null) {
            audios = parseAudioList(id, sPage, useLogicalSectionInsteadSectionName, title, orderedAudio, eStory);
        } else {
            audios = Collections.emptyList();
            logger.warn("story id={} is not bound to a page", id);
        }

        Element eGallery = XmlHelpers.FirstChildElement(eStory, ATTR_GALLERY);
        while (eGallery != null) {
            String gid = eGallery.getAttribute("id");

            // On story "s1", a gallery with id "g2" gets its own entry, while an empty id or "s1"
            // appends its images to the default gallery.
            if (!TextUtils.isEmpty(gid) && !gid.equals(id)) {
                mapGalleries.put(gid, parseImageList(eGallery));
            } else {
                mapGalleries.get(id).addAll(parseImageList(eGallery));
            }

            eGallery = XmlHelpers.NextSiblingElement(eGallery, ATTR_GALLERY);
        }
    }

    private static ArrayList<SImage> parseImageList(Element eTarget) {
        ArrayList<SImage> gallery = null;

        Element eImg = XmlHelpers.FirstChildElement(eTarget, SImage.TAG_NAME);
        while (eImg != null) {
            SImage img = new SImage(eImg, null);

            if (gallery == null)
                gallery = new ArrayList<>();
            gallery.add(img);

            eImg = XmlHelpers.NextSiblingElement(eImg, SImage.TAG_NAME);
        }

        // Returns an empty mutable list rather than null when there are no image children, so the
        // merge above can add to it.
        return gallery == null ? new ArrayList<SImage>(0) : gallery;
    }

    private static ArrayList<SAudio> parseAudioList(String storyId, SPage sPage, boolean useLogicalSectionInsteadSectionName, String alt, int orderStartFrom, Element eRoot) {
        ArrayList<SAudio> audios = new ArrayList<>();

        // All audio elements are added before any audio-stream elements, so their interleaving in
        // the document is not kept. Every clip of the story gets the same order value.
        Element eAudio = XmlHelpers.FirstChildElement(eRoot, SAudio.TAG_NAME_AUDIO);
        while (eAudio != null) {
            addAudios(storyId, sPage, useLogicalSectionInsteadSectionName, alt, orderStartFrom, eRoot, audios, eAudio);

            eAudio = XmlHelpers.NextSiblingElement(eAudio, SAudio.TAG_NAME_AUDIO);
        }

        eAudio = XmlHelpers.FirstChildElement(eRoot, SAudio.TAG_NAME_AUDIO_STREAM);
        while (eAudio != null) {
            addAudios(storyId, sPage, useLogicalSectionInsteadSectionName, alt, orderStartFrom, eRoot, audios, eAudio);

            eAudio = XmlHelpers.NextSiblingElement(eAudio, SAudio.TAG_NAME_AUDIO_STREAM);
        }


        return audios;
    }

    private static void addAudios(String storyId, SPage sPage, boolean useLogicalSectionInsteadSectionName, String alt, int orderedAudio, Element eRoot, ArrayList<SAudio> audios, Element eAudio) {
        PageKey key = sPage.getPageKey();
        // The section comes from the page key, the logical section from the page's chosen name,
        // the image from the story's articles.image.src attribute and the chunk from the page. The
        // story title is passed as the fallback label.
        SAudio audio1 = SAudio.create(storyId, key.getSectionName(), sPage.getSectionName(useLogicalSectionInsteadSectionName), key.getPageNumber(), orderedAudio, alt, eRoot.getAttribute(ATTR_ARTICLES_IMAGE_SRC), sPage.chunk, eAudio);
        audios.add(audio1);
    }

    public ArrayList<SImage> getDefaultGallery() {
        return mapGalleries.get(id);
    }

    public ArrayList<SImage> getGallery(String id) {
        // Returns null for an id with no gallery entry.
        return mapGalleries.get(id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SStory)) return false;

        SStory story = (SStory) o;
        // Stories with the same id are equal whatever their other fields, matching the key
        // SMetadata stores them under.
        return id.equals(story.id);

    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
