package net.elnolor.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of a story's small gallery (id_gallery in the story layouts). Its measured size is the
 * size StoryGalleryViewPagerAdapter decodes the images for.
 */
public class StoryGalleryViewPager extends ViewPager {

    public StoryGalleryViewPager(Context context) {
        super(context);
    }

    public StoryGalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
