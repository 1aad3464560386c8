/*
 * Keeps an in-memory catalogue of issues, grouped by publication name and built from RSS files on
 * disk, plus classified ads, breaking news, a custom link and per-issue full-text search
 * databases. getInstance creates one shared instance and loads publications, breaking news and the
 * custom link once. loadOfflinePublicationsData can be called again to rebuild the catalogue. It
 * swaps the volatile issue, publication and modified fields for new unmodifiable maps rather than
 * editing them in place. An issue's pages are parsed from its manifest on first access through
 * getIssue. Search opens cached read-only SQLite databases and adds hotspot titles and first
 * paragraphs parsed from HTML.
 */
package net.elnolor.replica;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elnolor.replica.model.ClassifiedAd;
import net.elnolor.replica.model.ClassifiedAdCategory;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.CustomLink;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.Modified;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SBreakingNews;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.StorySearchResult;
import net.elnolor.replica.parser.BreakingNewsParser;
import net.elnolor.replica.parser.ClassifiedAdsCategoriesParser;
import net.elnolor.replica.parser.ClassifiedAdsParser;
import net.elnolor.replica.parser.CustomLinkManifestParser;
import net.elnolor.replica.parser.HtmlParser;
import net.elnolor.replica.parser.ManifestParser;
import net.elnolor.replica.parser.RSSParser;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublicationManager {

    private Logger logger = LoggerFactory.getLogger(S.log.pubMng);

    /**
     * Publication name to its issue keys, derived from the keys of issues on each reload; list
     * order follows HashMap iteration and is not sorted.
     */
    private volatile Map<String, List<IssueKey>> publications = Collections.emptyMap();

    /**
     * The SIssue values are shared and mutable: getIssue fills their pages in place the first time
     * they are requested.
     */
    private volatile Map<IssueKey, SIssue> issues = Collections.emptyMap();

    /**
     * Entries keyed by publication, issue and modification key, filled by RSSParser during
     * loadOfflinePublicationsData.
     */
    private volatile Map<Modified.Key, Modified> modifieds = Collections.emptyMap();

    private volatile List<ClassifiedAdCategory> classifiedAdsCategories = Collections.emptyList();

    /**
     * Category name to ads, filled in place by ClassifiedAdsParser; getters return this same map,
     * so callers see later additions.
     */
    private HashMap<String, ArrayList<ClassifiedAd>> _classified_ads_map = new HashMap<String, ArrayList<ClassifiedAd>>();

    /**
     * Cleared and refilled in place by LoadOfflineBreakingNewsData; GetBreakingNews hands out this
     * same list.
     */
    private ArrayList<SBreakingNews> _breaking_news = new ArrayList<SBreakingNews>();

    /**
     * One instance is reused for the object's lifetime; loadOfflineCustomLinkData resets its
     * fields and fills them again.
     */
    private CustomLink customLink = new CustomLink();

    private final Context context;
    private final FileStructure fileStructure;


    private PublicationManager(Context context) {
        this.context = context;
        this.fileStructure = FileStructure.getInstance(context);
    }

    private static volatile PublicationManager publicationManager;

    /**
     * Double-checked locking on a volatile field; the context from the first call is kept and
     * later contexts are ignored.
     */
    public static PublicationManager getInstance(Context context) {
        if(publicationManager == null) {
            synchronized (PublicationManager.class) {
                if(publicationManager == null) {
                    publicationManager = new PublicationManager(context);

                    publicationManager.loadOfflinePublicationsData();
                    publicationManager.LoadOfflineBreakingNewsData();
                    publicationManager.loadOfflineCustomLinkData();
                }
            }
        }
        return publicationManager;
    }

    public List<IssueKey> getPublicationIssueKeys(String pubName) {
        // Returns null for an unknown publication name; a returned list is unmodifiable.
        return publications.get(pubName);
    }

    public List<IssueKey> getAllIssueKeys() {
        return new ArrayList<IssueKey>(issues.keySet());
    }

    public List<IssueKey> getAllIssueKeys(Comparator<? super IssueKey> comparator) {
        ArrayList<IssueKey> list = new ArrayList<IssueKey>(issues.keySet());
        Collections.sort(list, comparator);
        return list;
    }

    public List<String> getPublicationNames() {
        return new ArrayList<String>(publications.keySet());
    }
    public int getPublicationsCount() {
        return publications.size();
    }
    /**
     * Returns null when i is at or beyond the category count.
     */
    public ClassifiedAdCategory getClassifiedAdsCategory(int i) {
        if(i < getClassifiedAdsCategoriesCount()) {
            return classifiedAdsCategories.get(i);
        } else {
            return null;
        }
    }
    public int getClassifiedAdsCategoriesCount() {
        return classifiedAdsCategories.size();
    }

    /**
     * Parses into a fresh list and then swaps the field, so readers never see a half-filled list;
     * a missing file leaves the categories empty.
     */
    public void parseClassifiedAdsCategories() {
        ArrayList<ClassifiedAdCategory> list = new ArrayList<ClassifiedAdCategory>(classifiedAdsCategories.size());
        String file = fileStructure.ClassifiedAdsCategoriesFile();
        if(FileHelpers.exists(file)) {
            ClassifiedAdsCategoriesParser.parseFile(file, list, fileStructure.ClassifiedAdsCategoriesFolder());
        }
        classifiedAdsCategories = list;
    }

    public HashMap<String, ArrayList<ClassifiedAd>> GetClassifiedAdsMap()
    {
        return _classified_ads_map;
    }

    /**
     * s must be non-null because equals is called on it. For the global name, any non-empty
     * category counts as a cache hit; otherwise only that category's list is checked. On a miss,
     * the category file is parsed into the shared map. The whole map is returned either way,
     * unchanged if the file is absent.
     */
    public HashMap<String, ArrayList<ClassifiedAd>> parseClassifiedAds(String s) {
        Boolean is_cache_valid = false;
        if(s.equals("GlobalClassifiedAdsCategoryName")) {
            for (String key : _classified_ads_map.keySet()) {
                if (!_classified_ads_map.get(key).isEmpty()) {
                    is_cache_valid = true;
                    break;
                }
            }
        } else {
            ArrayList<ClassifiedAd> list = _classified_ads_map.get(s);
            if(list != null && !list.isEmpty()) {
                is_cache_valid = true;
            }
        }

        if(is_cache_valid) {
        	return _classified_ads_map;
        }

        String file = fileStructure.ClassifiedAdsFile(s);
        if(FileHelpers.exists(file)) {
            ClassifiedAdsParser classified_ads_parser = new ClassifiedAdsParser();
            classified_ads_parser.ParseFile(file, _classified_ads_map);
        }

        return _classified_ads_map;
    }


    /**
     * Going through getIssue parses the manifest if needed. Pages are then scanned linearly; null
     * is returned for a null key, an unknown issue or no matching page.
     */
    public SPage getPage(PageKey pageKey) {
        if(pageKey == null)
            return null;
        SIssue issue = getIssue(pageKey.getIssueKey());
        if(issue != null) {
            for (SPage page : issue.pages) {
                if(pageKey.equals(page.getPageKey())) {
                    return page;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as getPage, with the current stack logged at debug level at each step.
     */
    public SPage getPageTrace(PageKey pageKey) {
        if(pageKey == null) {
            // The (Object[]) cast spreads the frames as varargs, so only the first frame fills the
            // single placeholder.
            logger.debug("getPageTrace() page key is null: {}", (Object[])Thread.currentThread().getStackTrace());
            return null;
        }
        SIssue issue = getIssue(pageKey.getIssueKey());

        if(issue == null) {
            logger.debug("getPageTrace() issue is null: {}", (Object[])Thread.currentThread().getStackTrace());
        }

        if(issue != null) {
            // The stack array is cast to Object so it fills the second placeholder as one argument
            // next to the page count.
            logger.debug("getPageTrace() issue.pages.size()={}: {}", issue.pages.size(), (Object)Thread.currentThread().getStackTrace());
        }

        if(issue != null) {
            for (SPage page : issue.pages) {
                if(pageKey.equals(page.getPageKey())) {
                    return page;
                }
            }
        }

        logger.debug("getPageTrace() return null: {}", (Object[])Thread.currentThread().getStackTrace());

        return null;
    }

    /**
     * Finds the page, then compares each hotspot id with hotspotId; each hotspot id must be
     * non-null, since equals is called on it.
     */
    public Container getHotSpot(PageKey pageKey, String hotspotId) {
        if(pageKey == null)
            return null;
        SIssue issue = getIssue(pageKey.getIssueKey());
        if(issue != null) {
            for (SPage page : issue.pages) {
                if(pageKey.equals(page.getPageKey())) {
                    for(int i = 0; i < page.hotSpots.size(); ++i) {
                        Container hotSpot = page.hotSpots.get(i);
                        if(hotSpot.id.equals(hotspotId)) {
                            return hotSpot;
                        }
                    }
                }
            }
        }
        return null;
    }

    public SIssue getIssue(IssueKey issueKey) {
        return getIssue(issueKey, false);
    }

    /**
     * Passing withoutLoad as true reads the preview URL without parsing the issue manifest.
     */
    public String getIssuePreviewUrl(IssueKey issueKey) {
        SIssue issue = getIssue(issueKey, true);
        if(issue != null)
            return issue.previewUrl;
        return null;
    }

    /**
     * An empty page list is the "not loaded" marker, so an issue whose manifest yields no pages is
     * parsed again on each call. Parsing uses the current spread mode setting and mutates the
     * shared SIssue.
     */
    public SIssue getIssue(IssueKey issueKey, boolean withoutLoad) {
        long start = System.currentTimeMillis();
        SIssue issue = issues.get(issueKey);
        if (withoutLoad) return issue;
        if (issue != null && issue.pages.isEmpty()) {
            ManifestParser.parseFile(context, issue, PROPERTY.SPREAD_MODE.get(context));
            logger.trace("ParseIssue time: {} ms", System.currentTimeMillis() - start);
        }
        return issue;
    }

    /**
     * Returns null when publications are disabled. Among issues flagged as default, it keeps the
     * greatest key by compareTo; with none flagged it returns null.
     */
    public IssueKey getDefaultIssueKey() {
        if (PROPERTY.DISABLE_PUBLICATIONS.isSet(context))
            return null;

        IssueKey defaultIssueKey = null;
        for (SIssue issue : issues.values()) {
            if (issue.isDefault) {
                if (defaultIssueKey == null || defaultIssueKey.compareTo(issue.getIssueKey()) < 0) {
                    defaultIssueKey = issue.getIssueKey();
                }
            }
        }
        return defaultIssueKey;
    }

    public IssueKey getFirstIssueKey() {
        // Reading the volatile field once keeps the whole method on one snapshot even if a reload
        // swaps it meanwhile.
        Map<String, List<IssueKey>> localPublications = publications;
        if(localPublications.isEmpty()) {
            return null;
        }
        List<IssueKey> all = new ArrayList<IssueKey>();
        for (Map.Entry<String, List<IssueKey>> entry : localPublications.entrySet()) {
            all.addAll(entry.getValue());
        }
        if (all.size() == 0)
            return null;
        // Sorting in descending order puts the greatest key first.
        Collections.sort(all, Collections.<IssueKey>reverseOrder());
        return all.get(0);
    }

    /**
     * FREE_DAYS is matched digit by digit. DAY_OF_WEEK minus one gives Sunday 0 through Saturday
     * 6. Keys are walked newest first, so with "06" and issues on a Wednesday (3) followed by an
     * older Saturday (6), the Wednesday is skipped and the Saturday returned. Dates use the
     * default calendar and time zone.
     */
    public IssueKey getLatestFreeIssueKey() {
        String freeDaysString = PROPERTY.FREE_DAYS.get(context);
        if (TextUtils.isEmpty(freeDaysString))
            return null;

        Set<IssueKey> issueKeys = issues.keySet();
        List<IssueKey> issueKeysList = new ArrayList<IssueKey>(issueKeys);
        Collections.sort(issueKeysList, Collections.<IssueKey>reverseOrder());
        for (IssueKey issueKey : issueKeysList) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(issueKey.getIssDate());
            int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
            logger.debug("getLatestFreeIssue cal " + issueKey.getIssDate() + " dow " + dow);
            if (freeDaysString.contains(String.valueOf(dow)))
                return issueKey;
        }
        return null;
    }

    /**
     * Linear scan for the greatest key; null when there are no issues.
     */
    public IssueKey getLatestIssueKey() {
        IssueKey latest = null;
        for (IssueKey issueKey : issues.keySet()) {
            if (latest == null || latest.compareTo(issueKey) < 0) {
                latest = issueKey;
            }
        }
        return latest;
    }

    public CustomLink GetCustomLink()
    {
        return customLink;
    }

    /**
     * Returns null when no entry matches all three parts.
     */
    public Modified getModified(String pub, String iss, String modKey) {
        return modifieds.get(new Modified.Key(pub, iss, modKey));
    }
    /**
     * Years come from issue dates in the default calendar; an unknown publication gives an empty
     * set.
     */
    public Set<Integer> getAvailableYears(String pubName) {
        Set<Integer> years = new HashSet<Integer>();
        Calendar cal = GregorianCalendar.getInstance();
        List<IssueKey> list = this.publications.get(pubName);
        if(list != null) {
            for(IssueKey k : list) {
                cal.setTime(k.getIssDate());
                years.add(cal.get(Calendar.YEAR));
            }
        }
        return years;
    }

    public Set<Integer> getAvailableYears() {
        Set<Integer> years = new HashSet<Integer>();
        Calendar cal = GregorianCalendar.getInstance();
        for(IssueKey k : this.issues.keySet()) {
            cal.setTime(k.getIssDate());
            years.add(cal.get(Calendar.YEAR));
        }
        return years;
    }
    /**
     * Months are Calendar.MONTH values, zero-based: January is 0 and December 11.
     */
    public Set<Integer> getAvailableMonths(String pubName, int year) {
        Set<Integer> months = new HashSet<Integer>();
        Calendar cal = GregorianCalendar.getInstance();
        List<IssueKey> list = this.publications.get(pubName);
        if(list != null) {
            for(IssueKey k : list) {
                cal.setTime(k.getIssDate());
                if(cal.get(Calendar.YEAR) == year) {
                    if(months.contains(cal.get(Calendar.MONTH)) == false ) {
                        months.add(cal.get(Calendar.MONTH));
                    }
                }
            }
        }
        return months;
    }

    /**
     * Same as the per-publication overload, but across every loaded issue.
     */
    public Set<Integer> getAvailableMonths(int year) {
        Set<Integer> months = new HashSet<Integer>();
        Calendar cal = GregorianCalendar.getInstance();
        for(IssueKey k : this.issues.keySet()) {
            cal.setTime(k.getIssDate());
            if(cal.get(Calendar.YEAR) == year) {
                if(months.contains(cal.get(Calendar.MONTH)) == false ) {
                    months.add(cal.get(Calendar.MONTH));
                }
            }
        }
        return months;
    }

    /**
     * The local maps shadow the fields, which is why the assignments at the end use this.
     * Everything is built locally and published only once complete. Each file in the RSS folder
     * fills issues and modifieds, then parseDirectory adds further issues, without modifieds.
     */
    public void loadOfflinePublicationsData() {
        Map<IssueKey, SIssue> issues = new HashMap<IssueKey, SIssue>();
        Map<Modified.Key, Modified> modifieds = new HashMap<Modified.Key, Modified>();

        String rssDir = fileStructure.rssFolder();
        for (String rssFile : FileHelpers.contentsNotJournal(rssDir)) {
            RSSParser.parseFile(rssDir + "/" + rssFile, issues, modifieds);
        }

        RSSParser.parseDirectory(fileStructure, issues);

        Map<String, List<IssueKey>> publications = new HashMap<String, List<IssueKey>>();

        for (IssueKey key : issues.keySet()) {
            List<IssueKey> keys = publications.get(key.getPubName());

            if (keys == null) {
                keys = new ArrayList<IssueKey>();
                publications.put(key.getPubName(), keys);
            }
            keys.add(key);
        }

        // Inner lists are wrapped too, so callers of getPublicationIssueKeys cannot change the
        // catalogue.
        Map<String, List<IssueKey>> unmodifiablePublications = new HashMap<String, List<IssueKey>>(publications.size());
        for(String name : publications.keySet()) {
            unmodifiablePublications.put(name, Collections.unmodifiableList(publications.get(name)));
        }

        this.publications = Collections.unmodifiableMap(unmodifiablePublications);
        this.issues = Collections.unmodifiableMap(issues);
        this.modifieds = Collections.unmodifiableMap(modifieds);
    }


    public ArrayList<SBreakingNews> GetBreakingNews()
    {
        return _breaking_news;
    }

    /**
     * Empties the list and deletes the folder first. The folder is recreated only when the news
     * file exists, so without that file the list stays empty and the folder is gone.
     */
    void LoadOfflineBreakingNewsData()
    {
        _breaking_news.clear();

        // Prepare folder
        FileHelpers.delete(fileStructure.BreakingNewsFolder());

        String file = fileStructure.BreakingNewsFile();

        if(FileHelpers.exists(file))
        {
            FileHelpers.createDirectories(fileStructure.BreakingNewsFolder());

            BreakingNewsParser.parseFile(fileStructure.BreakingNewsFile(), _breaking_news, fileStructure.BreakingNewsFolder());
        }
    }

    /**
     * Fields are reset to empty strings so values from an earlier load do not survive. path stays
     * empty unless the custom link file exists.
     */
    void loadOfflineCustomLinkData() {
        CustomLink customLink = GetCustomLink();
        customLink.name="";
        customLink.url="";
        customLink.path="";

        String customLinkTypeFile = fileStructure.CustomLinkManifestFile();

        if(FileHelpers.exists(customLinkTypeFile))
        {
            CustomLinkManifestParser customLinkManifestParser = new CustomLinkManifestParser();
            customLinkManifestParser.ParseFile(fileStructure.CustomLinkManifestFile(), customLink);
            if(FileHelpers.exists(fileStructure.CustomLinkFile()))
            {
                customLink.path = fileStructure.CustomLinkFile();
            }
        }
    }

    /*********************************
        ftsSearch
    ******************************/
    private Hashtable<IssueKey, SQLiteDatabase> ftsDBCache = new Hashtable<IssueKey, SQLiteDatabase>();
    /**
     * Returns null when the issue has no FTS database file. The existence check comes before the
     * cache lookup, so a cached handle is not returned once its file is gone. Opened handles are
     * read-only and cached per issue until ftsCloseAllDb.
     */
    private SQLiteDatabase ftsOpenDb(IssueKey issueKey) {
        String path = fileStructure.issueFtsDbFile(issueKey);
        logger.debug("fts db path " + path);
        if(FileHelpers.exists(path) == false) {
            logger.debug("fts db does not exist");
            return null;
        }

        // check cache to see if db was already opened
        SQLiteDatabase cacheEntry = ftsDBCache.get(issueKey);
        if(cacheEntry != null){
            return cacheEntry;
        }

        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY
                | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        ftsDBCache.put(issueKey, db);
        return db;
    }

    /**
     * Closes every cached handle and empties the cache; later searches reopen databases on demand.
     */
    public void ftsCloseAllDb() {
        for(SQLiteDatabase db : ftsDBCache.values()){
            db.close();
        }
        ftsDBCache.clear();
        logger.debug("closed all db");
    }
    /**
     * Returns null when the key lacks a publication or date, or when the manifest or FTS database
     * is missing. The keyword is bound as the MATCH expression. Each row becomes an item with a
     * page key and story id. Items are then enriched from their hotspots.
     */
    public List<StorySearchResult.Item> ftsSearchStory(String keyword, IssueKey key) {
        long start = System.currentTimeMillis();
        if(key.getPubName() == null || key.getIssDate() == null) {
            return null;
        }

        if(FileHelpers.exists(fileStructure.issueManifestFile(key)) == false) {
            return null;
        }

        SQLiteDatabase db = ftsOpenDb(key);
        if(db == null) {
            return null;
        }

        Cursor cursor = db.rawQuery("SELECT section_name, page_number, id FROM Story " +
                        "WHERE content MATCH :content",
                new String[] { keyword });
        List<StorySearchResult.Item> result = new ArrayList<StorySearchResult.Item>();
        // On an empty cursor isAfterLast is already true, so the loop is skipped and an empty list
        // results.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            StorySearchResult.Item  item = new StorySearchResult.Item();
            item.pageKey = new PageKey(key, cursor.getString(0), cursor.getInt(1));
            item.id = cursor.getString(2);
            result.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        // Ensures pages are parsed before the timed enrichment loop below.
        getIssue(key); // load the issue if not already loaded

        long startParsing = System.currentTimeMillis();
        Iterator<StorySearchResult.Item> i = result.iterator();
        while(i.hasNext()) {
            StorySearchResult.Item item = i.next();
            Container hotspot = getHotSpot(item.pageKey, item.id);
            // Hits whose hotspot is not found stay in the result without file name or title.
            if(hotspot == null) {
                continue;
            }
            item.hotSpotFileName = hotspot.url;
            if(item.hotSpotFileName == null) {
                i.remove();
                continue;
            }
            if(FileHelpers.exists(item.hotSpotFileName) == false) {
                i.remove();
                continue;
            }
            // HTML is parsed only when both fields are null; the results are stored on the shared
            // hotspot, so later searches reuse them.
            if(hotspot.firstParagraph == null && hotspot.title == null) {
                String content = FileHelpers.readUtf8(item.hotSpotFileName);
                HtmlParser.parse(content, hotspot);
            }
            item.hotSpotTitle = hotspot.title;
            item.hotSpotFirstParagraph = hotspot.firstParagraph;
        }

        logger.debug("search parsing time " + (System.currentTimeMillis() - startParsing));
        logger.debug("search time " + (System.currentTimeMillis() - start));

        return result;
    }


}
