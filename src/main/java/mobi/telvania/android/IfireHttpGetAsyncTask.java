/*
 * Runs a GET built from the first parameter map, if one is given, and always tries to return a
 * JSONObject. A 200 body is read as UTF-8 and parsed as JSON. Any other status gives success false
 * with that status as the code. Transport or parse failures give success false, code 500 and a
 * localized message. Null is returned only if building that fallback fails, and the base class
 * then shows its network-error toast.
 */
package mobi.telvania.android;

import android.util.Log;

import com.solmenex.R;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class IfireHttpGetAsyncTask extends IfireHttpAsyncTask {

	public IfireHttpGetAsyncTask(IfireApplication application, String url) {
		super(application,url);
	}

	@Override
	protected JSONObject doInBackground(Map<String, String>... params) {
		try {
			// Only params[0] is used; with no arguments, null is passed as the map.
			HttpGet method = HttpUtils.createHttpGet(url,
					params.length == 0 ? null : params[0]);
			HttpResponse response = client.execute(method);
			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				String content = EntityUtils.toString(response.getEntity(),
						HTTP.UTF_8);
				// A 200 body that is not valid JSON throws JSONException and ends in the code-500
				// fallback below.
				return new JSONObject(content);
			default:
				EntityUtils.consume(response.getEntity()); // gives the connection back to the pool
				JSONObject json = new JSONObject();
				json.put("success", false);
				json.put("code", response.getStatusLine().getStatusCode());
				return json;
			}
		} catch (ClientProtocolException e) {
			Log.e(Constants.APPLICATION, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(Constants.APPLICATION, e.getMessage(), e);
		} catch (JSONException e) {
			Log.e(Constants.APPLICATION, e.getMessage(), e);
		}
		JSONObject json = new JSONObject();
		try {
			json.put("success", false);
			json.put("code", HttpStatus.SC_INTERNAL_SERVER_ERROR);
			json.put("msg", application.getString(R.string.system_error));
		} catch (JSONException e1) {
			return null;
		}
		return json;
	}

}
