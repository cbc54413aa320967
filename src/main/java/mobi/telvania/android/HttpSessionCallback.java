package mobi.telvania.android;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public final class HttpSessionCallback implements HttpCallback {
	
	private Set<String> cookies = new HashSet<String>();

	@Override
	public void before(HttpUriRequest method) {
		setCookie(method);
	}

	@Override
	public HttpResponse after(HttpResponse response) {
		getCookie(response);
		return response;
	}
	
	private void getCookie(HttpResponse response) {
		for(Header h : response.getHeaders("Set-Cookie")) {
			// Only the name=value pair before the first ';' is kept, so "sid=42; Path=/" is stored
			// as "sid=42". The set holds whole pairs, so the same pair seen twice is stored once.
			cookies.add(h.getValue().split(";", 2)[0]);
		}
	}
	
	private void setCookie(HttpUriRequest request) {
		for(String v : cookies) {
			// Each stored pair goes out as its own Cookie header. An empty set adds no headers.
			request.addHeader("Cookie", v);
		}
	}
	
}
