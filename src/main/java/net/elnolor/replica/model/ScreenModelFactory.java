/*
 * Builds ScreenModel layouts for an issue by turning its pages, HTML inserts and interstitial ads
 * into numbered screens, and keeps the last issue's models in a one-entry cache. getInstance
 * chooses landscape only when the display is wider than tall and the issue is in spread mode. For
 * spread issues it builds both the one-page and the two-page layouts over one shared
 * InterstitialModel2 and caches both. Each layout comes from a fresh Builder whose maps become the
 * ScreenModel's maps, and the model is then registered with the interstitial model for its
 * orientation.
 */
package net.elnolor.replica.model;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.elnolor.replica.FileStructure;
import net.elnolor.utils.FileHelpers;

public class ScreenModelFactory {
	private final static boolean debug = false;
	
	private Cache cache = new Cache(); 

	public ScreenModel getInstance(Context context, SIssue issue) {
		
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		// A non-spread issue always ends up with landscapeMode false, so it is laid out one page
		// per screen.
		boolean landscapeMode = metrics.heightPixels < metrics.widthPixels;
		landscapeMode = landscapeMode && issue.spreadMode;
		
		// On a cache hit nothing is built. For non-spread issues landscapeMode is false here, so
		// the empty two-page slot is never returned.
		if( cache.contains(issue.getIssueKey()) )
		{
			return cache.get(landscapeMode);
		}
		
		// Drops the previous issue's models, so only one issue is cached at a time.
		cache.clear();
		
		// model for all screen filling
		InterstitialModel2 interstitialModel2 = 
				InterstitialModel2.create(issue.ads, issue.pages.size(), InterstitialModel2.Type.Page);

		ScreenModel fillModel = getInstance(context, issue, interstitialModel2, landscapeMode);
		
		if( issue.spreadMode )
		{
			// Reuses fillModel for the current orientation and builds only the other one; both
			// share interstitialModel2.
			ScreenModel everyPageOnScreen = 
					!landscapeMode ? fillModel : getInstance(context, issue, interstitialModel2, false);
			ScreenModel twoPageOnScreen = 
					landscapeMode ? fillModel : getInstance(context, issue, interstitialModel2, true);
			cache.set(everyPageOnScreen, twoPageOnScreen, issue.getIssueKey());
		}
		else
		{
			cache.set(fillModel, null, issue.getIssueKey());
		}
		
		return fillModel;
	}
	
	/**
	 * Order matters: inserts are indexed first, and the interstitial model must be set before
	 * buildModel calls addInterstitialAd.
	 */
	public ScreenModel getInstance(Context context, SIssue issue, InterstitialModel2 interstitialModel2, boolean landscapeMode) {
		Builder builder = new Builder(issue, context);
		builder.initHtmlInsert();
		builder.setInterstitialModel2( interstitialModel2 );
		builder.buildModel(landscapeMode);
		ScreenModel res = new ScreenModel(
				builder.getNumberToScreen(), 
				builder.getEntityIdToScreen(),
				builder.getScreenToPage(),
				interstitialModel2);
		interstitialModel2.set(res, landscapeMode);
		return res;
	}
	
	/**
	 * A single-slot cache keyed by issue; contains needs a non-null key and is false after clear.
	 */
	private static class Cache {
		private IssueKey issueKey;
		private ScreenModel onePageOnScreen;
		private ScreenModel twoPageOnScreen;
		private InterstitialModel2 interstitialModel;
		
		public boolean contains(IssueKey key) {
			return key.equals(issueKey);
		}
		
		public ScreenModel get(boolean landscapeMode) { 
			return landscapeMode ? twoPageOnScreen : onePageOnScreen;
		}
		
		public void clear() {
			issueKey = null;
			onePageOnScreen = null;
			twoPageOnScreen = null;
			interstitialModel = null;
		}
		
		public void set(
				ScreenModel onePageOnScreen,
				ScreenModel twoPageOnScreen,
				IssueKey issueKey) {
			this.issueKey = issueKey;
			this.onePageOnScreen = onePageOnScreen;
			this.twoPageOnScreen = twoPageOnScreen;
			this.interstitialModel = this.interstitialModel;
		}
	}
	
	
	/**
	 * Screens are only appended, and each new screen's number is the current size of
	 * numberToScreen, so numbers run 0, 1, 2 without gaps and screenToPage uses the same numbers.
	 * index gives every added entity a layout-wide order, while pageIndex counts pages for their
	 * 1-based sequential numbers.
	 */
	private static class Builder {
		private SIssue issue;
		private Context context;
		private int index = 0;
		private int pageIndex = 0;
		private Map<Integer, Screen> numberToScreen = new TreeMap<Integer, Screen>();
		private Map<String, Integer> entityIdToScreen = new TreeMap<String, Integer>();
		private Map<Integer, List<SPage> > screenToPage = new TreeMap<Integer, List<SPage> >();
		
		private InterstitialModel2 interstitialModel2;
		
		private Map<PageKey, SHtmlInsert> insertsWithPageNumber = new HashMap<PageKey, SHtmlInsert>();
		private Map<KeyWithPageDesc, SHtmlInsert> insertsWithPageDesc = new HashMap<KeyWithPageDesc, SHtmlInsert>();
		private String htmlInsertsFolder;

		public Builder(SIssue issue, Context context) {
			this.issue = issue;
			this.context = context;
		}

		/**
		 * Insert page values that parse as integers are keyed by issue, section and page number.
		 * Any other value is keyed by section and the raw text, which getHtmlInsert compares with
		 * a page's desc.
		 */
		private void initHtmlInsert() 
		{
			// html inserts init
			for( SHtmlInsert iPage : issue.htmlInserts )
			{
				try {
					PageKey pageKey = new PageKey(
							issue.getIssueKey(),
							iPage.section, 
							Integer.parseInt(iPage.page));
					insertsWithPageNumber.put(pageKey, iPage);
				}
				catch(NumberFormatException e)
				{
					KeyWithPageDesc keyWithPageDesc = 
							new KeyWithPageDesc(iPage.section, iPage.page); 
					insertsWithPageDesc.put(keyWithPageDesc, iPage);
				}
			}
			htmlInsertsFolder = FileStructure.getInstance(context).getHtmlInsertsFolder(issue.getIssueKey());
		}
		
		private void setInterstitialModel2(InterstitialModel2 interstitialModel2) {
			this.interstitialModel2 = interstitialModel2;
		}
		
		
		/**
		 * Landscape keeps page 0 alone on the first screen, then pairs pages 1+2, 3+4 and so on,
		 * and gives a leftover last page its own screen. Trace with 4 pages: i=0 adds page 0; i=1
		 * holds page 1 and continues; i=2 adds 1+2; i=3 holds page 3 and, since it is last, adds
		 * it alone.
		 */
		private void buildModel(boolean landscapeMode) {
			int endIndex = issue.pages.size();
			if( landscapeMode ) {
				SPage firstPage = null;
				for( int i = 0; i < endIndex; i++)
				{
					SPage secondPage = null;
					if( i == 0 )
					{
						firstPage = issue.pages.get(i);
					}
					else
					{
						if( firstPage == null )
						{
							firstPage = issue.pages.get(i);
							// Holds the left page of a pair until the next iteration supplies its
							// partner, unless this is the last page.
							if( i + 1 != endIndex )
							{
								continue;
							}
						}
						else
						{
							secondPage = issue.pages.get(i);
						}
					}
					addHtmlInsertBefore(firstPage);
					add(firstPage, secondPage);
					// Before-inserts attach to a screen's left page and after-inserts to its right
					// page, so inserts fall between screens and never split a pair.
					addHtmlInsertAfter( secondPage != null ? secondPage : firstPage);
					firstPage = secondPage != null ? secondPage : firstPage;
					// The ad slot is checked with the 1-based number of the last page on the
					// screen, for example 3 for the pair of pages 1 and 2.
					addInterstitialAd( firstPage, i + 1);
					firstPage = null;
				}
			}
			else if( issue.spreadMode ) {
				for( int i = 0; i < endIndex; i++) {
					SPage p = issue.pages.get(i);
					// Each page gets its own screen, but before-inserts go only ahead of page 0
					// and odd pages, and after-inserts and ad checks only after page 0 and even
					// pages. For each pair such as 1+2, the extras land where the landscape layout
					// puts them.
					if( i == 0 || i % 2 != 0 ) {
						addHtmlInsertBefore(p);
					}
					add(p, null);
					if( i == 0 || i % 2 == 0 ){
						addHtmlInsertAfter(p);
						addInterstitialAd(p, i + 1);
					}
				}
			} else {
				for( int i = 0; i < endIndex; i++) {
					SPage p = issue.pages.get(i);
					addHtmlInsertBefore(p);
					add(p, null);
					addHtmlInsertAfter(p);
					addInterstitialAd(p, i + 1);
				}
			}
		}

		/**
		 * i is a 1-based page position. When the interstitial model reports an ad there, the next
		 * ad becomes its own screen, with an id derived from the page.
		 */
		private void addInterstitialAd(SPage page, int i) {
			if( interstitialModel2.hasAd(i) )
			{
				SInterstitialAds.Ad ad = interstitialModel2.nextAd();
				Entity entity = new Entity(Entity.createInterstitialAdId(page), "interstitialAds", null);
				entity.path = ad.path;
				entity.chunk = ad.chunk;
				add(entity);
			}
		}

		private void addHtmlInsertBefore( SPage iPage )
		{
			SHtmlInsert htmlInsert = getHtmlInsert(iPage);
			if( htmlInsert != null && "before".equals(htmlInsert.position) )
			{
				addHtmlInsert(Entity.createHtmlInsertId(iPage, "before"), iPage, htmlInsert);
				// Removing the insert after use means it is placed at most once, even if a later
				// page produces the same key.
				removeHtmlInsert(iPage);
			}
		}
		
		private void addHtmlInsertAfter( SPage iPage )
		{
			SHtmlInsert htmlInsert = getHtmlInsert(iPage);
			if( htmlInsert != null && "after".equals(htmlInsert.position) )
			{
				addHtmlInsert(Entity.createHtmlInsertId(iPage, "after"), iPage, htmlInsert);
				removeHtmlInsert(iPage);
			}
		}
		
		private void addHtmlInsert(String entityId, SPage iPage, SHtmlInsert htmlInsert )
		{
			// The preview path is set only when the insert names a preview and that file exists.
			// File names are appended directly to the folder path.
			Entity entity = new Entity(entityId, "htmlInsert", htmlInsert.getContentType());
			entity.path = htmlInsertsFolder + htmlInsert.file;
			entity.chunk = htmlInsert.chunk;
			if( htmlInsert.preview.length() > 0 )
			{
				String previewFile = htmlInsertsFolder + htmlInsert.preview;
				if( FileHelpers.exists(previewFile) )
				{
					entity.previewPath = previewFile;
				}
			}
			entity.setAttr("section", htmlInsert.section);
			entity.setAttr("file", htmlInsert.file);
			add(entity);
		}
		
		private SHtmlInsert getHtmlInsert( SPage iPage )
		{
			// A page-number match takes priority; the section-and-desc key is tried only when it
			// fails.
			SHtmlInsert htmlInsert = insertsWithPageNumber.get(iPage.getPageKey());
			if( htmlInsert == null )
			{
				htmlInsert = insertsWithPageDesc.get(new KeyWithPageDesc(iPage.getPageKey().getSectionName(), iPage.desc));
			}
			return htmlInsert;
		}
		
		private void removeHtmlInsert( SPage iPage )
		{
			SHtmlInsert htmlInsert = insertsWithPageNumber.remove(iPage.getPageKey());
			if( htmlInsert == null )
			{
				insertsWithPageDesc.remove(new KeyWithPageDesc(iPage.getPageKey().getSectionName(), iPage.desc));
			}
		}
		
		private void add(SPage page, SPage rightPage) {
			Entity e0 = new Entity(page.id, "page", null);
			e0.path = page.filePath;
			e0.chunk = page.chunk;
			
			// Read before add(e0) appends, so the page list is stored under the number the new
			// screen receives.
			int screenNumber = numberToScreen.size();
			if( rightPage == null )
			{
				e0.setAttr("sequential_number", String.valueOf(pageIndex + 1));
				e0.setAttr("ATTR_SITE_SECTION", page.getSectionName(false));
				e0.setAttr("ATTR_TOPIC_NAME", page.getTopicName());
				List<SPage> list = Arrays.asList(page);
				screenToPage.put(screenNumber, list);
				pageIndex++;
				add(e0);
			}
			else
			{
				e0.setAttr("sequential_number", String.valueOf(pageIndex + 1));
				e0.setAttr("ATTR_SITE_SECTION", page.getSectionName(false));
				e0.setAttr("ATTR_TOPIC_NAME", page.getTopicName());
				
				// The right page continues the running count, so a pair gets sequential numbers
				// n+1 and n+2.
				Entity e1 = new Entity(rightPage.id, "page", null);
				e1.path = rightPage.filePath;
				e1.setAttr("sequential_number", String.valueOf(pageIndex + 2));
				e1.setAttr("ATTR_SITE_SECTION", rightPage.getSectionName(false));
				e1.setAttr("ATTR_TOPIC_NAME", rightPage.getTopicName());
				e1.chunk = rightPage.chunk;
				
				List<SPage> list = Arrays.asList(page, rightPage);
				screenToPage.put(screenNumber, list);
				
				pageIndex += 2;
				add(e0, e1);
			}
		}
		
		private void add(Entity entity) {
			if(entity == null)
			{
				return;
			}
			int screenNumber = numberToScreen.size();
			entity.index = index++;
			Screen screen = new SimpleScreen(screenNumber, entity);
			entityIdToScreen.put(entity.id, screenNumber);
			numberToScreen.put(screenNumber, screen);
		}
		
		/**
		 * Both ids map to one screen number; if either entity is null nothing is added.
		 */
		private void add(Entity left, Entity right) {
			if(left == null || right == null)
			{
				return;
			}
			int screenNumber = numberToScreen.size();
			left.index = index++;
			right.index = index++;
			Screen screen = new SimpleScreen(screenNumber, left, right);
			entityIdToScreen.put(left.id, screenNumber);
			entityIdToScreen.put(right.id, screenNumber);
			numberToScreen.put(screenNumber, screen);
		}

		public Map<Integer, Screen> getNumberToScreen() {
			return numberToScreen;
		}

		public Map<String, Integer> getEntityIdToScreen() {
			return entityIdToScreen;
		}
		
		public Map<Integer, List<SPage> > getScreenToPage() {
			return screenToPage;
		}
		
		private static void print(Map<Integer, Screen> map) {
			for (Map.Entry<Integer, Screen> e : map.entrySet()) {
				Screen value = e.getValue();
				Log.d("msp.ScreenModel", "key " + e.getKey());
				Log.d("msp.ScreenModel", "values " + value.getAll());
			}
		}
		
		/**
		 * Lookup key for inserts matched by section and text. equals and hashCode use both fields,
		 * so neither may be null.
		 */
		static class KeyWithPageDesc {
			public String pageDesc;
			public String section;
			
			KeyWithPageDesc(String section, String pageDesc) {
				this.pageDesc = pageDesc;
				this.section = section;
			}
			
			@Override
			public boolean equals(Object o) {
				if( this == o )
				{
					return true;
				}
				if( !(o instanceof KeyWithPageDesc) )
				{
					return false;
				}
				
				KeyWithPageDesc r = (KeyWithPageDesc)o;
				if( !pageDesc.equals(r.pageDesc) )
				{
					return false;
				}
				if( !section.equals(r.section) )
				{
					return false;
				}
				
				return true;
			}
			
			@Override
			public int hashCode() {
				return section.hashCode()*31 + pageDesc.hashCode();
			}
		}

	}

}
