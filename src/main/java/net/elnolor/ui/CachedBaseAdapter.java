/*
 * Base for list adapters that show bitmap previews decoded from files, held in an LruCache keyed
 * by file path. Subclasses call initCache before loadPreview. The cache lives on a retained,
 * UI-less fragment found by tag, so it survives the activity being recreated. loadPreview serves a
 * cached bitmap at once, or else decodes the file on a background task. clearCache recycles every
 * cached bitmap and detaches the cache, and after that loadPreview does nothing until initCache
 * runs again.
 */
package net.elnolor.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CachedBaseAdapter extends BaseAdapter {
    private final Logger logger = LoggerFactory.getLogger(S.log.utils);
    private LruCache<String, Bitmap> previewCache;

    /**
     * A cache the fragment already holds is reused as is, so maxSize only matters when a cache is
     * first made; a maxSize of 0 becomes 10 entries.
     */
    protected void initCache(final FragmentManager fmgr, final int maxSize, final String cacheFragmentTag) {
        if (previewCache != null) {
            clearCache();
        }
        PreviewFragment fragment = (PreviewFragment) fmgr.findFragmentByTag(cacheFragmentTag);
        if (fragment == null) {
            fragment = new PreviewFragment();
            fragment.setRetainInstance(true);
            fmgr.beginTransaction().add(fragment, cacheFragmentTag).commit();
        }
        previewCache = fragment.previewCache;
        if (previewCache == null) {
            previewCache = new LruCache<String, Bitmap>(maxSize == 0 ? 10 : maxSize);
            fragment.previewCache = previewCache;
        }
    }

    protected void loadPreview(final ImageView imageView, final String previewPath) {
        if (previewCache == null) {
            return;
        }
        // Tagging the view with the path it now wants lets a late background result for an earlier
        // path be dropped if the view has been reused.
        imageView.setTag(previewPath);
        final Bitmap previewImage = previewCache.get(previewPath);
        if (previewImage != null) {
            imageView.setImageBitmap(previewImage);
        } else {
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(final String... params) {
                    final Bitmap previewImage = BitmapFactory.decodeFile(params[0]);
                    if (previewImage == null) logger.warn("Can't decode preview " + params[0]);
                    return previewImage;
                }

                @Override
                protected void onPostExecute(final Bitmap previewImage) {
                    if (previewPath.equals(imageView.getTag())) {
                        imageView.setImageBitmap(previewImage);
                    }
                    // While this task was decoding, the cache may have been cleared or filled for
                    // the same path by another task; a failed decode (null) is never cached.
                    if (previewCache != null && (previewCache.get(previewPath) == null) && previewImage != null) {
                        previewCache.put(previewPath, previewImage);
                    }
                }
            }.execute(previewPath);
        }
    }

    public void clearCache() {
        if (previewCache == null) return;
        for (final Bitmap b : previewCache.snapshot().values()) {
            b.recycle();
        }
        previewCache.evictAll();
        previewCache = null;
    }

    public static class PreviewFragment extends Fragment {
        LruCache<String, Bitmap> previewCache;
    }

}
