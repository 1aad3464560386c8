/*
 * Runs the main reading screen of a replica reader. It shows either a preview image of the current
 * issue or a pager of its page screens, and it drives the downloads that feed them. The startup
 * chain goes like this: onStart resolves a zone if needed, then fetches custom properties, then
 * the most recent RSS, then picks and loads an issue. Each asynchronous result comes back as a
 * Message to the single HandlerImpl instance, which advances the chain. Reading position lives in
 * the issueKey, issue and entityId fields, which onPause writes to shared preferences and
 * getStartIssueKey reads back. Menu items, the drawer and the bottom navigation bar are rebuilt
 * from these fields whenever invalidateOptionsMenu is called.
 */
package net.elnolor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.elnolor.iab.ActivitySubscriptionScreen;
import net.elnolor.iab.SubscribeAdapter;
import net.elnolor.replica.AggregateLocation;
import net.elnolor.replica.DeviceMessagingHelper;
import net.elnolor.replica.FileStructure;
import net.elnolor.replica.MetaDataManager;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.ReplaceableIconManager;
import net.elnolor.replica.ReplaceableIconManager.ICON;
import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.content.PublicationsDbHelper;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.CustomLink;
import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SBreakingNews;
import net.elnolor.replica.model.SFont;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SMenu;
import net.elnolor.replica.model.SMenuItem;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.Screen;
import net.elnolor.replica.model.ScreenModel;
import net.elnolor.replica.model.ScreenModelFactory;
import net.elnolor.replica.model.StyleSheetKey;
import net.elnolor.replica.parser.ZoneParser;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.replica.services.LocationService;
import net.elnolor.replica.services.audio.LoadAudio;
import net.elnolor.replica.services.commands.DownloadIssuePreview;
import net.elnolor.replica.services.commands.DownloadMainPartOfIssue;
import net.elnolor.replica.services.commands.LoadIssueIntoService;
import net.elnolor.replica.services.commands.PickUpPage;
import net.elnolor.replica.services.commands.PrioritizeIssue;
import net.elnolor.replica.services.commands.TerminateDownload;
import net.elnolor.sudoku.ActivitySudoku;
import net.elnolor.ui.page.PageViewAdapter;
import net.elnolor.ui.page.PagesCache;
import net.elnolor.ui.page.PdfAdapter;
import net.elnolor.ui.story.ActivityHtmlStory;
import net.elnolor.ui.story.StoryCursor;
import net.elnolor.ui.story.TBlocksXml;
import net.elnolor.ui.view.BreakingNewsAdapter;
import net.elnolor.ui.view.ControlledViewPager;
import net.elnolor.ui.view.CreepingLineView;
import net.elnolor.ui.view.DialogListAdapter;
import net.elnolor.ui.view.RelativeLayoutExt;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.Resource;
import net.elnolor.utils.S;
import net.elnolor.utils.SCHEME;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single activity owns all reader state: the current issue, the screen model, the adapters and
 * dialogs. Background work goes either to RSSManager or to the issue manager service through
 * issueMng. Both report back through handler, or through messenger, which wraps the same handler.
 * Because of this, every result is processed on the main thread, one at a time.
 */
public class ActivityMain extends AbstractActivity2 {

    /**
     * Preference key under which onPause saves the current entity id. When the most recent RSS
     * arrives, that value is passed back to loadIssue, so the reader reopens on the same page
     * after a restart.
     */
    private static final String STATE_ENTITY_ID = "STATE_ENTITY_ID";
    /**
     * System UI visibility applied while the toolbar is shown. switchToolbar compares the layout's
     * current visibility against this exact value to decide which way to toggle, so any other
     * value counts as "full screen is on".
     */
    private static final int FLAG_BASE_SYSTEM_UI_VISIBILITY = 3330;
    /**
     * Visibility applied by applyFullScreen(true). It must differ from the base flag, or
     * switchToolbar could never detect the full screen state.
     */
    private static final int FLAG_FULL_SCREEN_MOD = 3846;

    private Logger logger = LoggerFactory.getLogger(S.log.activityMain);
    private Logger statLogger = LoggerFactory.getLogger(S.log.statistic);

    private SharedPreferences preferences;

    /**
     * Title of the custom-link overflow item, set in onCreateOptionsMenu. onOptionsItemSelected
     * matches clicks against this title, because that item is added without an id. An empty string
     * means no custom link item exists.
     */
    private String customSectionLink = "";
    /**
     * Stays null until the first successful breaking news download. It is replaced by the list
     * returned from ActivityBreakingNews, and items are removed from it after reading in the web
     * browser. breakingNewsAreReady treats null and empty the same way.
     */
    private ArrayList<SBreakingNews> arrBreakingNews = null;
    private BreakingNewsAdapter breakingNewsAdapter;
    private CreepingLineView creepingLineView;
    private TBlocksXml blocksXml;
    /**
     * Cleared when a page swipe settles and set back to true one second later by startRendering.
     * Page views read it through getRendering, so heavy drawing can wait until scrolling stops.
     */
    private boolean rendering = true;
    private DrawerLayout drawerLayout;
    private NavigationListAdapter navigationListAdapter;
    private BottomNavigationView bottomNavigationView;

    // PDF Rendering engine
    private ScreenModel model;
    private ScreenModelFactory modelFactory;
    private Gallery galleryPagesPreview;
    private GalleryPagesAdapter mGalleryPagesAdapter;
    private ImageView issuePreviewImage;

    private PageViewAdapter pdfPagerAdapter;
    private PdfAdapter pdfAdapter;
    private ControlledViewPager pdfPager;
    /**
     * Index of the last screen counted by statisticScreen. The value -1 means nothing has been
     * counted yet, so the next call counts the current screen even if it is screen 0. onPause
     * resets it to -1 so a resumed session counts again.
     */
    private int previousScreen = -1;
    private boolean debugMode = false;

    /**
     * Becomes true after the first most recent RSS result, whether it succeeded or not. It enables
     * the publications item and the home button, and it is part of the "active" state used for
     * most menu items.
     */
    private boolean mostRecentRSSComplete = false;
    /**
     * Flipped on every download failure with code -5. The first failure restores purchases through
     * the subscribe adapter; the next one opens the subscription screen, and then the cycle
     * repeats.
     */
    private boolean checkRenewalSubscriptionDone = false;
    private GestureDetector gestureDetector;

    private PublicationManager pubMgr;
    private RSSManager rssMgr;
    private StatisticsManager statMgr;
    private FileStructure fileStructure;

    private AggregateLocation location;

    private TextView indicatorText;

    // Download Notification
    private View downloadProgressLayout;

    /**
     * Connection to IssueManagerService. It is registered in onStart and cancelled in onStop.
     * Every download, prioritise, pick-up and terminate command goes through its run method, and
     * the service's replies arrive at messenger.
     */
    private IssueManagerServiceConnector issueMng;

    /**
     * True when no publication name has been saved yet. It allows the automatic first download
     * when an issue preview arrives and it suppresses the new-issue prompt. afterPressPlusChecking
     * clears it once a download is requested.
     */
    private boolean firstLaunch;

    /**
     * Non-null only while location-based zone determination is waiting. Both zone result messages
     * and onStop use it as the marker that the wait is still pending.
     */
    private ProgressDialog determiningZoneDialog;
    /**
     * Manual zone list. Once it is set, a late location success is ignored, so the user's choice
     * is not raced by the location result.
     */
    private Dialog selectingZoneDialog;

    /**
     * The last dialog opened by showDownloadDialog. It is kept so that repeated swipes on the
     * preview do not stack several dialogs on top of each other.
     */
    private Dialog currentDialog;
    /**
     * issueKey, issue and entityId together form the reading position. isInitialized only accepts
     * the position when issue is loaded for the same key as issueKey.
     */
    private IssueKey issueKey;
    private SIssue issue;
    private String  entityId;

    private ArticleWindow articleWindow;
    /**
     * Set in onCreate only when the PROCESS_CREATED preference exists. While it is true, startup
     * goes through custom properties instead of straight to RSS. A successful most recent RSS
     * clears it; a failed one leaves it set, so the connectivity receiver retries when wifi comes
     * back.
     */
    private boolean initialLoading;

    /**
     * Full-screen choice for ordinary pages. It starts from the HIDE_TOOLBAR property and is
     * toggled by switchToolbar. systemUiVisibility reapplies it after paging, except on ad
     * screens, which have their own rule.
     */
    private boolean fullScreenIsOnForPages = false;

    private PagesCache pagesCache;


    private View mainLayout;

    /**
     * Attached to the issue preview image, which is shown while an issue is not yet downloaded. A
     * mostly horizontal drag offers the download dialog, and a confirmed single tap toggles the
     * toolbar.
     */
    private class ImageGestureListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // onScroll reports the scroll step, not the total drag. For example, a step of dx=12,
            // dy=3 counts as horizontal and opens the dialog; dx=2, dy=9 is left to the default
            // handling.
            if (Math.abs(distanceY) < Math.abs(distanceX)) {
                showDownloadDialog();
                return true;
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            switchToolbar();
            return true;
        }
    }

    /**
     * Main-thread receiver for every DownloaderMessage result, from RSSManager, the subscribe
     * adapter, the location helper and the issue service. In most cases msg.what selects the step,
     * arg1 carries success and arg2 carries a status code.
     */
    private class HandlerImpl extends Handler {

        private boolean disable;

        @Override
        public void handleMessage(Message msg) {
            // disable is set in onSaveInstanceState and cleared in onResume and onCreate. Messages
            // that arrive in between are dropped, not deferred, so no dialog or activity is
            // started after the state has been saved.
            if (disable) {
                return;
            }
            // A success value of exactly 1 counts as true; any other arg1 counts as failure. The
            // code in arg2 is only read by the subscription cases and the stylesheet case.
            boolean successful = (msg.arg1 == 1);
            int code = msg.arg2;

            Bundle data;

            switch (msg.what) {

                // most recent RSS downloaded
                case DownloaderMessage.DOWNLOAD_MOST_RECENT_RSS_MSG:
                    logger.debug("most recent rss complete. success={}, code={}, initialLoading={}, issueKey={}",
                            successful, code, initialLoading, issueKey);
                    mostRecentRSSComplete = true;

                    checkGlobalStyleSheets();
                    rssMgr.downloadToolbar(handler);

                    invalidateOptionsMenu();

                    // The welcome screen runs only on the first load of a created process, and
                    // only when no issue was chosen earlier, for example by onActivityResult.
                    if (initialLoading && issueKey == null) {
                        runWelcomeScreen();
                    }
                    if (successful) {
                        initialLoading = false;
                    }
                    // A stored deep link takes precedence over restoring the saved issue. Its keys
                    // are removed right after goToPage, so the link is followed for one RSS result
                    // only, even though this case runs again on every later refresh.
                    String deepLinkPublication = preferences.getString("DEEP_LINK_PUBLICATION", null);
                    if (deepLinkPublication != null) {
                        goToPage(deepLinkPublication,
                                preferences.getString("DEEP_LINK_DATE", null),
                                preferences.getString("DEEP_LINK_SECTION", null),
                                preferences.getString("DEEP_LINK_PAGE", null));
                        preferences.edit()
                                .remove("DEEP_LINK_PUBLICATION").remove("DEEP_LINK_DATE")
                                .remove("DEEP_LINK_SECTION").remove("DEEP_LINK_PAGE")
                                .apply();
                    } else if (issueKey == null) {
                        // No issue is open yet. The start key comes from the saved publication, or
                        // from the latest free, default or first issue. The saved entity id is
                        // reused, and the issue is downloaded only if its download was not
                        // cancelled before.
                        issueKey = getStartIssueKey();
                        if (issueKey != null) {
                            loadIssue(issueKey, null, null,
                                    preferences.getString(STATE_ENTITY_ID, ""),
                                    rssMgr.isIssueDownloadNotCanceled(issueKey));
                        } else {
                            // No issue could be chosen, so the preview shows the "no issues"
                            // drawable, cropped to fill the view.
                            issuePreviewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            issuePreviewImage.setImageResource(R.drawable.no_issues_are_available);
                        }
                    } else if (!isInitialized()) {
                        loadIssue(issueKey, null, null, null, false);
                    }

                    // This runs after every RSS result. The dialog itself uses a stored flag, so
                    // it prompts at most once per flag reset.
                    showPromptToContinueReadingDialog();

                    break;

                // toolbar downloaded
                case DownloaderMessage.DOWNLOAD_TOOLBAR:
                    invalidateOptionsMenu();
                    if (successful) {
                        // The drawer menu is reloaded only after a successful toolbar download.
                        // The adapter is null when the layout has no drawer, so the callback
                        // checks for that.
                        ReplaceableIconManager.getInstance(ActivityMain.this).loadMenuAsync(ActivityMain.this, new Runnable() {
                            @Override
                            public void run() {
                                if (navigationListAdapter != null) {
                                    navigationListAdapter.load().notifyDataSetChanged();
                                }
                            }
                        });
                    }
                    break;

                // breaking news downloaded
                case DownloaderMessage.DOWNLOAD_BREAKING_NEWS:
                    if (successful) {
                        // pubMgr replaces the list. An empty result still invalidates the menu,
                        // which then shows the news item disabled.
                        arrBreakingNews = pubMgr.GetBreakingNews();
                        if (arrBreakingNews != null && arrBreakingNews.size() != 0) {
                            logger.trace(
                                    "BreakingNews size = " + arrBreakingNews.size());
                        } else {
                            logger.trace("BreakingNews Empty.");
                        }
                        invalidateOptionsMenu();
                    }
                    break;


                // custom properties downloaded
                case DownloaderMessage.DOWNLOAD_CUSTOM_PROPERTIES:
                    // The step after zone resolution. Properties are loaded, so the most recent
                    // RSS and the custom link manifest can now be fetched, and the audio playlist
                    // is fetched if one is configured.
                    invalidateOptionsMenu();
                    rssMgr.downloadRSSMostRecent(handler, null);
                    rssMgr.downloadCustomLinkManifest(handler);
                    // Music player play list
                    if (PROPERTY.MUSIC_PLAYLIST.get(ActivityMain.this) != null) {
                        new LoadAudio(ActivityMain.this, LoadAudio.Mode.DOWNLOAD_PLAY_LIST_ONLY).execute();
                    }
                    break;

                // custom link manifest downloaded
                case DownloaderMessage.DOWNLOAD_CUSTOM_LINK_MANIFEST:
                    // A fresh manifest with a URL triggers the link download. Otherwise, a link
                    // file already on disk from an earlier run is enough to show the menu item.
                    if (successful && !TextUtils.isEmpty(pubMgr.GetCustomLink().url)) {
                        rssMgr.downloadCustomLink(handler);
                    } else {
                        if (FileHelpers
                                .exists(pubMgr.GetCustomLink().path)) {
                            invalidateOptionsMenu();
                        }
                    }
                    break;
                // custom link downloaded
                case DownloaderMessage.DOWNLOAD_CUSTOM_LINK:
                    if (successful) {
                        logger.trace("Custom link name = \"{}\" path = \"{}\"",
                                pubMgr.GetCustomLink().name,
                                pubMgr.GetCustomLink().path);
                        invalidateOptionsMenu();
                    }
                    break;

                // subscription screen downloaded
                case 15:
                    // The screen is opened only when index.html exists in the subscription folder.
                    // This holds even when the download reports failure, because an older copy may
                    // still be there.
                    String oldDirectory = fileStructure.subscriptionScreenFolder();
                    logger.debug("Subs screen is downloaded to the folder {}, success = {}",
                            oldDirectory, successful);

                    String url = oldDirectory + File.separator + "index.html";
                    if (!FileHelpers.exists(url)) {
                        break;
                    }

                    ActivitySubscriptionScreen.start(ActivityMain.this, url);
                    break;

                // subscription transaction saved
                case 16:

                    logger.debug("Save Subscription Transaction Complete: success={}, response={}", successful, msg.obj);

                    // msg.obj holds a date string. The download starts when that date is on or
                    // after the current issue's date. For example, a transaction dated the same
                    // day as a 10 March issue starts it; one dated the day before does not.
                    if (successful) {
                        Date issue = DateHelpers.dateFromString(String.valueOf(msg.obj));
                        if (issue != null && issue.compareTo(issueKey.getIssDate()) >= 0) {
                            onDownloadIssuePressed();
                        }
                    } else if (code == -1) {
                        rssMgr.downloadSubscriptionScreen(handler);
                    }
                    break;


                // stylesheet downloaded
                case DownloaderMessage.DOWNLOAD_STYLESHEET:
                    final StyleSheetKey key = (StyleSheetKey) msg.obj;
                    // Only the global stylesheet feeds the breaking news line, and a code of 304
                    // leaves it unchanged. The XML is parsed off the main thread, and the result
                    // is applied to the adapter and the creeping line back on it.
                    if (key.isGlobal() && code != 304) {
                        // update breakingNewsAdapter
                        AsyncTask<StyleSheetKey, Void, TBlocksXml> task =
                                new AsyncTask<StyleSheetKey, Void, TBlocksXml>() {
                                    @Override
                                    protected TBlocksXml doInBackground(StyleSheetKey... params) {
                                        return TBlocksXml.create(ActivityMain.this,
                                                fileStructure.getStylesheetFolder(params[0]));
                                    }

                                    @Override
                                    protected void onPostExecute(TBlocksXml result) {
                                        blocksXml = result;
                                        breakingNewsAdapter.setBlocksXml(blocksXml);
                                        blocksXml.apply(
                                                creepingLineView, TBlocksXml.BLOCK.BREAKINGNEWS, 2, 10);
                                        breakingNewsAdapter.notifyDataSetChanged();
                                    }
                                };
                        task.execute(key);
                    }
                    break;


                // issue preview downloaded
                case DownloaderMessage.DOWNLOAD_ISSUE_PREVIEW:
                    // The IssueKey in the bundle is a custom Parcelable, so the bundle needs the
                    // app class loader before getParcelable can rebuild it. Every case that reads
                    // ISSUE_KEY sets it first.
                    data = msg.getData();
                    data.setClassLoader(IssueKey.class.getClassLoader());
                    IssueKey previewIssueKey = data.getParcelable("ISSUE_KEY");
                    // Previews for other issues are ignored. A first launch with
                    // START_DOWNLOAD_ON_FIRST_LAUNCH set goes straight on to download the full
                    // issue.
                    if (previewIssueKey.equals(ActivityMain.this.issueKey)) {
                        loadIssuePreview(false);
                        if (firstLaunch && PROPERTY.START_DOWNLOAD_ON_FIRST_LAUNCH.isSet(getApplicationContext())
                                && !RSSManager.isIssueDownloaded(ActivityMain.this, ActivityMain.this.issueKey)) {
                            logger.debug("OnDownloadIssuePreviewComplete() onDownloadIssuePressed");
                            onDownloadIssuePressed();
                        }
                    }
                    break;

                // page previews built
                case DownloaderMessage.PAGE_IS_BUILD:
                    data = msg.getData();
                    data.setClassLoader(IssueKey.class.getClassLoader());
                    onCreateIssuePagePreviewProgress((IssueKey) data.getParcelable("ISSUE_KEY"), false);
                    break;

                // issue download finished
                case DownloaderMessage.DOWNLOAD_ISSUE:

                    data = msg.getData();
                    data.setClassLoader(IssueKey.class.getClassLoader());
                    IssueKey downloadedIssueKey = data.getParcelable("ISSUE_KEY");
                    logger.debug("DOWNLOAD_ISSUE " + downloadedIssueKey);
                    onDownloadIssueComplete(data.getBoolean("DownloadIssue.SUCCESS"),
                            data.getInt("DownloadIssue.CODE"), downloadedIssueKey);
                    break;

                // issue download progress
                case DownloaderMessage.DOWNLOAD_ISSUE_PROGRESS:
                    data = msg.getData();
                    data.setClassLoader(IssueKey.class.getClassLoader());
                    // Progress for other issues is dropped, so the bar only ever reflects the
                    // issue that is on screen.
                    if (data.getParcelable("ISSUE_KEY").equals(issueKey)) {
                        setDownloadIssueProgress(data.getInt("DownloadIssue.TOTAL_PERCENT"));
                    }
                    break;

                case DownloaderMessage.REGISTER_DEVICE_TOKEN:
                    logger.debug("Device token is registered");
                    break;

                case DownloaderMessage.SEND_APPLICATION_LOG:
                    logger.debug("Application log is sent");
                    break;
                // issue chunk downloaded
                case DownloaderMessage.DOWNLOAD_CHUNK_COMPLETE: {
                    data = msg.getData();
                    data.setClassLoader(IssueKey.class.getClassLoader());
                    IssueKey chunkIssueKey = data.getParcelable("ISSUE_KEY");
                    String currentChunkId = data.getString("PARAM_CHUNK_TYPE");
                    // A finished ad or HTML insert chunk makes the adapter reload the matching
                    // screen. A finished puzzle chunk only refreshes the menu, which decides
                    // whether the puzzles button works.
                    if (pdfPagerAdapter != null && pdfPagerAdapter.containsIssue(chunkIssueKey) &&
                            ("interstitialAds".equals(currentChunkId) ||
                                    "htmlInsert".equals(currentChunkId))) {
                        pdfPagerAdapter.reloadOnDownloadAd(data.getString("PARAM_COMMAND"));
                    }
                    if (pdfPagerAdapter != null && pdfPagerAdapter.containsIssue(chunkIssueKey) &&
                            "puzzle".equals(currentChunkId)) {
                        invalidateOptionsMenu();
                    }
                    break;
                }
                // page download resuming
                case DownloaderMessage.ENTITY_NOT_FOUND: {
                    data = msg.getData();
                    data.setClassLoader(IssueKey.class.getClassLoader());
                    final IssueKey commandIssueKey = data.getParcelable("ISSUE_KEY");
                    if (pdfPagerAdapter != null && pdfPagerAdapter.containsIssue(commandIssueKey)) {
                        // The adapter stores a callback for the screen whose entity was missing.
                        // When that screen asks to resume, the callback reloads the issue into the
                        // service, with the screen's left and right paths and chunks. Chunks are
                        // used when the issue says so or when a chunks file exists.
                        pdfPagerAdapter.setDownloadResuming(data.getString("PARAM_COMMAND"), new PageViewAdapter.Event() {
                            @Override
                            public void onDownloadResuming(Screen screen) {
                                logger.warn("Resume download");
                                // The callback reads the issueKey and issue fields when it runs,
                                // not commandIssueKey, so it always acts on the issue that is open
                                // at that moment.
                                issueMng.run(LoadIssueIntoService.create(
                                        issueKey,
                                        PROPERTY.SPREAD_MODE.get(ActivityMain.this),
                                        issue.useChunks() || FileHelpers.exists(fileStructure.chunksFile(issueKey)),
                                        screen.getLeftPath(),
                                        screen.getRightPath(),
                                        screen.getLeftChunk(),
                                        screen.getRightChunk(),
                                        issue.getUrl()));
                            }
                        });
                    }
                    break;
                }
                // page download progress
                case DownloaderMessage.DOWNLOAD_CHUNK_PROGRESS: {
                    data = msg.getData();
                    data.setClassLoader(IssueKey.class.getClassLoader());
                    IssueKey commandIssueKey = data.getParcelable("ISSUE_KEY");
                    if (pdfPagerAdapter != null && pdfPagerAdapter.containsIssue(commandIssueKey)) {
                        pdfPagerAdapter.setDownloadProgress( data.getString("PARAM_COMMAND"));
                    }
                    break;
                }
                // page preview progress
                case DownloaderMessage.PAGE_IS_ADD_TO_BUILD_QUEUE: {
                    data = msg.getData();
                    data.setClassLoader(IssueKey.class.getClassLoader());
                    IssueKey commandIssueKey = data.getParcelable("ISSUE_KEY");
                    if (pdfPagerAdapter != null && pdfPagerAdapter.containsIssue(commandIssueKey)) {
                        pdfPagerAdapter.setPreviewProgress( data.getString("PARAM_COMMAND"));
                    }
                    break;
                }
                // zone determined by location
                case DownloaderMessage.SELECTING_ZONE_IS_SUCCEEDED:
                    // If the manual zone dialog is already up, the location result is ignored, so
                    // the user's choice is the only one applied.
                    if (selectingZoneDialog != null) {
                        return;
                    }
                    LocationService.stopTrackingLocation(ActivityMain.this, location);
                    // Found: the waiting dialog goes, so the timeout (33) no longer asks for a zone.
                    if (determiningZoneDialog != null) {
                        determiningZoneDialog.dismiss();
                        determiningZoneDialog = null;
                    }
                    downloadCustomProperties();
                    break;
                // zone determination timed out
                case DownloaderMessage.SELECTING_ZONE_IS_FAILED:
                    // Failure asks for a zone manually only while the waiting dialog is still up.
                    // If a success already dismissed it, this late timeout does nothing.
                    LocationService.stopTrackingLocation(ActivityMain.this, location);
                    if (determiningZoneDialog != null) {
                        determiningZoneDialog.dismiss();
                        determiningZoneDialog = null;
                        displaySelectingZoneDialog();
                    }
                    break;
            }
        }

        /**
         * enable and disable only flip the gate read at the top of handleMessage. Pending messages
         * stay queued and are not removed.
         */
        public void enable() {
            disable = false;
        }

        public void disable() {
            disable = true;
        }
    }

    /**
     * Only one handler exists for the lifetime of the activity. messenger lets the service and
     * AggregateLocation post into it across the binder.
     */
    private HandlerImpl handler = new HandlerImpl();
    private Messenger messenger = new Messenger(handler);
    private BroadcastReceiver broadcastReceiver;

    /**
     * Starts a visible session. It restores progress display, resolves the zone or starts the
     * download chain, and watches connectivity. onStop undoes the registration, the receiver and
     * the location tracking.
     */
    @Override
    protected void onStart() {
        super.onStart();

        logger.debug("onStart(), initialLoading=" + initialLoading
                + "  issueKey=" + issueKey);

        DeviceMessagingHelper.registerDMAsync(ActivityMain.this);

        // The first load of the process downloads everything anyway. Later starts with an empty
        // publication list fall back to cached offline data.
        if (!initialLoading && pubMgr.getPublicationsCount() == 0) {
            rssMgr.LoadOfflineData();
        }

        issueMng.register(this);

        // A download that was started but has no manifest yet is still running. The bar is redrawn
        // with the percent stored by the service; otherwise the bar is hidden.
        if (RSSManager.isIssueDownloadWasStarted(this, issueKey) &&
                !FileHelpers.exists(fileStructure.issueManifestFile(issueKey))) {
            setDownloadIssueProgress(IssueManagerService.getIssuePercent(this, issueKey));
        } else {
            dismissDownloadIssueBar();
        }

        preferences.edit().putLong("STARTING_TIME", System.currentTimeMillis()).apply();
        preferences.edit().putBoolean("RUN_WELCOME_OR_CAN_RUN_SCREEN", true).apply();

        // After a zone change the saved issue belongs to the old zone. The key and the saved date
        // are forgotten, so the RSS handler picks a start issue again.
        if (preferences.getBoolean("WAS_ZONE_CHANGED", false)) {
            issueKey = null;
            preferences.edit().putString("PUBDATE", null).apply();
            preferences.edit().putBoolean("WAS_ZONE_CHANGED", false).apply();
        }

        boolean zoneSelectionNeeded = false;
        boolean zoneDeterminationNeeded = false;
        // Zone handling applies only when the app ships a zones resource. Automatic determination
        // needs both location tracking and a Geocoder; if either is missing, the user picks the
        // zone from the list instead.
        if (Resource.ZONES.resExists(this)) {
            String zone = rssMgr.getZone();
            if (TextUtils.isEmpty(zone)) {
                location = new AggregateLocation(this, messenger);
                if (LocationService.startTrackingLocation(this, location)
                        && Geocoder.isPresent()) {
                    zoneDeterminationNeeded = true;
                } else {
                    zoneSelectionNeeded = true;
                }
                logger.info("No selected zone. Starting Zones dialog.");
            } else {
                logger.info("Zone is set");
                logger.trace("Zone={}", zone);
            }
        }

        // Exactly one path starts the download chain. Both zone paths continue to custom
        // properties once a zone is known, the first load of the process starts at custom
        // properties, and any later start goes straight to the most recent RSS.
        if (zoneSelectionNeeded) {
            displaySelectingZoneDialog();
        } else if (zoneDeterminationNeeded) {
            displayDeterminingZoneDialog();
        } else if (initialLoading) {
            rssMgr.downloadCustomProperties(handler);
        } else {
            rssMgr.downloadRSSMostRecent(handler, null);
        }

        // register broadcast if changing connection states
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                logger.info("Connectivity broadcast received {}; sticky={}",
                        networkInfo, isInitialStickyBroadcast());
                // The sticky connectivity broadcast that arrives at registration is skipped, so
                // registering alone does not trigger a second download.
                if (isInitialStickyBroadcast()) {
                    return;
                }

                // Wifi returning retries the custom properties chain if it never finished, and
                // refreshes breaking news. Losing wifi only refreshes the menu, which disables
                // news.
                if (isWifiAvailable()) {
                    if (initialLoading) {
                        rssMgr.downloadCustomProperties(handler);
                    }
                    rssMgr.downloadBreakingNews(handler);
                } else {
                    invalidateOptionsMenu();
                }
            }
        };

        registerReceiver(broadcastReceiver, filter);

        rssMgr.downloadBreakingNews(handler);

        // On later starts the full-screen state is applied right away. On the first load it was
        // applied in onCreate.
        if (!initialLoading) {
            postDelayed(systemUiVisibility, 0);
        }
    }

    @Override
    public void onResume() {
        logger.debug("onResume()");
        super.onResume();

        // The device token is registered again on each resume. The handler is enabled again so
        // results are no longer dropped.
        rssMgr.registerDeviceToken(handler, "onResume()");

        handler.enable();
    }

    /**
     * Saves the publication, issue date and entity id for getStartIssueKey and the RSS handler.
     * commit writes them synchronously, so they are on disk before the process can be stopped. An
     * entity id of null keeps the previous saved value.
     */
    @Override
    public void onPause() {
        super.onPause();

        logger.debug("onPause()");

        if (issueKey != null) {
            SharedPreferences.Editor save = preferences.edit();
            save.putString("PUBNAME", issueKey.getPubName());
            save.putString("PUBDATE", issueKey.getIssDateString());


            if (entityId != null) {
                save.putString(STATE_ENTITY_ID, entityId);
            }
            save.commit();
            logger.debug("onPause() preferences saved {} > {}", issueKey, entityId);
        } else {
            logger.debug("onPause() issue key is null");
        }

        // Reset here so that returning to the same screen counts it again in statisticScreen.
        previousScreen = -1;
    }

    @Override
    protected void onStop() {
        logger.debug("onStop()");
        super.onStop();

        // Drops this activity from the service connection. Progress messages stop until onStart
        // registers again.
        issueMng.cancel(this);

        dismissDownloadIssueBar();

        unregisterReceiver(broadcastReceiver);

        // The pending timeout message is removed together with the dialog. Otherwise it could open
        // the zone list after the activity was stopped.
        if (determiningZoneDialog != null) {
            determiningZoneDialog.dismiss();
            determiningZoneDialog = null;
            handler.removeMessages(DownloaderMessage.SELECTING_ZONE_IS_FAILED);
        }
        if (selectingZoneDialog != null) {
            selectingZoneDialog.dismiss();
            selectingZoneDialog = null;
        }
        LocationService.stopTrackingLocation(ActivityMain.this, location);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A restarted activity records the current screen again. previousScreen was reset in
        // onPause.
        statisticScreen();
    }

    /**
     * Releases the shared PDF adapter and the article window before the activity goes away, and
     * closes the statistics session.
     */
    @Override
    public void onDestroy() {
        logger.debug("onDestroy()");
        pdfAdapter.destroyInstance();
        if (articleWindow.isShowing()) {
            articleWindow.dismiss();
        }
        statMgr.closeMixpanel();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // From here on, handler results are dropped until onResume, so nothing changes the UI
        // after the state has been saved.
        handler.disable();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Order matters here. The preferences must exist before the proxy URL and deep link are
     * stored. The managers and the service connector must exist before initViewIds, whose
     * listeners use them. setPadding and switchContentView need the views found by initViewIds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = this.getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE);

        logger.info("===== Application start ===== ");

        RSSManager.setUserId(this, logger);
        setProxyUrl(getIntent() != null ? getIntent().getData() : null);
        setDeepLink(getIntent() != null ? getIntent().getData() : null);

        rssMgr = RSSManager.getInstance(getApplicationContext());
        statMgr = StatisticsManager.getInstance(getApplicationContext());

        fileStructure = FileStructure.getInstance(getApplicationContext());

        pubMgr = PublicationManager.getInstance(getApplicationContext());
        pagesCache = PagesCache.getInstance();
        pdfAdapter = PdfAdapter.getInstance();

        firstLaunch = TextUtils.isEmpty(preferences.getString("PUBNAME", null));

        issueMng = new IssueManagerServiceConnector(this,
                new Intent(this, IssueManagerService.class),
                Context.BIND_AUTO_CREATE, messenger);

        modelFactory = new ScreenModelFactory();

        setContentView(R.layout.activity_main);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(ReplaceableIconManager.getInstance(getApplicationContext())
                    .getIconDrawable(this, ICON.TOOLBAR_BACKGROUND));
            actionBar.setTitle("");

            if (toolbar == null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        initViewIds();
        setPadding();
        switchContentView(false);
        articleWindow = new ArticleWindow(getApplicationContext());


        // The assignment inside the condition sets initialLoading. The key is removed at once, so
        // only the first onCreate after the key was written takes the first-load path with the
        // splash image.
        if (initialLoading = preferences.contains("PROCESS_CREATED")) {
            preferences.edit().remove("PROCESS_CREATED").apply();
            fullScreenIsOnForPages = PROPERTY.HIDE_TOOLBAR.isSet(this);
            applyFullScreen(fullScreenIsOnForPages);


            Bitmap iconSplash = BitmapFactory.decodeResource(
                    getResources(), Resource.SPLASH.getIdentifier(this));
            if (iconSplash != null) {
                issuePreviewImage.setImageBitmap(iconSplash);
            }

            logger.info("Sudoku v. " + ActivitySudoku.getVersionString());

        }

        // The consent timestamp defaults to -1. That maps to 0 (not given); any value below -1
        // maps to -1, and anything else maps to 1. Tracking is opted out unless consent is 1 and
        // CONSENT_PERFORMANCE is "1". For example, a timestamp with performance "0" still opts
        // out.
        long startConsentDate = preferences.getLong(
                "CONSENT_CAPTURED_AT", -1);

        int startConsent =
                startConsentDate < -1 ? -1 : startConsentDate == -1 ? 0 : 1;
        statMgr.mixpanelAPIPrivacyOptedOut(startConsent != 1
                || !"1".equals(preferences.getString("CONSENT_PERFORMANCE", "0")));

        // The handler may have been disabled by an earlier instance's onSaveInstanceState. It is
        // enabled here so startup results are not lost.
        handler.enable();
    }

    /**
     * Picks the server URL from the launch link's proxyURL parameter. It is accepted only when its
     * host matches the host of the built-in app_proxy_url, ignoring case. A missing parameter, a
     * different host or a URL with no host falls back to the default.
     */
    private void setProxyUrl(Uri data) {
        String proxyURL = data != null ? data.getQueryParameter("proxyURL") : null;

        // A link may only name another port or path on the app's own server host.
        String defaultURL = getString(R.string.app_proxy_url);
        if (proxyURL == null || !Uri.parse(defaultURL).getHost().equalsIgnoreCase(Uri.parse(proxyURL).getHost())) {
            proxyURL = defaultURL;
        }

        // A malformed URL at this point throws a RuntimeException and stops onCreate. The URL is
        // checked before it is stored anywhere.
        try {
            new URL(proxyURL);
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }

        // The chosen URL is stored in preferences and in the publications database, and it is also
        // built into the web view user agent.
        preferences.edit().putString("PROXY_URL", proxyURL).apply();

        preferences.edit().putString(
                "WEBVIEW_USER_AGENT",
                U.createWebViewAgentName(proxyURL, MetaDataManager.getInstance(this).getAppVersionWithBranch())).apply();

        PublicationsDbHelper.saveProperty(this, "PROXY_URL", proxyURL);

        logger.debug("Using proxy " + proxyURL);
    }

    /**
     * A deep link is stored only when both publication and date are present. Section and page may
     * be null, and goToPage then ignores them. The RSS handler consumes the link later, once issue
     * lists are known.
     */
    private void setDeepLink(Uri data) {
        if (data == null) {
            return;
        }

        String publication = data.getQueryParameter("publication");
        String date = data.getQueryParameter("date");
        String section = data.getQueryParameter("section");
        String page = data.getQueryParameter("page");

        if (publication != null && date != null) {
            preferences.edit()
                    .putString("DEEP_LINK_PUBLICATION", publication)
                    .putString("DEEP_LINK_DATE", date)
                    .putString("DEEP_LINK_SECTION", section)
                    .putString("DEEP_LINK_PAGE", page)
                    .apply();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logger.debug("onConfigurationChanged() " + newConfig);
        super.onConfigurationChanged(newConfig);
        PdfAdapter.setDisplay(getWindowManager().getDefaultDisplay());

        // A downloaded issue stays open on rotation. The page cache is cleared, and the screens
        // are rebuilt only in spread mode. Otherwise only the preview is reloaded, and a missing
        // preview is downloaded again.
        if (RSSManager.isIssueDownloaded(this, issueKey)) {
            if (!isInitialized()) {
                Toast.makeText(ActivityMain.this, "can not find the issue", Toast.LENGTH_LONG).show();
                return;
            }
            logger.info("Loading on rotation {}, entityId={}", issueKey, entityId);
            pagesCache.clear();
            if (issue.spreadMode) {
                createPageViews();
            }
        } else {
            loadIssuePreview(true);
        }

        setPadding();
        // requestFitSystemWindows is called through reflection and only when
        // RelativeLayoutExt.applyFix says so. Any reflection failure is logged and ignored.
        if (RelativeLayoutExt.applyFix()) {
            View v = findViewById(R.id.system_window_layout);
            try {
                Method method = v.getClass().getMethod("requestFitSystemWindows");
                method.invoke(v);
            } catch (Exception error) {
                logger.error("requestFitSystemWindows() invoking error", error);
            }
        }
    }

    private void downloadCustomProperties() {
        rssMgr.downloadCustomProperties(handler);
    }

    /**
     * Zone list from the bundled zones XML. If it cannot be parsed, no dialog appears. The dialog
     * cannot be cancelled, so a choice is required; picking an item saves the zone by name and
     * continues to custom properties.
     */
    private void displaySelectingZoneDialog() {
        final ZoneParser zoneParser = ZoneParser
                .parseZonesXml(getResources().openRawResource(Resource.ZONES.getIdentifier(this)));

        if (zoneParser == null) {
            return;
        }
        DialogListAdapter adapter = new DialogListAdapter(this, Arrays.asList(zoneParser.getZoneDescs()));

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(zoneParser.getPrompt()).setCancelable(false)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();

                        final ZoneParser.Zone zone = zoneParser.getZone(item);
                        rssMgr.setZone(zone.getName());
                        downloadCustomProperties();
                    }
                });
        selectingZoneDialog = builder.create();
        selectingZoneDialog.show();
    }

    /**
     * The spinner cannot be cancelled. If no location result comes within 15 seconds, the delayed
     * failure message dismisses it and opens the manual zone list.
     */
    private void displayDeterminingZoneDialog() {
        determiningZoneDialog = ProgressDialog
                .show(this, "", "Waiting for zone determination", true, false);
        // zone determination timeout
        handler.sendEmptyMessageDelayed(DownloaderMessage.SELECTING_ZONE_IS_FAILED, 15000);
    }

    /**
     * The saved publication wins. If its saved date is missing or cannot be parsed, the issue
     * picker opens and null is returned. Without a saved publication, the latest free issue is
     * used, then the default issue, then the first issue; null is returned when the manager has
     * none.
     */
    private IssueKey getStartIssueKey() {
        String pubName = preferences.getString("PUBNAME", null);
        if (!TextUtils.isEmpty(pubName)) {
            String issuDate = preferences.getString("PUBDATE", null);
            logger.info("Starting saved publication={} issue={}", pubName, issuDate);
            Date issueD = DateHelpers.dateFromString(issuDate);
            if (issueD == null) {
                ActivitySelectIssue.start(this, pubName);
                return null;
            }
            return new IssueKey(pubName, issueD);
        }

        IssueKey startIssue;

        startIssue = pubMgr.getLatestFreeIssueKey();
        if (startIssue != null) {
            logger.info("Starting latest free " + startIssue);
            return startIssue;
        }

        startIssue = pubMgr.getDefaultIssueKey();
        if (startIssue != null) {
            logger.info("Starting default " + startIssue);
            return startIssue;
        }

        startIssue = pubMgr.getFirstIssueKey();
        if (startIssue != null) {
            logger.info("Starting first " + startIssue);
            return startIssue;
        }

        logger.info("Can not find starting issue");
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // issue selected
            case 5:
                if (data != null && resultCode == RESULT_OK) {
                    // issue is cleared so that isInitialized fails until loadIssue fetches the
                    // chosen issue. The issue is downloaded if it is not on disk.
                    final IssueKey sameRevisionKey = (IssueKey) data.getExtras().getParcelable("ISSUE_KEY");
                    issue = null;
                    loadIssue(sameRevisionKey, null, null, null, true);
                }
                break;
            // publication selected
            case 6:

                if (data != null && resultCode == RESULT_OK) {
                    // Choosing a publication leads straight to its issue list. The actual issue
                    // arrives later through request 5.
                    String publication = data.getStringExtra("PUBNAME");
                    logger.info("Publication selected: " + publication);
                    ActivitySelectIssue.start(this, publication);
                }
                break;
            // breaking news read
            case 7:
                if (data == null) {
                    return;
                }
                // The returned list replaces the local one, and the creeping line runs again or
                // stops depending on what is left.
                ArrayList<SBreakingNews> arrayList = data.getParcelableArrayListExtra("PARAM_BREAKING_NEWS");
                arrBreakingNews = arrayList;
                checkBreakingNewsAfterReading(arrayList);
                invalidateOptionsMenu();
                break;
            // breaking news opened in the web browser
            case 102:
                if (data == null) {
                    return;
                }
                String url = data.getStringExtra(ActivityWebBrowser.PARAM_URL);
                // Every item whose friendUrl equals the URL read in the browser is removed, so
                // items read there drop out of the line.
                for (Iterator<SBreakingNews> iterator = arrBreakingNews.iterator(); iterator.hasNext(); ) {
                    SBreakingNews breakingNews = iterator.next();
                    if (breakingNews.friendUrl.equals(url)) {
                        iterator.remove();
                    }
                }
                checkBreakingNewsAfterReading(arrBreakingNews);
                invalidateOptionsMenu();
                break;
            default:
                break;
            case 1:
                // RESULT_OK starts the download. A result code of 1 reports that no subscription
                // was found, using the message that matches the app's market.
                if (resultCode == RESULT_OK) {
                    onDownloadIssuePressed();
                } else if (resultCode == 1) {
                    U.msgBox(this, R.string.error,
                            U.MARKET.AMAZON == U.getMarket(this) ?
                            R.string.subscription_absent_amazon
                            : R.string.subscription_absent_google);
                }
                break;

            // page selected
            case 2:
            case 101:
                // Requests 2 and 101 both return a PageKey, which is opened through goToPage.
                if (data != null && resultCode == RESULT_OK) {
                    goToPage((PageKey) data.getParcelableExtra("PAGE_KEY"));
                }
                break;
        }
    }

    /**
     * An empty list hides the line and refreshes the menu, which then disables the news item.
     */
    private void checkBreakingNewsAfterReading( ArrayList<SBreakingNews> arrayList) {
        if (arrayList.size() > 0) {
            runBreakingNewsCreepingLine();
        } else {
            stopBreakingNewsCreepingLine();
            invalidateOptionsMenu();
        }
    }


    public boolean breakingNewsAreReady() {
        return arrBreakingNews != null && arrBreakingNews.size() > 0;
    }


    /**
     * Rebuilt on every invalidateOptionsMenu. Item ids are string resource ids, which
     * onOptionsItemSelected compares. "active" requires both a finished RSS and a downloaded
     * current issue, so most items stay disabled while an issue is only previewed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Context context = getApplicationContext();
        ReplaceableIconManager iconManager = ReplaceableIconManager.getInstance(this);

        if (!PROPERTY.DISABLE_PUBLICATIONS.isSet(context)) {
            CommonUtils.initMenuItem(iconManager,
                    menu.add(Menu.NONE, R.string.publications, 0, R.string.publications), mostRecentRSSComplete,
                    MenuItem.SHOW_AS_ACTION_ALWAYS, ICON.PUBLICATIONS, this);
        }

        if (!PROPERTY.DISABLE_ISSUES.isSet(context)) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        final boolean isIssueDownloaded = RSSManager.isIssueDownloaded(this, issueKey);
        final boolean active = mostRecentRSSComplete && isIssueDownloaded;

        // Without a drawer, the custom link and the log item go in the overflow. With a drawer,
        // those actions come from drawer entries instead.
        if (drawerLayout == null) {
            CustomLink link = pubMgr.GetCustomLink();
            if (link != null && !TextUtils.isEmpty(link.name)) {
                customSectionLink = link.name;
                CommonUtils.initMenuItem(iconManager, menu.add(link.name), active, MenuItem.SHOW_AS_ACTION_NEVER,
                        ICON.DAILY_DEALS, this);
            } else {
                customSectionLink = "";
            }
        }

        if (PROPERTY.CLASSIFIEDS.isSet(context)) {
            CommonUtils.initMenuItem(iconManager, menu.add(Menu.NONE, R.string.classifieds, 0, R.string.classifieds), active,
                    MenuItem.SHOW_AS_ACTION_ALWAYS, ICON.CLASSIFIEDS, this);
        }

        if (!PROPERTY.DISABLE_NEWS.isSet(context)) {
            // News needs stories, an open issue and wifi. The badge shows the number of stories,
            // for example "3", unless badges are turned off.
            boolean newsEnabled = breakingNewsAreReady() && issueKey != null && isWifiAvailable();
            String newsBadge = newsEnabled && !PROPERTY.DISABLE_BREAKING_NEWS_BADGE_ICON.isSet(context) ?
                    String.valueOf(arrBreakingNews.size()) : null;
            CommonUtils.initMenuItem(iconManager, menu.add(Menu.NONE, R.string.breaking_news, 0, R.string.breaking_news), newsEnabled, MenuItem.SHOW_AS_ACTION_IF_ROOM,
                    ICON.NEWS, context, newsBadge);
        }

        if (!PROPERTY.DISABLE_SEARCH.isSet(context)) {
            CommonUtils.initMenuItem(iconManager, menu.add(Menu.NONE, R.string.menuItem_search, 0, R.string.menuItem_search),
                   active && (issueKey != null) , MenuItem.SHOW_AS_ACTION_IF_ROOM, ICON.SEARCH, this);
        }

        if (PROPERTY.SHOW_ARTICLES_BUTTON.isSet(context)) {
            CommonUtils.initMenuItem(iconManager, menu.add(Menu.NONE, R.string.articles, 0, R.string.articles),
                    active && issue != null && issue.hastOneStoryAtLeast, MenuItem.SHOW_AS_ACTION_IF_ROOM,
                    ICON.ARTICLES, this);
        }

        if (drawerLayout == null) {
            CommonUtils.initMenuItem(iconManager, menu.add(Menu.NONE, R.string.send_log, 0, R.string.send_log), true, MenuItem.SHOW_AS_ACTION_NEVER, null, this);
        }

        // The bottom menu is cleared first, so repeated invalidations do not add duplicates. Its
        // items use their own click listeners instead of onOptionsItemSelected.
        if (bottomNavigationView != null) {

            Menu bottomNavigationMenu = bottomNavigationView.getMenu();
            bottomNavigationMenu.clear();

            if (!PROPERTY.DISABLE_SECTION.isSet(context)) {
                CommonUtils.initMenuItem(iconManager,
                        bottomNavigationMenu
                                .add(Menu.NONE, R.string.sections, 0, R.string.sections)
                                .setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(android.view.MenuItem menuItem) {

                                        // Sections open only when the issue is loaded and the
                                        // pager is showing. Otherwise a please-wait toast appears.
                                        if (isInitialized() && (issuePreviewImage.getVisibility() != View.VISIBLE)) {
                                            showSectionsDialog();
                                        } else {
                                            Toast.makeText(ActivityMain.this,
                                                    getString(R.string.downloading_issue_please_wait), Toast.LENGTH_SHORT).show();
                                        }
                                        statMgr.iconPressed("Contents");
                                        return true;
                                    }
                                }), active, MenuItem.SHOW_AS_ACTION_ALWAYS,
                        ICON.SECTIONS, this);
            }
            if (!PROPERTY.DISABLE_PAGES.isSet(context)) {
                CommonUtils.initMenuItem(iconManager,
                        bottomNavigationMenu
                                .add(Menu.NONE, R.string.pages, 0, R.string.pages)
                                .setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(android.view.MenuItem menuItem) {

                                        if (isInitialized() && mGalleryPagesAdapter.getCount() > 0) {
                                            switchGalleryPagesPreview();
                                        } else {
                                            Toast.makeText(ActivityMain.this,
                                                    getString(R.string.downloading_issue_please_wait), Toast.LENGTH_SHORT).show();
                                        }
                                        statMgr.iconPressed("View all pages");
                                        return true;
                                    }
                                }), active, MenuItem.SHOW_AS_ACTION_ALWAYS,
                        ICON.PAGES, this);
            }
            if (PROPERTY.SHOW_AUDIOPLAYER_TOOLBAR_BUTTON.isSet(context)) {
                CommonUtils.initMenuItem(iconManager,
                        bottomNavigationMenu.add(Menu.NONE, R.string.media, 0, R.string.media)
                                .setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                                        ActivityMediaPlayer.start(ActivityMain.this);
                                        statMgr.iconPressed("Audio player");
                                        return true;
                                    }
                                }), true, MenuItem.SHOW_AS_ACTION_ALWAYS,
                        ICON.AUDIO, this);
            }

            if (PROPERTY.SHOW_VIDEO_TOOLBAR_BUTTON.isSet(context)) {
                CommonUtils.initMenuItem(iconManager,
                        bottomNavigationMenu
                                .add(Menu.NONE, R.string.video_toolbar_button, 0,
                                        R.string.video_toolbar_button)
                                .setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                                        String url = PROPERTY.VIDEO_TOOLBAR_BUTTON_URL.get(ActivityMain.this);
                                        if (!TextUtils.isEmpty(url)) {
                                            ActivityWebBrowser.start(ActivityMain.this, url, false);
                                        } else {
                                            logger.warn("video.toolbar.button.url is empty");
                                            Toast.makeText(ActivityMain.this, "video.toolbar.button.url", Toast.LENGTH_SHORT).show();
                                        }
                                        return true;
                                    }
                                }), true,
                        MenuItem.SHOW_AS_ACTION_ALWAYS, ICON.VIDEO_TOOLBAR_BUTTON,
                        this);
            }

            if (PROPERTY.SHOW_PUZZLES_BUTTON.isSet(context)) {
                CommonUtils.initMenuItem(iconManager,
                        bottomNavigationMenu.add(Menu.NONE, R.string.puzzles, 0, R.string.puzzles)
                                .setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(android.view.MenuItem menuItem) {

                                // The puzzle opens only if the issue lists one and its file is
                                // already on disk. When the issue is loaded but has no puzzle, the
                                // click does nothing.
                                if (isInitialized()) {
                                    if (issue.puzzle != null
                                            && FileHelpers.exists(fileStructure
                                            .puzzlesFile(issueKey, issue.puzzle.file))) {

                                        ActivityWebAbout.start(ActivityMain.this,
                                                fileStructure.puzzlesFile(issueKey, issue.puzzle.file));
                                    }
                                } else {
                                    Toast.makeText(ActivityMain.this,
                                            getString(R.string.downloading_issue_please_wait), Toast.LENGTH_SHORT)
                                            .show();
                                }
                                statMgr.iconPressed("Puzzles");
                                return true;
                            }
                        }), true, MenuItem.SHOW_AS_ACTION_ALWAYS,
                        ICON.PUZZLES, this);
            }

            if (PROPERTY.SHOW_WEBSITE_TOOLBAR_BUTTON.isSet(context)) {
                CommonUtils.initMenuItem(iconManager,
                        bottomNavigationMenu
                                .add(Menu.NONE, R.string.web_toolbar_button, 0,
                                        R.string.web_toolbar_button)
                                .setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                                        String url = PROPERTY.WEBSITE_TOOLBAR_BUTTON_URL.get(ActivityMain.this);
                                        if (!TextUtils.isEmpty(url)) {
                                            ActivityWebBrowser.start(ActivityMain.this, url, false);
                                        } else {
                                            logger.warn("website.toolbar.button.url is empty");
                                            Toast.makeText(ActivityMain.this, "website.toolbar.button.url is empty", Toast.LENGTH_SHORT).show();
                                        }
                                        return true;
                                    }
                                }), true,
                        MenuItem.SHOW_AS_ACTION_ALWAYS, ICON.WEBSITE_TOOLBAR_BUTTON,
                        this);
            }
        }

        return true;
    }

    /**
     * Items are matched by id, except the custom link item, which is matched by title. The method
     * returns true for every item, so no item is passed on to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.string.publications) {
            if (pubMgr.getPublicationsCount() > 0) {
                Intent intent = new Intent(this, ActivitySelectPub.class);
                intent.setAction(Intent.ACTION_VIEW);
                startActivityForResult(intent, 6);
        } else {
                Toast.makeText(this, getString(R.string.empty_publications_list), Toast.LENGTH_SHORT)
                        .show();
            }

        } else if (menuItem.getItemId() == R.string.classifieds) {
            if (PROPERTY.CLASSIFIEDS.isSet(getApplicationContext())) {
                Intent intent = new Intent(this, ActivityClassifieds.class);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
            }
        } else if (menuItem.getItemId() == R.string.breaking_news) {
            changeStateBreakingNewsCreepingLine();
        } else if (menuItem.getItemId() == R.string.menuItem_search) {
            // Search needs a loaded issue and a current entity that is not an ad.
            if (isInitialized() && entityId != null && !Entity.isItAd(entityId)) {
                ActivitySearch.start(this, issueKey);
            } else {
                Toast.makeText(this, getString(R.string.downloading_issue_please_wait), Toast.LENGTH_SHORT).show();
            }
            statMgr.iconPressed("Search");
        } else if (menuItem.getItemId() == R.string.send_log) {
            U.emailLog(this,
                    rssMgr.getUserId(),
                    pdfPager.getMeasuredWidth(), pdfPager.getMeasuredHeight());
        } else if (menuItem.getItemId() == R.string.preferences) {
            Intent intent = new Intent(this, ActivityPreferences.class);
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        } else if (menuItem.getItemId() == R.string.articles) {
            if (isInitialized() && entityId != null) {
                if (!articleWindow.isShowing()) {
                    showArticlesDialog();
                }
            } else {
                Toast.makeText(this, getString(R.string.downloading_issue_please_wait),
                                Toast.LENGTH_SHORT).show();
            }
            statMgr.iconPressed("All Headlines");
        } else if (menuItem.getItemId() == android.R.id.home && mostRecentRSSComplete) {
            if (pubMgr.getPublicationsCount() == 0) {
                Toast.makeText(this, getString(R.string.empty_publications_list), Toast.LENGTH_SHORT).show();
            } else {
                galleryPagesPreview.setVisibility(View.GONE);
                if (drawerLayout == null) {
                    ActivitySelectIssue.start(this, issueKey == null ?
                            preferences.getString("PUBNAME", null) : issueKey.getPubName());
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        } else if (menuItem.getItemId() == R.string.media) {
            ActivityMediaPlayer.start(this);
            statMgr.iconPressed("Audio player");
        } else if (menuItem.getTitle() != null && menuItem.getTitle().toString().equals(customSectionLink)) {
            if (customSectionLink.length() > 0) {
                runCustomLink(false);
            }
        }

        return true;
    }

    /**
     * True only when the active network is wifi. No active network counts as false, so mobile data
     * alone keeps news disabled.
     */
    public boolean isWifiAvailable() {
        ConnectivityManager connManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        return mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * While the bar is visible the screen stays on. switchContentView(false) turns that off again.
     */
    private void showDownloadIssueBar() {
        downloadProgressLayout.setVisibility(View.VISIBLE);
        downloadProgressLayout.setBackgroundResource(R.drawable.download_indicator_background);
        mainLayout.setKeepScreenOn(true);
    }

    private void dismissDownloadIssueBar() {
        downloadProgressLayout.setVisibility(View.GONE);
    }


    // ///////////////////// DOWNLOAD ISSUE PROGRESS BAR //////////////////////////////////
    public void setDownloadIssueProgress(int progress) {
        if (downloadProgressLayout.getVisibility() == View.GONE) {
            showDownloadIssueBar();
        }
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.id_progress_bar);
        TextView indicatorPerc = (TextView) findViewById(R.id.id_indicator_perc);

        progressBar.setProgress(progress);
        indicatorPerc.setText(String.valueOf(progress) + "%");
    }

    /**
     * The section and page saved by goToPage are read and deleted first, so they apply to this
     * completion only. A different issue finishing leads to an offer to open it, but only when
     * such a target was saved. The current issue opens on success; on failure the code picks the
     * reaction, and the bar is hidden one second later.
     */
    private void onDownloadIssueComplete(boolean success, int code, final IssueKey downloadedIssueKey) {
        String section = preferences.getString("AFTER_DOWNLOAD_SECTION", null);
        String pageNumber = preferences.getString("AFTER_DOWNLOAD_PAGE_NUMBER", null);
        preferences.edit()
                .remove("AFTER_DOWNLOAD_SECTION")
                .remove("AFTER_DOWNLOAD_PAGE_NUMBER")
                .commit();

        if (!downloadedIssueKey.equals(issueKey)) {
            if (section != null && pageNumber != null) {
                new AlertDialog.Builder(ActivityMain.this)
                        .setMessage(getString(R.string.issue_has_been_downloaded, downloadedIssueKey.getPubName(),
                                downloadedIssueKey.getIssDateString()))
                        .setPositiveButton(R.string.button_open, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                loadIssue(downloadedIssueKey, section, pageNumber, null, false);
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null).create().show();
            }
        } else if (success) {
            loadIssue(issueKey, section, pageNumber, null, false);
        } else {
            switch (code) {
                case -1000: {
                    downloadProgressLayout.setVisibility(View.GONE);
                    U.msgBox(this, R.string.download_issue_error, R.string.check_internet_connection);
                    break;
                }
                case -5: {
                    // The first failure with code -5 restores purchases through the subscribe
                    // adapter; the next one shows the subscription screen. The flag flips after
                    // each of them.
                    if (checkRenewalSubscriptionDone) {
                        rssMgr.downloadSubscriptionScreen(handler);
                    } else {
                        SubscribeAdapter subscribeAdapter = ActivitySubscriptionScreen
                                .getSubscribeAdapterInstance(getApplicationContext());
                        subscribeAdapter.initialize(getApplicationContext(), handler);
                        subscribeAdapter.restore();
                    }
                    checkRenewalSubscriptionDone = !checkRenewalSubscriptionDone;
                    break;
                }
                case -2:
                case -1: {
                    rssMgr.downloadSubscriptionScreen(handler);
                    break;
                }
                // Codes 0 and those with no case of their own write a message into the bar. The
                // one-second hide below clears that message again.
                case 0:
                    showDownloadIssueBar();
                    indicatorText.setText(getString(R.string.issue_download_was_canceled));
                    break;
                case -1001:
                    new AlertDialog.Builder(this)
                            .setMessage("Download issue error. Please, check your internet connection")
                            .setCancelable(true)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    break;
                default: {
                    showDownloadIssueBar();
                    indicatorText.setText(
                            String.format(getString(R.string.issue_processing_error), code));
                    break;
                }
            }
            postDelayed(run_HideProgress, 1000);
        }
    }

    /**
     * Rebuilt pages refresh the pager and the gallery, but only for the issue that is open.
     */
    private void onCreateIssuePagePreviewProgress(IssueKey commandKey, final boolean cancelled) {
        if (commandKey.equals(issueKey) && pdfPagerAdapter != null) {
            pdfPagerAdapter.reloadOnBuildPages();
            mGalleryPagesAdapter.notifyDataSetChanged();
            if (cancelled) {
                showDownloadIssueBar();
                indicatorText.setText(getString(R.string.issue_download_was_canceled));
            }
        }
    }


    private void onDownloadIssuePressed() {
        if (issueKey == null) {
            afterPressPlusChecking();
        } else if (!"PressPlusNoIAP".equalsIgnoreCase(PROPERTY.SUBSCRIPTION_MODEL.get(this))) {
            afterPressPlusChecking();
        } else {
            afterPressPlusChecking();

        }
    }

    /**
     * Looks the issue up again to take its canonical key and URL. The main part is requested only
     * when no download was started and no manifest exists. If the service is already loading
     * something, this issue is moved to the front.
     */
    private void afterPressPlusChecking() {
        SIssue issueNew = pubMgr.getIssue(issueKey);
        if (issueNew == null) {
            return;
        }
        final IssueKey issueKey = issueNew.getIssueKey();
        firstLaunch = false;
        indicatorText.setText("");
        boolean wasLoading = IssueManagerService
                .isIssueBeingLoaded(this);
        if (!RSSManager.isIssueDownloadWasStarted(this, this.issueKey) && !FileHelpers.exists(fileStructure.issueManifestFile(this.issueKey))) {
            issueMng.run(DownloadMainPartOfIssue.create(
                    this,
                    issueKey,
                    issueNew.getUrl(),
                    rssMgr.getUserId(),
                    PROPERTY.SPREAD_MODE.get(this),
                    PROPERTY.TOTAL_NUMBER_OF_DOWNLOADED_ISSUES.get(this),
                    issueNew.useChunks(),
                    1
            ));
        }
        if (wasLoading) {
            issueMng.run(PrioritizeIssue.create(issueKey, issueNew.useChunks()));
        }
    }

    /**
     * Requests the stylesheet of each page that is not yet downloaded. Results come back to the
     * handler as stylesheet messages.
     */
    private void checkDownLoadStyleSheets() {
        for (SPage page : issue.pages) {
            StyleSheetKey key = new StyleSheetKey(page.getPageKey());
            if (!rssMgr.isStylesheetDownloaded(key)) {
                rssMgr.downloadStyleSheet(handler, key);
            }
        }
    }

    private void checkGlobalStyleSheets() {
        StyleSheetKey key = StyleSheetKey.createGlobalStyleSheetKey();
        rssMgr.downloadStyleSheet(handler, key);
    }

    /**
     * Shows the stored cover when it can be decoded, drawn unscaled. Otherwise a placeholder is
     * shown, cropped to fill. With download set, the preview view is brought to the front and a
     * missing cover is requested from the service.
     */
    private void loadIssuePreview(boolean download) {
        if (issueKey == null) {
            return;
        }
        String issuePreviewPath = fileStructure.getIssuePreviewFile(issueKey);
        logger.info("LoadImageFromPath = '{}'.", issuePreviewPath);

        if (download) {
            switchContentView(false);
        }

        boolean fileExists = FileHelpers.exists(issuePreviewPath);
        Bitmap bitmap = null;
        if (fileExists) {
            bitmap = BitmapFactory.decodeFile(issuePreviewPath);
        }

        if (bitmap != null) {
            issuePreviewImage.setScaleType(ImageView.ScaleType.MATRIX);
            issuePreviewImage.setImageBitmap(bitmap);
        } else {
            logger.error("Can not load issue preview: {}, file exists = {}", issuePreviewPath, fileExists);
            issuePreviewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            issuePreviewImage.setImageResource(R.drawable.no_issue_preview);
            if (download) {
                issueMng.run(DownloadIssuePreview.create(issueKey, pubMgr.getIssuePreviewUrl(issueKey)));
            }
        }
    }

    /**
     * issueKey is set before any check, so a preview-only load still makes this issue current. An
     * issue that is not downloaded shows its preview, empties the gallery and, if asked, starts
     * the download.
     */
    private void loadIssue(IssueKey issueKey, String section, String pageNumber, String entityIdPar, boolean download) {
        this.issueKey = issueKey;

        logger.info("Loading {}, section={}, page number={}, entityId={}",
                issueKey, section, pageNumber, entityIdPar);

        if (!RSSManager.isIssueDownloaded(this, issueKey)) {
            loadIssuePreview(true);

            if (download) {
                onDownloadIssuePressed();
            }

            mGalleryPagesAdapter.setModel(null, null);
            mGalleryPagesAdapter.notifyDataSetChanged();
            return;
        }

        downloadProgressLayout.setVisibility(View.GONE);



        issue = pubMgr.getIssue(issueKey);

        if (!isInitialized()) {
            Toast.makeText(this, "can not find the issue", Toast.LENGTH_LONG).show();
            return;
        }

        logger.info("Loading {}, html story={}", issueKey, issue.htmlStory);

        invalidateOptionsMenu();

        // A section and page pair is turned into an entity id. If it cannot be found, the id is
        // null and goToEntity opens the first page.
        if (section != null && pageNumber != null) {
            this.entityId = issue.getPageIdBySectionAndNumber(section, pageNumber);
        } else {
            this.entityId = entityIdPar;
        }

        pagesCache.clear();

        logger.debug("createPageViews() from loadIssue(), count=" + issue.pages.size());

        // Each load gets a fresh adapter bound to the issue's key. The adapter's containsIssue
        // check then filters service messages.
        pdfPagerAdapter = new PageViewAdapter(this, issue.getIssueKey());
        createPageViews();
        checkDownLoadStyleSheets();

        // Posted so that it runs after the views are built. If the service is still loading this
        // issue, the issue is put first in its queue.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (IssueManagerService.isIssueBeingLoaded(
                        ActivityMain.this,issue.getIssueKey())) {
                    issueMng.run(PrioritizeIssue.create(ActivityMain.this.issueKey, issue.useChunks()));
                }
            }
        });
    }

    // launch from search and goto page
    private void goToEntity(String newEntityId) {
        logger.info("goToEntity: current entity = {}, requested entity = {}", entityId, newEntityId);

        if (newEntityId != null) {
            this.entityId = newEntityId;
        }

        Screen screenToOpen = null;
        if (entityId != null) {
            screenToOpen = model.getScreenByEntityId(entityId);
        } else {
            screenToOpen = model.getScreenForFirstPage();
        }

        if (screenToOpen == null) {
            screenToOpen = model.getScreen(0);
        }

        this.entityId = screenToOpen.getLeft().id;

        // change page to entity page
        pdfPager.setCurrentItem(screenToOpen.getNumber(), false);
        if (articleWindow.isShowing()) {
            articleWindow.setSelection(model.getPageByScreenNumber(screenToOpen.getNumber()));
        }
        statisticScreen();
        pickUpEntity(issueKey, screenToOpen, PROPERTY.SPREAD_MODE.get(this));
    }

    /**
     * Asks the service to prepare both halves of the screen, by path and chunk, in the given
     * spread mode.
     */
    public void pickUpEntity(IssueKey issueKey, Screen screen, String screenMode) {
        issueMng.run(PickUpPage.create(
                issueKey,
                screen.getLeftPath(),
                screen.getRightPath(),
                screen.getLeftChunk(),
                screen.getRightChunk(),
                screenMode));
    }

    private void goToPage(PageKey pageKey) {
        goToPage(pageKey.getIssueKey().getPubName(),
                pageKey.getIssueKey().getIssDateString(),
                pageKey.getSectionName(),
                pageKey.getPageNumberString());
    }

    /**
     * Without a parseable publication and date, the jump stays inside the open issue and needs
     * both section and page. With them, the issue must be known to the publication manager. It
     * opens at once if it is on disk; otherwise the user is offered a download.
     */
    public void goToPage(final String pubName, String newIssueDate, final String newSectionName, final String newPageNumber) {
        logger.debug("Link to page  <{}:{}> in the issue {} - {}",
                newSectionName, newPageNumber, pubName, newIssueDate);

        Date date = DateHelpers.dateFromString(newIssueDate);
        if (pubName == null || date == null) {
            if (newSectionName == null || newPageNumber == null) {
                return;
            }
            if (issue == null) {
                return;
            }
            String entityId = issue.getPageIdBySectionAndNumber(newSectionName, newPageNumber);
            if (entityId == null) {
                U.msgBox(this, R.string.error, R.string.requested_page_does_not_exist,
                        issue.getIssueKey().getPubName(), issue.getIssueKey().getIssDateString());
                return;
            }
            goToEntity(entityId);
            return;
        }

        final IssueKey goToIssueKey = new IssueKey(pubName, date);

        if (pubMgr.getIssue(goToIssueKey) == null) {
            U.msgBox(this, R.string.issue_is_not_available_title,
                    R.string.issue_is_not_available_message,
                    pubName, newIssueDate);
            return;
        }

        if (RSSManager.isIssueDownloaded(this, goToIssueKey)) {
            loadIssue(goToIssueKey, newSectionName, newPageNumber, null, false);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.issue_is_not_downloaded_title)
                    .setMessage(getString(R.string.issue_is_not_downloaded_message, pubName, newIssueDate))
                    .setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // The target is saved so that onDownloadIssueComplete can open this
                            // section and page once the download finishes. commit stores it before
                            // the download starts.
                            preferences.edit()
                                    .putString("AFTER_DOWNLOAD_SECTION", newSectionName)
                                    .putString("AFTER_DOWNLOAD_PAGE_NUMBER", newPageNumber)
                                    .commit();
                            loadIssue(goToIssueKey, null, null, null, true);
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null).create().show();
        }
    }

    private void initViewIds() {
        mainLayout = findViewById(R.id.main_layout);
        pdfPager = (ControlledViewPager) findViewById(R.id.page_switcher);
        pdfPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Acts only when the swipe settles. It updates the current entity and statistics,
                // pauses rendering and the full-screen update for one second, and restarts both
                // timers if another swipe settles first.
                if (state == ViewPager.SCROLL_STATE_IDLE ) {
                    int currentScreen = pdfPager.getCurrentItem();
                    logger.debug("onPageScrollStateChanged, prev item= {} curr item= {}", previousScreen, currentScreen);
                    ActivityMain.this.entityId = model.getScreen(currentScreen).getLeft().id;
                    statisticScreen();
                    rendering = false;
                    postDelayed(systemUiVisibility, 1000);
                    postDelayed(startRendering, 1000);
                    logger.debug("EntityId changed to " + entityId);
                }

            }

            @Override
            public void onPageSelected(int position) {
                // A screen that is not ready is requested from the service. Left-page screens also
                // move the gallery selection when the gallery is open.
                Screen screen = model.getScreen(position);
                if (!screen.isReady()) {
                    pickUpEntity(issueKey, screen, PROPERTY.SPREAD_MODE.get(ActivityMain.this));
                }

                if (screen.isLeftPage()) {
                    if (galleryPagesPreview.getVisibility() == View.VISIBLE ) {
                        galleryPagesPreview.setSelection(mGalleryPagesAdapter.getPositionByEntity(screen));
                    }
                }

                model.onScreenSelected(screen);
            }
        });

        mainLayout.setSystemUiVisibility(FLAG_BASE_SYSTEM_UI_VISIBILITY);
        pdfPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (articleWindow.isShowing()) {
                    articleWindow.update(pdfPager);
                }
            }
        });


        galleryPagesPreview = (Gallery) findViewById(R.id.gallery_page_preview);
        galleryPagesPreview.setAdapter(
                mGalleryPagesAdapter = new GalleryPagesAdapter(this.getApplicationContext()));
        galleryPagesPreview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                galleryPagesPreview.setVisibility(View.GONE);
                final Entity pageItem = (Entity) parent.getAdapter().getItem(position);
                goToEntity(pageItem.id);
            }
        });

        issuePreviewImage = (ImageView) findViewById(R.id.issuePreviewImage);
        issuePreviewImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on the progress bar or the news line are consumed here, so taps on them
                // do not reach the gesture detector.
                if (downloadProgressLayout.getVisibility() == View.VISIBLE &&
                        CommonUtils.isEventWithinView(event, downloadProgressLayout)) {
                    return true;
                }
                if (creepingLineView.getVisibility() == View.VISIBLE && CommonUtils.isEventWithinView(event,creepingLineView)) {
                    return true;
                }
                return gestureDetector.onTouchEvent(event);
            }
        });
        gestureDetector = new GestureDetector(getApplicationContext(),
                new ImageGestureListener());


        // Built from the global stylesheet folder as it exists now. The handler replaces it when a
        // newer global stylesheet arrives.
        blocksXml = TBlocksXml.create(this,
                fileStructure.getStylesheetFolder(
                        StyleSheetKey.createGlobalStyleSheetKey()));

        // Creeping line view = Breaking news
        ViewStub stubCreepingLine = (ViewStub) findViewById(getString(R.string.creeping_line_up).
                equals("0") ? R.id.stub_creeping_line_bottom : R.id.stub_creeping_line_up);
        creepingLineView = (CreepingLineView) stubCreepingLine.inflate();
        breakingNewsAdapter = new BreakingNewsAdapter(this, Collections.<SBreakingNews>emptyList(), blocksXml);
        creepingLineView.setAdapter(breakingNewsAdapter);
        blocksXml.apply(creepingLineView, TBlocksXml.BLOCK.BREAKINGNEWS, 2, 10);

        downloadProgressLayout = findViewById(R.id.download_progress_layout);
        indicatorText = ((TextView) findViewById(R.id.id_indicator_text));

        findViewById(R.id.id_indicator_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stops the current issue's download through the service, passing -1.
                issueMng.run(TerminateDownload.create(issueKey, -1));
            }
        });

        // The drawer and the bottom bar are optional in the layout. Their presence changes which
        // menu items onCreateOptionsMenu adds.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            initDrawer();
        }

        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        if (bottomNavigationView != null) {
            bottomNavigationView.setBackground(ReplaceableIconManager.getInstance(getApplicationContext())
                    .getIconDrawable(this, ICON.TOOLBAR_BACKGROUND));
            // unlabeled
            bottomNavigationView.setLabelVisibilityMode(2);
            bottomNavigationView.setItemIconTintList(null);
        }
    }

    /**
     * Fills the drawer from the replaceable icon manager's menu. An issues item opens the issue
     * list, and other items are routed by their URL scheme. It is reloaded once the menu finishes
     * loading in the background.
     */
    protected void initDrawer() {
        final ReplaceableIconManager iconManager = ReplaceableIconManager.getInstance(this);
        ListView drawerListView = (ListView) findViewById(R.id.nav_view_items);

        drawerListView.setAdapter(
                (navigationListAdapter = new NavigationListAdapter(this) {
                    @Override
                    public void onLoanMenu(List<MenuItem> items) {
                        SMenu sMenu = iconManager.getMenu();

                        final SFont sFont = sMenu.getFont();
                        final Typeface typeface = sFont.asTypeface();

                        for (final SMenuItem menuItem : sMenu.getMenuItems()) {
                            items.add(new MenuItem(
                                    menuItem.getText(),
                                    typeface,
                                    sFont.getSize(),
                                    sFont.getColor(),
                                    iconManager.getIconDrawable(ActivityMain.this, menuItem.getIcon()),
                                    iconManager.getIconDrawable(ActivityMain.this, menuItem.getBackground()),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (SMenuItem.Type.SELECT_ISSUES.equals(menuItem.getType())) {
                                                ActivitySelectIssue.start(ActivityMain.this, issueKey == null ?
                                                        preferences.getString("PUBNAME", null) : issueKey.getPubName());
                                            } else {
                                                // backToApp is true only for a toolbar_on value that
                                                // parses to true. Its inverse is passed as the
                                                // full-screen flag to the browser or the custom
                                                // link.
                                                boolean backToApp = menuItem.getToolbarOn() != null && Boolean.parseBoolean(menuItem.getToolbarOn());
                                                Uri uri = Uri.parse(menuItem.getUrl());

                                                // HTTP and HTTPS items open in the browser, and the
                                                // app's own scheme runs one of the named actions.
                                                // Any other scheme or action only records the click.
                                                switch (SCHEME.valueOfByUrl(menuItem.getUrl())) {
                                                    case HTTP:
                                                    case HTTPS: {
                                                        ActivityWebBrowser.start(ActivityMain.this, menuItem.getUrl(), !backToApp);
                                                        break;
                                                    }
                                                    case ADRENALIN: {
                                                        String action = uri.getQueryParameter("action");
                                                        if ("customsection".equals(action)) {
                                                            runCustomLink(!backToApp);
                                                        } else if ("help".equals(action)) {
                                                            ActivityWebAbout.start(ActivityMain.this, "help");
                                                        } else if ("emailerrorfile".equals(action)) {
                                                            U.emailLog(ActivityMain.this,
                                                                    rssMgr.getUserId(),
                                                                    pdfPager.getMeasuredWidth(), pdfPager.getMeasuredHeight());
                                                        } else if ("sections".equals(action)) {
                                                            if (isInitialized() && (issuePreviewImage.getVisibility() != View.VISIBLE)) {
                                                                showSectionsDialog();
                                                            } else {
                                                                showDownloadDialog();
                                                            }
                                                            statMgr.iconPressed("Contents");
                                                        } else if ("settings".equals(action)) {
                                                            Intent intent = new Intent(ActivityMain.this, ActivityPreferences.class);
                                                            intent.setAction(Intent.ACTION_VIEW);
                                                            ActivityMain.this.startActivity(intent);
                                                        } else if ("issues".equals(action)) {
                                                            ActivitySelectIssue.start(ActivityMain.this, issueKey == null ?
                                                                    preferences.getString("PUBNAME", null) : issueKey.getPubName());
                                                        } else if ("externalurl".equals(action)) {
                                                            String url = uri.getQueryParameter("url");
                                                            ActivityWebBrowser.start(ActivityMain.this, url, true);
                                                        }
                                                    }
                                                }
                                            }
                                            statMgr.iconPressed(menuItem.getText());
                                        }
                                    })
                            );
                        }
                    }

                    @Override
                    public void onItemSelected(MenuItem item) {
                        item.onSelected();
                    }
                }).load());

        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                navigationListAdapter.onItemSelected(navigationListAdapter.getItem(position));
                drawerLayout.closeDrawers();
            }
        });

        iconManager.loadMenuAsync(this, new Runnable() {
            @Override
            public void run() {
                navigationListAdapter.load().notifyDataSetChanged();
            }
        });
    }


    /**
     * Hides or shows the action bar together with the system UI flags. Checking isShowing first
     * keeps repeated calls from reanimating the bar.
     */
    private void applyFullScreen(boolean fullScreen) {
        logger.debug("applyFullScreen");
        final ActionBar actionBar = getSupportActionBar();
        if (fullScreen) {
            mainLayout.setSystemUiVisibility(FLAG_FULL_SCREEN_MOD);
            if (actionBar != null) {
                if (actionBar.isShowing()) {
                    actionBar.hide();
                }
            }
        } else {
            if (actionBar != null) {
                if (!actionBar.isShowing()) {
                    actionBar.show();
                }
            }
            mainLayout.setSystemUiVisibility(FLAG_BASE_SYSTEM_UI_VISIBILITY);
        }
    }

    /**
     * Pads the pager by the theme's action bar height, so pages start below the toolbar. It falls
     * back to 0 if the attribute is missing, and the TypedArray is recycled.
     */
    private void setPadding() {
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        int actionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        pdfPager.setPaddingTop(actionBarSize);
    }


    /**
     * true shows the pager and hides both the preview and the bar. false shows the preview and
     * lets the screen turn off again.
     */
    private void switchContentView(boolean issueDownloaded) {
        if (issueDownloaded) {
            pdfPager.setVisibility(View.VISIBLE);
            issuePreviewImage.setVisibility(View.GONE);
            downloadProgressLayout.setVisibility(View.GONE);
        } else {
            pdfPager.setVisibility(View.GONE);
            issuePreviewImage.setVisibility(View.VISIBLE);
            mainLayout.setKeepScreenOn(false);
        }
    }

    /**
     * Opening the gallery selects the page that is on screen. Closing it only hides it.
     */
    private void switchGalleryPagesPreview() {
        if (galleryPagesPreview.getVisibility() == View.GONE) {
            // VIEW ALL PAGES Scroller
            galleryPagesPreview.setVisibility(View.VISIBLE);
            Screen screen = model.getScreen(pdfPager.getCurrentItem());
            if (screen != null) {
                galleryPagesPreview.setSelection(mGalleryPagesAdapter.getPositionByEntity(screen));
            }
            mGalleryPagesAdapter.notifyDataSetChanged();
        } else {
            galleryPagesPreview.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the line by checking its view's visibility, and does nothing while no stories are
     * loaded.
     */
    private void changeStateBreakingNewsCreepingLine() {

        if (!breakingNewsAreReady() ) {
            return;
        }

        if (View.GONE == this.findViewById(R.id.id_creeping_line_view).getVisibility()) {
            runBreakingNewsCreepingLine();
        } else {
            stopBreakingNewsCreepingLine();
        }
    }


    /**
     * Stories with a body open in the news activity. Bodyless ones open their link in the browser
     * with request 102, and onActivityResult then removes them.
     */
    private void runBreakingNewsCreepingLine() {
        if (!breakingNewsAreReady()) {
            return;
        }
        breakingNewsAdapter.setBlocksXml(blocksXml);
        breakingNewsAdapter.setBreakingNews(arrBreakingNews);
        breakingNewsAdapter.notifyDataSetChanged();
        creepingLineView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SBreakingNews breakingNews = arrBreakingNews.get(parent.getSelectedItemPosition());
                if (!breakingNews.isBodyEmpty) {
                    ActivityBreakingNews.start(
                            ActivityMain.this, arrBreakingNews, parent.getSelectedItemPosition(), issueKey);
                } else {
                    ActivityWebBrowser.startForResult(ActivityMain.this, breakingNews.friendUrl,
                            102);
                }
            }
        });
        creepingLineView.setVisibility(View.VISIBLE);
    }

    private void stopBreakingNewsCreepingLine() {
        creepingLineView.setVisibility(View.GONE);
    }

    /**
     * Removing the runnable first means repeated calls keep only the last delay. For example, two
     * settled swipes half a second apart run the update once, one second after the second swipe.
     */
    private void postDelayed(final Runnable run, long delay) {
        handler.removeCallbacks(run);
        handler.postDelayed(run, delay);
    }

    /**
     * Hides the progress bar one second after a failed download, clearing the failure text written
     * there.
     */
    private Runnable run_HideProgress = new Runnable() {
        @Override
        public void run() {
            dismissDownloadIssueBar();
        }
    };

    /**
     * Back closes the gallery if it is open; otherwise it opens the issue list for the current
     * publication. super is never called, so this method never finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (galleryPagesPreview.getVisibility() != View.GONE) {
            galleryPagesPreview.setVisibility(View.GONE);
        } else {
            logger.debug("startSelectIssueActivity() from back key");
            if (issueKey != null) {
                ActivitySelectIssue.start(this, issueKey.getPubName());
            }
        }
    }

    /**
     * The hardware search key is always consumed. It opens search only under the same conditions
     * as the search menu item.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (isInitialized() && entityId != null && !Entity.isItAd(entityId)) {
                ActivitySearch.start(this, issueKey);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * The new model must be set on both adapters before goToEntity, because goToEntity reads
     * screens from it and moves the pager. The pager is shown only after that.
     */
    private void createPageViews() {
        logger.debug("createPageViews() with entityId {}", entityId);
        ScreenModel newModel = modelFactory.getInstance(this, issue);
        model = newModel;
        mGalleryPagesAdapter.setModel(newModel, getFragmentManager());
        mGalleryPagesAdapter.notifyDataSetChanged();
        pdfPagerAdapter.setModel(newModel);
        pdfPager.setAdapter(pdfPagerAdapter);
        pdfPagerAdapter.notifyDataSetChanged();
        goToEntity(null);
        switchContentView(true);
        invalidateOptionsMenu();
        logger.debug("createPageViews() end");
    }

    /**
     * Counts a screen only when it differs from previousScreen, closing the previous screen's
     * statistics first. For example, moving from screen 3 to 4 closes 3 and opens the pages of 4,
     * while a second call on 4 does nothing.
     */
    public void statisticScreen() {

        int curScreen = pdfPager.getCurrentItem();
        statLogger.info("statisticScreen() prev {} curr {}", previousScreen, curScreen);
        if (previousScreen == curScreen) {
            return;
        } else {
            closeStatistic();
            previousScreen = curScreen;
        }
        if (model == null || issue == null) {
            return;
        }
        Screen screen = model.getScreen(curScreen);
        List<SPage> pages = model.getPagesByScreenNumber(curScreen);
        if (screen.isLeftPage() && pages.isEmpty()) {
            previousScreen = -1; // pages not ready: the call made when they are ready counts the screen
            return;
        }
        for (SPage page : pages) {
            addStatistic(statMgr.openPage(page));
        }

        // HTML inserts and interstitial ads are counted as separate events next to the page
        // events.
        Entity pageLeft = screen.getLeft();
        if (screen.isLeftHTMLInsert()) {
            addStatistic(statMgr.openHtmlInsert(issue.getIssueKey(), pageLeft));
        }
        if (screen.isLeftInterstitialAd()) {
            addStatistic(statMgr.openInterstitialAd(issue.getIssueKey(), screen.getLeftPath()));
        }

        statMgr.trackPageDisplayedForGoogleAnalytics(this, rssMgr.getUserId(), issue, screen);
    }

    public boolean getRendering() {
        return rendering;
    }

    public boolean getDebugMode() {
        return debugMode;
    }

    public int getCurrentScreen() {
        return pdfPager.getCurrentItem();
    }

    public void setPagingEnabled(boolean enabled) {
        pdfPager.setPagingEnabled(enabled);
    }

    /**
     * Works only when HIDE_TOOLBAR is set. If the base flags are active it goes full screen,
     * otherwise back. The choice is kept for pages.
     */
    public void switchToolbar() {
        if (!PROPERTY.HIDE_TOOLBAR.isSet(this)) {
            return;
        }

        boolean isHide = mainLayout.getSystemUiVisibility() == FLAG_BASE_SYSTEM_UI_VISIBILITY;
        fullScreenIsOnForPages = isHide;
        applyFullScreen(isHide);
    }

    /**
     * Reapplies the page full-screen choice. Ad screens go full screen only when
     * HIDE_TOOLBAR_ON_INTERSTITIAL is set, and otherwise keep the current state.
     */
    private final Runnable systemUiVisibility = new Runnable() {
        @Override
        public void run() {
            if (model == null) {
                applyFullScreen(fullScreenIsOnForPages);
                return;
            }
            Screen screen = model.getScreen(pdfPager.getCurrentItem());
            if (screen != null && screen.isLeftAd()) {
                if (PROPERTY.HIDE_TOOLBAR_ON_INTERSTITIAL.isSet(ActivityMain.this)) {
                    applyFullScreen(true);
                }
            } else {
                applyFullScreen(fullScreenIsOnForPages);
            }
        }
    };

    /**
     * A tap outside any hot spot toggles the toolbar. Otherwise the hot spot's type chooses the
     * action; types with no case are ignored.
     */
    public void onPageClicked(PageKey pagekey, Container container) {
        logger.trace("onPageClicked() pageKey = {}, Hot Spot = {}", pagekey, container);

        if (container == null) {
            switchToolbar();
            return;
        }

        switch (container.type) {

            case crossword: {
                runSudoku(container);
                break;
            }

            case story: {
                if (StoryCursor.isItStory(container)) {
                    runStory(pagekey, container.url, container.id, container.anchor);
                } else {
                    logger.warn("Can't find story with id=" + container.id);
                }
                break;
            }

            case video: {
                runVideo(pagekey, container.url);
                break;
            }


            case jumpline: {

                // Jump lines carry only a section and page, so null publication and date keep the
                // jump inside the open issue.
                goToPage(null, null, container.targetSection, container.targetPage);
                break;
            }

            case gallery: {
                ActivityGallery.startActivity(this, pagekey, 0, container.images, container.id, null);
                break;
            }

            case ad:
                if (!TextUtils.isEmpty(container.url)) {
                    ActivityWebBrowser.start(this, container.url, false);
                    statMgr.activateAd(pagekey, container.id);
                }
                break;

            case mail:
                if (MailTo.isMailTo(container.url)) {
                    startActivity(U.newEmailIntent(MailTo.parse(container.url)));
                    statMgr.activateMail(pagekey, container.url);
                }
                break;
        }
    }

    /**
     * The story file must exist on disk. The issue's htmlStory flag chooses the HTML viewer, which
     * opens by id and anchor, or the plain viewer, which opens the file.
     */
    private void runStory(PageKey pagekey, String path, String id, String anchor) {
        File file = new File(path);
        if (!file.exists()) {
            Toast.makeText(this, String.format("%s : %s",
                    getString(R.string.file_not_found), file.getAbsolutePath())
                    , Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (issue.htmlStory) {
                ActivityHtmlStory.start(this, issueKey, id, anchor, pagekey);
            } else {
                ActivityStory.start(this, issueKey, file, id);
            }
        }
    }

    private void runVideo(PageKey pageKey, String videoURL) {
        if (TextUtils.isEmpty(videoURL)) {
            logger.debug("This hot spot contains empty URL reference.");
            return;
        }
        // Each supported video scheme gets its own player entry point. Other schemes show an
        // invalid-link toast with the URL.
        switch (SCHEME.valueOfByUrl(videoURL)) {
            case HTTP:
            case HTTPS:
                ActivityWebViewVideo.startHttp(this, pageKey, Uri.parse(videoURL), null);
                break;
            case YOUTUBE:
                ActivityWebViewVideo.startYouTube(this, pageKey, Uri.parse(videoURL), null);
                break;
            case BRIGHTCOVE:
                ActivityWebViewVideo.startBrightcove(this, pageKey, Uri.parse(videoURL), null);
                break;
            case VIMEO:
                ActivityWebViewVideo.startVimeo(this, pageKey, Uri.parse(videoURL), null);
                break;
            default:
                Toast.makeText(this, String.format("%s '%s'",
                        getString(R.string.invalid_video_link), videoURL), Toast.LENGTH_SHORT)
                        .show();
                break;
        }
    }

    private void runSudoku(Container container) {
        if (TextUtils.isEmpty(container.url)) {
            return; // URL of crossword is empty
        }
        // The puzzle file's folder is passed along as the working folder of the sudoku activity.
        File sudokuFile = new File(container.url);
        if (sudokuFile.exists()) {
            ActivitySudoku.StartActivity(this,
                    sudokuFile.getAbsolutePath(),
                    sudokuFile.getParent());
        } else {
            Toast.makeText(this, getString(R.string.file_not_found)
                    + ": " + sudokuFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        }
    }

    private void runCustomLink(boolean fullscreen) {
        String path = pubMgr.GetCustomLink().path;
        if (!FileHelpers.exists(path)) {
            return;
        }

        // The custom link is a local file opened as a file URL. Nothing happens when the file is
        // not on disk.
        ActivityWebBrowser.start(this, "file:///" + path, fullscreen);
    }

    /**
     * True only when the key, the loaded issue and at least one page all agree. An issue left over
     * from an earlier key counts as not loaded.
     */
    private boolean isInitialized() {
        return issueKey != null && issue != null && issue.pages != null && issue.pages.size() > 0 &&
                issueKey.equals(issue.getIssueKey());
    }

    /**
     * The article list opens on the current screen's page. Clicking a page jumps there, and
     * clicking a story opens it without an anchor.
     */
    private void showArticlesDialog() {
        SPage page = model.getPageByScreenNumber(pdfPager.getCurrentItem());
        articleWindow.setContent(R.layout.articles,
                R.id.lisPages,
                new ArticlesAdapter(ActivityMain.this,issueKey,
                        new ArticlesAdapter.OnPageClickListener() {
                            @Override
                            public void onPageClick(SPage page) {
                                goToEntity(page.id);
                            }
                        },
                        new ArticlesAdapter.OnStoryClickListener() {
                            @Override
                            public void onStoryClick(SPage page, Entity story) {
                                runStory(page.getPageKey(), story.path, story.id, null);
                            }
                        }),
                page);
        articleWindow.show(pdfPager);
    }

    /**
     * The section list is paired with page indexes into issue.pages. A custom link, if present, is
     * added last with index -1. After a pick or a dismiss, the full-screen state is applied again.
     */
    private void showSectionsDialog() {
        if(!isInitialized()) {
            return;
        }

        Pair<ArrayList<String>, ArrayList<Integer>> im = issue.getIssueSections();
        final ArrayList<String> listTitles = im.first;
        final ArrayList<Integer> listPageNumbers = im.second;
        if (listTitles.isEmpty()) {
            return;
        }

        CustomLink customLink = pubMgr.GetCustomLink();
        if (customLink != null && customLink.name != null && customLink.name.length() != 0) {
            listTitles.add(customLink.name);
            listPageNumbers.add(-1);
        }

        DialogListAdapter adapter = new DialogListAdapter(this, listTitles);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Widget_Dialog_ActivityMain))
                .setAdapter(adapter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.cancel();
                                Integer pageIndex = listPageNumbers.get(item);
                                if (pageIndex == -1) {
                                    runCustomLink(false);
                                } else {
                                    goToEntity(issue.pages.get(pageIndex).id);
                                }
                                postDelayed(systemUiVisibility, 0);
                            }
                        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                postDelayed(systemUiVisibility, 0);
            }
        });
        builder.create().show();
    }

    /**
     * The PROMPT_TO_CONTINUE_READING property is split on "|"; part 0 labels the negative button
     * and part 1 the positive one. Fewer than two parts means no prompt. The processed flag is set
     * before the first-launch and date checks, so each latest issue is considered once; a screen
     * that is off leaves it unset for a later try.
     */
    private  void showPromptToContinueReadingDialog() {
        String[] prompt_answers = PROPERTY.PROMPT_TO_CONTINUE_READING.get(this).split("\\|");
        logger.info("showPromptToContinueReadingDialog() issueKey={} firstLaunch={} prompt={}",
                issueKey, firstLaunch, Arrays.asList(prompt_answers));

        if (issueKey == null) {
            return;
        }

        if (prompt_answers.length < 2) {
            return;
        }

        SharedPreferences preferences = getApplicationContext()
                .getSharedPreferences("LATEST_ISSUE_IN_RSS", MODE_PRIVATE);

        final String pubName = preferences.getString("PUBNAME", null);
        // A missing stored date reads as 0, which is the epoch, so the date check below then finds
        // the open issue newer.
        final Date latestDate = new Date(preferences.getLong("PUBDATE", 0));
        boolean processed = preferences.getBoolean("LATEST_ISSUE_IN_RSS_PROCESSED", false);

        logger.info("showPromptToContinueReadingDialog() pubName={} latestDate={} processed={}",
                pubName, latestDate, processed);

        if (processed) {
            return;
        }

        if (TextUtils.isEmpty(pubName)) {
            return; // avoiding nullpointerexception
        }

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean screenIsOn = powerManager.isScreenOn();
        if (!screenIsOn) {
            return;
        }

        preferences.edit().putBoolean("LATEST_ISSUE_IN_RSS_PROCESSED", true).commit();

        if (firstLaunch) {
            return;
        }

        // No prompt when the open issue is as new as, or newer than, the latest issue in the RSS.
        // Only an older open issue leads to the offer of the newer one.
        if (issueKey.getIssDate().compareTo(latestDate) >= 0) {
            return;
        }

        logger.info("showPromptToContinueReadingDialog() starting dialog for pub={} date={}",
                pubName, DateHelpers.dateToString(latestDate));
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.new_issue_is_available)
                .setPositiveButton(prompt_answers[1], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        loadIssue(new IssueKey(pubName, latestDate), null, null, null, true);
                    }
                })
                .setNegativeButton(prompt_answers[0], null)
                .create().show();
    }

    /**
     * Asks before downloading the current issue. It needs issueKey set, and showDownloadDialog
     * checks that first.
     */
    private Dialog createDownloadDialog() {
        return new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon_date)
                .setTitle("Issue is not available")
                .setMessage(
                        String.format("Publication %s Issue %s is not available.\nYou need to download the full issue before reading it.",
                                issueKey.getPubName(), issueKey.getIssDateString()))
                .setPositiveButton(R.string.button_download,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                                onDownloadIssuePressed();
                            }
                        })
                .setNegativeButton(R.string.button_cancel, null)
                .setCancelable(true).create();
    }

    /**
     * Does nothing while its last dialog is still showing, when no issue is open, or when the
     * issue is already on disk. A download that is already running gets a please-wait box instead
     * of the download offer.
     */
    private void showDownloadDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            return;
        }

        if (issueKey == null) {
            return;
        }

        if (RSSManager.isIssueDownloaded(this, issueKey)) {
            return;
        }
        loadIssuePreview(true);

        if (RSSManager.isIssueDownloadWasStarted(this, this.issueKey)) {
            currentDialog = U
                    .createMsgBox(this, R.string.please_wait_titl, R.string.please_wait_text);

        } else {
            currentDialog = createDownloadDialog();
        }
        // The dialog window is made non-focusable, so key input stays with the activity while the
        // dialog is shown.
        Window dialogWindow = currentDialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        currentDialog.show();
    }

    /**
     * Scheduled one second after a swipe settles. It turns rendering back on and invalidates every
     * child page view, so each one draws again.
     */
    private final Runnable startRendering = new Runnable() {
        @Override
        public void run() {
            rendering = true;
            for (int i = 0; i < pdfPager.getChildCount(); i++) {
                pdfPager.getChildAt(i).invalidate();
            }
        }
    };
}
