package com.cyvovo.tvclient.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池管理：在后台线程执行网络请求任务。
 */
public class ThreadPoolManager {
    private static final int POOL_SIZE = 4;
    private static ThreadPoolManager instance;
    private ExecutorService executor;

    private ThreadPoolManager() {
        executor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "tvclient-task-" + count.getAndIncrement());
                // pool threads never keep the process alive on their own
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static synchronized ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }

    /**
     * Runs the task on a pool thread. A null task is ignored.
     */
    public void addTask(Runnable task) {
        if (task != null) {
            executor.execute(task);
        }
    }
}
