/*
 * Downloads a URL to a cached file through the application's shared HttpClient. A static map,
 * keyed by URL and shared by all instances, lets a second task for the same URL wait on the
 * running one.
 */
package mobi.telvania.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.methods.HttpGet;

public class DownloadAsyncTask extends AsyncTask<String, Void, File> {

	protected HttpClient client;

	protected String url;

	protected static final Map<String, DownloadAsyncTask> cache = new Hashtable<String, DownloadAsyncTask>();

	public DownloadAsyncTask(Activity activity) {
		IfireApplication app = (IfireApplication) activity.getApplication();
		client = app.getHttpClient();
	}

	@Override
	protected File doInBackground(String... params) {
		this.url = params[0];

		// If an unfinished task already holds this URL, get() blocks until it ends and returns its
		// file; on interrupt or failure, this returns null.
		DownloadAsyncTask task = cache.get(url);
		if (task != null && task.getStatus() != Status.FINISHED) {
			try {
				return task.get();
			} catch (InterruptedException e) {
				Log.e(Constants.APPLICATION, e.getMessage(), e);
			} catch (ExecutionException e) {
				Log.e(Constants.APPLICATION, e.getMessage(), e);
			}
		} else {
			// This task registers itself before downloading. client.getFile returns an already
			// cached file without any request.
			cache.put(url, this);
			try {
				return client.getFile(new HttpGet(url));
			} catch (IOException e) {
				Log.e(Constants.APPLICATION, url, e);
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(File result) {
		// The entry is cleared only when this task is still one of the map's values, so later
		// requests for the URL start a fresh download.
		if (cache.containsValue(this)) {
			cache.remove(url);
		}
		super.onPostExecute(result);
	}

}
