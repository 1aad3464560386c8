package net.elnolor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory LRU cache of bitmaps keyed only by width and height. With the memory cache disabled,
 * adds do nothing and lookups return null.
 */
public class ImageCache {

    private Logger logger = LoggerFactory.getLogger(S.log.imageCache);

    private HashSet<SoftReference<Bitmap>> mReusableBitmaps;
    private LruCache<Key, Bitmap> mMemoryCache;

    private ImageCacheParams mCacheParams;

    /**
     * Counted in kilobytes, matching sizeOf below: 1024 * 20 KB.
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 20; // 20MB
    private static final boolean DEFAULT_MEM_CACHE_ENABLED = true;

    public static class ImageCacheParams {
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        public boolean memoryCacheEnabled = DEFAULT_MEM_CACHE_ENABLED;

        /**
         * Create a set of image cache parameters that can be provided to
         * {@link ImageCache#ImageCache(ImageCache.ImageCacheParams)}.
         * @param memCacheSize The size of the memory cache in kilobytes
         * @param memoryCacheEnabled The memory cache enabled state
         */
        public ImageCacheParams(int memCacheSize, boolean memoryCacheEnabled) {
            this.memCacheSize = memCacheSize;
            this.memoryCacheEnabled = memoryCacheEnabled;
        }

        public ImageCacheParams() {
        }

    }

    public ImageCache(ImageCacheParams cacheParams) {
        init(cacheParams);
    }

    private void init(ImageCacheParams cacheParams) {
        mCacheParams = cacheParams;
        // If memory cache is enabled, initialize a memory cache
        if (mCacheParams.memoryCacheEnabled) {
            // If we're running on Honeycomb or newer, create a set of
            // reusable bitmaps.
            if (CommonUtils.hasHoneycomb()) {
                mReusableBitmaps =
                        new HashSet<>();
            }

            mMemoryCache = new LruCache<Key, Bitmap>(mCacheParams.memCacheSize) {

                /**
                 * Measure item size in kilobytes rather than units which is more
                 * practical for a bitmap cache
                 */
                @Override
                protected int sizeOf(Key key, Bitmap bitmap) {
                    // Entry size in KB. A 100x100 ARGB_8888 bitmap is 400 row bytes * 100 = 40000
                    // bytes, which gives 39. Anything under 1 KB counts as 1, so small bitmaps
                    // still use up the limit.
                    final int bitmapSize = getBitmapSize(bitmap) / 1024;
                    return bitmapSize == 0 ? 1 : bitmapSize;
                }
            };
        }
    }

    /**
     * A null key or bitmap is ignored. A bitmap with an equal key replaces the earlier one.
     */
    public void addBitmapToCache(Key key, Bitmap bitmap) {
        if (key == null || bitmap == null)
            return;

        // Add to memory cache
        if (mMemoryCache != null)
            mMemoryCache.put(key, bitmap);
    }

    /**
     * Null on a miss, or when the memory cache is disabled.
     */
    public Bitmap getBitmapFromMemCache(Key key) {
        Bitmap memValue = null;
        if (mMemoryCache != null)
            memValue = mMemoryCache.get(key);

        if (memValue != null)
            logger.debug("Memory cache hit");
        else
            logger.debug("Memory cache returns null");
        return memValue;
    }

    public void clearCache() {
        if (mMemoryCache != null)
            mMemoryCache.evictAll();
    }

    /**
     * Byte size is row bytes times height, so row padding is included.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Cache key made of bitmap dimensions.
     */
    public static class Key {
        int width;
        int height;

        public Key(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Reads outWidth and outHeight, which BitmapFactory fills in during a decode.
         */
        public Key(BitmapFactory.Options options) {
            this.width = options.outWidth;
            this.height = options.outHeight;
        }

        /**
         * Bitmaps with equal dimensions share one entry: any Key(640, 480) equals any other.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;

            Key key = (Key) o;

            if (height != key.height) return false;
            return width == key.width;

        }

        @Override
        public int hashCode() {
            // Built from the same fields as equals, so equal keys hash alike.
            int result = width;
            result = 31 * result + height;
            return result;
        }
    }

}
