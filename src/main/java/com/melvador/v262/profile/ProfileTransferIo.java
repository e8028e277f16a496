/*
 * Runs blocking profile transfer tasks on two daemon threads with a queue of 64. At most 66 tasks
 * can be outstanding, and submit throws RejectedExecutionException beyond that. Daemon threads do
 * not keep the JVM alive.
 */
package com.melvador.v262.profile;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Bounded worker pool for blocking profile transfer work. */
public final class ProfileTransferIo {
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
            2, 2, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64),
            runnable -> {
                Thread thread = new Thread(runnable, "MelvaDor-profile-transfer");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    private ProfileTransferIo() {
    }

    public static Future<?> submit(Runnable task) {
        return WORKERS.submit(task);
    }
}
