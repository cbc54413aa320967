package com.mireno.net;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;


import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Blocking HTTP calls to the app's servers; call them off the main thread. All requests go through
 * one client and share cookieStore, so the server's session cookie (e.g. "sid") set by one answer
 * is sent with the next requests and can be copied into the WebView.
 * No method returns null: a failed request gives an HttpResult whose getResult() is null.
 */
@SuppressWarnings("deprecation")
public class Download {

	/**
	 * A request fails with an IOException after ten seconds trying to connect, or twenty seconds
	 * of silence while reading.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int SO_TIMEOUT = 20000;

	/** The application context, set by the first BaseActivity. */
	public static Context mContext;

	/** Cookies of the server session; null until the first request is made. */
	public static CookieStore cookieStore;

	private static DefaultHttpClient sClient;

	/**
	 * One client and one connection pool serve the whole app, created on first use. It is
	 * synchronized so two threads cannot each create one.
	 */
	private static synchronized DefaultHttpClient getClient() {
		if (sClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
			SchemeRegistry schemes = new SchemeRegistry();
			schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			PoolingClientConnectionManager cm = new PoolingClientConnectionManager(schemes);
			// At most 20 open connections, and 10 to any one host; further requests wait for a
			// free one.
			cm.setMaxTotal(20);
			cm.setDefaultMaxPerRoute(10);
			sClient = new DefaultHttpClient(cm, params);
		}
		return sClient;
	}

	/**
	 * execute also calls this, so a store reset to null is recreated empty at the next request.
	 */
	private static synchronized CookieStore getCookieStore() {
		if (cookieStore == null) {
			cookieStore = new BasicCookieStore();
		}
		return cookieStore;
	}

	/**
	 * Sends the request with the shared cookies and reads the whole answer.
	 */
	public static HttpResult execute(HttpUriRequest request) {
		// A fresh context per request carries the shared store, so cookies come from cookieStore
		// and not from the client's own store.
		HttpContext context = new BasicHttpContext();
		context.setAttribute(HttpClientContext.COOKIE_STORE, getCookieStore());
		try {
			HttpResponse response = getClient().execute(request, context);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// Reading the whole entity also returns the connection to the pool. That is why the
			// body is read even for a non-2xx status.
			String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			if (status >= 200 && status < 300) {
				return new HttpResult(body);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Abort releases the connection when the failure happened partway through.
			request.abort();
		}
		return new HttpResult(null);
	}

	/**
	 * GET with the params, if any, URL-encoded into the query string.
	 */
	public static HttpResult getResponseForGet(String url, Map<String, String> params) {
		if (params != null && !params.isEmpty()) {
			// For example, "list?page=1" with {q: "a b"} becomes "list?page=1&q=a+b". Param order
			// follows the map's iteration order.
			url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(toPairs(params), "UTF-8");
		}
		return execute(new HttpGet(url));
	}

	/** POST of the params as a UTF-8 form. */
	public static HttpResult getResponseForPost(String url, Map<String, String> params) {
		return executeForm(new HttpPost(url), params);
	}

	/** PUT of the params as a UTF-8 form. */
	public static HttpResult getResponseForPut(String url, Map<String, String> params) {
		return executeForm(new HttpPut(url), params);
	}

	/** POST of a JSON body. */
	public static HttpResult getResponseForPostJSON(String url, String json) {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(json, ContentType.create("application/json", StandardCharsets.UTF_8)));
		return execute(post);
	}

	/**
	 * Multipart POST: each param as a text part, then the file as the part named "file".
	 */
	public static HttpResult getResponseForPostFile(String url, Map<String, String> params, File file) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setCharset(StandardCharsets.UTF_8);
		ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				builder.addTextBody(param.getKey(), param.getValue(), text);
			}
		}
		// The type is guessed from the file's extension only; unknown types are sent as
		// application/octet-stream.
		String mime = URLConnection.guessContentTypeFromName(file.getName());
		builder.addBinaryBody("file", file,
				mime == null ? ContentType.APPLICATION_OCTET_STREAM : ContentType.create(mime), file.getName());
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		return execute(post);
	}

	private static HttpResult executeForm(HttpEntityEnclosingRequestBase request, Map<String, String> params) {
		try {
			request.setEntity(new UrlEncodedFormEntity(toPairs(params), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
		return execute(request);
	}

	private static List<NameValuePair> toPairs(Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Null params give an empty form, or no query string.
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
			}
		}
		return pairs;
	}
}
