/*
 * Provides one process-wide executor in two lazy steps. getThreadPollProxy creates a single
 * ThreadPollProxy sized from the CPU count. That proxy creates its ThreadPoolExecutor on the first
 * execute call, and creates a new one if the old one was shut down. Every executor it creates
 * shares the same queue and thread factory.
 */
package com.pelraren.gmsdkplugin.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    /**
     * Sets the pool sizes: with 4 cores the pool gets 4 core and 8 maximum threads.
     */
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final int KEEP_ALIVE_TIME = 1;
    private static ThreadPollProxy mThreadPollProxy;

    public static ThreadPollProxy getThreadPollProxy() {
        // Locking on the class object keeps two first callers from each creating a proxy.
        synchronized (ThreadPollProxy.class) {
            if (mThreadPollProxy == null) {
                mThreadPollProxy = new ThreadPollProxy(
                        NUMBER_OF_CORES,
                        NUMBER_OF_CORES * 2,
                        KEEP_ALIVE_TIME);
            }
        }
        return mThreadPollProxy;

    }

    public static class ThreadPollProxy {
        private ThreadPoolExecutor poolExecutor;
        private ThreadFactory mThreadFactory = Executors.defaultThreadFactory();
        /**
         * An unbounded queue never refuses a task, and ThreadPoolExecutor only adds threads beyond
         * corePoolSize when the queue refuses one, so the maximum is not reached in practice.
         */
        private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
        private int corePoolSize;
        private int maximumPoolSize;
        private long keepAliveTime;
        private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

        public ThreadPollProxy(int corePoolSize, int maximumPoolSize, long keepAliveTime) {
            this.corePoolSize = corePoolSize;
            this.maximumPoolSize = maximumPoolSize;
            this.keepAliveTime = keepAliveTime;
        }

        /**
         * 添加任务
         *
         */
        public synchronized void execute(Runnable runnable) {
            // synchronized on execute keeps two callers from both replacing a null or shut-down
            // executor at once.
            if (poolExecutor == null || poolExecutor.isShutdown()) {
                poolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                        keepAliveTime,
                        KEEP_ALIVE_TIME_UNIT,
                        taskQueue,
                        mThreadFactory);
            }

            poolExecutor.execute(runnable);
        }
    }
}
