/*
 * Singleton that keeps decoded bitmaps in a memory-bounded LRU cache keyed by URL, each stored
 * with the ImageView it was shown in. It also keeps a map of in-flight download tasks keyed by URL
 * and a priority queue of URLs waiting to be cached. Only the queue methods are synchronized on
 * the instance; the cache and task map are not. Recycling goes through a Handler: recycle posts
 * one message per URL, and handleMessage clears the view, recycles the bitmap and removes the
 * entry on that handler's thread.
 */
package com.mireno.imagecache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;

public class ImageManager {
	private static final int PRIORITYID = Integer.MAX_VALUE / 2;
	private static ImageManager INSTANCE;
	/**
	 * Capacity is 20% of the maximum heap in bytes, matching the byte units sizeOf returns; with a
	 * 256 MB heap that is about 51 MB.
	 */
	private BitmapLruCache mBitmapLruCache = new BitmapLruCache (
			(int) (Runtime.getRuntime().maxMemory() * 0.2)) {
		@Override
		protected int sizeOf(String key, ImageCache value) {
			// Bytes per row times rows; a 100x100 ARGB_8888 bitmap has 400-byte rows, giving
			// 40000.
			return value.getBitmap().getRowBytes() * value.getBitmap().getHeight();
		}
	};
	/**
	 * 正在进行中的异步下载任务
	 */
	public HashMap<String, ImageAsyncTask> mTaskCache = new HashMap<String, ImageAsyncTask>();
	
	public HashSet<String> mImageUrlHashSet = new HashSet<String>();
	
	/**
	 * 存放图片的Url, 以优先级队列方式存储
	 */
	public PriorityQueue<ImageUrl> mImageUrlQueue = new PriorityQueue<ImageUrl>();

	private ImageManager() {}

	/**
	 * Normal entries all take PRIORITYID; each priority entry takes one below the last, so later
	 * priority entries sort ahead of earlier ones and all sort ahead of normal ones.
	 */
	private int mMinPriorityId = PRIORITYID;

	/*添加一条缓存地址*/
	public synchronized void addNormalImageUrl(String url, String folder) {
		mImageUrlQueue.offer(new ImageUrl(PRIORITYID, url, folder));
	}
	
	/**
	 * 添加一条优先缓存图片地址*/
	public synchronized void addPriorityImageUrl(String url, String folder) {
		// Pre-decrement, so the first priority entry gets PRIORITYID - 1, ahead of every normal
		// entry.
		mImageUrlQueue.offer(new ImageUrl(--mMinPriorityId, url, folder));
	}

	/**
	 * 出栈一条记录
	 */
	public synchronized ImageUrl getImageUrl() {
		// Returns the smallest priorityId, so the newest priority entry comes first and null comes
		// back when the queue is empty; equal normal entries come out in no set order.
		return mImageUrlQueue.poll();
	}

	/**
	 * 清除队列
	 */
	public synchronized void clear() {
		mImageUrlQueue.clear();
	}
	
	public static ImageManager getInstance() {
		// The class lock makes concurrent first calls create only one instance.
		synchronized (ImageManager.class) {
			if (INSTANCE == null) {
				INSTANCE = new ImageManager();
			}
			return INSTANCE;
		}
	}
	
	public Bitmap getCacheBitmap(String url) {
		Bitmap bitmap = null;
		// A null or empty url returns null without touching the cache.
		if (!TextUtils.isEmpty(url) && mBitmapLruCache.get(url) != null)
			bitmap = mBitmapLruCache.get(url).getBitmap();
		return bitmap;
	}
	
	public boolean containsKey(String url) {
		return (mBitmapLruCache.get(url) != null);
	}
	
	public void saveBitmapCache(String url, Bitmap bitmap, ImageView iv) {
		put(url, bitmap, iv);
	}
	
	public ImageAsyncTask getCacheTask(String url) {
		return mTaskCache.get(url);
	}
	
	public void saveCacheTask(String url, ImageAsyncTask task) {
		mTaskCache.put(url, task);
	}
	
	public void removeCacheTask(String url) {
		mTaskCache.remove(url);
	}
	
	private void put(String url, Bitmap bitmap, ImageView iv) {
		mBitmapLruCache.put(url, new ImageCache(iv, bitmap));
	}
	
	public void recyleBitmap(String url) {
		Bitmap bitmap = mBitmapLruCache.get(url).getBitmap();
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			// The entry is removed only when its bitmap was still live.
			mBitmapLruCache.remove(url);
		}
	}
	
	public void recyleAll() {
		recycle(null);
		// Posted behind recycle's messages, so they still find the entries they recycle.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mBitmapLruCache.evictAll();
			}
		});
	}
	
	public void recycle(HashSet<String> urls) {
		// Iterating a snapshot means the handler's later removals cannot disturb this loop.
		Map<String, ImageCache> caches = mBitmapLruCache.snapshot();
		Iterator<String> it = caches.keySet().iterator();
		while (it.hasNext()) {
			String url = it.next();
			// Null or empty urls recycles every entry; otherwise the listed URLs are kept, so with
			// cache {a, b, c} and urls {b}, messages go out for a and c.
			if (urls == null || urls.isEmpty() || (!urls.isEmpty() && !urls.contains(url))) {
				Message msg = new Message();
				msg.obj = url;
				handler.sendMessage(msg);
			}
		}
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String url = (String) msg.obj;
			// The entry may already be gone by the time the message runs, and then nothing
			// happens.
			if (mBitmapLruCache.get(url) != null) {
				Bitmap bitmap = mBitmapLruCache.get(url).getBitmap();
				ImageView iv = mBitmapLruCache.get(url).getImageView();
				if (iv != null) {
					// The view is cleared before the recycle so it is not left showing a recycled
					// bitmap.
					iv.setImageBitmap(null);
				}
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				mBitmapLruCache.remove(url);
				super.handleMessage(msg);
			}
		};
	};
	
	public class ImageUrl implements Comparable<ImageUrl> {

		int priorityId;
		
		public String url;
		
		public String folder;

		public ImageUrl(int priorityId, String url, String folder) {
			this.priorityId = priorityId;
			this.url = url;
			this.folder = folder;
		}

		@Override
		public int hashCode() {
			return this.url.hashCode();
		}

		@Override
		public int compareTo(ImageUrl other) {
			// Orders by ascending priorityId, which is what makes the queue hand out the lowest id
			// first.
			return this.priorityId - other.priorityId;
		}
	}
}
