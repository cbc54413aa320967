/*
 * Keeps a single registry that maps task ids to tasks. register returns any task held before under
 * the same id, and release returns the removed task or null. The HashMap has no locking; its
 * callers in IfireAsyncTask are AsyncTask callbacks that run on the main thread.
 */
package mobi.telvania.android;

import java.util.HashMap;
import java.util.Map;

public final class IfireAsyncTaskManager {

	private static final IfireAsyncTaskManager me = new IfireAsyncTaskManager();

	public static IfireAsyncTaskManager getInstance() {
		return me;
	}

	private Map<String, IfireAsyncTask<?, ?, ?>> map = new HashMap<String, IfireAsyncTask<?,?,?>>();

	private IfireAsyncTaskManager() {}

	public IfireAsyncTask<?, ?, ?> register(String id, IfireAsyncTask<?, ?, ?> task) {
		return map.put(id, task);
	}

	public IfireAsyncTask<?, ?, ?> get(String id) {
		return map.get(id);
	}

	public IfireAsyncTask<?, ?, ?> release(String id) {
		return map.remove(id);
	}

}
