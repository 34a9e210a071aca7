/*
 * A process-wide LRU cache of bitmaps, created lazily by getInstance. get ignores null keys, and
 * put ignores a null key or bitmap, so callers need no checks.
 */
package com.alvolor.helpchatter;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps decoded images and thumbnails by key, up to an eighth of the heap.
 */
public class BitmapCache {
    private static BitmapCache instance;
    private final LruCache<String, Bitmap> cache;

    private BitmapCache() {
        // The budget is counted in kilobytes: a 256 MB heap gives 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Even a tiny bitmap counts as at least 1 KB, so it still takes a slot from the
                // budget.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
