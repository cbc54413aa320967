package com.mireno.os;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Works like android.os.AsyncTask, but every task runs at once on a shared pool of several threads
 * instead of one after another, so a task may wait inside doInBackground for another task's get().
 * onPreExecute runs in execute(); onProgressUpdate and onPostExecute run on the main thread.
 * A cancelled task gets no onPostExecute.
 */
public abstract class BigPoolAsyncTask<Params, Progress, Result> {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	/**
	 * Core and maximum sizes are equal and the queue is unbounded. At most ten tasks run at once;
	 * later ones wait in arrival order.
	 */
	private static final int POOL_SIZE = 10;

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "BigPoolAsyncTask #" + mCount.getAndIncrement());
		}
	};

	/** Idle threads end after a minute. */
	public static final ThreadPoolExecutor THREAD_POOL_EXECUTOR;
	static {
		THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), sThreadFactory);
		// This lets the core threads end when idle too, so an idle app keeps no pool threads.
		THREAD_POOL_EXECUTOR.allowCoreThreadTimeOut(true);
	}

	private static Handler sHandler;

	private final FutureTask<Result> mFuture;
	private volatile Status mStatus = Status.PENDING;
	private final AtomicBoolean mCancelled = new AtomicBoolean();
	private Params[] mParams;

	public BigPoolAsyncTask() {
		mFuture = new FutureTask<Result>(new Callable<Result>() {
			public Result call() throws Exception {
				// Runs on a pool thread; background priority keeps it behind the main thread.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				return doInBackground(mParams);
			}
		}) {
			@Override
			protected void done() {
				// done() also runs after cancel. A cancelled task therefore still reaches
				// postResult, which sets FINISHED without calling onPostExecute.
				Result result = null;
				try {
					result = get();
				} catch (InterruptedException e) {
					// cannot happen: the task is done
				} catch (ExecutionException e) {
					// An exception from doInBackground is rethrown here on the pool thread, and
					// postResult is not reached.
					throw new RuntimeException("An error occurred while executing doInBackground()",
							e.getCause());
				} catch (CancellationException e) {
					// result stays null
				}
				postResult(result);
			}
		};
	}

	/**
	 * The handler is bound to the main looper, so posts run on the main thread whichever thread
	 * makes them.
	 */
	private static synchronized Handler getHandler() {
		if (sHandler == null) {
			sHandler = new Handler(Looper.getMainLooper());
		}
		return sHandler;
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	public final Status getStatus() {
		return mStatus;
	}

	/**
	 * Starts the task on the pool. A task runs once; a second execute throws IllegalStateException.
	 */
	@SafeVarargs
	public final BigPoolAsyncTask<Params, Progress, Result> execute(Params... params) {
		if (mStatus != Status.PENDING) {
			throw new IllegalStateException("Cannot execute task: the task is "
					+ (mStatus == Status.RUNNING ? "already running." : "finished."));
		}
		// The status is set before onPreExecute, so a second execute from inside it already fails.
		mStatus = Status.RUNNING;
		onPreExecute();
		// The params are stored before the pool gets the task; handing the task to the executor
		// makes them visible to the pool thread.
		mParams = params;
		THREAD_POOL_EXECUTOR.execute(mFuture);
		return this;
	}

	/** Waits for doInBackground to finish and returns its result. */
	public final Result get() throws InterruptedException, ExecutionException {
		return mFuture.get();
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is set first, so isCancelled is true even when the future has already completed
		// and cancel returns false.
		mCancelled.set(true);
		return mFuture.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return mCancelled.get();
	}

	/** Called from doInBackground; onProgressUpdate then runs on the main thread. */
	@SafeVarargs
	protected final void publishProgress(final Progress... values) {
		if (!isCancelled()) {
			getHandler().post(new Runnable() {
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	private void postResult(final Result result) {
		getHandler().post(new Runnable() {
			public void run() {
				// The check happens on the main thread at delivery time, so a cancel that lands
				// after doInBackground returned still stops onPostExecute.
				if (!isCancelled()) {
					onPostExecute(result);
				}
				mStatus = Status.FINISHED;
			}
		});
	}
}
