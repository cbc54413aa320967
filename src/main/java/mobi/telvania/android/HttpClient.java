/*
 * Wraps one Apache HttpClient with a thread-safe connection pool shared by all requests, plus a
 * FileCacher that maps request paths to files. execute is the single path to the network: it
 * applies the shared params, runs the optional HttpCallback and records the cookie. getFile and
 * getImageFile build on it to return cached files, downloading only when a file is missing.
 * getInputStream either streams the body directly or goes through getFile.
 */
package mobi.telvania.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.mireno.imagecache.IO;
import com.solmenex.utils.FileManager;
import com.solmenex.utils.LogUtil;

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

public final class HttpClient {

	private org.apache.http.client.HttpClient httpClient;

	private ClientConnectionManager cm;

	private HttpParams params = new BasicHttpParams();

	private FileCacher cacher;

	private HttpCallback callback;

	/**
	 * Holds only "Cookie", rewritten by execute. getHeaders returns this same map, so callers see
	 * later updates.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	public FileCacher getCacher() {
		return cacher;
	}

	public void setCacher(FileCacher cacher) {
		this.cacher = cacher;
	}

	/**
	 * These constructors can leave cacher null, and getFile and getImageFile need it, so call
	 * setCacher first.
	 */
	public HttpClient() {
		this(null);
	}

	public HttpClient(FileCacher cacher) {
		this(cacher, null);
	}

	public HttpClient(FileCacher cacher, HttpCallback callback) {
		this.cacher = cacher;
		this.callback = callback;

		// Up to 100 pooled connections, 60 s to wait for a free one, and 30 s each for connecting
		// and for reading.
		ConnManagerParams.setMaxTotalConnections(params, 100);
		ConnManagerParams.setTimeout(params, 60000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		// These headers are sent with every request unless a request sets its own.
		List<BasicHeader> headers = new ArrayList<BasicHeader>();
		headers.add(new BasicHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; .NET CLR 1.1.4322)"));
		headers.add(new BasicHeader("Accept", "*/*"));
		params.setParameter(ClientPNames.DEFAULT_HEADERS, headers);
		
		HttpConnectionParams.setSocketBufferSize(params, 8192);  
        HttpConnectionParams.setSoTimeout(params, 30000);   //超时设置   
        HttpConnectionParams.setConnectionTimeout(params, 30000);//连接超时 
        HttpConnectionParams.setStaleCheckingEnabled(params, true);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		
		cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		httpClient = new DefaultHttpClient(cm, params);
	}

	public void shutdown() {
		cm.shutdown();
	}

	public InputStream getInputStream(HttpUriRequest request) throws IOException {

		return getInputStream(request, false);
	}

	public InputStream getInputStream(HttpUriRequest request, boolean cache) throws IOException {

		// With cache true, the stream reads the cached file, downloading it first if it is
		// missing. With cache false, it is the live response body, which the caller must close to
		// free the connection.
		if (cache) {
			return IO.createInputStream(getFile(request));
		} else {
			return execute(request).getEntity().getContent();
		}
	}

	public File getFile(HttpUriRequest request) throws IOException {

		URI url = request.getURI();

		// Only the URL path names the file, so "/a.jpg?x=1" and "/a.jpg?x=2" share one cached
		// file; cacher.getFile("") is the cache root.
		File file = cacher.getFile(url.getPath());
		// The path is checked after resolving "..", so "/../etc/x" lands outside the root and is
		// refused before anything is written.
		if (!isWithin(cacher.getFile(""), file)) {
			throw new IOException("Invalid cache path: " + url.getPath());
		}

		// An existing file counts as a hit and is returned with no request and no freshness check.
		if (!file.exists()) {
			// If mkdirs fails, the grandparent is created first and then the parent again.
			if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
				file.getParentFile().getParentFile().mkdirs();
				file.getParentFile().mkdirs();
			}
			file.createNewFile();
			boolean done = false;
			try {
				HttpResponse response = execute(request);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					EntityUtils.consume(response.getEntity()); // gives the connection back to the pool
					throw new IOException(response.getStatusLine() + ": " + url);
				}
				IO.copy(response.getEntity().getContent(), file);
				done = true;
			} finally {
				// A failed download (an error status, a cut-off body) or an empty one is deleted, even
				// when the copy throws, so it is not later taken as a cached hit.
				if (!done || file.length() == 0L) {
					file.delete();
				}
			}
		}
		return file;
	}
	
	public File getImageFile(HttpUriRequest request,String folder) throws IOException {

		File file;
		URI url = request.getURI();

		// An empty folder puts the file directly in the cache root; otherwise it goes into that
		// subfolder.
		if(TextUtils.isEmpty(folder)){
			file = cacher.getFileByMD5(url.getPath());
		}else{
			file = cacher.getFileByMD5(url.getPath(),folder);
		}
		if (file.exists()) {
			// A directory at this path is removed so that the image file can take its place.
			if (file.isFile()) {
				return file;
			}
			file.delete();
		}
		LogUtil.i("HttpClient",file.getAbsolutePath());
		if (!file.getParentFile().exists()) {
			FileManager.makeDirs(file.getParent());
		}
		
		file.createNewFile();
		// The whole body is read into memory one byte at a time, then decoded and written again as
		// PNG.
		InputStream is = execute(request).getEntity().getContent();
		FileOutputStream fos = new FileOutputStream(file);
		try {
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			int ch;
			while ((ch = is.read()) != -1) {
				bytestream.write(ch);
			}
			byte imagedata[] = bytestream.toByteArray();
			bytestream.close();

			Bitmap bitmap = BitmapFactory.decodeByteArray(imagedata, 0,
					imagedata.length);
			// Undecodable data writes nothing and fails the call; the empty file is deleted in finally.
			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
				bitmap.recycle();
			} else {
				throw new IOException("Not an image: " + url);
			}
		} finally {
			if (file.length() == 0L) {
				file.delete();
			}
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		return file;
	}
	
	public HttpResponse execute(HttpUriRequest request) throws ClientProtocolException, IOException {
		Log.i(Constants.APPLICATION, request.getURI().toString());

		// The shared params, including the timeouts and default headers, replace any params the
		// request carried.
		request.setParams(params);

		HttpResponse response;
		if (callback == null) {
			response = httpClient.execute(request);
		} else {
			// before sees the request before it is sent; the response that after returns is the
			// one passed on and scanned for cookies.
			callback.before(request);
			response = callback.after(httpClient.execute(request));
		}

		// Only the part before the first ';' is kept, and each Set-Cookie overwrites the last. For
		// example, "sid=abc; Path=/" stores "sid=abc".
		for (Header h : response.getHeaders("Set-Cookie")) {
			headers.put("Cookie", h.getValue().split(";")[0]);
		}

		return response;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator is appended so that "/cachex/a" does not pass as inside "/cache"; the root
		// itself also counts as inside.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}
}
