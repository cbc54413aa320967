/*
 * Sends a PUT, with the first parameter map as the body when one is given, and parses the reply as
 * JSON whatever its status code. A body that does not start with '{' is logged together with the
 * URL. That case, like I/O and parse errors, returns null, so the base class shows its network
 * error.
 */
package mobi.telvania.android;

import android.util.Log;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class IfireHttpPutAsyncTask extends IfireHttpAsyncTask {

	public IfireHttpPutAsyncTask(IfireApplication application, String url) {
		super(application,url);
	}

	@Override
	protected JSONObject doInBackground(Map<String, String>... params) {
		try {
			HttpUriRequest method;
			if (params.length > 0) {
				method = HttpUtils.createHttpPut(url, params[0]);
			} else {
				method = new HttpPut(url);
			}
			
			HttpResponse response = client.execute(method);
			// With no charset given, EntityUtils uses the charset from the response header, or
			// ISO-8859-1 if there is none.
			String content = EntityUtils.toString(response.getEntity());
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
