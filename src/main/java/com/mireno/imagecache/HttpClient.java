/*
 * Wraps a pooled Apache HTTP client for downloads, mainly saving a URL's body into a file chosen
 * by FileCacher and reusing that file on later calls. Every request goes through execute, which
 * applies the shared parameters, runs the optional callback and records a cookie from the reply;
 * executeOk adds a 200 check for the plain downloads. The three file methods share one pattern:
 * map the URL path to a cache file, return it if it already exists as a regular file, otherwise
 * download, and delete the file when it ends up empty.
 */
package com.mireno.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mireno.util.FileManager;
import com.mireno.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public final class HttpClient
{
    private String TAG = "HttpClient";
    private org.apache.http.client.HttpClient httpClient;
    private int connectionCount = 0;
    private ClientConnectionManager cm;
    private HttpCallback callback;
    private HttpParams params = new BasicHttpParams();
    private FileCacher cacher;
    /**
     * Filled by execute from Set-Cookie replies and handed out by getHeaders; execute itself does
     * not add it to requests.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    private boolean isCancel = false;

    public FileCacher getCacher()
    {
        return cacher;
    }

    public void setCancel(boolean isCancel) {
        this.isCancel = isCancel;
    }

    public void setCacher(FileCacher cacher)
    {
        this.cacher = cacher;
    }

    public HttpClient(FileCacher cacher)
    {
        this(cacher, null);
    }

    public HttpClient()
    {
        this(null);
    }

    /**
     * cacher may be null, as with the no-argument constructor, but getFile and both getImageFile
     * methods call it, so it has to be set here or through setCacher before they are used.
     */
    public HttpClient(FileCacher cacher, HttpCallback callback)
    {
        this.cacher = cacher;
        this.callback = callback;
        // 设置最大连接数
        ConnManagerParams.setMaxTotalConnections(params, 100);
        // 设置从连接池获取连接的超时
        ConnManagerParams.setTimeout(params, 60000L);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        List<BasicHeader> headers = new ArrayList<BasicHeader>();
        headers.add(new BasicHeader("User-Agent",
                                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; .NET CLR 1.1.4322)"));
        headers.add(new BasicHeader("Accept", "*/*"));
        // These headers reach every request because execute installs params on each one.
        params.setParameter(ClientPNames.DEFAULT_HEADERS, headers);
        // 设置缓冲区大小和读数据超时
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpConnectionParams.setSoTimeout(params, 30000);
        // 设置连接超时
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        // 使用前检查连接是否已失效
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        // 创建支持 HTTP 和 HTTPS 的对象
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // Create an instance of ThreadSafeClientConnManager with the connection params and schemes
        cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(cm, params);
    }

    public InputStream getInputStream(HttpUriRequest request, String folder)
    throws IOException
    {
        return getInputStream(request, folder, false);
    }

    /**
     * With cache true the body is first saved through getFile and the stream reads that file; with
     * false it is the live response body from execute, with no status check, and closing it lets
     * the connection return to the pool.
     */
    public InputStream getInputStream(HttpUriRequest request, String folder, boolean cache)
    throws IOException
    {
        return cache ? IO.createInputStream(getFile(request, folder)) : execute(request).getEntity()
        .getContent();
    }

    public File getFile(HttpUriRequest request, String folder)
    throws IOException
    {
        URI url = request.getURI();
        File file;
        // A null or empty folder puts the file straight under the cache root; otherwise it lands
        // in that subfolder, e.g. folder "thumbs" gives root/thumbs/hash.
        if (TextUtils.isEmpty(folder))
        {
            file = cacher.getFile(url.getPath());
        }
        else
        {

            file = cacher.getFile(url.getPath(), folder);

        }
        // An existing regular file is a cache hit and is returned with no request; a directory of
        // that name is deleted before downloading.
        if (file.exists())
        {
            if (file.isFile())
            {
                return file;

            }
            else
            {
                file.delete();
            }
        }
        LogUtil.i(TAG, file.getAbsolutePath());
        if (!file.getParentFile().exists()) FileManager.makeDirs(file.getParent());
        file.createNewFile();
        boolean done = false;
        try
        {
            IO.copy(executeOk(request).getEntity().getContent(), file);
            done = true;
        }
        finally
        {
            // Runs on failure too, so an empty, refused or cut-off download never stays as a cache
            // hit.
            if (!done || file.length() == 0)
            {
                file.delete();
            }
        }
        return file;
    }

    /**
     * Same cache lookup and download as getFile, except the empty file is not created first and
     * the response body is closed in the finally block.
     */
    public File getImageFile(HttpUriRequest request, String folder) throws IOException{
        URI url = request.getURI();
        File file;
        if (TextUtils.isEmpty(folder) )
        {
            file = cacher.getFile(url.getPath());
        }
        else
        {
            file = cacher.getFile(url.getPath(), folder);
        }

        if(file.exists()){
            if(file.isFile()){
                return file;
            }else {
                file.delete();
            }
        }
        LogUtil.i(TAG,file.getAbsolutePath());
        if(!file.getParentFile().exists())
            FileManager.makeDirs(file.getParent());
        // executeOk throws before any output stream is opened when the reply is not 200, so no
        // file is written for it.
        InputStream is = executeOk(request).getEntity().getContent();
        FileOutputStream fos = new FileOutputStream(file);
        boolean done = false;
        try
        {
            IO.copy(is, file);
            done = true;
        }
        finally
        {
            // An empty or cut-off download is deleted, so it never stays as a cache hit.
            if (!done || file.length() == 0)
            {
                file.delete();
            }
            if(is != null)
                is.close();
            if(fos != null)
                fos.close();
        }

        return file;
    }

    /**
     * Downloads with progress and stores a re-encoded image rather than the raw body: the body is
     * buffered in memory while pb gets running byte counts, then decoded and written as JPEG; pb
     * must not be null.
     */
    public File getImageFile(HttpUriRequest request, String folder,ProgressCallBack pb) throws IOException{
        URI url = request.getURI();
        File file;
        if (TextUtils.isEmpty(folder) )
        {
            file = cacher.getFile(url.getPath());
        }
        else
        {
            file = cacher.getFile(url.getPath(), folder);
        }

        if(file.exists()){
            if(file.isFile()){
                return file;
            }else {
                file.delete();
            }
        }
        LogUtil.i(TAG,file.getAbsolutePath());

        if(!file.getParentFile().exists())
            FileManager.makeDirs(file.getParent());
        HttpResponse response = execute(request);
        // HttpEntity reports a negative length when the server sends none, so initProgress can
        // receive a negative size; the long is cast to int.
        int size =(int) response.getEntity().getContentLength();
        pb.initProgress(size);
        // The body of that same response is read, so it is downloaded once.
        InputStream is = response.getEntity().getContent();
        FileOutputStream fos = new FileOutputStream(file);
        try
        {
            int hasRead = 0;

            int len;
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            // read(buffer) returns how many bytes it read, so hasRead counts the bytes so far and
            // showProgress gets that count.
            while((len=is.read(buffer)) != -1)
            {
                hasRead+=len;
                bytestream.write(buffer, 0, len);
                // For a 20000-byte body read in chunks of 8192, 8192 and 3616 bytes, showProgress
                // gets 8192, 16384 and 20000, the last equal to the size given to initProgress
                // when the length was known.
                pb.showProgress(hasRead);

            }
            byte[] bytes = bytestream.toByteArray();
            bytestream.close();

            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if(bitmap != null){
                // Saved again as JPEG at quality 85, whatever the original format was; bytes that
                // do not decode leave an empty file, which is then deleted, and fail the call.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                bitmap.recycle();
            }else {
                throw new IOException("Not an image: " + url);
            }
            return file;
        }
        finally
        {
            // Success is not tracked here; only an empty file is removed, which covers a read or
            // decode failure before anything was written.
            if (file.length() == 0)
            {
                file.delete();
            }
            if(is != null)
                is.close();
            if(fos != null)
                fos.close();
        }
    }

    /**
     * execute for a download: an answer other than 200 gives its connection back to the pool and
     * fails with an IOException.
     */
    private HttpResponse executeOk(HttpUriRequest request) throws IOException
    {
        HttpResponse response = execute(request);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        {
            EntityUtils.consume(response.getEntity());
            throw new IOException(response.getStatusLine() + ": " + request.getURI());
        }
        return response;
    }

    /**
     * initProgress receives the total length once before the body is read, then showProgress
     * receives the running byte count after each read.
     */
    public interface ProgressCallBack {
        public void initProgress(int size);
        public void showProgress(int size);
    }
    /**
     * Every request passes here; setParams replaces the request's own parameters with the shared
     * ones, and a callback still sees and can change the request after that, while the response it
     * returns is what every caller gets.
     */
    public HttpResponse execute(HttpUriRequest request)
    throws ClientProtocolException, IOException
    {
        connectionCount++;
        LogUtil.i(TAG, request.getURI().toString());
        request.setParams(params);
        HttpResponse response;
        if (callback == null)
        {
            response = httpClient.execute(request);
        }
        else
        {
            callback.before(request);
            response = callback.after(httpClient.execute(request));
        }
        for (Header h : response.getHeaders("Set-Cookie"))
        {
            // Only the name=value part before the first ';' is kept, and each Set-Cookie
            // overwrites the last: "sid=1; Path=/" then "lang=en" leaves Cookie as "lang=en".
            headers.put("Cookie", h.getValue().split(";")[0]);
        }
        return response;
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

}
