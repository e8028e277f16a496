/*
 * Runs profile transfer tasks on a shared pool of two daemon threads, so the pool does not keep
 * the JVM alive. Up to 64 waiting tasks can queue. Past that, submit throws
 * RejectedExecutionException through AbortPolicy.
 */
package com.melvador.v263.profile;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ProfileTransferIo {
	private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(2, 2, 0,
			TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), task -> {
		Thread thread = new Thread(task, "MelvaDor-profile-transfer");
		thread.setDaemon(true);
		return thread;
	}, new ThreadPoolExecutor.AbortPolicy());

	private ProfileTransferIo() {}

	public static Future<?> submit(Runnable task) { return WORKERS.submit(task); }
}
