/*
 * Loads a bitmap for a URL on a background thread and shows it in an ImageView only if that view
 * still asks for the same URL. Lookups try a memory LRU cache first, then a table of tasks still
 * loading, so a URL already in flight is waited on rather than fetched again. Only after both does
 * the task fetch a file through the HTTP client and decode it. The view's tag holds the latest URL
 * requested, so a reused view shows only its newest image.
 */
package mobi.telvania.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.mireno.imagecache.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.methods.HttpGet;

public class ImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
	
	/**
	 * Capacity is 20% of the maximum heap in bytes, measured by sizeOf. A 64 MB heap gives
	 * 13,421,772 bytes, and a 100x100 ARGB_8888 bitmap counts 400 bytes per row times 100 rows,
	 * which is 40,000 bytes.
	 */
	public static final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>((int)(Runtime.getRuntime().maxMemory() * 0.2)){
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	
	/**
	 * A Hashtable synchronizes each call, since tasks read and write this table from worker
	 * threads.
	 */
	public static final Map<String, ImageAsyncTask> cache = new Hashtable<String, ImageAsyncTask>();

	protected ImageView imageView;

	protected String url;
	
	protected HttpClient client;

	public ImageAsyncTask(Activity activity, ImageView imageView) {
		this.imageView = imageView;
		IfireApplication application = (IfireApplication) activity.getApplication();
		this.client = application.getHttpClient();
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		this.url = params[0];
		if(TextUtils.isEmpty(this.url)) {
			return null;
		}
		if(imageView != null) {
			// The tag is set before any lookup, so onPostExecute can tell whether the view was
			// rebound to another URL in the meantime.
			this.imageView.setTag(this.url);
		}
		Bitmap bitmap = bitmapCache.get(this.url);
		if(bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		}
		ImageAsyncTask task = cache.get(this.url);
		// When another unfinished task is loading this URL, this task blocks on that task's result
		// instead of downloading it again; an interruption or a failure yields null.
		if(task != null && task.getStatus() != Status.FINISHED) {
			try {
				return task.get();
			} catch (InterruptedException e) {
				Log.e(Constants.APPLICATION, e.getMessage(), e);
			} catch (ExecutionException e) {
				Log.e(Constants.APPLICATION, e.getMessage(), e);
			}
			return null;
		}
		cache.put(this.url, this);
		InputStream in = null;
		try {
			File file = this.client.getFile(new HttpGet(this.url));
			in = IO.createInputStream(file);
			bitmap = BitmapFactory.decodeStream(in);
			if(bitmap == null) {
				// A file that does not decode is deleted from disk.
				file.delete();
			} else {
				bitmapCache.put(this.url, bitmap);
				// Only a successful decode removes the in-flight entry here; on failure,
				// onPostExecute removes it.
				cache.remove(this.url);
			}
		} catch (IOException e) {
			Log.e(Constants.APPLICATION, this.url, e);
			bitmap = null;
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(Constants.APPLICATION, e.getMessage(), e);
				}
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if(bitmap != null) {
			if(imageView != null && this.url.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
		// containsValue scans every entry, and the removal runs only while this task is still
		// registered.
		if(cache.containsValue(this)) {
			cache.remove(this.url);
		}
		super.onPostExecute(bitmap);
	}
}
