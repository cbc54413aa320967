package com.mireno.net;

/**
 * Outcome of one Download request.
 */
public class HttpResult {

	private final String result;

	/**
	 * The body is fixed here; there is no setter, so a result can be passed around freely.
	 */
	public HttpResult(String result) {
		this.result = result;
	}

	/**
	 * The response body (UTF-8) of a 2xx answer; null when the request failed or the server
	 * answered with another status.
	 */
	public String getResult() {
		return result;
	}
}
