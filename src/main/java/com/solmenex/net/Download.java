package com.solmenex.net;

import java.io.File;
import java.util.Map;

/**
 * Blocking HTTP calls of the album makers; call them off the main thread. The requests are made
 * by com.mireno.net.Download, which shares one client and its cookies.
 * Each method returns the body of a 2xx answer, or "" when the request failed.
 */
public class Download {

	/** GET with the params, if any, URL-encoded into the query string. */
	public static String getResponseForGet(String url, Map<String, String> params) {
		return body(com.mireno.net.Download.getResponseForGet(url, params));
	}

	/** POST of the params (may be null) as a UTF-8 form. */
	public static String getResponseForPost(String url, Map<String, String> params) {
		return body(com.mireno.net.Download.getResponseForPost(url, params));
	}

	/** Multipart POST: each param as a text part, then the file as the part named "file". */
	public static String getResponseForPostFile(String url, Map<String, String> params, File file) {
		return body(com.mireno.net.Download.getResponseForPostFile(url, params, file));
	}

	private static String body(com.mireno.net.HttpResult result) {
		// A null result becomes "". An empty 2xx body and a failed request therefore look the same
		// to callers, who test with isEmpty.
		return result.getResult() == null ? "" : result.getResult();
	}
}
