/*
 * Keeps rendered page bitmaps keyed by page in one process-wide concurrent map, built lazily by
 * getInstance. Removing one entry through remove(PageKey) or emptying the map through clear also
 * calls clear on each dropped bitmap, and puts and removals are logged at debug level.
 */
package net.elnolor.ui.page;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

import net.elnolor.replica.model.PageKey;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagesCache extends ConcurrentHashMap<PageKey, PageBitmap> {
    private static volatile PagesCache pagesCache;
    private Logger logger=LoggerFactory.getLogger(S.log.pagesCache);

    private PagesCache(){
        // Initial capacity 3, load factor 0.75 and concurrency level 1 size the map for a few
        // pages updated by about one thread.
        super(3,0.75f,1);
    }

    /**
     * The volatile field and the second null check inside the lock make racing first callers share
     * a single instance.
     */
    public static PagesCache getInstance(){
        if (pagesCache == null)
            synchronized (PagesCache.class){
                if (pagesCache == null)
                    pagesCache = new PagesCache();
            }
        return pagesCache;
    }

    @Override
    public PageBitmap put(PageKey key, PageBitmap value) {
        logger.debug("put "+key);
        return super.put(key, value);
    }

    @Override
    public String toString(){
        int heapSize=0;
        for(PageBitmap bitmap : values()){
            heapSize+=bitmap.getByteCount();
        }
        // Sums getByteCount over all bitmaps in megabytes: three bitmaps of 4194304 bytes show
        // 12.00 MB.
        return String.format("Cache size is %.2f MB; state is %s",(heapSize/1024f/1024f),((AbstractMap) this).keySet());
    }

    public PageBitmap remove(PageKey key) {
        PageBitmap page=super.remove(key);
        // An absent key returns null with nothing logged or cleared.
        if(page==null){
            return null;
        }
        logger.debug("removed page "+key);
        page.clear();
        return page;
    }

    @Override
    public void clear() {
        logger.debug("clear all");
        // Bitmaps are cleared before the map is emptied, because values() is empty afterwards.
        for(PageBitmap page:values()){
            page.clear();
        }
        super.clear();
    }
}
