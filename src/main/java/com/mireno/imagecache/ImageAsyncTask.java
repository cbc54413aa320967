/*
 * Loads one bitmap off the UI thread and shows it in an ImageView when done, sharing results and
 * in-flight work through the ImageManager singleton. doInBackground first checks the bitmap cache,
 * then claims the key so only one task loads it while others block on that task's result;
 * thumbnails and local paths are decoded from disk, and remote URLs are downloaded into a cache
 * file through HttpClient. onPostExecute passes the result to setResult and removes the key's task
 * entry. The view's tag holds the URL it currently wants, so a late result for a reused view is
 * dropped.
 */
package com.mireno.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mireno.MireNoManager;
import com.mireno.os.BigPoolAsyncTask;
import com.mireno.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.methods.HttpGet;

public class ImageAsyncTask extends BigPoolAsyncTask<String, Integer, Bitmap>
{
    public ImageView imageView;
    private HttpClient mHttpClient;
    public ImageManager mImageManager;
    public String url;
    private int hasRead;
    private ProgressBar progressBar;
    private String folder;
    private boolean isThumb;
    private int position=-1;
    /**
     * Set by cancelTask; within this class it only stops setResult from showing the image.
     */
    private boolean isCancel = false;

    /**
     * When null, doInBackground creates RGB_565 options and keeps them in this field.
     */
    private BitmapFactory.Options  opts;


    public ImageAsyncTask(Context context,ImageView imageView,String folder){
        this.imageView = imageView;
        this.folder = folder;
        mImageManager = ImageManager.getInstance();
        mHttpClient = MireNoManager.getInstance().getHttpClient(context);
    }

    public ImageAsyncTask(Context context,ImageView imageView,String folder,int position){
        this.imageView = imageView;
        this.folder = folder;
        mImageManager = ImageManager.getInstance();
        mHttpClient = MireNoManager.getInstance().getHttpClient(context);
        this.position = position;
    }

    public ImageAsyncTask(Context context,ImageView imageView,String folder,int position, BitmapFactory.Options opts){
        this.imageView = imageView;
        this.folder = folder;
        mImageManager = ImageManager.getInstance();
        mHttpClient = MireNoManager.getInstance().getHttpClient(context);
        this.position = position;
        this.opts = opts;
    }

    /**
     * Sets no HttpClient or folder; with isThumb true, doInBackground always takes the local-file
     * branch, which needs neither.
     */
    public ImageAsyncTask(Context context, ImageView imageView, boolean isThumb)
    {
        this.imageView = imageView;
        this.mImageManager = ImageManager.getInstance();
        this.isThumb = isThumb;
    }

    public int getPosition() {
        return position;
    }

    public void cancelTask(){
        isCancel = true;
        mHttpClient.setCancel(true);
    }

    public void setProgressBar(ProgressBar progressBar){
        hasRead = 0;
        this.progressBar = progressBar;
    }

    /**
     * Checks the memory cache synchronously so a caller can skip starting a task; true only when a
     * live cached bitmap was shown, which needs the view's tag to be empty or equal to url.
     * Thumbnail keys get a suffix, e.g. "a.jpg" looks up "a.jpgthumb".
     */
    public boolean hasSetImage(String url){
        String key = isThumb?url + "thumb":url;
        Bitmap bitmap = mImageManager.getCacheBitmap(key);
        if(bitmap != null && !bitmap.isRecycled()){
            String tagurl = (String)imageView.getTag();
            if(TextUtils.isEmpty(tagurl) || tagurl.equals(url)){
                imageView.setImageBitmap(bitmap);
                return true;
            }else{
                return false;
            }
        }
        return false;
    }

    @Override
    protected Bitmap doInBackground(String... params)
    {
        if(params == null || TextUtils.isEmpty(params[0])) return null;
        InputStream in = null;
        Bitmap bitmap = null;
        // Drops any bar set before execution, so onProgressUpdate changes nothing unless
        // setProgressBar is called again.
        progressBar = null;
        url = params[0];
        String key = isThumb?url + "thumb":url;

        bitmap = mImageManager.getCacheBitmap(key);
        if(bitmap != null && !bitmap.isRecycled()){
            return bitmap;
        }else{
            ImageAsyncTask task;
            // Becomes the owner of the key when no other task runs for it; otherwise it waits on
            // that task further down. Looking and taking the key are one step under the manager's
            // lock, so two tasks for one key cannot both become its owner.
            synchronized (mImageManager) {
                task = mImageManager.getCacheTask(key);
                // A finished task's entry is stale and is replaced, so a key whose last load
                // failed can be loaded again.
                if(task == null || task.getStatus() == Status.FINISHED){
                    mImageManager.saveCacheTask(key, this);
                    task = null;
                }
            }
            if(task == null){

                try
                {
                    // Thumbnails and any url not starting with "http" are read from local storage,
                    // capped at 256 or 1024 pixels wide, then passed through
                    // ImageUtils.getRotateBitmap.
                    if(isThumb || !url.startsWith("http")){
                        bitmap = ImageUtils.getRotateBitmap(url,getLocalBitmap(url,isThumb));

                        if(bitmap != null){
                            mImageManager.saveBitmapCache(key, bitmap, imageView);
                            mImageManager.removeCacheTask(key);
                        }
                        return bitmap;
                    }

                    File file = mHttpClient.getImageFile(new HttpGet(url), folder);
                    if (file != null)
                    {
                        // ImageView 已改显示其他地址时不再解码
                        if (imageView != null && imageView.getTag() != null && !url.equals(imageView.getTag()))
                        {
                            return null;

                        }
                        else
                        {
                            in = IO.createInputStream(file);

                            if(opts == null){
                                opts = new BitmapFactory.Options();
                                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                            }

                            bitmap = BitmapFactory.decodeStream(in, null, opts);

                            if (bitmap == null)
                            {
                                // 说明不是图片，有可能文件不完整，删除，以备重写
                                file.delete();
                            }
                            else
                            {
                                // isThumb is false in this branch, so url equals key and the entry
                                // matches the one looked up above.
                                mImageManager.saveBitmapCache(url, bitmap, imageView);
                                mImageManager.removeCacheTask(url);
                            }

                        }
                    }
                    else
                    {
                        if (imageView != null && imageView.getTag() != null && !url.equals(imageView.getTag()))
                        {
                            return null;
                        }
                        else
                        {
                            if (in != null)
                            {
                                try
                                {
                                    in.close();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            return null;
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    bitmap = null;
                }
                catch (OutOfMemoryError o)
                {
                    o.printStackTrace();
                    bitmap = null;
                }
                finally
                {
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }else{
                try
                {
                    // Blocks this worker until the owning task finishes; a null result, for
                    // example after a failed download, passes through as null.
                    bitmap = task.get();
                    if (!TextUtils.isEmpty(url)&& bitmap != null)
                    {
                        mImageManager.saveBitmapCache(key, bitmap, imageView);

                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    bitmap = null;
                }
                catch (ExecutionException e)
                {
                    e.printStackTrace();
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }

    /**
     * Width caps: 256 for thumbnails, 1024 otherwise; ImageUtils.loadByMaxWidth reads the file at
     * path.
     */
    private Bitmap getLocalBitmap(String path,boolean isThumb){
        if(isThumb){
            return ImageUtils.loadByMaxWidth(path, 256);
        }else{
            return ImageUtils.loadByMaxWidth(path, 1024);
        }
    }

    public HashSet<String> getNotRecycleUrl(){
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        if(progressBar != null){
            // Values are summed rather than taken as a total, and the bar gets a hundredth:
            // updates of 500 and 700 give hasRead 1200 and progress 12.
            int percent = values[0];
            hasRead+=percent;
            progressBar.setProgress(hasRead/100);
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
        hasRead = 0;
        setResult(result, imageView);
        super.onPostExecute(result);
        // Removing the entry here also covers runs where doInBackground returned early or failed
        // without removing it.
        String key = isThumb?url + "thumb":url;
        mImageManager.removeCacheTask(key);
    }

    public void setResult(Bitmap result, ImageView imageView)
    {
        if (result != null && imageView != null)
        {
            // A null tag accepts any url; a tag for a different url means the view was reused, so
            // the bitmap is not shown.
            if (imageView.getTag() == null || url.equals(imageView.getTag()))
            {
                if(!isCancel){
                    imageView.setImageBitmap(result);
                }
            }
        }
    }

}
