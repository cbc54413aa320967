/*
 * Downloads one URL to a cached file through the application's shared HttpClient, with no
 * de-duplication; the task's result is null when the request fails with an IOException.
 */
package mobi.telvania.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.methods.HttpGet;

public class FileAsyncTask extends AsyncTask<String, Void, File> {

    protected HttpClient client;
    protected String url;

    public FileAsyncTask(Activity activity) {
        IfireApplication app = (IfireApplication) activity.getApplication();
        client = app.getHttpClient();
    }

    @Override
    protected File doInBackground(String... params) {

        // Only the first parameter is used as the URL.
        this.url = params[0];
        File file = null;
        try {
            file = client.getFile(new HttpGet(url));
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(Constants.APPLICATION, url, e);
        }
        return file;
    }

    @Override
    protected void onPostExecute(File f) {
        super.onPostExecute(f);
        
    }

}
