/*
 * Checks each JAR entry of a profile manifest against its mod page with ModPageVerifier. Up to
 * four worker threads share the files by taking indexes from a common counter. A fair four-permit
 * semaphore shared by every concurrent check caps network use. After a 30-second deadline, later
 * files are verified with network disallowed rather than skipped, so each file still gets a
 * result. A separate two-thread pool runs server verification jobs, and the other methods turn
 * results into per-provider state maps that are stored in a manifest and compared later.
 */
package com.melvador.v262.profile;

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

/** Verifies the JAR files of a profile manifest against their mod pages. */
public final class ProfileVerification {
    private ProfileVerification() {
    }

    /**
     * Static, so the four permits limit all checks in the process together, not each call.
     * Fairness serves waiting workers in arrival order.
     */
    private static final Semaphore NETWORK = new Semaphore(4, true);
    /**
     * Two threads and a queue of 16: a submit made while 18 jobs are outstanding throws
     * RejectedExecutionException.
     */
    private static final ThreadPoolExecutor SERVER_JOBS = new ThreadPoolExecutor(
            2, 2, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16),
            runnable -> {
                Thread thread = new Thread(runnable, "MelvaDor-verification-request");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()
    );

    public static Future<?> submitServer(Runnable task) {
        return SERVER_JOBS.submit(task);
    }

    /** Cancels the request and removes it from the queue if it has not started. */
    public static void cancelServer(Future<?> request) {
        if (request == null) {
            return;
        }
        // cancel(true) interrupts a running job. remove works because the Future returned by
        // submit is itself the queued Runnable, and purge drops any other cancelled tasks still
        // waiting.
        request.cancel(true);
        if (request instanceof Runnable runnable) {
            SERVER_JOBS.remove(runnable);
        }
        SERVER_JOBS.purge();
    }

    @FunctionalInterface
    public interface Source {
        Path resolve(ProfileFile file) throws IOException;
    }

    public static Map<String, ModPageVerifier.Result> check(ProfileManifest manifest,
                                                            Source source,
                                                            BiConsumer<Integer, Integer> progress)
            throws IOException {
        List<ProfileFile> files = manifest.files().stream()
                .filter(ProfileModDiff::isJar)
                .toList();
        ConcurrentHashMap<String, ModPageVerifier.Result> results = new ConcurrentHashMap<>();
        AtomicInteger next = new AtomicInteger();
        AtomicInteger complete = new AtomicInteger();
        // One deadline is shared by all workers, measured from the start of check.
        long budget = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        // The pool needs at least one thread, so max(1, ...) covers an empty list. The loop below
        // submits min(4, size) workers, so with no JARs nothing runs and an empty map is returned.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(4, Math.max(1, files.size())), runnable -> {
            Thread thread = new Thread(runnable, "MelvaDor-publisher-check");
            thread.setDaemon(true);
            return thread;
        });
        try (ModPageVerifier verifier = new ModPageVerifier()) {
            List<Future<?>> jobs = new ArrayList<>();
            for (int worker = 0; worker < Math.min(4, files.size()); worker++) {
                jobs.add(pool.submit(() -> {
                    for (int index = next.getAndIncrement(); index < files.size();
                         index = next.getAndIncrement()) {
                        // shutdownNow in the finally interrupts the workers, and this check lets
                        // them stop between files.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new CancellationException();
                        }
                        ProfileFile file = files.get(index);
                        boolean permitted = false;
                        try {
                            // Once the deadline has passed, no permit is requested. allowed is
                            // rechecked after the wait, so a permit granted at the deadline still
                            // counts as disallowed.
                            long wait = budget - System.nanoTime();
                            if (wait > 0) {
                                permitted = NETWORK.tryAcquire(wait, TimeUnit.NANOSECONDS);
                            }
                            boolean allowed = permitted && System.nanoTime() < budget;
                            ModPage offer = manifest.modPages().get(file.path());
                            // Without a Source only the manifest's offer is checked; with one, the
                            // file is also resolved locally and checked.
                            ModPageVerifier.Result result = source == null
                                    ? verifier.verifyOffer(file, offer, allowed)
                                    : verifier.verify(file, offer, source.resolve(file), allowed);
                            results.put(file.path(), result);
                        } catch (InterruptedException cancelled) {
                            Thread.currentThread().interrupt();
                            // Converting to CancellationException ends this worker; get() then
                            // reports it as an ExecutionException.
                            throw new CancellationException();
                        } catch (IOException failure) {
                            // An unreadable file is reported as a mismatch instead of failing the whole check.
                            results.put(file.path(), new ModPageVerifier.Result(
                                    ModPageVerifier.State.MISMATCH,
                                    "File could not be read safely; it will not be used",
                                    file.sha256()));
                        } finally {
                            // permitted is true only after a successful acquire, so a worker never
                            // releases a permit it did not hold.
                            if (permitted) {
                                NETWORK.release();
                            }
                        }
                        // Runs on worker threads, up to four at once, and counts completions
                        // rather than indexes. With 10 files it reports 1/10 through 10/10 in the
                        // order files finish.
                        progress.accept(complete.incrementAndGet(), files.size());
                    }
                }));
            }
            for (Future<?> job : jobs) {
                // The first failing job throws here, and the finally then interrupts the rest.
                job.get();
            }
            // Map.copyOf returns an immutable snapshot of the concurrent map.
            return Map.copyOf(results);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Verification cancelled", interrupted);
        } catch (ExecutionException | CancellationException failure) {
            throw new IOException("Verification could not finish", failure);
        } finally {
            pool.shutdownNow();
        }
    }

    /**
     * A result without providers collapses to one "File" entry. Otherwise each provider name maps
     * to its own state, so two providers give two entries and no "File" entry.
     */
    public static Map<String, ModPageVerifier.State> states(ModPageVerifier.Result result) {
        TreeMap<String, ModPageVerifier.State> states = new TreeMap<>();
        if (result.providers().isEmpty()) {
            states.put("File", result.state());
        } else {
            result.providers().forEach((provider, providerResult) ->
                    states.put(provider, providerResult.state()));
        }
        return Map.copyOf(states);
    }

    public static ProfileManifest withServerReport(ProfileManifest manifest,
                                                  Map<String, ModPageVerifier.Result> results) {
        // Constructed only so that it validates the results against the manifest.
        new ModVerificationReport(manifest, results);
        HashMap<String, Map<String, ModPageVerifier.State>> report = new HashMap<>();
        // Only states are stored, so the hashes and messages of the results are not carried into
        // the manifest.
        results.forEach((path, result) -> report.put(path, states(result)));
        // Every other manifest field, including the runtime target, is copied unchanged into the
        // new manifest.
        return new ProfileManifest(manifest.id(), manifest.displayName(), manifest.version(),
                manifest.files(), manifest.modPages(), report)
                .withRuntimeTarget(manifest.runtimeTarget());
    }

    /** Whether the client's results differ from the states the server reported. */
    public static boolean differsFromServer(ProfileManifest manifest,
                                            Map<String, ModPageVerifier.Result> client) {
        if (manifest.serverChecks().isEmpty()) {
            // No server report to compare against.
            return false;
        }
        // A file checked on one side but not the other counts as a difference.
        if (!manifest.serverChecks().keySet().equals(client.keySet())) {
            return true;
        }
        return client.entrySet().stream().anyMatch(entry ->
                !states(entry.getValue()).equals(manifest.serverChecks().get(entry.getKey())));
    }

    /** Compares the hashes and provider states of two result sets. */
    public static boolean sameStates(Map<String, ModPageVerifier.Result> left,
                                     Map<String, ModPageVerifier.Result> right) {
        // Comparing the key sets first guarantees that right.get(...) finds an entry for each left
        // key.
        return left.keySet().equals(right.keySet()) && left.entrySet().stream().allMatch(entry ->
                entry.getValue().sha256().equals(right.get(entry.getKey()).sha256())
                        && states(entry.getValue()).equals(states(right.get(entry.getKey()))));
    }
}
