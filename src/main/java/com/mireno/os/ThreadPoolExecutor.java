package com.mireno.os;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The app's own pool type; BigPoolAsyncTask runs its tasks on one of these.
 */
public class ThreadPoolExecutor extends java.util.concurrent.ThreadPoolExecutor {

	/**
	 * Passes every argument unchanged to java.util.concurrent.ThreadPoolExecutor; this subclass
	 * adds no behaviour of its own.
	 */
	public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}
}
