/*
 * One process-wide pool of four threads, made when the class loads; tasks beyond four wait in the
 * executor's unbounded queue and start in submission order as threads free up.
 */
package com.cyvovo.tvclient.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池管理：在后台线程执行网络请求任务。
 */
public class ThreadPoolManager {
	private static ThreadPoolManager instance = new ThreadPoolManager();
	private ExecutorService executor = Executors.newFixedThreadPool(4);

	public static ThreadPoolManager getInstance() {
		return instance;
	}

	/**
	 * Runs the task on a pool thread.
	 */
	public void addTask(Runnable task) {
		// The task runs off the main thread, so it has to pass its results back to the main thread
		// before touching views.
		executor.execute(task);
	}
}
