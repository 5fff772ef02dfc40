package cn.brivovia.gamemanager.memcache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import cn.brivovia.gamemanager.ui.RecyclingBitmapDrawable;

/**
 * Decoded icons kept in memory up to a byte budget. A drawable counts as preloaded while it is in
 * the cache, so it is recycled only once it is neither cached nor displayed.
 */
public class BitmapCache {

    private final LruCache<String, RecyclingBitmapDrawable> cache;

    /**
     * maxBytes is compared against the sum of sizeOf over all entries.
     */
    public BitmapCache(int maxBytes) {
        cache = new LruCache<String, RecyclingBitmapDrawable>(maxBytes) {
            @Override
            protected int sizeOf(String key, RecyclingBitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                // Pixel bytes, e.g. 100×100 ARGB_8888 is 400 × 100 = 40000. A drawable without a
                // bitmap counts as 1.
                return bitmap == null ? 1 : bitmap.getRowBytes() * bitmap.getHeight();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue,
                    RecyclingBitmapDrawable newValue) {
                // Runs on eviction, remove, replacement and evictAll, clearing the preloaded mark
                // each time.
                oldValue.setPreloading(false);
            }
        };
    }

    public RecyclingBitmapDrawable get(String key) {
        return cache.get(key);
    }

    /**
     * The count goes up before the drawable enters, so one that replaces itself is not recycled
     * in between.
     */
    public void put(String key, RecyclingBitmapDrawable value) {
        value.setPreloading(true);
        cache.put(key, value);
    }

    public void remove(String key) {
        cache.remove(key);
    }

    public void release() {
        // entryRemoved runs for each entry, so every drawable loses its preloaded mark.
        cache.evictAll();
    }
}
