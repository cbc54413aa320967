package com.mireno.imagecache;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A cached bitmap together with the view that last showed it, so the view can be cleared before the
 * bitmap is recycled.
 */
public class ImageCache
{
    private ImageView imageView;
    private Bitmap bitmap;

    /**
     * Both references are fixed here; the class has no setters.
     */
    public ImageCache(ImageView imageView, Bitmap bitmap)
    {
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public ImageView getImageView()
    {
        return imageView;
    }
}
