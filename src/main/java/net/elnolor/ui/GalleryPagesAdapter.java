/*
 * Grid adapter of page previews for a ScreenModel: it lists the model's page and HTML-insert
 * entities and shows a preview image for each through the cache inherited from CachedBaseAdapter.
 * setModel must be given a FragmentManager for previews to load, because without one the cache is
 * cleared and loadPreview returns at once. getPositionByEntity maps a displayed screen back to a
 * grid position.
 */
package net.elnolor.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.Screen;
import net.elnolor.replica.model.ScreenModel;
import net.elnolor.utils.FileHelpers;

class GalleryPagesAdapter extends CachedBaseAdapter {
    private static final String CACHE_FRAGMENT_TAG = "PagePreviewFragment";
    private List<Entity> entities;
    private FileStructure fileStructure;


    GalleryPagesAdapter(Context context) {
        fileStructure = FileStructure.getInstance(context);
        this.entities = Collections.emptyList();
    }

    public void setModel(final ScreenModel model, final FragmentManager fmgr) {
        if (model == null) {
            entities = Collections.emptyList();
            return;
        }
        // HTML inserts without a preview image are dropped; pages are kept whatever their preview
        // path.
        entities = model.getAllEntity("page", "htmlInsert");
        {
            final Iterator<Entity> iterator = entities.iterator();
            while (iterator.hasNext()) {
                final Entity next = iterator.next();
                if (next.previewPath == null && "htmlInsert".equals(next.type)) iterator.remove();
            }
        }

        if (fmgr != null) {
            // The cache holds one bitmap per entity; with no entities, initCache falls back to 10.
            initCache(fmgr, entities.size(), CACHE_FRAGMENT_TAG);
        } else {
            clearCache();
        }
    }


    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int index) {
        return entities.get(index);
    }

    /**
     * Scans every entity and keeps the last position whose index is at or below the left page's
     * index or, on a two-page screen, the right page's index; the result is -1 if none matches.
     * Example: entity indexes 0, 2, 4, 6 with left 3 and right 4 give 2, since index 4 matches the
     * right page.
     */
    public int getPositionByEntity(Screen screen) {
        int n = 0, ret = -1;
        for (Entity entity : entities) {
            if (entity.index <= screen.getLeft().index)
                ret = n;
            if (screen.getRight() != null && entity.index <= screen.getRight().index)
                ret = n;
            n++;
        }
        return ret;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(final int index, View contentView, ViewGroup viewGroup) {
        if (contentView == null) {
            final LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.grid_item_page_preview, null);
        }
        final Entity entity = (Entity) getItem(index);
        // The ImageView is stored as a tag on the row so that reused rows skip findViewById.
        ImageView previewImageView = (ImageView) contentView.getTag(R.id.page_preview);
        if (previewImageView == null) {
            previewImageView = (ImageView) contentView.findViewById(R.id.page_preview);
            contentView.setTag(R.id.page_preview, previewImageView);
        }
        String previewPath = null;
        if ("page".equals(entity.type)) {
            previewPath = fileStructure.getIssuePagePreviewPath128(entity.path);
            // For pages, the spinner stays visible until the preview file exists on disk; inserts
            // never show it.
            contentView.findViewById(R.id.page_preview_progress_bar).setVisibility(FileHelpers.exists(previewPath) ? View.GONE : View.VISIBLE);
        } else if ("htmlInsert".equals(entity.type)) {
            previewPath = entity.previewPath;
            contentView.findViewById(R.id.page_preview_progress_bar).setVisibility(View.GONE);
        }
        if (FileHelpers.exists(previewPath)) {
            loadPreview(previewImageView, previewPath);
        } else {
            // Clearing the tag keeps a pending decode for this reused row's previous path from
            // putting its bitmap here.
            previewImageView.setTag(null);
            previewImageView.setImageDrawable(null);
        }
        return contentView;
    }

}
