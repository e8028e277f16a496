/*
 * Checks each jar in a manifest against its mod page through ModPageVerifier, on up to four worker
 * threads. All checks share a four-permit network semaphore and a 30-second deadline. It also
 * compares per-provider states with those a server recorded. check hands out jar indices from a
 * shared counter, stores one Result per path and reports progress. withServerReport writes states
 * into a new manifest, and differsFromServer and sameStates compare result maps. Server requests
 * use a separate two-thread pool with a queue of 16 that rejects when full.
 */
package com.melvador.v263.profile;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/** Runs publisher checks for profile mod files on background workers. */
public final class ProfileVerification {
	private ProfileVerification() {}
	/**
	 * Fair and static, so concurrent check calls together never run more than four network
	 * verifications.
	 */
	private static final Semaphore NETWORK = new Semaphore(4, true);
	private static final ThreadPoolExecutor SERVER_JOBS = new ThreadPoolExecutor(2, 2, 0,
			TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), task -> {
		Thread thread = new Thread(task, "MelvaDor-verification-request");
		thread.setDaemon(true);
		return thread;
	}, new ThreadPoolExecutor.AbortPolicy());

	/** Queues a verification request on the bounded server worker pool. */
	public static Future<?> submitServer(Runnable task) { return SERVER_JOBS.submit(task); }

	/**
	 * Cancelling interrupts a running job. A Future from submit is a FutureTask, which is also a
	 * Runnable, so remove drops a queued job, and purge clears other cancelled entries.
	 */
	public static void cancelServer(Future<?> job) {
		if (job == null) return;
		job.cancel(true);
		if (job instanceof Runnable queued) SERVER_JOBS.remove(queued);
		SERVER_JOBS.purge();
	}

	public static Map<String, ModPageVerifier.Result> check(ProfileManifest manifest, Source source,
			BiConsumer<Integer, Integer> progress) throws IOException {
		List<ProfileFile> jars = manifest.files().stream().filter(ProfileModDiff::isJar).toList();
		Map<String, ModPageVerifier.Result> results = new ConcurrentHashMap<>();
		AtomicInteger next = new AtomicInteger(), done = new AtomicInteger();
		// One deadline covers the whole check, not each jar.
		long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
		// Uses at least one thread even for zero jars. In that case no job is submitted and an
		// empty map is returned.
		ExecutorService pool = Executors.newFixedThreadPool(Math.min(4, Math.max(1, jars.size())), task -> {
			Thread thread = new Thread(task, "MelvaDor-publisher-check");
			thread.setDaemon(true); return thread;
		});
		try (ModPageVerifier verifier = new ModPageVerifier()) {
			List<Future<?>> jobs = new ArrayList<>();
			for (int thread = 0; thread < Math.min(4, jars.size()); thread++) {
				jobs.add(pool.submit(() -> {
					// getAndIncrement gives each index to exactly one worker.
					for (int index; (index = next.getAndIncrement()) < jars.size();) {
						if (Thread.currentThread().isInterrupted()) throw new CancellationException();
						ProfileFile file = jars.get(index);
						boolean permitted = false;
						try {
							long remaining = deadline - System.nanoTime();
							// Waits for a permit only until the deadline. After the deadline a
							// file is still verified, but with canNetwork false rather than
							// skipped.
							if (remaining > 0) permitted = NETWORK.tryAcquire(remaining, TimeUnit.NANOSECONDS);
							boolean canNetwork = permitted && System.nanoTime() < deadline;
							ModPage page = manifest.modPages().get(file.path());
							// A null source selects verifyOffer. Otherwise the file's local path
							// is resolved and passed to verify.
							results.put(file.path(), source == null ? verifier.verifyOffer(file, page, canNetwork)
									: verifier.verify(file, page, source.resolve(file), canNetwork));
						} catch (InterruptedException interrupted) {
							Thread.currentThread().interrupt();
							throw new CancellationException();
						} catch (IOException e) {
							results.put(file.path(), new ModPageVerifier.Result(
									ModPageVerifier.State.MISMATCH,
									"File could not be read safely; it will not be used", file.sha256()));
						} finally { if (permitted) NETWORK.release(); }
						// Runs on worker threads, with the count of finished jars and the total.
						progress.accept(done.incrementAndGet(), jars.size());
					}
				}));
			}
			// Waits for every worker. A worker's CancellationException or other failure reaches
			// here wrapped in ExecutionException and is rethrown as IOException.
			for (Future<?> job : jobs) job.get();
			return Map.copyOf(results);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			throw new IOException("Verification cancelled", interrupted);
		} catch (ExecutionException | CancellationException e) {
			throw new IOException("Verification could not finish", e);
		} finally { pool.shutdownNow(); }
	}

	/**
	 * With no providers, the result maps under the single key "File". Otherwise each provider name
	 * maps to its check state.
	 */
	public static Map<String, ModPageVerifier.State> states(ModPageVerifier.Result result) {
		TreeMap<String, ModPageVerifier.State> states = new TreeMap<>();
		if (result.providers().isEmpty()) states.put("File", result.state());
		else result.providers().forEach((provider, check) -> states.put(provider, check.state()));
		return Map.copyOf(states);
	}

	public static ProfileManifest withServerReport(ProfileManifest manifest,
			Map<String, ModPageVerifier.Result> results) {
		new ModVerificationReport(manifest, results);
		HashMap<String, Map<String, ModPageVerifier.State>> checks = new HashMap<>();
		results.forEach((path, result) -> checks.put(path, states(result)));
		// Builds a copy whose server checks are replaced by the given states, keeping the runtime
		// target.
		return new ProfileManifest(manifest.id(), manifest.displayName(), manifest.version(),
				manifest.files(), manifest.modPages(), checks).withRuntimeTarget(manifest.runtimeTarget());
	}

	public static boolean differsFromServer(ProfileManifest manifest,
			Map<String, ModPageVerifier.Result> client) {
		// A manifest with no server checks never counts as differing. A different set of paths
		// always does.
		if (manifest.serverChecks().isEmpty()) return false;
		if (!manifest.serverChecks().keySet().equals(client.keySet())) return true;
		return client.entrySet().stream().anyMatch(entry -> !states(entry.getValue())
				.equals(manifest.serverChecks().get(entry.getKey())));
	}

	public static boolean sameStates(Map<String, ModPageVerifier.Result> current,
			Map<String, ModPageVerifier.Result> previous) {
		// Both the file hash and the states must match for every path, and the key sets must be
		// equal.
		return current.keySet().equals(previous.keySet()) && current.entrySet().stream().allMatch(entry
				-> entry.getValue().sha256().equals(previous.get(entry.getKey()).sha256())
				&& states(entry.getValue()).equals(states(previous.get(entry.getKey()))));
	}

	@FunctionalInterface public interface Source { Path resolve(ProfileFile file) throws IOException; }
}
