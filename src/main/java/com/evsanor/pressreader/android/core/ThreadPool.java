/*
 * Wraps a scheduled executor with five core threads. Each submitted task is wrapped so it runs at
 * background thread priority, and any throwable it raises is logged instead of reaching the
 * executor. A submission the executor rejects is logged and dropped.
 */
package com.evsanor.pressreader.android.core;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
	private static final int CORE_POOL_SIZE = 5;
	
	private final ScheduledThreadPoolExecutor mExecutor;

	public ThreadPool() {
		mExecutor = new ScheduledThreadPoolExecutor(CORE_POOL_SIZE);
	}
	
	/**
	 * Returns the wrapper that was submitted, not the caller's command, even when the executor
	 * rejected it.
	 */
	public Runnable execute(final Runnable command) {
		final Runnable runnable = new Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				
				try {
					command.run();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};

		try {
			mExecutor.execute(runnable);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}

		return runnable;
	}
	
	/**
	 * Returns null when the executor rejects the task.
	 */
	public ScheduledFuture schedule(final Runnable command, long delay, TimeUnit timeUnit) {
		
		final Runnable runnable = new Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				
				try {
					command.run();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
		
		ScheduledFuture future = null;
		
		try {
			future = mExecutor.schedule(runnable, delay, timeUnit);
			
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}

		return future;
	}
	
	public void shutdown() {
		mExecutor.shutdown();
	}
	
	/**
	 * Returns false for null without calling the executor.
	 */
	public boolean remove(Runnable runnable) {
		return runnable != null && mExecutor.remove(runnable);
	}
}
