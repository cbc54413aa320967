/*
 * Base for HTTP tasks that take a string-to-string parameter map and return a JSONObject, plus
 * four shared JSON key name constants.
 */
package com.mireno.net;

import java.util.Map;

import org.json.JSONObject;

public abstract class HttpAsyncTask extends BaseAsyncTask<Map<String, String>, Void, JSONObject> {
	public static final String DATA = "data";
	public static final String MSG = "msg";
	public static final String SUCCESS = "success";
	public static final String TOTAL = "total";
}
