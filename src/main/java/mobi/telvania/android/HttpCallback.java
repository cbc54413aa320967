/*
 * Hooks around HttpClient.execute: before runs ahead of sending, and after's return value replaces
 * the response.
 */
package mobi.telvania.android;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public interface HttpCallback {

	public void before(HttpUriRequest request);
	
	public HttpResponse after(HttpResponse response);
}
