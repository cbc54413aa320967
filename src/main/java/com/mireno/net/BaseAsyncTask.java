/*
 * AsyncTask base that only adds a public unauthorized flag.
 */
package com.mireno.net;

import android.os.AsyncTask;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>{
	public boolean unauthorized;
}
