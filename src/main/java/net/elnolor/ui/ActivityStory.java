/*
 * Shows the stories of an issue, or of a search result, as swipeable pages in a ViewPager backed
 * by a StoryCursor and a StoryPagerAdapter. onCreate reads its parameters from the launch intent
 * or, after recreation, from the saved state, builds the cursor, and then starts one style sheet
 * download per distinct key. HandlerImpl receives each finished download on the main thread,
 * attaches the style sheet to the matching cursor items and refreshes the adapter. Page changes
 * update the title and the open and close reading statistics. A seek bar in the action bar
 * switches among three text sizes kept in shared preferences, and leaving returns the current page
 * key to the caller.
 */
package net.elnolor.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.SeekBar;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.ReplaceableIconManager;
import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.StorySearchResult;
import net.elnolor.replica.model.StyleSheetKey;
import net.elnolor.ui.story.StoryCursor;
import net.elnolor.ui.story.StoryCursorItem;
import net.elnolor.ui.story.StoryPagerAdapter;
import net.elnolor.ui.story.StoryPagerItem;
import net.elnolor.ui.story.TBlocksXml;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.FileHelpers;

public class ActivityStory extends AbstractActivity {

	public static final String PARAM_STORY_ID = "PARAM_STORY_ID";

	public static final String FONT_SIZE_INDEX = "FONT_SIZE_INDEX";

	/**
	 * BODY_TEXT_SIZES, TITLE_TEXT_SIZES and GALLERY_CAPTION_SIZES are parallel tables indexed by
	 * fontSizeIndex, so each holds exactly three entries and valid indexes are 0 to 2; index 1,
	 * the default, gives NORMAL body text, a 30 title and a 20 gallery caption.
	 */
	private static WebSettings.TextSize[] BODY_TEXT_SIZES = new WebSettings.TextSize[] { WebSettings.TextSize.SMALLER,
		WebSettings.TextSize.NORMAL, WebSettings.TextSize.LARGER };

	private static int[] TITLE_TEXT_SIZES = new int[] { 24, 30, 33 };

	private static int[] GALLERY_CAPTION_SIZES = new int[] { 16, 20, 26 };

	private ViewPager pager;

	private IssueKey issueKey;

	private StoryCursor storyCursor;

	private StoryPagerAdapter storyPagerAdapter;

	/**
	 * Index into the three size tables; init caps it at 2 and setFontSize writes it to
	 * preferences.
	 */
	private int fontSizeIndex;

	private RSSManager rssManager;

	private StatisticsManager statMgr;

	private FileStructure structure;

	/**
	 * Chooses which StoryCursor factory init uses and is saved with the state, so a recreated
	 * activity rebuilds the same kind of cursor.
	 */
	private boolean bSearch = false;

	/**
	 * Set only in search mode; onSaveInstanceState writes it back into the bundle so the search
	 * result survives recreation.
	 */
	private StorySearchResult searchStoryItems = null;

	/**
	 * Created with the activity on the main thread, so style sheet download results are handled
	 * there and can change cursor items and the adapter.
	 */
	private Handler handler = new HandlerImpl();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_story);
		ActionBar bar = getActionBar();
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayShowHomeEnabled(false);

		rssManager = RSSManager.getInstance(getApplicationContext());
		statMgr = StatisticsManager.getInstance(getApplicationContext());
		structure = FileStructure.getInstance(getApplicationContext());

		Bundle bundle;

		// A fresh start reads the launch intent's extras; a recreation reads the state written by
		// onSaveInstanceState, which uses the same keys.
		if (savedInstanceState == null) {
			bundle = getIntent().getExtras();
		} else {
			bundle = savedInstanceState;
		}

		// init must run before the adapter is built because it creates storyCursor and sets
		// fontSizeIndex.
		init(bundle);

		pager = (ViewPager)findViewById(R.id.stories);

		storyPagerAdapter = new StoryPagerAdapter(this, storyCursor);
		storyPagerAdapter.setBodyTextSize(BODY_TEXT_SIZES[fontSizeIndex]);
		storyPagerAdapter.setTitleTextSize(TITLE_TEXT_SIZES[fontSizeIndex]);
		storyPagerAdapter.setGalleryCaptionTextSize(GALLERY_CAPTION_SIZES[fontSizeIndex]);
		storyPagerAdapter.setEvent(new StoryPagerAdapter.StoryPagerAdapterEvent() {
			@Override
			public void onChangePosition(int fromPosition, int toPosition) {
				// toPosition is zero-based; setTitle shows it one-based.
				setTitle(toPosition, storyCursor.getTotalNumberOfStories());

				// The statistic for the page being left is closed before the open of the new page
				// is recorded, so opens and closes stay paired.
				closeStatistic();

				StoryCursorItem entity = storyCursor.getEntity(toPosition);

				if (entity != null) {
					addStatistic(statMgr.openStory(entity.pageKey, entity.story));
				}
			}

			@Override
			public void onGallerySingleTap(StoryPagerItem storyItem, int index) {
				StoryCursorItem entity = storyCursor.getEntity(pager.getCurrentItem());
				ActivityGallery.startActivity(ActivityStory.this, entity.pageKey, index, storyItem.story.getDefaultGallery(),
					storyItem.story.id, structure.storyFolder(storyItem.issueKey, storyItem.sectionName) + File.separator);
			}
		});

		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state){
				if (state==ViewPager.SCROLL_STATE_IDLE){
					pager.scrollBy(1,0);
				}
			}
		});
		pager.setAdapter(storyPagerAdapter);

		// Opens on the cursor's current entity index rather than on page 0.
		pager.setCurrentItem(storyCursor.getCurrentEntityIndex());
		// Style sheets are requested after the adapter is attached; pages built before a download
		// finishes are refreshed by HandlerImpl when it does.
		requestStyleShits(storyCursor);
	}

	/**
	 * Walks every cursor entity and requests each distinct style sheet once, only for entities of
	 * type "story" that have a key; the set relies on StyleSheetKey equality, so three stories
	 * sharing one key cause a single download. Results arrive in HandlerImpl.
	 */
	void requestStyleShits(StoryCursor storyCursor) {
		Set<StyleSheetKey> set = new HashSet<StyleSheetKey>();
		for (int i = 0; i <= storyCursor.getNumberOfEntities() - 1; i++) {
			StoryCursorItem item = storyCursor.getEntity(i);
			if (item.type.equals("story") && item.styleSheetKey != null && !set.contains(item.styleSheetKey)) {
				rssManager.downloadStyleSheet(handler, item.styleSheetKey);
				set.add(item.styleSheetKey);
			}
		}
	}

	/**
	 * Restores the issue key, font size index and search flag from either the intent extras or the
	 * saved state, then builds the cursor: from the search result when SEARCH is true, otherwise
	 * from the issue key and PARAM_STORY_ID.
	 */
	private void init(Bundle bundle) {
		issueKey = bundle.getParcelable("ISSUE_KEY");
		// The bundle value wins; without one the stored preference is used, and without that the
		// default is 1. Values above 2 are clamped, so a stored 4 becomes 2.
		fontSizeIndex = bundle.getInt(FONT_SIZE_INDEX, getSharedPreferences("iReplica_prefs",
			MODE_PRIVATE).getInt(FONT_SIZE_INDEX, 1));
		if (fontSizeIndex > 2) {
			fontSizeIndex = 2;
		}

		bSearch = bundle.getBoolean("SEARCH");
		if (bSearch) {
			searchStoryItems = new StorySearchResult(bundle);
			storyCursor = StoryCursor.getInstanceForStory(this, searchStoryItems);
		} else {
			storyCursor = StoryCursor.getInstanceForStory(this, issueKey, bundle.getString(PARAM_STORY_ID), null, null);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable("ISSUE_KEY", issueKey);
		outState.putBoolean("SEARCH", bSearch);
		// The story id comes from the launch intent, not from the page currently shown.
		outState.putString(PARAM_STORY_ID, getIntent().getStringExtra(PARAM_STORY_ID));
		outState.putInt(FONT_SIZE_INDEX, fontSizeIndex);
		if (searchStoryItems != null) {
			searchStoryItems.saveToBundle(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so the pager and cursor already exist; the title is refreshed from
		// the restored page position.
		setTitle(pager.getCurrentItem(), storyCursor.getTotalNumberOfStories());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		View v = getLayoutInflater().inflate(R.layout.textsize_seeking_bar, null);
		MenuItem fontSize = menu.add(getResources().getString(R.string.font_size));
		fontSize.setActionView(v).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// The seek bar's progress is used directly as the size index, so its range must stay
		// within 0 to 2 to match the size tables.
		SeekBar seeker = (SeekBar)v.findViewById(R.id.seekBar);
		seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				fontSizeIndex = progress;
				setFontSize(fontSizeIndex);
			}
		});

		// The listener is already attached, so a progress change made here also goes through
		// setFontSize.
		seeker.setProgress(fontSizeIndex);

		// search and information items
		ReplaceableIconManager iconMgr = ReplaceableIconManager.getInstance(getApplicationContext());

		// The string resource ids double as menu item ids, which onOptionsItemSelected compares
		// against.
		MenuItem item = menu.add(0, R.string.search, 0, R.string.search);
		CommonUtils.initMenuItem(iconMgr, item, true, MenuItem.SHOW_AS_ACTION_IF_ROOM,
			ReplaceableIconManager.ICON.SEARCH, this);

		item = menu.add(0, R.string.information, 0, R.string.information);
		CommonUtils.initMenuItem(iconMgr, item, true, MenuItem.SHOW_AS_ACTION_IF_ROOM,
			ReplaceableIconManager.ICON.HELP, this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (R.string.search == item.getItemId()) {
			ActivitySearch.start(this, issueKey);
		} else if (R.string.information == item.getItemId()) {
			ActivityWebAbout.start(this, ActivityWebAbout.CONTENT_TYPE_STORY_ABOUT);
		} else if (android.R.id.home == item.getItemId()) {
			setResultAndFinish();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for request code 101 carry a PARAM_POSITION extra, defaulting to 0, which is
		// applied to the gallery of the page currently shown.
		if (requestCode == 101) {
			int saved_gallery_position = data.getIntExtra("PARAM_POSITION", 0);
			storyPagerAdapter.setGalleryPosition(pager.getCurrentItem(), saved_gallery_position);
		}
	}

	/**
	 * A position of -1 clears the title; otherwise the article_title format gets the one-based
	 * position and the total, so position 0 of 12 stories yields 1 and 12.
	 */
	private void setTitle(int position, int total) {
		if (position == -1) {
			setTitle("");
		} else {
			setTitle(getString(R.string.article_title, position + 1, total));
		}
	}

	@Override
	public void onBackPressed() {
		setResultAndFinish();
	}

	/**
	 * Returns RESULT_OK with the current page's PAGE_KEY; when the cursor has no entity at the
	 * current item, the result bundle is empty.
	 */
	private void setResultAndFinish() {
		Bundle bundle = new Bundle();

		StoryCursorItem entity = storyCursor.getEntity(pager.getCurrentItem());
		if (entity != null) {
			bundle.putParcelable("PAGE_KEY", entity.pageKey);
		}

		Intent data = new Intent();
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		finish();
		super.onBackPressed();
	}

	/**
	 * Applies all three sizes for the index at once and stores the index under the same preference
	 * key init reads, so the choice becomes the default for later launches.
	 */
	private void setFontSize(int index) {
		storyPagerAdapter.setTextSize(TITLE_TEXT_SIZES[index], GALLERY_CAPTION_SIZES[index], BODY_TEXT_SIZES[index]);
		getSharedPreferences("iReplica_prefs", MODE_PRIVATE).edit().putInt(FONT_SIZE_INDEX, index)
			.commit();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back to the foreground records a new open of the current story; page changes
		// while the activity is visible are recorded by onChangePosition instead.
		StoryCursorItem entity = storyCursor.getEntity(pager.getCurrentItem());
		if (entity != null) {
			addStatistic(statMgr.openStory(entity.pageKey, entity.story));
		}
	}

	/**
	 * Launches for a single issue: SEARCH false makes init build the cursor from ISSUE_KEY and
	 * PARAM_STORY_ID, and request code 2 identifies the result set by setResultAndFinish.
	 */
	static void start(Activity activity, IssueKey issueKey, File f, String storyId) {
		Intent intent = new Intent(activity, ActivityStory.class);
		Bundle bundle = new Bundle();

		bundle.putString("FILE_NAME", f.getAbsolutePath());
		bundle.putBoolean("SEARCH", false);
		bundle.putParcelable("ISSUE_KEY", issueKey);
		bundle.putString(PARAM_STORY_ID, storyId);
		intent.putExtras(bundle);
		intent.setAction(Intent.ACTION_VIEW);

		activity.startActivityForResult(intent, 2);
	}

	/**
	 * Launches from a search: the chosen index is marked as selected before the result is written
	 * into the bundle, and SEARCH true makes init rebuild the cursor from that bundle. ISSUE_KEY
	 * comes from the hit's own page key, while the issueKey argument only supplies SEARCH_PUBNAME
	 * and SEARCH_PUBDATE. No result is requested.
	 */
	static void start(ActivitySearch searchActivity, int index, StorySearchResult.Item story, IssueKey issueKey,
		StorySearchResult searchStoryItems) {
		Bundle bundle = new Bundle();

		bundle.putParcelable("ISSUE_KEY", story.pageKey.getIssueKey());
		bundle.putString("FILE_NAME", story.hotSpotFileName);
		bundle.putBoolean("SEARCH", true);

		bundle.putString("SEARCH_PUBNAME", issueKey.getPubName());
		bundle.putString("SEARCH_PUBDATE", issueKey.getIssDateString());

		searchStoryItems.SetSel(index);
		searchStoryItems.saveToBundle(bundle);

		Intent intent = new Intent(searchActivity, ActivityStory.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtras(bundle);
		searchActivity.startActivity(intent);
	}

	private class HandlerImpl extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// arg2 carries the download's status code.
			int code = msg.arg2;

			switch (msg.what) {
			// stylesheet download finished
			case DownloaderMessage.DOWNLOAD_STYLESHEET:
				// Both 200 and 304, the HTTP not-modified status, count as success.
				if (code == 200 || code == 304) {
					StyleSheetKey styleSheetKey = (StyleSheetKey)msg.obj;
					// Global style sheets are left as they are; only non-global sheets are
					// attached to cursor items here.
					if (!styleSheetKey.isGlobal()) {
						// The XSL path is stored relative to the story folder, and the blocks XML
						// is loaded once and shared by every matching item.
						String relativePath = FileHelpers.getRelativePath(new File(structure.storyFolder(styleSheetKey)),
							new File(structure.getStylesheetFolder(styleSheetKey)));
						TBlocksXml tBlocksXml = TBlocksXml.create(ActivityStory.this,
							structure.getStylesheetFolder(styleSheetKey));
						for (int i = 0; i <= storyCursor.getNumberOfEntities() - 1; i++) {
							StoryCursorItem item = storyCursor.getEntity(i);
							if (item.doesStyleSheetMatch(styleSheetKey)) {
								item.xslRelativePath = relativePath;
								item.blocksXml = tBlocksXml;
							}
						}
						// Makes the pager rebuild its pages so that pages built before the
						// download finished pick up the new fields.
						storyPagerAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
