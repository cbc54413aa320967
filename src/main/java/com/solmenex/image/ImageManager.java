/*
 * Single shared instance that owns the in-memory bitmap cache, the HttpClient and FileCacher built
 * on first use on external storage, a priority queue of pending image URLs and the map of
 * downloading ImageAsyncTasks per URL. Tasks read and store bitmaps here and register themselves
 * while downloading. Callers feed URLs through the add methods and drain them with getImageUrl.
 * Recycling walks a snapshot of the cache and posts one message per key to handler, which clears
 * the entry's view, recycles its bitmap and removes the entry.
 */
package com.solmenex.image;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.solmenex.utils.FileManager;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import mobi.telvania.android.FileCacher;
import mobi.telvania.android.HttpClient;

/**
 * Director of download pool and downloaded image cache
 */
public class ImageManager {
    private static ImageManager INSTANCE;
    private BitmapLruCache mBitmapLruCache;
    private HttpClient mHttpClient;
    private FileCacher mFileCacher;
    private File mHome;

    /**
     * Maps a URL to the task downloading it; ImageAsyncTask adds entries in downloadImage and
     * removes them when it finishes.
     */
    public HashMap<String, ImageAsyncTask> mTaskCache = new HashMap<>();
    public HashSet<String> mImageUrlHashSet = new HashSet<>();
    /**
     * Polled smallest priorityId first, so priority URLs come out before normal ones.
     */
    public PriorityQueue<ImageUrl> mImageUrlQueue = new PriorityQueue<>();
    /**
     * Starts at PRIORITYID and drops by one for each priority URL, so the first two get 0x3FFFFFFE
     * and then 0x3FFFFFFD.
     */
    private int mMinPriorityId = PRIORITYID;
    private static final int PRIORITYID = 0x3FFFFFFF;

    private ImageManager() {
        //20% of max memory in bytes
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() * 0.2);
        // For example, a heap limit of 268,435,456 bytes gives a budget of 53,687,091 bytes.
        mBitmapLruCache = new BitmapLruCache(cacheSize) {
            @Override
            protected int sizeOf(String key, ImageCache value) {
                // Entries are weighed by row bytes times height, so maxSize is a byte budget; a
                // 1024 by 768 RGB_565 bitmap weighs 2048 times 768, or 1,572,864 bytes.
                return value.getBitmap().getRowBytes() * value.getBitmap().getHeight();
            }
        };
    }

    static public ImageManager getInstance() {
        // The check and the creation share the class lock, so concurrent first calls build only
        // one instance.
        synchronized (ImageManager.class) {
            if (INSTANCE == null) {
                INSTANCE = new ImageManager();
            }
            return INSTANCE;
        }
    }

    public File getHome(String homeName) {
        // The directory is created only when external storage is mounted; otherwise null is
        // returned and the next call tries again. Once it is set, later homeName values are
        // ignored.
        if (mHome == null) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                mHome = new File(Environment.getExternalStorageDirectory(), homeName);
                FileManager.makeDirs(mHome.getAbsolutePath());
            }
        }
        return mHome;
    }

    public FileCacher getFileCacher(String home) {
        // A new FileCacher is built on each call until the HttpClient exists. A null home falls
        // back to weixiangben, and without external storage the no-argument FileCacher is used.
        if (mHttpClient == null) {
            File cacheHome = getHome(home == null ? "weixiangben" : home);
            if (cacheHome == null) {
                mFileCacher = new FileCacher();
            } else {
                mFileCacher = new FileCacher(cacheHome);
            }
        }
        return mFileCacher;
    }

    public HttpClient getHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = new HttpClient(getFileCacher(null));
        }
        return mHttpClient;
    }

    /**
     * 添加普通图片地址，优先级由高到低
     *
     * @param url
     */
    public synchronized void addNormalImageUrl(String url, String folder) {
        // Normal URLs all share PRIORITYID, behind every priority URL, so their order among
        // themselves is not defined by the queue.
        mImageUrlQueue.offer(new ImageUrl(PRIORITYID, url, folder));
    }

    /**
     * 添加优先图片地址，优先级由低到高
     *
     * @param url
     */
    public synchronized void addPriorityImageUrl(String url, String folder) {
        // The pre-decrement gives each new priority URL a smaller id than all before it, so the
        // newest is polled first.
        mImageUrlQueue.offer(new ImageUrl(--mMinPriorityId, url, folder));
    }

    /**
     * 取出下一个图片地址
     *
     * @return
     */
    public synchronized ImageUrl getImageUrl() {
        // Returns null when the queue is empty.
        return mImageUrlQueue.poll();
    }

    /**
     * 清空队列
     */
    public synchronized void clear() {
        mImageUrlQueue.clear();
    }

    public class ImageUrl implements Comparable<ImageUrl> {
        int priorityId;
        public String url, folder;

        public ImageUrl(int priorityId, String url, String folder) {
            this.priorityId = priorityId;
            this.url = url;
            this.folder = folder;
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }

        @Override
        public int compareTo(ImageUrl other) {
            // Ascending priorityId: 0x3FFFFFFE against 0x3FFFFFFF gives -1, so the priority URL
            // sorts first.
            return this.priorityId - other.priorityId;
        }
    }

    /**
     * 根据url获取内存中缓存的图片
     *
     * @param url
     * @return
     */
    public Bitmap getCacheBitmap(String url) {
        // An empty url returns null without touching the cache; each get also marks the entry as
        // recently used.
        return !TextUtils.isEmpty(url) && mBitmapLruCache.get(url) != null ? mBitmapLruCache.get(url).getBitmap() : null;
    }

    public boolean containsKey(String key) {
        return mBitmapLruCache.get(key) != null;
    }

    /**
     * 将图片缓存到内存中
     *
     * @param url
     * @param bitmap
     */
    public void saveBitmapCache(String url, Bitmap bitmap, ImageView imageView) {
        put(url, bitmap, imageView);
    }

    /**
     * 根据url获取对应的ImageAsyncTask
     *
     * @param url
     * @return
     */
    public ImageAsyncTask getCacheTask(String url) {
        return mTaskCache.get(url);
    }

    /**
     * 保存ImageAsyncTask
     *
     * @param url
     * @param imageAsyncTask
     */
    public void saveCacheTask(String url, ImageAsyncTask imageAsyncTask) {
        mTaskCache.put(url, imageAsyncTask);
    }

    /**
     * 清空指定的ImageAsyncTask
     *
     * @param url
     */
    public void removeCacheTask(String url) {
        mTaskCache.remove(url);
    }

    private void put(String key, Bitmap bitmap, ImageView imageView) {
        mBitmapLruCache.put(key, new ImageCache(imageView, bitmap));
    }

    /**
     * 回收指定的图片资源
     *
     * @param url 指定图片的URL
     */
    public void recyleBitmap(String url) {
        // url must be cached, since the entry is dereferenced directly. The entry is removed only
        // when its bitmap is recycled here, so an already recycled bitmap stays in the cache.
        Bitmap bitmap = mBitmapLruCache.get(url).getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            mBitmapLruCache.remove(url);
        }
    }

    /**
     * 回收缓存中所有的图片资源
     */
    public void recyleAll() {
        // Queues one recycle message for every cached key, with no exclusions.
        recycle(null);
        // Posted behind recycle's messages, so they still find the entries they recycle.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Also drops entries added after recycle took its snapshot, without recycling
                // their bitmaps.
                mBitmapLruCache.evictAll();
            }
        });
    }

    /**
     * 回收缓存中除指定的所有图片资源
     *
     * @param notRecycleUrl 指定不回收的图片的URL
     */
    public void recycle(HashSet<String> notRecycleUrl) {
        // The snapshot is a copy, so the handler's removals do not disturb this loop; a null or
        // empty exclusion set recycles every key.
        Map<String, ImageCache> maps = mBitmapLruCache.snapshot();
        Set<String> keys = maps.keySet();
        for (String key : keys) {
            if (notRecycleUrl != null && !notRecycleUrl.isEmpty()) {
                if (notRecycleUrl.contains(key)) {
                    continue;
                }
            }
            // The work is deferred to the handler's thread, and the entry is looked up again
            // there, so a key removed in the meantime is skipped.
            Message message = new Message();
            message.obj = key;
            handler.sendMessage(message);
        }
    }

    /**
     * Handler() binds to the looper of the thread that first creates the ImageManager, so all
     * recycling runs on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String key = (String) msg.obj;
            if (mBitmapLruCache.get(key) != null) {
                Bitmap bitmap = mBitmapLruCache.get(key).getBitmap();
                ImageView imageView = mBitmapLruCache.get(key).getImageView();
                if (imageView != null)
                    imageView.setImageBitmap(null);//回收原来的图片
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                mBitmapLruCache.remove(key);
                super.handleMessage(msg);
            }
        }
    };
}
