/*
 * Lists an issue one row per page, each row holding the page number and a list of story views. The
 * data comes from StoryCursor, whose checker drops any story id it has already seen, so a story
 * appears under only one page. getView moves the cursor to the row's page and then calls addPage,
 * addStories and addStory. These set the page label, resize the story list to the story count,
 * fill each child with its title and first paragraph, and route clicks to the two listeners.
 */
package net.elnolor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.SStory;
import net.elnolor.ui.story.StoryCursor;
import net.elnolor.ui.story.StoryCursorItem;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArticlesAdapter extends BaseAdapter {

    /**
     * Always true, so the debug logging below always runs.
     */
    private static final boolean debug = true;

    private static final int storyCashSize = 40;

    private LayoutInflater inflater;

    private StoryCursor storyCursor = null;
    private Context context;
    private OnStoryClickListener onStoryClickListener;
    private OnPageClickListener onPageClickListener;
    private Logger logger = LoggerFactory.getLogger(S.log.articlesAdapter);

    public ArticlesAdapter(Context context, IssueKey issueKey, OnPageClickListener onPageClickListener,
                           OnStoryClickListener onStoryClickListener) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.onStoryClickListener = onStoryClickListener;
        this.onPageClickListener = onPageClickListener;
        storyCursor = StoryCursor.getInstanceForArticle(context, issueKey, null,
                new StoryCursor.StoryChecker() {
                    // The set lives as long as the adapter. check returns true the first time an
                    // id is seen and false every time after, so whichever page is checked first
                    // keeps the story.
                    Set<String> ids = new HashSet<String>();

                    @Override
                    public boolean check(SPage page, Entity entity) {
                        boolean hasStory = ids.contains(entity.id);
                        ids.add(entity.id);
                        return !hasStory;
                    }
                });
    }

    @Override
    public int getCount() {
        return storyCursor.getTotalNumberOfPages();
    }

    @Override
    public Object getItem(int position) {
        return storyCursor.getPage(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.articles_page_item, parent, false);
        }
        v.setClickable(false);
        // getView moves the cursor's shared current page, so the page it rests on depends on which
        // row was bound last.
        storyCursor.setCurrentPage(position);
        addPage(v, convertView, parent, storyCursor.getCurrentPage(), storyCursor.getStoriesOfPage(position));
        return v;
    }

    public int getPositionByPageNumber(PageKey pageNumber) {
        // Every page is scanned and the last match wins; if none matches, the result is 0.
        int result = 0;
        for (int i = 0; i < storyCursor.getTotalNumberOfPages(); i++) {
            if (storyCursor.getPage(i).getPageKey().equals(pageNumber)) {
                result = i;
            }
        }
        return result;
    }


    private void addPage(View parent, View convertView, ViewGroup root, final SPage page,
                         Collection<StoryCursorItem> storys) {
        final int pageNumber = page.getPageKey().getPageNumber();
        TextView pageNumberView = (TextView) parent
                .findViewById(R.id.pageNumber);
        pageNumberView.setText(context.getString(R.string.article_page, pageNumber));
        // The listener is set again on every bind, so a recycled row reports its current page.
        pageNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPageClickListener.onPageClick(page);
            }
        });
        if (debug) logger.debug("Add stories for page number {}", pageNumber);
        addStories(
                root,
                (ViewGroup) parent.findViewById(R.id.stories),
                page,
                storys,
                convertView != null);
    }

    void addStories(ViewGroup root, ViewGroup viewGroup, SPage page,
                    Collection<StoryCursorItem> storys, boolean convertView) {
        // A recycled row has its children trimmed or grown to the story count. With 5 old children
        // and 3 stories, the first 2 are removed and the other 3 are refilled. A new row gets one
        // inflated child per story.
        if (convertView) {
            int newSize = storys.size();
            int oldSize = viewGroup.getChildCount();
            if (oldSize > newSize) {
                viewGroup.removeViews(0, oldSize - newSize);
            } else {
                for (int i = 0; i < newSize - oldSize; i++) {
                    viewGroup.addView(inflater.inflate(
                            R.layout.articles_story_item, root, false));
                }
            }
        } else {
            for (StoryCursorItem story : storys) {
                viewGroup
                        .addView(inflater.inflate(R.layout.articles_story_item,
                                root, false));
            }
        }
        addStory(viewGroup, page, storys);
    }

    void addStory(ViewGroup viewGroup, final SPage page,
                  Collection<StoryCursorItem> storys) {
        // The nth story is paired with the nth child, which relies on addStories having made the
        // child count equal to the story count.
        int i = 0;
        for (final StoryCursorItem story : storys) {
            View childAt = viewGroup.getChildAt(i);
            addStory(childAt, page, story, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onStoryClickListener.onStoryClick(page, story);
                }
            }, (TextView) childAt.findViewById(R.id.articlesItemHead),
                    (TextView) childAt.findViewById(R.id.articlesItemText));
            i++;
        }
    }

    void addStory(View item, SPage page, StoryCursorItem story,
                  View.OnClickListener onClickListener, TextView itemHead, TextView itemText) {
        // The listener is replaced on each bind, so a recycled child always opens its current
        // story.
        item.setOnClickListener(onClickListener);
        // An exception while reading a story is logged instead of thrown, so the other stories in
        // the row are still filled.
        try {
            SStory s = story.story;
            // An empty title or first paragraph hides its view, so a recycled child shows no text
            // left over from an earlier story.
            boolean isFirstParagraph = s.firstParagraph.length() > 0;
            boolean isTitle = s.title.length() > 0;
            if (isTitle) {
                itemHead.setText(s.title);
                itemHead.setVisibility(View.VISIBLE);
            } else {
                itemHead.setVisibility(View.GONE);
            }
            if (isFirstParagraph) {
                itemText.setText(s.firstParagraph);
                itemText.setVisibility(View.VISIBLE);
            } else {
                itemText.setVisibility(View.GONE);
            }
            // added is used only for logging: a story is logged only when it has both a title and
            // a first paragraph.
            boolean added = (isFirstParagraph && isTitle);
            if (debug && added) logger.debug("Add story {} to page number {}",
                    story.id, page.getPageKey().getPageNumberString());
        } catch (Exception e) {
            logger.error("addStory", e);
        }
    }


    /**
     * Callbacks supplied by the owner; a tap on the page number or on a story is passed here with
     * its page.
     */
    interface OnPageClickListener {
        void onPageClick(SPage page);
    }

    interface OnStoryClickListener {
        void onStoryClick(SPage page, Entity article);
    }
}
