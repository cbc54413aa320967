/*
 * Registers each task with the shared manager under a fresh random id in onPreExecute, and
 * releases it in onPostExecute or onCancelled. The manager therefore holds only tasks that have
 * started and not yet ended. Subclasses that override these hooks must call super to keep this.
 */
package mobi.telvania.android;

import android.os.AsyncTask;

import java.util.UUID;

public abstract class IfireAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	private IfireAsyncTaskManager manager = IfireAsyncTaskManager.getInstance();

	protected String id;

	@Override
	protected void onCancelled() {
		manager.release(id);
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Result result) {
		manager.release(id);
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		id = UUID.randomUUID().toString();
		manager.register(id, this);
		super.onPreExecute();
	}

}
