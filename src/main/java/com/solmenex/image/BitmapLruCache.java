/*
 * An LruCache of ImageCache entries keyed by string; its entryRemoved override only calls
 * LruCache. Without a sizeOf override, maxSize counts entries.
 */
package com.solmenex.image;

import android.support.v4.util.LruCache;

public class BitmapLruCache extends LruCache<String, ImageCache> {

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, ImageCache oldValue, ImageCache newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
    }
}
