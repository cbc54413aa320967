/*
 * An LRU map from string keys to ImageCache values; with no sizeOf, maxSize counts entries, and
 * removal just defers to LruCache.
 */
package com.mireno.imagecache;

import android.support.v4.util.LruCache;

public class BitmapLruCache extends LruCache<String, ImageCache>
{

    public BitmapLruCache(int maxSize)
    {
        super(maxSize);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, ImageCache oldValue, ImageCache newValue){
        super.entryRemoved(evicted, key, oldValue, newValue);
    }
}
