/*
 * Shows an issue's stories as swipeable web pages in a ViewPager, built either from a story id
 * passed in the launch extras or from a saved search result. onCreate reads the issue key and mode
 * from saved state or intent extras, builds a StoryCursor, wires the action bar and the
 * HtmlStoryPagerAdapter, then requests each distinct story stylesheet through RSSManager.
 * HandlerImpl takes the download results, stamps the XSL path and blocks XML onto matching cursor
 * items and makes the adapter rebuild its pages. WebViewClientImpl intercepts links from those
 * pages to jump between stories, open galleries and start video screens, while the font size index
 * is shared by the preferences, the size button and every loaded page.
 */
package net.elnolor.ui.story;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.ReplaceableIconManager;
import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.StorySearchResult;
import net.elnolor.replica.model.StyleSheetKey;
import net.elnolor.ui.AbstractActivity;
import net.elnolor.ui.ActivityGallery;
import net.elnolor.ui.ActivityMain;
import net.elnolor.ui.ActivitySearch;
import net.elnolor.ui.ActivityWebAbout;
import net.elnolor.ui.ActivityWebViewVideo;
import net.elnolor.ui.DefaultWebViewClient;
import net.elnolor.ui.R;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;
import net.elnolor.utils.SCHEME;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityHtmlStory extends AbstractActivity {
	public final static String					PARAM_STORY_ID	= "PARAM_STORY_ID";
	public final static String					PARAM_ANCHOR	= "PARAM_ANCHOR";

	public static final String					FONT_SIZE_INDEX	= "FONT_SIZE_INDEX";
	/**
	 * Default step of the 1..3 font size cycle, used when nothing has been stored in the
	 * preferences yet.
	 */
	public static final int						DEFAULT_FONT_SIZE_INDEX				= 2;

	private ViewPager							pager;
	private int									fontSizeIndex;

	private boolean		bSearch	= false;
	private IssueKey							issueKey;
	private StorySearchResult					searchStoryItems = null;
	private FileStructure						structure;
	private RSSManager							rssManager;
	private PublicationManager							publicationManager;
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that builds
	 * the activity; stylesheet download results are delivered through it.
	 */
	private Handler								handler			= new HandlerImpl();
	private Logger								logger			= LoggerFactory.getLogger(S.log.activityHtmlStory);

	private HtmlStoryPagerAdapter				storyPagerAdapter;
	private ReplaceableIconManager				iconCache;
	private StoryCursor							storyCursor;
	private StatisticsManager					statMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story);
		rssManager = RSSManager.getInstance(getApplicationContext());
		publicationManager = PublicationManager.getInstance(getApplicationContext());
		statMgr = StatisticsManager.getInstance(getApplicationContext());
		structure = FileStructure.getInstance(getApplicationContext());
		iconCache = ReplaceableIconManager.getInstance(getApplicationContext());

		// Saved state and launch extras use the same keys ("ISSUE_KEY", "SEARCH", PARAM_STORY_ID),
		// so one code path can read either bundle.
		if (savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();

		issueKey = savedInstanceState.getParcelable("ISSUE_KEY");
		bSearch = savedInstanceState.getBoolean("SEARCH");
		if (bSearch){
			// In search mode the result list is rebuilt from the entries that
			// StorySearchResult.saveToBundle wrote, including the selection set by the search
			// start method.
			searchStoryItems = new StorySearchResult (savedInstanceState);
			storyCursor = StoryCursor.getInstanceForStory(this, searchStoryItems);
		}
		else {
			storyCursor = StoryCursor.getInstanceForStory(this, issueKey, savedInstanceState.getString(PARAM_STORY_ID),
					savedInstanceState.getString(PARAM_ANCHOR, null), savedInstanceState.<PageKey>getParcelable("PAGE_KEY"));
		}
		fontSizeIndex = getSharedPreferences("iReplica_prefs", MODE_PRIVATE).getInt(FONT_SIZE_INDEX, DEFAULT_FONT_SIZE_INDEX);
		// A stored value below 1 is raised to 1, the lowest step of the size button's cycle.
		if (fontSizeIndex < 1)
			fontSizeIndex = 1;

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		View actionBarLayout = getLayoutInflater().inflate(R.layout.story_html_actionbar, null);
		actionBar.setCustomView(actionBarLayout);

		// The issue date picks the logo: Sunday issues get the Sunday icon, every other weekday
		// the Monday to Saturday one; if the icon is missing, the layout's own image stays.
		Calendar cal = Calendar.getInstance();
		cal.setTime(issueKey.getIssDate());
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			Bitmap icon = iconCache.getIconBitmap(this, ReplaceableIconManager.ICON.STORY2LOGO_SUN);
			if (icon != null)
				((ImageView) actionBarLayout.findViewById(R.id.imageLogo)).setImageBitmap(icon);
		}
		else {//mon - sat
			Bitmap icon = iconCache.getIconBitmap(this, ReplaceableIconManager.ICON.STORY2LOGO_MON_SAT);
			if (icon != null)
				((ImageView) actionBarLayout.findViewById(R.id.imageLogo)).setImageBitmap(icon);
		}

		ImageButton buttSearch = (ImageButton) actionBarLayout.findViewById(R.id.imageButtonSearch);
		buttSearch.setImageBitmap(iconCache.getIconBitmap(this, ReplaceableIconManager.ICON.SEARCH));
		buttSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivitySearch.start(ActivityHtmlStory.this, issueKey);
			}
		});

		ImageButton buttHelp = (ImageButton) actionBarLayout.findViewById(R.id.imageButtonHelp);
		buttHelp.setImageBitmap(iconCache.getIconBitmap(this, ReplaceableIconManager.ICON.HELP));
		buttHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityWebAbout.start(ActivityHtmlStory.this, "story");
			}
		});

		ImageButton buttTextSize = (ImageButton) actionBarLayout.findViewById(R.id.imageButtonTextSize);
		buttTextSize.setImageBitmap(iconCache.getFontSizeIconBitmap(this, fontSizeIndex));
		buttTextSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cycle the font size index through 1..3
				fontSizeIndex = fontSizeIndex == 3 ? 1 : ++fontSizeIndex;
				// commit() writes synchronously, so an activity created right afterwards reads the
				// new index in onCreate.
				getSharedPreferences("iReplica_prefs", MODE_PRIVATE).edit().putInt(FONT_SIZE_INDEX,
						fontSizeIndex).commit();
				((ImageButton) v).setImageBitmap(iconCache.getFontSizeIconBitmap(ActivityHtmlStory.this,
						fontSizeIndex));

				// Only pages currently attached to the pager are resized here; pages created later
				// get the current size from onPageFinished.
				for (int i = 0; i < pager.getChildCount(); ++i) {
					WebView webView = (WebView) pager.getChildAt(i).findViewById(R.id.idWebBody);
					if (webView != null)
						webView.loadUrl(String.format("javascript:setTextSizeAdjust(%d)", fontSizeIndex));
				}
			}
		});

		pager = (ViewPager) findViewById(R.id.stories);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// nudge the pager by one pixel once scrolling has settled
					pager.scrollBy(1, 0);
				}
			}
		});

		storyPagerAdapter = new HtmlStoryPagerAdapter(this, storyCursor);
		pager.setAdapter(storyPagerAdapter);
		// Opens on the entity the cursor marked as current, for example the requested story id or
		// the selected search hit.
		pager.setCurrentItem(storyCursor.getCurrentEntityIndex());
		// Downloads are requested after the adapter exists, because HandlerImpl calls
		// storyPagerAdapter.notifyDataSetChanged when a stylesheet arrives.
		requestStyleShits(storyCursor);

		storyPagerAdapter.setEvent(new HtmlStoryPagerAdapter.HtmlStoryPagerAdapterEvent() {
			@Override
			public void onChangePosition(int newPosition) {
				// Each page change closes the statistic of the previous story before opening one
				// for the story now shown; a null entity opens nothing.
				closeStatistic();
				StoryCursorItem item = storyCursor.getEntity(newPosition);
				if (item != null)
					addStatistic(statMgr.openStory(item.pageKey, item.story));
			}
		});
	}

	/**
	 * Requests each distinct stylesheet once: three stories sharing key A and one with key B give
	 * two downloads. Only items of type "story" with a non-null key are considered.
	 */
	private void requestStyleShits(StoryCursor storyCursor) {
		Set<StyleSheetKey> excluded = new HashSet<StyleSheetKey>();
		for (int i = 0; i <= storyCursor.getNumberOfEntities() - 1; ++i) {
			StoryCursorItem item = storyCursor.getEntity(i);
			if (item.type.equals("story") && item.styleSheetKey != null
					&& !excluded.contains(item.styleSheetKey)) {
				rssManager.downloadStyleSheet(handler, item.styleSheetKey);
				excluded.add(item.styleSheetKey);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("ISSUE_KEY", issueKey);
		outState.putBoolean("SEARCH", bSearch);
		// The story id comes from the launching intent, not from the page shown now, so a
		// recreated activity starts again at the story it was opened for.
		outState.putString(PARAM_STORY_ID, getIntent().getStringExtra(PARAM_STORY_ID));
		if (searchStoryItems!=null)
			searchStoryItems.saveToBundle(outState);
	}

	/**
	 * Returns the page key of the story on screen to the caller, which started this screen with
	 * request code 2; without an entity the result carries no key.
	 */
	@Override
	public void onBackPressed() {
		Bundle bundle = new Bundle();
		StoryCursorItem item = storyCursor.getEntity(pager.getCurrentItem());
		if (item != null)
			bundle.putParcelable("PAGE_KEY", item.pageKey);
		setResult(RESULT_OK, new Intent().putExtras(bundle));
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this screen reopens the statistic for the visible story.
		StoryCursorItem item = storyCursor.getEntity(pager.getCurrentItem());
		if (item != null)
			addStatistic(statMgr.openStory(item.pageKey, item.story));
	}

	/**
	 * Inner class so it can read the pager, cursor and font size; each web view gets its own
	 * instance carrying the anchor it must jump to once.
	 */
	class WebViewClientImpl extends DefaultWebViewClient {
		private String anchor;

		WebViewClientImpl(String anchor) {
			super(false, null);
			this.anchor = anchor;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			logger.debug("URL " + url);
			Uri uri = Uri.parse(url);
			// Links are resolved against the pager's current item, not the web view that raised
			// them; with no item the link is swallowed by returning true.
			StoryCursorItem item = storyCursor.getEntity(pager.getCurrentItem());
			if (item == null)
				return true;
			PageKey pageKey = item.pageKey;
			SCHEME scheme = SCHEME.valueOfByUrl(url);

			// Only these four schemes are handled here; any other URL goes to the default client's
			// handling.
			switch (scheme) {
			case ADRENALIN:
				String actionStI = uri.getQueryParameter("action");
				if ("jumpToStory".equalsIgnoreCase(actionStI)) {
					// inside publication
					String storyId = uri.getQueryParameter("id");
					if (TextUtils.isEmpty(storyId))
						return true;

					// -1 means the story is not in the cursor; the pager then stays put, but the
					// focused page still loads the story file if its path is known.
					int position = storyCursor.getStoryPositionById(storyId);
					logger.debug("jumpToStory position " + position);

					String storyPath = publicationManager.getIssue(issueKey).getStoryPathById(storyId);
					logger.info("jumpToStory path "+storyPath);
					if (TextUtils.isEmpty(storyPath))
						return true;
					if (position != -1)
						pager.setCurrentItem(position, false);

					View pagerView = pager.getFocusedChild();
					if (pagerView == null)
						return true;
					WebView webView = (WebView) pagerView.findViewById(R.id.idWebBody);
					if (webView == null)
						return true;
					storyPath = "file://" + storyPath; 
					// The current URL is compared decoded, so a page already showing this story is
					// not reloaded.
					if (webView.getUrl() == null || !storyPath.equals(URLDecoder.decode(webView.getUrl())))
						webView.loadUrl(storyPath);

				} else if ("openGallery".equalsIgnoreCase(actionStI)) {
					String id = uri.getQueryParameter("id");
					// Without an id the gallery of the story being read is opened.
					if (TextUtils.isEmpty(id))
						id = item.story.id;
					logger.debug("openGallery id = " + id + " from the story " + item.story.id);
					ActivityGallery.startActivity(ActivityHtmlStory.this, pageKey, 0,
								item.story.getGallery(id), id, structure.storyFolder(pageKey.getIssueKey(), pageKey.getSectionName()) + File.separator);
				} 
				//openvideourl
				else if ("openvideourl".equalsIgnoreCase(actionStI)) {
					String vidUrl = uri.getQueryParameter("url");
					if (TextUtils.isEmpty(vidUrl)) {
						logger.warn("url is invalid {}", uri);
						return true;
					}
					ActivityWebViewVideo.startHttp(ActivityHtmlStory.this, pageKey, Uri.parse(vidUrl), item.id);
				} else {
					// Any other action opens ActivityMain with the whole URI only when both
					// publication and date are given; otherwise the link is just swallowed.
					String publication = uri.getQueryParameter("publication");
					String date = uri.getQueryParameter("date");
					if (publication != null && date != null) {
						Intent intent = new Intent(ActivityHtmlStory.this, ActivityMain.class);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(uri);
						startActivity(intent);
					}
				}
				return true;
			case YOUTUBE:
				ActivityWebViewVideo.startYouTube(ActivityHtmlStory.this, pageKey, uri, item.id);
				return true;
			case VIMEO:
				ActivityWebViewVideo.startVimeo(ActivityHtmlStory.this, pageKey, uri, item.id);
				return true;
			case BRIGHTCOVE:
				ActivityWebViewVideo.startBrightcove(ActivityHtmlStory.this, pageKey, uri, item.id);
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			logger.info("onPageFinished() " + url);
			// Reapplied on every finished load, so new pages and in-page navigation take the
			// current size through the page's own setTextSizeAdjust script function.
			view.loadUrl(String.format("javascript:setTextSizeAdjust(%d)", fontSizeIndex));
			// On API 15 and lower createWebView loads the file without the anchor, so the jump is
			// made by script here; clearing the anchor keeps later loads in this view from jumping
			// again.
			if (android.os.Build.VERSION.SDK_INT <= 15 && anchor != null) {
				logger.info("jumping to anchor " + anchor);
				view.loadUrl("javascript:document.location.hash='#"+anchor+"';");
				anchor = null;
			}
			super.onPageFinished(view, url);
		}
	};

	private class HandlerImpl extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// arg2 carries the HTTP status of the download; 200 and 304 (not modified, stored copy
			// still current) both mean the stylesheet on disk can be used.
			int result = msg.arg2;
			switch (msg.what) {
			case DownloaderMessage.DOWNLOAD_STYLESHEET: {
				if (result == HttpURLConnection.HTTP_OK || result == HttpURLConnection.HTTP_NOT_MODIFIED) {
					StyleSheetKey styleSheetKey = (StyleSheetKey) msg.obj;
					// Global stylesheets leave the cursor items and pages unchanged.
					if (!styleSheetKey.isGlobal()) {
						// Path from the story folder to the stylesheet folder, stored on every
						// item that uses this stylesheet.
						String xslRelativePath = FileHelpers.getRelativePath(
								new File(structure.storyFolder(styleSheetKey)),
								new File(structure.getStylesheetFolder(styleSheetKey)));
						TBlocksXml xml = TBlocksXml.create(ActivityHtmlStory.this,
								structure.getStylesheetFolder(styleSheetKey));
						for (int i = 0; i <= storyCursor.getNumberOfEntities() - 1; ++i) {
							StoryCursorItem item = storyCursor.getEntity(i);
							if (item.doesStyleSheetMatch(styleSheetKey)) {
								// A non-null xslRelativePath is what lets the adapter's createView
								// build a web view instead of the not-ready page.
								item.xslRelativePath = xslRelativePath;
								item.blocksXml = xml;
							}
						}
						// The adapter clears its position map here, so every page reports
						// POSITION_NONE and is recreated with the new stylesheet data.
						storyPagerAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
			default:
			}
		}
	}

	/**
	 * Opens a single story of an issue, optionally at an anchor; the page key of the story being
	 * read when the user goes back comes back as the activity result.
	 */
	public static void start(Activity activity, IssueKey key, String storyId, String anchor, PageKey pageKey) {
		Intent intent = new Intent(activity, ActivityHtmlStory.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("ISSUE_KEY", key);
		bundle.putParcelable("PAGE_KEY", pageKey);
		bundle.putBoolean("SEARCH", false);
		bundle.putString(ActivityHtmlStory.PARAM_STORY_ID, storyId);
		bundle.putString(ActivityHtmlStory.PARAM_ANCHOR, anchor);
		intent.putExtras(bundle);
		intent.setAction(Intent.ACTION_VIEW);
		activity.startActivityForResult(intent, 2);
	}

	/**
	 * Opens the story chosen in a search: SetSel marks hit number as selected before the whole
	 * result list is saved into the extras, and no result is expected back.
	 */
	public static void start(ActivitySearch act, int number, StorySearchResult.Item item, IssueKey key,
			StorySearchResult storyResult
			) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("ISSUE_KEY", item.pageKey.getIssueKey());
		bundle.putString("FILE_NAME", item.hotSpotFileName);
		bundle.putBoolean("SEARCH", true);
		bundle.putString("SEARCH_PUBNAME", key.getPubName());
		bundle.putString("SEARCH_PUBDATE", key.getIssDateString());
		
		storyResult.SetSel(number);
		storyResult.saveToBundle(bundle);
		Intent intent = new Intent(act, ActivityHtmlStory.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtras(bundle);
		act.startActivity(intent);
	}

}
