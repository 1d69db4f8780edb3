/*
 * Executor that hands every task to one fixed pool, sized from the processor count when the class
 * loads.
 */
package com.nearme.game.sdk.common.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GCExecutor implements Executor {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * For example, 4 processors give 4 * 2 + 1 = 9 threads.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT * 2 + 1;

    private final Executor THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(CORE_POOL_SIZE);

    @Override
    public synchronized void execute(final Runnable r) {
        THREAD_POOL_EXECUTOR.execute(r);
    }
}
