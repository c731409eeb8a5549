/*
 * One cached thread pool for the whole process, created when the class loads. It reuses idle
 * threads and starts new ones as tasks need them.
 */
package com.optimizely.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's background threads. */
public class OptimizelyThreadPoolExecutor {
    private static final ExecutorService instance = Executors.newCachedThreadPool();

    public static ExecutorService instance() {
        return instance;
    }
}
