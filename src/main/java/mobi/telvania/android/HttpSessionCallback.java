package mobi.telvania.android;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public final class HttpSessionCallback implements HttpCallback {
	
	private Map<String, String> cookies = new HashMap<String, String>();

	@Override
	public void before(HttpUriRequest method) {
		addCookies(method);
	}

	@Override
	public HttpResponse after(HttpResponse response) {
		storeCookies(response);
		return response;
	}
	
	private void storeCookies(HttpResponse response) {
		for(Header h : response.getHeaders("Set-Cookie")) {
			// Only the name=value pair before the first ';' is kept, so "sid=42; Path=/" is stored
			// as "sid=42". Pairs are held by name, so a new value for a name replaces the old one.
			String pair = h.getValue().split(";", 2)[0];
			cookies.put(pair.split("=", 2)[0].trim(), pair);
		}
	}
	
	private void addCookies(HttpUriRequest request) {
		for(String v : cookies.values()) {
			// Each stored pair goes out as its own Cookie header. With none stored, no headers are added.
			request.addHeader("Cookie", v);
		}
	}
	
}
