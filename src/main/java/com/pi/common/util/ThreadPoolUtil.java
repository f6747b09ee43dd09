/*
 * Lazily builds one fixed pool of five daemon threads for the whole app; callers reach it through
 * getInstance and pass runnables to runTask, which queues them while all five threads are busy.
 */
package com.pi.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One shared pool for the app's background work (runnables, downloads).
 */
public class ThreadPoolUtil {

	private static final int POOL_SIZE = 5;

	private static ThreadPoolUtil instance;

	private final ExecutorService executor;

	private ThreadPoolUtil() {
		executor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
			private int count = 0;

			// Synchronized so count gives each thread a distinct name: pi-pool-1, pi-pool-2 and so
			// on.
			public synchronized Thread newThread(Runnable r) {
				Thread t = new Thread(r, "pi-pool-" + (++count));
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * Synchronized so that two concurrent first calls cannot each build a pool.
	 */
	public static synchronized ThreadPoolUtil getInstance() {
		if (instance == null)
			instance = new ThreadPoolUtil();
		return instance;
	}

	public void runTask(Runnable runnable) {
		executor.execute(runnable);
	}
}
