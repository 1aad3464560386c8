/*
 * Builds an ordered list of (page, item) pairs and moves a cursor index through it, so a reader
 * can step story by story. The issue constructor walks every page's containers, drops repeated
 * story paths and items rejected by the checkers, and records where each page's first story sits
 * so pages can be addressed. getInstanceForStory can then put interstitial ad items after certain
 * stories, which rebuilds the list and empties the page index. The search constructor builds items
 * straight from search results and has no page index. Navigation methods read and move
 * currentEntityIndex, which every getter uses as its position.
 */
package net.elnolor.ui.story;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.InterstitialModel;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SInterstitialAds;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SMetadata;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.StorySearchResult;
import net.elnolor.replica.model.StyleSheetKey;

/*
 *         This class is represents a abstract navigator that work over a
 *         StoryCursor tree structure.
 */
public class StoryCursor {
    public static final String STORY = "story";
    /**
     * Static and false, so the Log.d calls in this class only run if it is changed in code.
     */
    private static boolean debug = false;
    // to control pair
    private int currentEntityIndex = 0;
    /**
     * Every navigable item in reading order, each with the page it came from; interstitial ad
     * items share their preceding story's page.
     */
    private List<Pair<SPage, StoryCursorItem>> pairPageEntity;
    /**
     * One entry per page that has at least one accepted story: the page and the index of its first
     * item in pairPageEntity.
     */
    private List<Pair<SPage, Integer>> pairPageIndexOfPairPageStories;
    private int totalNumberOfStories = 0;
    /**
     * Set only by getInstanceForStory; getAnchor hands it out once.
     */
    private String anchor;

    private StoryCursor() {
        pairPageEntity = new ArrayList<Pair<SPage, StoryCursorItem>>();
        pairPageIndexOfPairPageStories = new ArrayList<Pair<SPage, Integer>>();
    }

    protected StoryCursor(SIssue issue, String articleId, PageKey pageKeyNext, StoryChecker... checkers) {
        this();
        // Story URLs already seen. A path is added before the checkers run, so a later container
        // with the same path is skipped even if the first one was rejected.
        Set<String> duplicated = new HashSet<String>();
        int k = 0;
        for (int i = 0; i < issue.pages.size(); i++) {
            SPage page = issue.pages.get(i);
            boolean newpage = true;
            if (debug) {
                Log.d("StoryCursor", "pages");
            }
            for (Container container : page.containers) {
                if (debug) {
                    Log.d("StoryCursor", "containers");
                }
                if (isItStory(container)) {
                    if (debug) {
                        Log.d("StoryCursor", "it is story");
                    }
                    String path = container.url;
                    if (duplicated.contains(path)) {
                        continue;
                    }
                    duplicated.add(path);
                    StoryCursorItem storyCursorItem = new StoryCursorItem(container.id, STORY, container.subType);
                    storyCursorItem.path = path;
                    storyCursorItem.story = issue.metadata.getStory(container.id);

                    // Rejected stories use up no typeIndex, so typeIndex runs 0, 1, 2… over
                    // accepted stories only.
                    if (check(page, storyCursorItem, checkers)) {
                        storyCursorItem.typeIndex = k++;
                        storyCursorItem.pageKey = page.getPageKey();
                        // Built from the page's own key before any pageKeyNext replacement below,
                        // so the stylesheet stays tied to the page the story sits on.
                        storyCursorItem.styleSheetKey = new StyleSheetKey(storyCursorItem.pageKey);
                        pairPageEntity.add(new Pair<SPage, StoryCursorItem>(page, storyCursorItem));
                        // Only the first accepted story of a page is recorded. Example: page A has
                        // two stories and page B has one, so the pairs get indices 0, 1, 2 and the
                        // page index is [(A,0),(B,2)].
                        if (newpage) {
                            pairPageIndexOfPairPageStories.add(new Pair<SPage, Integer>(page, pairPageEntity.size() - 1));
                            newpage = false;
                        }
                        // If no container matches articleId, the cursor stays at 0.
                        if (container.id.equals(articleId)) {
                            currentEntityIndex = pairPageEntity.size() - 1;
                            if (pageKeyNext != null) {
                                storyCursorItem.pageKey = pageKeyNext;
                            }
                        }
                        totalNumberOfStories++;
                    }
                }
            }
        }
    }

    public int getCurrentEntityIndex() {
        return currentEntityIndex;
    }

    protected StoryCursor(Context context, StorySearchResult ssr) {
        this();
        PublicationManager publicationManager = PublicationManager.getInstance(context.getApplicationContext());
        Map<IssueKey, SMetadata> issueMetadata = new HashMap<IssueKey, SMetadata>();
        // First pass loads each issue's metadata once into a map, so results from the same issue
        // share one getIssue call.
        for (StorySearchResult.Item item : ssr.items) {
            if (issueMetadata.containsKey(item.pageKey.getIssueKey())) {
                continue;
            }
            issueMetadata.put(item.pageKey.getIssueKey(), publicationManager.getIssue(item.pageKey.getIssueKey()).metadata);
        }
        int k = 0;
        for (StorySearchResult.Item item : ssr.items) {
            StoryCursorItem storyCursorItem = new StoryCursorItem(item.id, STORY, null);

            storyCursorItem.pageKey = item.pageKey;
            storyCursorItem.styleSheetKey = new StyleSheetKey(storyCursorItem.pageKey);

            storyCursorItem.path = item.hotSpotFileName;
            storyCursorItem.typeIndex = k++;
            storyCursorItem.story = issueMetadata.get(item.pageKey.getIssueKey()).getStory(item.id);

            // A page built from the result's key alone, since search items are not read from an
            // issue's page list.
            SPage sPage = new SPage(item.pageKey);
            pairPageEntity.add(new Pair<SPage, StoryCursorItem>(sPage, storyCursorItem));
        }
        // The selection comes from the search result; no page index is built here, so
        // getTotalNumberOfPages returns 0.
        currentEntityIndex = ssr.GetSel();
        totalNumberOfStories = pairPageEntity.size();
    }

    private void addInterstitialAds(SIssue issue, String articleId) {
        // Sized by the number of stories before any ads are added; it is asked about stories by
        // their 1-based count.
        InterstitialModel interstitialAdsMap = new InterstitialModel(issue.ads, pairPageEntity.size(), InterstitialModel.Type.Story).build();
        List<Pair<SPage, StoryCursorItem>> tmp = new ArrayList<Pair<SPage, StoryCursorItem>>();
        totalNumberOfStories = 0;
        currentEntityIndex = 0;

        for (int i = 0; i < pairPageEntity.size(); i++) {
            SPage page = pairPageEntity.get(i).first;
            StoryCursorItem item = pairPageEntity.get(i).second;
            tmp.add(pairPageEntity.get(i));
            if (item.id.equals(articleId)) {
                currentEntityIndex = tmp.size() - 1;
            }
            // 1-based count of stories seen so far. Example: with stories s1, s2, s3 and an ad
            // after the second story, tmp becomes [s1, s2, ad, s3], and if articleId is s3 the
            // cursor is set to 3.
            int currentNumber = i + 1;

            if (interstitialAdsMap.hasInterstitialAd(currentNumber)) {
                for (SInterstitialAds.Ad ad : interstitialAdsMap.get(currentNumber)) {
                    StoryCursorItem forInterstitialAd = new StoryCursorItem(null, "interstitialAds", null);
                    forInterstitialAd.path = ad.path;
                    Pair<SPage, StoryCursorItem> s = new Pair<SPage, StoryCursorItem>(page, forInterstitialAd);
                    tmp.add(s);
                }
            }
            // Only the original stories are counted, so ad items never add to the story total.
            totalNumberOfStories++;
        }

        pairPageEntity = tmp;
        // Indices in the old page index no longer match the list with ads, so it is emptied. After
        // this the page count is 0.
        pairPageIndexOfPairPageStories.clear();
        if (debug) {
            print(this.pairPageEntity);
        }
    }

    /**
     * @interface that the StoryCursor use for if the follower item can add into
     *            the StoryCursor tree structure .
     */
    public interface StoryChecker {
        /**
         * determine follower item can add into the StoryCursor tree structure
         * and follow the StoryCursor
         * 
         * @param page
         *            page from where follower item come from and follow the
         *            page validation if have
         * @param item
         *            this is the follower item
         * @return true if can add follower item into StoryCursor tree structure
         */
        public boolean check(SPage page, Entity item);
    }

    /**
     * Every checker must accept the item. The && stops at the first false, so later checkers are
     * not called. A null or empty checkers array accepts everything.
     */
    protected static boolean check(SPage page, StoryCursorItem item, StoryChecker... checkers) {
        if (checkers == null || checkers.length == 0) {
            return true;
        }
        boolean isCheck = true;
        for (StoryChecker checker : checkers) {
            isCheck = isCheck && checker.check(page, item);
        }
        return isCheck;
    }

    /**
     * @param item
     *            this is the follower item
     * @return if item is story
     */
    public static boolean isItStory(Container item) {
        // Only plain stories count: a story container whose subtype is empty.
        return item.type == Container.TYPE.story && item.subType.length() == 0;
    }

    public int getTotalNumberOfStories() {
        return totalNumberOfStories;
    }

    public int getTotalNumberOfPages() {
        return pairPageIndexOfPairPageStories.size();
    }

    public boolean hasNextEntity() {
        // True while the cursor is below the last index; false on an empty list.
        return currentEntityIndex + 1 <= pairPageEntity.size() - 1;
    }

    public boolean hasPreviousEntity() {
        // True when the cursor is at 1 or higher and at most one past the last index.
        return currentEntityIndex - 1 >= 0 && currentEntityIndex - 1 <= pairPageEntity.size() - 1;
    }

    /**
     * At the last item it returns null and leaves the cursor where it is.
     */
    public StoryCursorItem nextEntity() {
        if (!hasNextEntity()) {
            return null;
        }
        ++currentEntityIndex; // remember index
        return pairPageEntity.get(currentEntityIndex).second;
    }

    public StoryCursorItem previousEntity() {
        if (!hasPreviousEntity()) {
            return null;
        }
        --currentEntityIndex; // remember index
        return pairPageEntity.get(currentEntityIndex).second;
    }

    public StoryCursorItem getCurrentEntity() {
        // Only the upper bound is checked; on an empty list index 0 gives null.
        if (currentEntityIndex >= pairPageEntity.size()) {
            return null;
        }
        return pairPageEntity.get(currentEntityIndex).second;
    }

    public int getNumberOfEntities() {
        return pairPageEntity.size();
    }

    public StoryCursorItem getEntity(int currentNumber) {
        if (currentNumber >= pairPageEntity.size()) {
            return null;
        }
        return pairPageEntity.get(currentNumber).second;
    }

    /**
     * Linear scan that returns the first matching index, or -1. Entries whose id is null, such as
     * the ad items, are skipped.
     */
    public int getStoryPositionById(String storyId) {
        String tmp = null;
        for (int i = 0; i < pairPageEntity.size(); i++) {
            StoryCursorItem pairEntity = pairPageEntity.get(i).second;
            if (pairEntity != null) {
                tmp = pairEntity.id;
                if (tmp != null && tmp.equals(storyId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean hasItem(int posistion) {
        // True when position is below the list size and the list is not empty.
        return pairPageEntity.size() > posistion && pairPageEntity.size() != 0;
    }

    public SPage getCurrentPage() {
        if (currentEntityIndex >= pairPageEntity.size()) {
            return null;
        }
        return pairPageEntity.get(currentEntityIndex).first;
    }

    /**
     * Position is a page number from the page index, not an item index.
     */
    public SPage getPage(int position) {
        return pairPageIndexOfPairPageStories.get(position).first;
    }

    /**
     * Moves the cursor to the first story of the given page.
     */
    public void setCurrentPage(int position) {
        currentEntityIndex = pairPageIndexOfPairPageStories.get(position).second;
    }

    /**
     * Starts at the page's first item and collects items while their page id matches, stopping at
     * the first item from another page. This works because the issue constructor adds stories page
     * by page.
     */
    public Collection<StoryCursorItem> getStoriesOfPage(int position) {
        Pair<SPage, Integer> firstEntity = pairPageIndexOfPairPageStories.get(position);
        List<StoryCursorItem> pageEntities = new ArrayList<StoryCursorItem>();
        for (int index = firstEntity.second; index < pairPageEntity.size(); index++) {
            Pair<SPage, StoryCursorItem> item = pairPageEntity.get(index);
            if (firstEntity.first.id.equals(item.first.id)) {
                pageEntities.add(item.second);
            } else {
                return pageEntities;
            }

        }
        return pageEntities;
    }

    /**
     * Gives the anchor once, and only for the cursor's position. It then clears the anchor, so
     * scrolling to it happens a single time.
     */
    public String getAnchor(int position) {
        String tmp = null;
        if (position == currentEntityIndex) {
            tmp = anchor;
            anchor = null;
        }
        return tmp;
    }

    private static void print(List<Pair<SPage, StoryCursorItem>> pairPageEntity) {
        for (Pair<?, ?> s : pairPageEntity) {
            if (s.first != null) {
                Log.d("StoryCursor", "first " + s.first.toString());
            }
            if (s.second != null) {
                Log.d("StoryCursor", "second " + s.second.toString());
            }
        }

    }

    /**
     * No page key replacement, anchor or ads; the cursor starts on articleId if it is among the
     * accepted stories.
     */
    public static StoryCursor getInstanceForArticle(Context context, IssueKey issueKey, String articleId, StoryChecker... checkers) {
        PublicationManager publicationManager = PublicationManager.getInstance(context.getApplicationContext());
        SIssue issue = publicationManager.getIssue(issueKey);
        return new StoryCursor(issue, articleId, null, checkers);
    }

    public static StoryCursor getInstanceForStory(Context context, IssueKey issueKey, String articleId, String anchor, PageKey pageKey,
            StoryChecker... checkers) {
        if (debug)
            Log.d("StoryCursor", "getInstanceForStory story");
        PublicationManager publicationManager = PublicationManager.getInstance(context.getApplicationContext());
        SIssue issue = publicationManager.getIssue(issueKey);
        StoryCursor storyCursor = new StoryCursor(issue, articleId, pageKey, checkers);
        storyCursor.anchor = anchor;
        // Ads are added only when the issue has ads with at least one story interval.
        // addInterstitialAds resets the cursor to articleId's new index.
        if (issue.ads != null && issue.ads.storyIntervals.size() > 0) {
            storyCursor.addInterstitialAds(issue, articleId);
        }
        return storyCursor;
    }

    public static StoryCursor getInstanceForStory(Context context, StorySearchResult ssr) {
        if (debug)
            Log.d("StoryCursor", "getInstanceForStory search");
        return new StoryCursor(context, ssr);
    }
}
