/*
 * Serves as the base for HTTP tasks that take a parameter map and return a JSONObject. The
 * constructor takes the shared client from the application. onPostExecute shows a network-error
 * toast when the result is null, then calls super, which releases the task from the manager.
 */
package mobi.telvania.android;

import android.widget.Toast;

import com.solmenex.R;

import java.util.Map;

import org.json.JSONObject;

abstract class IfireHttpAsyncTask extends IfireAsyncTask<Map<String, String>, Void, JSONObject> {

	protected IfireApplication application;
	
	protected HttpClient client;
	
	protected String url;
	
	public IfireHttpAsyncTask(IfireApplication application,String url) {
		this.application = application;
		this.client = application.getHttpClient();
		this.url = url;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		if(result == null) {
			Toast.makeText(application, R.string.network_error, Toast.LENGTH_LONG).show();
		}
		super.onPostExecute(result);
	}
	
}
