/*
 * Runs a POST on the URL given at construction, on the background thread, and parses the response
 * text as a JSON object.
 */
package com.mireno.net;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpPostAsyncTask extends HttpAsyncTask{

	protected String url;
	
	public HttpPostAsyncTask(String url) {
		this.url = url;
	}
	
	@Override
	protected JSONObject doInBackground(Map<String, String>... params) {
		Map<String, String> map = null;
		// Only the first map is used; with no arguments the request goes out with a null map.
		if (params != null && params.length != 0)
			map = params[0];
		HttpResult result = Download.getResponseForPost(url, map);
		JSONObject json = null;
		// An empty body or a JSON parse failure leaves json null, so the task's result must be
		// checked for null.
		if (!TextUtils.isEmpty(result.getResult())) {
			try {
				json = new JSONObject(result.getResult());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
}
