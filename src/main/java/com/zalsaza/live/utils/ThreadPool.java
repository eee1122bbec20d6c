package com.zalsaza.live.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared background threads of the SDK: each runnable runs on a pooled worker, never on the
 * caller's thread.
 */
public class ThreadPool {
    private static final AtomicInteger sCount = new AtomicInteger();
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "YCThreadPool-" + sCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void asyncRun(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
