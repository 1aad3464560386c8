/*
 * Supplies the pages of a story ViewPager, one page per entity of a StoryCursor. instantiateItem
 * builds a StoryPagerItem for the position, and createView inflates one of several layouts for it:
 * a not-ready page, an ad page, or a story page with or without a breakout and gallery. The item
 * stays in storyPagerItems until destroyItem drops it. The helper setters tag each page's
 * headline, body, breakout and gallery views, so setTextSize and setGalleryPosition can reach live
 * pages without searching their layouts. Text sizes stored beforehand are read when each page is
 * built, and the listener given to setEvent hears about page changes and gallery taps.
 */
package net.elnolor.ui.story;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.elnolor.replica.FileStructure;
import net.elnolor.ui.DefaultWebViewClient;
import net.elnolor.ui.R;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoryPagerAdapter extends PagerAdapter {
    private static Logger logger = LoggerFactory.getLogger(S.log.storyPager);
    Context context;
    LayoutInflater inflater;

    private static final String STORY_BODY = "STORY_BODY";
    private static final String STORY_BREAKOUT_GALLERY = "STORY_BREAKOUT_GALLERY";
    private static final String STORY_BREAKOUT = "STORY_BREAKOUT";
    private static final String STORY_GALLERY = "STORY_GALLERY";
    StoryCursor storyCursor;
    FileStructure fs;
    /**
     * Last page reported to the listener; -1 means none yet, so the first setPrimaryItem call
     * reports (-1, position).
     */
    private int previousPosition = -1;
    private int galleryPosition = -1; //gallery position to restore on the story at storyWithGalleryPosition
    /**
     * Story index that the pending galleryPosition belongs to; instantiateItem resets both to -1
     * once it has used them.
     */
    private int storyWithGalleryPosition = -1;

    /**
     * Sizes read by createView for every new page and pushed to live pages by setTextSize. The
     * constructor sets none of them, and setBody calls toString on bodyTextSize, so the sizes must
     * be set before a story page with a body is built.
     */
    TextSize bodyTextSize;
    int titleTextSize;
    int galleryCaptionTextSize;
    /**
     * Pages currently held by the ViewPager: added in instantiateItem and removed in destroyItem.
     * The loops in setTextSize, setGalleryPosition and notifyDataSetChanged touch only these.
     */
    private List<StoryPagerItem> storyPagerItems = new ArrayList<StoryPagerItem>();
    private StoryPagerAdapterEvent event = null;


    /**
     * Callbacks for the host. onChangePosition fires from setPrimaryItem only when the primary
     * page changes. onGallerySingleTap fires on a confirmed single tap on a page's gallery, with
     * the gallery's current index.
     */
    public interface StoryPagerAdapterEvent {
        void onChangePosition(int previousPosition, int curPosition);

        void onGallerySingleTap(StoryPagerItem item, int position);
    }

    public StoryPagerAdapter(Context context, StoryCursor storyCursor) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.storyCursor = storyCursor;
        // The file structure is handed to StoryPagerItem.create so it can locate the publication
        // stylesheets.
        fs = FileStructure.getInstance(context);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        StoryCursorItem item = storyCursor.getEntity(position);
        StoryPagerItem pagerItem = StoryPagerItem.create(context, fs, item, false);
        // A pending gallery index applies once, to the next page built for that story. For
        // example, after setGalleryPosition(3, 5) the next instantiateItem(3) gets galleryPosition
        // 5, and later rebuilds of page 3 start from -1.
        if (position == storyWithGalleryPosition) {
            pagerItem.galleryPosition = galleryPosition;
            galleryPosition = -1;
            storyWithGalleryPosition = -1;
        }

        // createView reads pagerItem.galleryPosition for the gallery, so the restore above must
        // happen first.
        View view = createView(context, inflater, pagerItem, item.blocksXml,
                bodyTextSize, titleTextSize, galleryCaptionTextSize, event);
        pagerItem.view = view;
        // getItemPosition returns this value, so the ViewPager keeps the page where it is until
        // notifyDataSetChanged clears it.
        pagerItem.position = position;
        storyPagerItems.add(pagerItem);
        container.addView(view);

        // The item itself is the key object the ViewPager passes back to destroyItem,
        // getItemPosition and isViewFromObject.
        return pagerItem;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        StoryPagerItem spi = (StoryPagerItem) object;
        container.removeView(spi.view);
        spi.view = null;
        // Marks the detached item so any later getItemPosition on it reports POSITION_NONE.
        spi.position = POSITION_NONE;
        storyPagerItems.remove(spi);
    }

    @Override
    public int getItemPosition(Object object) {
        StoryPagerItem spi = (StoryPagerItem) object;
        // Either the index the page was built for (keep the page) or POSITION_NONE (rebuild it).
        return spi.position;
    }

    @Override
    public int getCount() {
        return storyCursor.getNumberOfEntities();
    }

    @Override
    public void notifyDataSetChanged() {
        // Every live page is marked POSITION_NONE before super runs, because the ViewPager
        // re-queries getItemPosition during super. All pages are then destroyed and rebuilt from
        // the cursor.
        for (StoryPagerItem spi : storyPagerItems) {
            spi.position = POSITION_NONE;
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The ViewPager calls setPrimaryItem on every layout pass; this comparison reduces that to
        // one callback per change of page.
        if (position != previousPosition) {
            if (event != null) {
                event.onChangePosition(previousPosition, position);
            }
            previousPosition = position;
            if (object != null)
                logger.debug("Load " + object.toString());
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        StoryPagerItem sp = (StoryPagerItem) o;
        // Matches a child view to its page by the view stored on the item in instantiateItem.
        return view.equals(sp.view);
    }

    public void setTitleTextSize(int titleTextSize) {
        this.titleTextSize = titleTextSize;
    }

    public void setGalleryCaptionTextSize(int galleryCaptionTextSize) {
        this.galleryCaptionTextSize = galleryCaptionTextSize;
    }

    public void setBodyTextSize(TextSize bodyTextSize) {
        this.bodyTextSize = bodyTextSize;
    }

    /**
     * Stores the sizes for pages built later, then updates each live page through the views tagged
     * by setHeadline, setBody, setBreakout and setGallery. Not-ready and ad layouts carry none of
     * these tags, so every lookup returns null and those pages are skipped.
     */
    public void setTextSize(int titleTextSize, int galleryCaptionTextSize,
                            TextSize textSize) {

        this.bodyTextSize = textSize;
        this.titleTextSize = titleTextSize;
        this.galleryCaptionTextSize = galleryCaptionTextSize;

        for (StoryPagerItem spi : storyPagerItems) {
            View v = spi.view;

            ViewPager gallery = (ViewPager) v.getTag(R.id.story_pager_gallery);
            TextView title = (TextView) v.getTag(R.id.story_pager_headline);
            WebView body = (WebView) v.getTag(R.id.story_pager_body);
            WebView breakout = (WebView) v.getTag(R.id.story_pager_breakout);

            if (gallery != null) {
                // The gallery adapter keeps its own caption size, so it is updated first and the
                // captions it already shows are refreshed afterwards.
                StoryGalleryViewPagerAdapter g = (StoryGalleryViewPagerAdapter) gallery.getAdapter();
                g.setTextSize(galleryCaptionTextSize);
                g.updateCaptions();
            }
            if (title != null) {
                title.setTextSize(titleTextSize);
            }

            if (body != null) {
                body.getSettings().setTextSize(textSize);
            }
            if (breakout != null) {
                breakout.getSettings().setTextSize(textSize);
            }
        }
    }

    public void setEvent(StoryPagerAdapterEvent event) {
        this.event = event;
    }

    //Moves the gallery of the given story to galleryPosition, also for the item when it is created later
    public void setGalleryPosition(int storyPosition, int galleryPosition) {
        // The pending values stay set even when a live page matches. They are used the next time
        // instantiateItem builds that story.
        this.galleryPosition = galleryPosition;
        this.storyWithGalleryPosition = storyPosition;

        for (StoryPagerItem spi : storyPagerItems) {
            if (spi.position == storyPosition) {
                ViewPager g = (ViewPager) spi.view.getTag(R.id.story_pager_gallery);
                // Pages without a gallery have no such tag, so the lookup returns null.
                if (g != null)
                    g.setCurrentItem(galleryPosition, false);
            }
        }
    }

    private static View createView(final Context context, LayoutInflater inflater,
                                   final StoryPagerItem item,
                                   TBlocksXml blocksXml,
                                   TextSize bodyTextSize, int titleTextSize,
                                   int galleryCaptionTextSize,
                                   final StoryPagerAdapterEvent event) {

        // The checks run in this order because not-ready and ad items have no story. Only items
        // that pass both checks read item.story.
        if (item.notReady)
            return inflater.inflate(R.layout.story_not_ready, null);

        // Ad pages get a bare WebView with their own progress handling and none of the view tags,
        // so setTextSize leaves them alone.
        if (item.adPath != null) {
            View v = inflater.inflate(R.layout.story_html, null);
            final WebView body = v.findViewById(R.id.idWebBody);
            final ProgressBar progressBar = v.findViewById(R.id.progressBar);
            body.setWebChromeClient(new WebChromeClientImpl(progressBar));
            body.loadUrl(item.adPath);
            return v;
        }
        boolean hasBreakout = false;
        if (item.breakoutPath != null) {
            hasBreakout = true;
        }
        boolean hasGallery = false;
        if (item.story.getDefaultGallery().size() > 0) {
            hasGallery = true;
        }

        boolean hasTitle = false;
        // A page with an empty title hides its headline in setHeadline instead of showing an empty
        // line.
        if (item.story.title.length() > 0) {
            hasTitle = true;
        }

        // One client is shared by the body view of whichever layout is chosen below.
        final DefaultWebViewClient defaultWebViewClient = new DefaultWebViewClient(false, null);

        View v = null;
        // The four conditions cover every combination of breakout and gallery and exclude one
        // another. Exactly one layout is inflated, so v is set on return.
        if (hasBreakout && hasGallery) {
            // Body and breakout share one WebChromeClientImpl that starts at 2, so the progress
            // bar hides only after both views report 100.
            int pagerLoadCount = 2; //body and breakout
            v = inflater.inflate(R.layout.story_breakout_gallery, null);
            v.setTag(R.id.story_pager_layout_type, STORY_BREAKOUT_GALLERY);
            final ProgressBar progressBar = v.findViewById(R.id.progressBar);
            WebChromeClient webChromeClient = new WebChromeClientImpl(progressBar, pagerLoadCount);
            setHeadline(item, v, hasTitle, titleTextSize, blocksXml);
            setBody(item, v, webChromeClient, defaultWebViewClient, bodyTextSize, blocksXml);
            setBreakout(item, v, webChromeClient, bodyTextSize, blocksXml);
            setGallery(context, item, blocksXml, galleryCaptionTextSize, v, event);
        }
        if (!hasBreakout && hasGallery) {
            v = inflater.inflate(R.layout.story_gallery, null);
            v.setTag(R.id.story_pager_layout_type, STORY_GALLERY);
            setHeadline(item, v, hasTitle, titleTextSize, blocksXml);
            final ProgressBar progressBar = v.findViewById(R.id.progressBar);
            // Only the body loads here, so the client's count stays at its default of 1.
            WebChromeClient webChromeClient = new WebChromeClientImpl(progressBar);
            setBody(item, v, webChromeClient, defaultWebViewClient, bodyTextSize, blocksXml);
            setGallery(context, item, blocksXml, galleryCaptionTextSize, v, event);
        }
        if (hasBreakout && !hasGallery) {
            v = inflater.inflate(R.layout.story_breakout, null);
            v.setTag(R.id.story_pager_layout_type, STORY_BREAKOUT);
            setHeadline(item, v, hasTitle, titleTextSize, blocksXml);
            int pagerLoadCount = 2;
            final ProgressBar progressBar = v.findViewById(R.id.progressBar);
            WebChromeClient webChromeClient = new WebChromeClientImpl(progressBar, pagerLoadCount);
            setBody(item, v, webChromeClient, defaultWebViewClient, bodyTextSize, blocksXml);
            setBreakout(item, v, webChromeClient, bodyTextSize, blocksXml);
        }
        if (!hasBreakout && !hasGallery) {
            v = inflater.inflate(R.layout.story_body, null);
            v.setTag(R.id.story_pager_layout_type, STORY_BODY);
            setHeadline(item, v, hasTitle, titleTextSize, blocksXml);
            final ProgressBar progressBar = v.findViewById(R.id.progressBar);
            WebChromeClient webChromeClient = new WebChromeClientImpl(progressBar);
            setBody(item, v, webChromeClient, defaultWebViewClient, bodyTextSize, blocksXml);
        }
        return v;
    }

    private static void setBody(final StoryPagerItem item, View v,
                                WebChromeClient webChromeClient,
                                WebViewClient webViewClient,
                                TextSize bodyTextSize, TBlocksXml blocksXml) {

        WebView body = v.findViewById(R.id.idWebBody);
        // The WebView returned by applyDefaultSettings replaces the one found in the layout for
        // every step below.
        body = U.applyDefaultSettings(body);
        blocksXml.apply(body, TBlocksXml.BLOCK.BODY);
        body.setWebChromeClient(webChromeClient);
        body.setWebViewClient(webViewClient);
        logger.debug(bodyTextSize.toString());
        body.getSettings().setTextSize(bodyTextSize);
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            //Lets the page load other local files such as js and css
            body.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        body.loadUrl(item.bodyPath);
        // Tagged so setTextSize can change the body's text size later without inflating the page
        // again.
        v.setTag(R.id.story_pager_body, body);
    }

    private static void setGallery(final Context context, final StoryPagerItem pagerItem, TBlocksXml blocksXml,
                                   int galleryCaptionTextSize, View v,
                                   final StoryPagerAdapterEvent event) {
        final ViewPager gallery = v.findViewById(R.id.id_gallery);
        blocksXml.apply(gallery, TBlocksXml.BLOCK.GALLERY);
        // The caption size is given to the gallery adapter here; setTextSize later changes it
        // through the same adapter.
        gallery.setAdapter(new StoryGalleryViewPagerAdapter(context, pagerItem.story.getDefaultGallery(),
                blocksXml, pagerItem.issueKey, pagerItem.sectionName,
                galleryCaptionTextSize));
        // galleryPosition is -1 unless instantiateItem restored one. ViewPager clamps negative
        // indexes to the first item, so a page opens on its first image by default.
        gallery.setCurrentItem(pagerItem.galleryPosition, false);
        final GestureDetector galleryGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    // Returns true only when a listener is registered to receive the tap.
                    public boolean onSingleTapConfirmed(MotionEvent e) {

                        if (event != null) {
                            event.onGallerySingleTap(pagerItem, gallery.getCurrentItem());
                            return true;
                        }
                        return false;
                    }
                });

        gallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The detector's result is passed back as this listener's return value, so the
                // gallery keeps handling swipes for any event the detector does not consume.
                return galleryGestureDetector.onTouchEvent(motionEvent);
            }
        });
        // Tagged so setTextSize and setGalleryPosition can reach the gallery of a live page.
        v.setTag(R.id.story_pager_gallery, gallery);
    }

    private static void setBreakout(final StoryPagerItem item, View v,
                                    WebChromeClient webChromeClient,
                                    TextSize bodyTextSize, TBlocksXml blocksXml) {
        WebView breakout = v.findViewById(R.id.galleryBreakout);
        breakout = U.applyDefaultSettings(breakout);
        blocksXml.apply(breakout, TBlocksXml.BLOCK.BREAKOUT);
        breakout.getSettings().setTextSize(bodyTextSize);
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            breakout.getSettings().setAllowFileAccessFromFileURLs(true);
        }
        // The breakout shares its chrome client with the body, which counts both views before
        // hiding the progress bar.
        breakout.setWebChromeClient(webChromeClient);
        breakout.loadUrl(item.breakoutPath);
        v.setTag(R.id.story_pager_breakout, breakout);
    }

    private static void setHeadline(final StoryPagerItem item, View v, boolean hasTitle,
                                    int titleTextSize,
                                    TBlocksXml blocksXml) {
        TextView title = v.findViewById(R.id.idTextHeadline);
        // The heading style is applied before the visibility choice, so the headline is styled
        // even when it is hidden.
        blocksXml.apply(title, TBlocksXml.BLOCK.HEADING);
        if (hasTitle) {
            title.setVisibility(View.VISIBLE);
            title.setText(item.story.title);
            title.setTextSize(titleTextSize);
        } else {
            // GONE, unlike INVISIBLE, also removes the space the headline would take.
            title.setVisibility(View.GONE);
        }
        v.setTag(R.id.story_pager_headline, title);
    }

    //Hides the progress bar once all web views sharing this client have finished loading
    private static class WebChromeClientImpl extends WebChromeClient {
        private ProgressBar progressBar;
        /**
         * Number of web views still loading; each one reaching 100 percent takes one off the
         * count.
         */
        private int numberOfView = 1;


        private WebChromeClientImpl(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        private WebChromeClientImpl(ProgressBar progressBar, int numberOfView) {
            this.progressBar = progressBar;
            this.numberOfView = numberOfView;
        }

        public void onProgressChanged(WebView view, int progress) {
            // Trace with a count of 2: the body reaches 100 and the count becomes 1, then the
            // breakout reaches 100 and the count becomes 0, so the bar is hidden.
            if (progress == 100) {
                numberOfView--;
                if (numberOfView == 0)
                    progressBar.setVisibility(View.GONE);
            }
        }
    }
}
