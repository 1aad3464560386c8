/*
 * Adapts a ScreenModel to a ViewPager, turning each screen position into a PageViewItem that
 * records the screen, its position and the view added to the pager. Page screens show a
 * PagesViewGroup with one or two PageViews once their previews exist. Until then they show a
 * progress layout. HTML inserts and interstitial ads show a WebView once their file exists.
 * Download and preview callbacks find live items by matching a file path against either side of
 * their screen. They either update the progress views in place, or set the item's position to
 * POSITION_NONE so the next notifyDataSetChanged makes the pager rebuild that item. After each
 * pager update, a posted task hands the entities of all live items to the model to reorder ads.
 */
package net.elnolor.ui.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.Screen;
import net.elnolor.replica.model.ScreenModel;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.ui.ActivityMain;
import net.elnolor.ui.DefaultWebViewClient;
import net.elnolor.ui.R;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.SCHEME;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageViewAdapter extends PagerAdapter {


    public static boolean debug;
    
	/**
	 * Returned from instantiateItem as the pager's key object; view is null when the screen has no
	 * left side.
	 */
	static public class PageViewItem {
        public View view;
        public Screen screen;
        public int position;
    }

    private Logger logger = LoggerFactory.getLogger(PageViewAdapter.class.getSimpleName());

    private final ActivityMain activityMain;
    private final LayoutInflater inflater;
    private final FileStructure fileStructure;

    /**
     * Only items currently instantiated by the pager; added in instantiateItem and removed in
     * destroyItem.
     */
    private ArrayList<PageViewItem> pageViewItems;

    private ScreenModel model;

    private IssueKey issueKey;

    private SharedPreferences preferences;

    private Handler handler = null;
    private Runnable runnable = null;

    public PageViewAdapter(ActivityMain activityMain, IssueKey issueKey) {

        this.activityMain = activityMain;
        this.inflater = (LayoutInflater) activityMain.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fileStructure = FileStructure.getInstance(activityMain.getApplicationContext());
        this.pageViewItems = new ArrayList<PageViewItem>();

        this.issueKey = issueKey;

        preferences = activityMain.getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE);

        // Bound to the looper of the thread that builds the adapter, so the reorder task runs
        // there.
        handler = new Handler();

        runnable = new Runnable() {

            @Override
            public void run() {

                if (model == null)
                    return;

                // Keyed by entity id, so an entity present on several live screens is passed once,
                // with the last one seen kept.
                final Map<String, Entity> entities = new HashMap<String, Entity>();

                for (PageViewItem pageViewItem : pageViewItems) {

                    for (Entity entity : pageViewItem.screen.getAll()) {
                        entities.put(entity.id, entity);
                    }
                }

                model.reorderAds(entities);
            }
        };
    }

    public boolean containsIssue( IssueKey otherIssueKey ) {
    	
        return otherIssueKey != null && otherIssueKey.equals(issueKey);
    }

    @Override
    public void finishUpdate(ViewGroup container) {

        if (this.model != null && this.model.hasAds()) {
            // Removing before posting coalesces several finishUpdate calls into a single pending
            // reorder.
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = null;

        Screen screen = model.getScreen(position);

        // Screens with no left side get a key object without a view; nothing is added to the
        // container or to pageViewItems.
        if (screen.isLeftAbsent()) {
            PageViewItem absentItem = new PageViewItem();
            absentItem.screen = screen;
            absentItem.position = position;
            return absentItem;
        }

        if (screen.isLeftPage()) { // may be 1 or 2 pages at one screen

            if (debug)
                logger.debug(screen.toString());

            // Also sets the screen's ready flags from the preview files, which reloadOnBuildPages
            // and reloadOnLoadIssue later read.
            boolean isPreviewExist = bothPreviewExist(screen);

            if (!isPreviewExist) { // show progress bar but first check pdf exists

                view = inflater.inflate(R.layout.progress_bar_download_chunk, null);

                boolean isPagesExist = bothPagesExist(screen);

                // PDFs present but previews missing means previews are still being built, so an
                // indeterminate "Loading..." is shown; otherwise download progress is shown.
                if (isPagesExist) { // pdf exists, preview is being prepared

                    setPreviewProgress(view, screen);
                }
                else {
                    setDownloadProgress(view, screen, issueKey, getText(screen));
                }

            }
            else {

                PagesViewGroup pagesViewGroup = new PagesViewGroup(activityMain, position);

                view = pagesViewGroup;

                List<SPage> pages = model.getPagesByScreenNumber(position);

                // A screen without a right side shows its single page as SINGLE, which changes how
                // PageView fits it to the width.
                pagesViewGroup.addView(new PageView(activityMain, pagesViewGroup,
                		pages.get(0),
                        screen.isRightAbsent() ? PageView.TYPE.SINGLE : PageView.TYPE.LEFT));

                if (pages.size() > 1) {
                    pagesViewGroup.addView(new PageView(activityMain, pagesViewGroup,
                            pages.get(1), PageView.TYPE.RIGHT));
                }

                if (position == activityMain.getCurrentScreen())
                    activityMain.statisticScreen();

            }

        }
        else if (screen.isLeftHTMLInsert()) {

            if (debug)
                logger.debug(screen.toString());

            if (FileHelpers.exists(screen.getLeftPath())) {

                view = inflater.inflate(R.layout.page_interstitial, null);

                WebView webView = (WebView) view.findViewById(R.id.webView);
                webView = U.applyDefaultSettings(webView);
                applyDefaultSettings(webView);
                // The stored sign-in preference, "0" when unset, is appended as a query parameter
                // to the local file URL.
                webView.loadUrl("file:///" + screen.getLeftPath() + "?hasMppAccount=" + preferences.getString("MPP_SIGN_IN", "0"));
                // HTML inserts use a client that turns in-app page links into navigation;
                // interstitial ads use the plain DefaultWebViewClient.
                webView.setWebViewClient(new HtmlInsertWebViewClient());
                webView.setWebChromeClient(new WebChromeClient());
                // Ready is set only when the file exists, so the reload methods can tell a
                // still-downloading insert from a shown one.
                screen.setLeftIsReady(true);

            }
            else {

                view = inflater.inflate(R.layout.progress_bar_download_chunk, null);

                setDownloadProgress(view, screen, issueKey, getText(screen));

                screen.setLeftIsReady(false);
            }

        }
        else if (screen.isLeftInterstitialAd()) {

            if (debug)
                logger.debug(screen.toString());

            if (FileHelpers.exists(screen.getLeftPath())) {

                view = inflater.inflate(R.layout.page_interstitial, null);

                WebView webView = (WebView) view.findViewById(R.id.webView);
                webView = U.applyDefaultSettings(webView);
                applyDefaultSettings(webView);
                webView.loadUrl("file:///" + screen.getLeftPath() + "?hasMppAccount=" + preferences.getString("MPP_SIGN_IN", "0"));
                webView.setWebViewClient(new DefaultWebViewClient(true, null));
                webView.setWebChromeClient(new WebChromeClient());
                screen.setLeftIsReady(true);

            }
            else {

                view = inflater.inflate(R.layout.progress_bar_download_chunk, null);
                setDownloadProgress(view, screen, issueKey, getText(screen));
                screen.setLeftIsReady(false);

            }

        }

        PageViewItem item = new PageViewItem();
        item.screen = screen;
        item.position = position;
        item.view = view;

        this.pageViewItems.add(item);

        container.addView(view);

        return item;
    }

    /**
     * Called after U.applyDefaultSettings, so these values take precedence. Overview mode with a
     * wide viewport fits the page to the width. The focus settings keep the WebView from taking
     * focus inside the pager.
     */
    protected void applyDefaultSettings(WebView webView) {

        WebSettings settings = webView.getSettings();

        settings.setNeedInitialFocus(false);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setUseWideViewPort(true);

        webView.setFocusable(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setFocusableInTouchMode(false);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        PageViewItem item = (PageViewItem) object;

        if (item.view instanceof PagesViewGroup) {

        	 PagesViewGroup pagesViewGroup = (PagesViewGroup) item.view;
        	
        	 // Drops the cached renders of the group's pages before the view leaves the pager.
        	 pagesViewGroup.clearScaledBitmap();
        }

        // Absent-left items have no view, so only their list entry is removed.
        if (item.view != null)
            container.removeView(item.view);

        pageViewItems.remove(item);
    }

    @Override
    public int getCount() {
        // Zero until setModel is called, so the pager instantiates nothing before a model exists.
        return model == null ? 0 : model.getScreenCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(((PageViewItem) object).view);
    }

    @Override
    public int getItemPosition(Object object) {

        PageViewItem pageViewItem = (PageViewItem) object;

        // Returns the stored position, which keeps the item in place. The reload methods replace
        // it with POSITION_NONE to make the pager destroy and rebuild the item.
        return pageViewItem.position;
    }

    public void reloadOnBuildPages() {

        for (PageViewItem i : pageViewItems) {

            Screen screen = i.screen;

            // isReady is checked first, so bothPreviewExist runs, and refreshes the ready flags,
            // only for screens still showing a placeholder. Those whose previews have now appeared
            // are rebuilt as pages.
            if (!screen.isReady() && bothPreviewExist(screen)) {
                i.position = POSITION_NONE;
            }
        }

        notifyDataSetChanged();

    }

    public void reloadOnLoadIssue() {

        for (PageViewItem i : pageViewItems) {

            Screen screen = i.screen;

            // Placeholders whose previews are still missing are rebuilt, so their progress layout
            // is recreated for the resumed load.
            if (!screen.isReady() && !bothPreviewExist(screen)) {
                i.position = POSITION_NONE;
            }

        }

        notifyDataSetChanged();
    }

    public void reloadOnDownloadAd( String code ) {

        // Only the first item whose screen uses this path on either side is rebuilt.
        PageViewItem item = find(pageViewItems, code);

        if (item == null)
            return;

        item.position = POSITION_NONE;

        notifyDataSetChanged();

    }

    public void setDownloadProgress( String code ) {
        // Updates each live item whose screen uses the path. It stops at the first one where a
        // nonzero percent was shown.
        for(PageViewItem item : pageViewItems) {

            Screen screen = item.screen;

            if (screen != null &&
                    (code.equals(screen.getLeftPath()) || code.equals(screen.getRightPath())))

                if (setDownloadProgress(item.view, screen, issueKey, getText(screen)))
                    break;
        }
    }


    public void setDownloadResuming( String code, final Event event ) {

        for (PageViewItem i : pageViewItems) {

            final Screen screen = i.screen;

            // Only the first matching item is handled; the loop ends even when that item has no
            // progress bar.
            if (screen != null && (code.equals(screen.getLeftPath()) || code.equals(screen.getRightPath()))) {

                ProgressBar progressBar = (ProgressBar) i.view.findViewById(R.id.progress);

                TextView textView = (TextView) i.view.findViewById(R.id.title);
                TextView textView2 = (TextView) i.view.findViewById(R.id.text2);
                Button button = (Button) i.view.findViewById(R.id.loadIssueIntoService);

                if (progressBar != null) {

                    progressBar.setVisibility(View.INVISIBLE);

                    button.setText(getButtonText(screen));

                    textView.setText(getText(screen));

                    textView2.setVisibility(View.GONE);

                    button.setVisibility(View.VISIBLE);

                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick( View view ) {
                            // Hides the button before the callback. reloadOnLoadIssue then
                            // rebuilds any placeholders whose previews are still missing.
                            view.setVisibility(View.GONE);
                            event.onDownloadResuming(screen);
                            reloadOnLoadIssue();
                        }

                    });
                }


                break;
            }

        }

    }

    /**
     * Returns true only when the views were found and a nonzero percent was shown. The title view
     * is looked up only for a present left side, so a screen without one never updates.
     */
    private boolean setDownloadProgress( View view, Screen screen, IssueKey key, String pages ) {

        ProgressBar progressBar = null;
        TextView textView = null;
        int leftProgress = 0, rightProgress = 0;

        if (!screen.isLeftAbsent()) {
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            textView = (TextView) view.findViewById(R.id.title);

            leftProgress = IssueManagerService.getChunkPercent(activityMain, key, screen.getLeftChunk());

            // With two pages each side contributes half. Left 80 and right 40 give 40 + 20 = 60,
            // while a single left page at 80 shows 80.
            if (!screen.isRightAbsent())
                leftProgress /= 2;
        }

        if (!screen.isRightAbsent()) {

            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            rightProgress = IssueManagerService.getChunkPercent(activityMain, key, screen.getRightChunk());

            rightProgress = rightProgress / 2;
        }

        int percent = leftProgress + rightProgress;

        if (progressBar != null && textView != null) {
        	
            // Zero percent is shown as an indeterminate bar with a waiting title instead of an
            // empty determinate bar.
            if (percent != 0) {

                if (progressBar.isIndeterminate())
                    progressBar.setIndeterminate(false);

                progressBar.setMax(100);
                progressBar.setProgress(percent);

                textView.setText("Download");

                TextView textView2 = (TextView) view.findViewById(R.id.text2);
                textView2.setText(pages);

                return true;
            }
            else {
                if (!progressBar.isIndeterminate())
                    progressBar.setIndeterminate(true);

                textView.setText("Waiting for download");

                TextView textView2 = (TextView) view.findViewById(R.id.text2);
                textView2.setText(pages);
            }

        }

        return false;
    }

    public interface Event {

        void onDownloadResuming( Screen screen );

    }


    public void setPreviewProgress( String code ) {

        PageViewItem item = find(pageViewItems, code);

        if (item == null)
            return;

        // Only switches to "Loading..." once the PDFs for both sides are on disk.
        if (bothPagesExist(item.screen))
            setPreviewProgress(item.view, item.screen);

    }

    /**
     * Returns the first live item whose screen's left or right path equals code, or null.
     */
    private PageViewItem find( ArrayList<PageViewItem> pageViewItems, String code ) {

        PageViewItem item;

        for (PageViewItem i : pageViewItems) {

            item = i;

            if (code.equals(item.screen.getLeftPath()))
                return item;

            if (code.equals(item.screen.getRightPath()))
                return item;

        }

        return null;
    }


    private void setPreviewProgress( View view, Screen screen ) {

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);

        TextView textView = (TextView) view.findViewById(R.id.title);

        if (progressBar != null && textView != null) {

            if (!progressBar.isIndeterminate())
                progressBar.setIndeterminate(true);

            textView.setText("Loading...");

            TextView textView2 = (TextView) view.findViewById(R.id.text2);
            textView2.setText(getText(screen));
        }

    }



    /**
     * "Reload" is offered only when the page files already exist. Any other screen, including
     * two-page screens with a missing file, gets "Resume download".
     */
    private String getButtonText( Screen screen ) {

        if (screen.isLeftPage()) {
            if (screen.isRightAbsent()) {
                if (FileHelpers.exists(screen.getLeftPath())) {
                    return "Reload page";
                }
                else {
                    return "Resume download";
                }
            }
            else {
                if (FileHelpers.exists(screen.getLeftPath()) && FileHelpers.exists(screen.getRightPath())) {
                    return "Reload pages";
                }
            }
        }

        return "Resume download";
    }

    private String getText( Screen screen ) {

        String result;

        if (screen.isLeftPage()) {
            if (screen.isRightAbsent()) {
                result = "Page " + screen.getLeftAttr("sequential_number");
            }
            else {
                // Joins both sequential numbers, for example "Pages 3&4"; any screen that is not a
                // left page is labelled "Ad".
                result = "Pages " + (screen.getLeftAttr("sequential_number") + "&" + screen.getRightAttr("sequential_number"));
            }
        }
        else {
            result = "Ad";
        }

        return result;
    }

    /**
     * Each side is ready when its 800 preview file exists; the result is the screen's combined
     * readiness after these flags are set.
     */
    private boolean bothPreviewExist( Screen screen ) { // sets the ready flags

        boolean result = true;

        if (screen.isRightAbsent()) {
            screen.setLeftIsReady(FileHelpers.exists(fileStructure.getIssuePagePreviewPath800(screen.getLeftPath())));
            result = screen.isReady();
        }
        else {
            screen.setLeftIsReady(FileHelpers.exists(fileStructure.getIssuePagePreviewPath800(screen.getLeftPath())));
            screen.setRightIsReady(FileHelpers.exists(fileStructure.getIssuePagePreviewPath800(screen.getRightPath())));
            result = screen.isReady();
        }

        return result;
    }

    /**
     * Checks the PDF files themselves, not their previews; the right file is checked only when the
     * screen has a right side.
     */
    private boolean bothPagesExist( Screen screen ) {

        boolean result = true;

        if (screen.isRightAbsent()) {
            result = FileHelpers.exists(screen.getLeftPath());
        }
        else {
            result = FileHelpers.exists(screen.getLeftPath()) && FileHelpers.exists(screen.getRightPath());
        }

        return result;
    }


    class HtmlInsertWebViewClient extends DefaultWebViewClient {

        HtmlInsertWebViewClient() {
            super(true, null);
        }


        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
            Uri uri = Uri.parse(url);
            // Links with the SCHEME.ADRENALIN scheme navigate inside the app and are never loaded
            // in the WebView. Other URLs go to the default client.
            if( SCHEME.ADRENALIN.theSame(uri)) {
            	
            	String publication = uri.getQueryParameter("publication");	
            	String date = uri.getQueryParameter("date");
            	String section = uri.getQueryParameter("section");
                String page = uri.getQueryParameter("page");
                
                // A link missing section or page is swallowed. Publication and date are passed on
                // as read, even when absent.
                if(TextUtils.isEmpty(section)) return true;
                if(TextUtils.isEmpty(page)) return true;
                
                activityMain.goToPage(publication, date, section, page);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Does not notify the pager; the new model is seen on the next getCount or instantiateItem
     * call.
     */
    public void setModel( ScreenModel model ) {
        this.model = model;
    }
    
    
}
