package com.zenvetec.mdscan;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Decoded page images kept in memory, keyed by the page folder. */
public abstract class PageCache {

    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private static String keyOf(Page page) {
        return page.baseDir + "/" + page.pageName;
    }

    /** Forgets the page's images, e.g. when its folder is deleted. */
    public static void remove(Page page) {
        cache.remove(keyOf(page));
    }
}
