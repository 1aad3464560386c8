/*
 * Shows a swipeable pager of breaking-news items starting at a chosen position, marking each item
 * read as soon as its page is shown. The list, start position, issue key and font-size index come
 * from the extras built by start() or from saved state written with the same addToBundle keys. A
 * seek bar in the action bar picks one of three font sizes, and menu items share the current item,
 * open search or show the help page. On back or home the read items are removed and the unread
 * rest goes back to the caller with result code 7.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Iterator;

import net.elnolor.replica.ReplaceableIconManager;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SBreakingNews;
import net.elnolor.ui.news.BreakingNewsPagerAdapter;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.U;

public class ActivityBreakingNews extends AbstractActivity
{
    public static final String FRONT_INDEX = "FRONT_INDEX";
    public static final String PARAM_BREAKING_NEWS = "PARAM_BREAKING_NEWS";
    private static final String PARAM_POSITION = "BN_POSITION";
    private static final String PARAM_ISSUE_KEY = "PARAM_ISSUE_KEY";
    /**
     * Indexed by frontIndex together with TITLE_TEXT_SIZES, so the two arrays must keep equal
     * length; index 0 is the smallest pair, 2 the largest.
     */
    private static WebSettings.TextSize[] BODY_TEXT_SIZES = { WebSettings.TextSize.SMALLER, WebSettings.TextSize.NORMAL, WebSettings.TextSize.LARGER };
    private static int[] TITLE_TEXT_SIZES = { 24, 30, 33 };
    ViewPager pager;
    BreakingNewsPagerAdapter pagerAdapter;
    SBreakingNews pieceOfNews;
    ArrayList<SBreakingNews> news;
    /**
     * Font-size index from 0 to 2; it defaults to 1, giving title size 30 with NORMAL body text.
     */
    int frontIndex;
    IssueKey issueKey;
    private int position;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_breaking_news);
        getActionBar().setDisplayShowHomeEnabled(false);

        Intent intent = getIntent();
        // Saved state is preferred over the intent on recreation, so the current page and font
        // index survive it.
        init(savedInstanceState == null ? intent.getExtras() : savedInstanceState);

        // Position is zero-based while the title is one-based: position 0 of 5 items formats 1 and
        // 5.
        setTitle(getString(R.string.article_title, position+1, news.size()));

        // Set news as read
        pieceOfNews = news.get(position);
        // Marks the first page shown; later pages are marked in onPageSelected.
        pieceOfNews.hasBeenRead = true;

        // The adapter receives the same list object that deleteReadNews later prunes.
        pagerAdapter = new BreakingNewsPagerAdapter(this, news);
        pagerAdapter.setFontSize(TITLE_TEXT_SIZES[frontIndex], BODY_TEXT_SIZES[frontIndex]);

        pager = (ViewPager) findViewById(R.id.breakingNews);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE)
                    // Nudge the pager by one pixel once scrolling stops
                    pager.scrollBy(1, 0);
            }

            @Override
            public void onPageSelected(int position)
            {
                pieceOfNews = news.get(position);
                // Set news as read
                pieceOfNews.hasBeenRead = true;
                // Kept so onSaveInstanceState reopens on the page being viewed.
                ActivityBreakingNews.this.position = position;
                setTitle(getString(R.string.article_title, position+1, news.size()));
            }
        });

        pager.setAdapter(pagerAdapter);
        // Called after setAdapter because the pager has no pages to select before that.
        pager.setCurrentItem(position);
    }

    private void init(Bundle bundle)
    {
        // With no bundle nothing is read and news stays null, so the launch intent must carry the
        // extras built by start().
        if (bundle == null) return;
        news = bundle.getParcelableArrayList(PARAM_BREAKING_NEWS);
        issueKey = bundle.getParcelable(PARAM_ISSUE_KEY);
        position = bundle.getInt(PARAM_POSITION);
        frontIndex = bundle.getInt(FRONT_INDEX, 1);
    }

    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        addToBundle(bundle, news, position, issueKey);
        bundle.putInt(FRONT_INDEX, frontIndex);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.breaking_news_menu, menu);
        ReplaceableIconManager iconMgr = ReplaceableIconManager.getInstance(getApplicationContext());
        menu.findItem(R.id.menu_share).setIcon(iconMgr.getIconDrawable(this, ReplaceableIconManager.ICON.SHARE));

        View v = getLayoutInflater().inflate(R.layout.textsize_seeking_bar, null);
        // The seek bar is an action view inflated each time the menu is created; its progress is
        // not set from frontIndex here.
        menu.add(getResources().getString(R.string.font_size)).setActionView(v).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        SeekBar seekBar = (SeekBar) v.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress must stay within 0 to 2 or the array lookups throw
                // ArrayIndexOutOfBoundsException; the new sizes reach the pages through the
                // adapter.
                frontIndex = progress;
                pagerAdapter.setFontSize(TITLE_TEXT_SIZES[frontIndex], BODY_TEXT_SIZES[frontIndex]);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // These items use string resource ids as item ids, which onOptionsItemSelected matches
        // against R.string.search and R.string.information.
        CommonUtils.initMenuItem(iconMgr, menu.add(0, R.string.search, 0, R.string.search), true, MenuItem.SHOW_AS_ACTION_ALWAYS, ReplaceableIconManager.ICON.SEARCH, this);
        CommonUtils.initMenuItem(iconMgr, menu.add(0, R.string.information, 0, R.string.information), true, MenuItem.SHOW_AS_ACTION_ALWAYS, ReplaceableIconManager.ICON.HELP, this);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Share actions use pieceOfNews, the item on the page now shown; every branch, matched or
        // not, returns true.
        if (R.id.menu_share_email == item.getItemId())
        {
            U.EMailByIntent(this, pieceOfNews.title, pieceOfNews.commentsUrl);
        }
        else if (R.id.menu_share_twitter == item.getItemId())
        {
            ActivityWebBrowser.start(this, U.getTwitterUrl(pieceOfNews.title, pieceOfNews.friendUrl), false);
        }
        else if (R.id.menu_share_facebook == item.getItemId())
        {
            ActivityWebBrowser.start(this, U.getFacebookUrl(pieceOfNews.friendUrl), false);
        }
        else if (R.string.search == item.getItemId())
        {
            ActivitySearch.start(this, issueKey);
        }
        else if (R.string.information == item.getItemId())
        {
            ActivityWebAbout.start(this, "story");
        }
        else if (android.R.id.home == item.getItemId())
        {
            setResultAndFinish();
        }

        return true;
    }

    private void setResultAndFinish () {
        deleteReadNews(news);
        // Code 7 matches the request code in start(). Example: of five items the user viewed
        // positions 2 and 3, so those two are removed and three unread items are returned.
        setResult(7, new Intent().putParcelableArrayListExtra(PARAM_BREAKING_NEWS, news));
        finish();
    }

    @Override
    public void onBackPressed () {
        setResultAndFinish();
    }

    private void deleteReadNews(ArrayList<SBreakingNews> news) {
        // Removes in place through the iterator, so the adapter's list shrinks as well.
        for(Iterator<SBreakingNews> it = news.iterator(); it.hasNext();) {
            SBreakingNews pieceOfNews = it.next();
            if (pieceOfNews.hasBeenRead) {
                it.remove();
            }
        }
    }

    public static void start(Activity activity, ArrayList<SBreakingNews> news, int position, IssueKey issueKey)
    {
        Intent intent = new Intent(activity, ActivityBreakingNews.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtras(addToBundle(new Bundle(), news, position, issueKey));
        // When the caller is an AbstractActivity, its override also skips the welcome check on
        // return.
        activity.startActivityForResult(intent , 7);
    }

    /**
     * Shared by start() and onSaveInstanceState so both write the keys init reads.
     */
    private static Bundle addToBundle(Bundle bundle, ArrayList<SBreakingNews> news, int position, IssueKey issueKey) {
        bundle.putParcelableArrayList(PARAM_BREAKING_NEWS, news);
        bundle.putInt(PARAM_POSITION, position);
        bundle.putParcelable(PARAM_ISSUE_KEY, issueKey);
        return bundle;
    }
}
