package com.solmenex.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A cached bitmap with the view that last showed it; the same as com.mireno.imagecache.ImageCache.
 */
public class ImageCache extends com.mireno.imagecache.ImageCache {

	/**
	 * Holds no state of its own; the super class keeps everything.
	 */
	public ImageCache(ImageView imageView, Bitmap bitmap) {
		super(imageView, bitmap);
	}
}
