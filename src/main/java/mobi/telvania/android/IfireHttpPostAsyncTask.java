/*
 * Sends a POST, with the first parameter map as the body when one is given, and parses the reply
 * as JSON whatever its status code. A body that does not start with '{' is logged together with
 * the URL. That case, like I/O and parse errors, returns null, so the base class shows its network
 * error.
 */
package mobi.telvania.android;

import android.util.Log;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class IfireHttpPostAsyncTask extends IfireHttpAsyncTask {

	public IfireHttpPostAsyncTask(IfireApplication application, String url) {
		super(application,url);
	}

	@Override
	protected JSONObject doInBackground(Map<String, String>... params) {
		try {
			HttpPost method;
			if (params.length > 0) {
				method = HttpUtils.createHttpPost(url, params[0]);
			} else {
				method = new HttpPost(url);
			}
			
			HttpResponse response = client.execute(method);
			// With no charset given, EntityUtils uses the charset from the response header, or
			// ISO-8859-1 if there is none; the GET task forces UTF-8 instead.
			String content = EntityUtils.toString(response.getEntity());
			// Only the first character is checked, so "{" followed by bad text still reaches the
			// parser and fails there.
			if (content.length() > 0 && content.charAt(0) == '{') {
				return new JSONObject(content);
			}
			Log.e(Constants.APPLICATION, url);
			Log.e(Constants.APPLICATION, content);
		} catch (ClientProtocolException e) {
			Log.e(Constants.APPLICATION, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(Constants.APPLICATION, e.getMessage(), e);
		} catch (JSONException e) {
			Log.e(Constants.APPLICATION, e.getMessage(), e);
		}
		return null;
	}

}
