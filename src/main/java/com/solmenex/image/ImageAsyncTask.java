/*
 * Loads one bitmap in the background for an ImageView and shows it when done, using ImageManager's
 * shared memory cache and its per-URL task map. doInBackground checks the cache first. On a miss,
 * it decodes thumbnails at up to 512 width under a separate key and non-http full images at up to
 * 1024. http: full images go through downloadImage, which either waits on an unfinished task
 * already registered for the same URL or downloads the file itself through the manager's
 * HttpClient. onPostExecute sets the bitmap only if the view's tag still matches the URL, then
 * unregisters the URL.
 */
package com.solmenex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mireno.imagecache.IO;
import com.os.PriorityAsyncTask;
import com.solmenex.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.methods.HttpGet;

public class ImageAsyncTask extends PriorityAsyncTask<String, Integer, Bitmap> {
    public ImageManager mImageManager;
    /**
     * Its tag is compared with url to skip stale work when the view has been given another URL.
     */
    public ImageView imageView;
    /**
     * When true, the image is decoded through ImageUtils even for http: URLs and cached under url
     * plus thumb, so a thumbnail and the full image of one URL are separate entries.
     */
    private boolean isThumb;

    /**
     * Set from the first parameter in doInBackground and shared with setResult and onPostExecute;
     * null until then.
     */
    public String url;
    /**
     * Passed to the HttpClient download; only the folder constructor sets it, so the others pass
     * null.
     */
    private String folder;
    private int position = -1;

    public ImageAsyncTask(Context context, ImageView imageView) {
        this.imageView = imageView;
        this.mImageManager = ImageManager.getInstance();
    }

    public ImageAsyncTask(Context context, ImageView imageView, String folder) {
        this.imageView = imageView;
        this.mImageManager = ImageManager.getInstance();
        this.folder = folder;
    }

    public ImageAsyncTask(Context context, ImageView imageView, boolean isThumb) {
        this.imageView = imageView;
        this.mImageManager = ImageManager.getInstance();
        this.isThumb = isThumb;
    }

    public int getPosition() {
        return position;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        // Empty params give null and leave url unset.
        if (params == null || TextUtils.isEmpty(params[0]))
            return bitmap;
        url = params[0];
        // A tag naming another URL means the view now belongs to another image, so nothing is
        // loaded; a null tag does not block loading.
        if (imageView.getTag() != null && !url.equals(imageView.getTag().toString()))
            return bitmap;
        if (isThumb)
            bitmap = mImageManager.getCacheBitmap(url + "thumb");
        else
            bitmap = mImageManager.getCacheBitmap(url);
        // A recycled cached bitmap counts as a miss and is loaded again.
        if (bitmap == null || bitmap.isRecycled()) {
            if (isThumb) {
                bitmap = ImageUtils.getRotateBitmap(url, ImageUtils.loadByMaxWidth(url, 512));
                if (bitmap != null) {
                    mImageManager.saveBitmapCache(url + "thumb", bitmap, imageView);
                }
            } else {
                // Only the exact prefix http: takes the download path; every other string,
                // including an https: URL, is decoded through ImageUtils.
                if (url.startsWith("http:"))
                    bitmap = downloadImage();
                else {
                    bitmap = ImageUtils.getRotateBitmap(url, ImageUtils.loadByMaxWidth(url, 1024));
                    if (bitmap != null) {
                        mImageManager.saveBitmapCache(url, bitmap, imageView);
                    }
                }
            }
        }
        return bitmap;
    }

    private Bitmap downloadImage() {
        Bitmap bitmap = null;
        ImageAsyncTask imageAsyncTask;
        // Looking and registering are one step under the manager's lock, so two tasks for one URL
        // cannot both download it.
        synchronized (mImageManager) {
            imageAsyncTask = mImageManager.getCacheTask(url);
            if (imageAsyncTask == null || imageAsyncTask.getStatus() == Status.FINISHED) {
                mImageManager.saveCacheTask(url, this);
            }
        }
        // The other task's get() blocks this background thread until that task ends; an
        // interruption or failure is logged and null is returned.
        if (imageAsyncTask != null && imageAsyncTask.getStatus() != Status.FINISHED) {
            try {
                bitmap = imageAsyncTask.get();
                if (!TextUtils.isEmpty(url) && bitmap != null) {
                    mImageManager.saveBitmapCache(url, bitmap, imageView);
                }
                return bitmap;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        } else {
            InputStream stream = null;
            mImageManager.saveCacheTask(url, this);
            try {
                File file = ImageManager.getInstance().getHttpClient().getImageFile(new HttpGet(url), folder);
                stream = IO.createInputStream(file);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 stores 2 bytes per pixel with no alpha channel, half of ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeStream(stream, null, options);
                if (bitmap == null) {
                    // A file that does not decode is deleted and null is returned; the URL stays
                    // registered until onPostExecute removes it.
                    file.delete();
                } else {
                    mImageManager.saveBitmapCache(url, bitmap, imageView);
                    mImageManager.removeCacheTask(url);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * 圖片集合中不能被回收的圖片的URL
     *
     * @return
     */
    public HashSet<String> getNotRecycleUrl() {
        // Returns null, which ImageManager.recycle treats as no exclusions.
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        setResult(result, imageView);
        super.onPostExecute(result);
        // Removing the URL here also covers the paths that failed, so the map does not keep
        // pointing at this finished task.
        mImageManager.removeCacheTask(url);
    }

    /**
     * 圖片處理結束
     *
     * @param bitmap
     */
    public void setResult(Bitmap bitmap, ImageView imageView) {
        // A null tag accepts any URL; a tag that differs from url means the view has moved on, so
        // the bitmap is not set.
        if (bitmap != null && imageView != null && (imageView.getTag() == null ||
                url.equals(imageView.getTag().toString()))) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
