package mobi.telvania.android;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds requests from a url and a parameter map: a GET carries the parameters in its query, a POST
 * or PUT as a UTF-8 form body.
 */
public final class HttpUtils {

	/**
	 * A null or empty map leaves the url as it is; otherwise the encoded parameters are appended
	 * after '?', or after '&' when the url already has a query.
	 */
	public static HttpGet createHttpGet(String url, Map<String, String> params) {
		if (params != null && !params.isEmpty()) {
			// E.g. "a?x=1" with {y: "b c"} becomes "a?x=1&y=b+c".
			url += (url.indexOf('?') < 0 ? "?" : "&")
					+ URLEncodedUtils.format(toPairs(params), Constants.UTF8);
		}
		return new HttpGet(url);
	}

	public static HttpPost createHttpPost(String url, Map<String, String> params)
			throws UnsupportedEncodingException {
		HttpPost post = new HttpPost(url);
		// Unlike the GET, a null map throws in toPairs; an empty map gives an empty body.
		post.setEntity(new UrlEncodedFormEntity(toPairs(params), Constants.UTF8));
		return post;
	}

	public static HttpPut createHttpPut(String url, Map<String, String> params)
			throws UnsupportedEncodingException {
		HttpPut put = new HttpPut(url);
		put.setEntity(new UrlEncodedFormEntity(toPairs(params), Constants.UTF8));
		return put;
	}

	private static List<NameValuePair> toPairs(Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Parameters follow the map's iteration order, which a HashMap does not fix.
		for (Map.Entry<String, String> e : params.entrySet()) {
			// A null value is written as a bare name without "=".
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		return pairs;
	}
}
