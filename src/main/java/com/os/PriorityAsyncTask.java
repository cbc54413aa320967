package com.os;

import com.mireno.os.BigPoolAsyncTask;

/**
 * An AsyncTask on the shared pool of several threads, so a task may wait in doInBackground for
 * another task's get(). Same API as BigPoolAsyncTask.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> extends BigPoolAsyncTask<Params, Progress, Result> {
}
