/*
 * Strategy interface called with a Runnable that the given ThreadPoolExecutor refused.
 */
package com.mireno.os;

public interface RejectedExecutionHandler {
	
	/** 
	 * 具体执行策略
	 */
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor);
}
