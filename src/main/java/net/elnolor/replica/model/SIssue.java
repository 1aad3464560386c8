/*
 * One issue with its key, content and chunk URLs, pages and their containers, HTML inserts, ads,
 * metadata and puzzle. Page and story lookups walk the pages list in order and return the first
 * match or null. getIssueSections builds the section list that SAudio.transform uses for ordering.
 * getAllAudios gathers the audio of every story in metadata.
 */
package net.elnolor.replica.model;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SIssue {

    /**
     * Fixed at construction; page lookups build their PageKeys from it.
     */
    private final IssueKey issueKey;
    public String id;
    public String contentUrl = "";
    public String chunkUrl = "";
    public String previewUrl = "";

    public SInterstitialAds ads;

    public boolean isDefault = false;
    public boolean spreadMode = false;
    public boolean hastOneStoryAtLeast = false;

    public ArrayList<SPage> pages = new ArrayList<>();
    public ArrayList<SHtmlInsert> htmlInserts = new ArrayList<>();
    public SMetadata metadata;
    public String description;
    public Date modified;
    public boolean htmlStory;
    public SPuzzle puzzle;

    public SIssue(final IssueKey issueKey) {
        this.issueKey = issueKey;
    }

    public IssueKey getIssueKey() {
        return issueKey;
    }

    /**
     * Get page.id by section and page number.
     *
     * @return String or null
     */
    @SuppressWarnings("JavaDoc")
    public String getPageIdBySectionAndNumber(final String section, final String rawPageNumber) {
        try {
            // A non-numeric page number such as "A3" lands in the catch and returns null rather
            // than throwing.
            final int pageNumber = Integer.parseInt(rawPageNumber);
            // Matching relies on PageKey.equals, comparing this key of issue, section and number
            // with each page's key.
            final PageKey pageKey = new PageKey(issueKey, section, pageNumber);

            for (SPage p : pages) {
                if (pageKey.equals(p.getPageKey())) {
                    return p.id;
                }
            }

            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getStoryPathById(String id) {
        for (SPage p : pages) {
            for (Container c : p.containers) {
                // Only story containers count, and a null id argument never matches because
                // equals(null) is false.
                if (c.type == Container.TYPE.story && c.id != null && c.id.equals(id)) {
                    return c.url;
                }
            }
        }

        return null;
    }

    public boolean useChunks() {
        // Chunk mode is on whenever chunkUrl is non-empty, and getUrl then prefers it over
        // contentUrl.
        return chunkUrl.length() > 0;
    }

    public String getUrl() {
        return useChunks() ? chunkUrl : contentUrl;
    }

    private boolean hasLogicalSections() {
        for (SPage p : pages) if (!TextUtils.isEmpty(p.logicalSectionName)) return true;
        return false;
    }

    /**
     * Creates two lists:
     * 1) a list of the sections avaliable for a given issue
     * 2) a list of the page index for first found page per section
     */
    public Pair<ArrayList<String>, ArrayList<Integer>> getIssueSections() {
        ArrayList<String> secCollection = new ArrayList<>();
        ArrayList<Integer> secStartPageCollection = new ArrayList<>();
        // Decided once for the whole issue, so every page is named the same way.
        boolean hasLogicalSections = hasLogicalSections();

        for (int i = 0; i < pages.size(); ++i) {
            SPage page = pages.get(i);

            // Logical section name if any page has one, otherwise the section description
            String sectionName = page.getSectionName(hasLogicalSections);
            // Empty names and names already seen are skipped, so pages with sections A, A, B, A
            // give names [A, B] and start indices [0, 2].
            if (TextUtils.isEmpty(sectionName) || secCollection.contains(sectionName)) continue;
            secCollection.add(sectionName);
            secStartPageCollection.add(i);
        }

        return Pair.create(secCollection, secStartPageCollection);
    }

    @SuppressWarnings("JavaDoc")
    public List<SAudio> getAllAudios() {
        if (metadata == null) {
            // Each empty case returns an immutable empty list; otherwise a new list follows the
            // order in which getAllStory yields the stories.
            return Collections.emptyList();
        }

        Collection<SStory> allStory = metadata.getAllStory();
        if (allStory.isEmpty()) {
            return Collections.emptyList();
        }

        List<SAudio> audios = new ArrayList<>();
        for (SStory story : allStory) {
            audios.addAll(story.audios);
        }

        if (audios.isEmpty()) {
            return Collections.emptyList();
        }

        return audios;
    }
}
