/*
 * Sliding-window rate limit per key. Each key keeps a deque of admission timestamps, old ones are
 * dropped when they leave the window, and a request is refused once maximum timestamps remain. The
 * map is in access order, so cleanup starts from the least recently used keys, and at most 16384
 * keys are tracked; a new key is refused when the map is full. With maximum 3 and a 60-second
 * window, admissions at 0, 10 and 20 s succeed and 30 s is refused. At 60 s the first timestamp
 * expires and the request is admitted.
 */
package com.melvador.v262.profile;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

/** Bounds how often each key may trigger manifest verification within a time window. */
public final class ProfileVerificationAdmission<K> {
    private static final int MAX_TRACKED_KEYS = 16_384;

    private final int maximum;
    private final long windowNanos;
    private final LongSupplier clock;
    private final Map<K, ArrayDeque<Long>> admitted = new LinkedHashMap<>(16, 0.75F, true);

    public ProfileVerificationAdmission(int maximum, Duration window) {
        this(maximum, window, System::nanoTime);
    }

    /**
     * The clock is injectable, and the budget must allow at least one admission per positive
     * window.
     */
    ProfileVerificationAdmission(int maximum, Duration window, LongSupplier clock) {
        if (maximum < 1 || window.isZero() || window.isNegative()) {
            throw new IllegalArgumentException("Invalid verification budget");
        }
        this.maximum = maximum;
        this.windowNanos = window.toNanos();
        this.clock = Objects.requireNonNull(clock);
    }

    public synchronized boolean tryAcquire(K key) {
        long now = clock.getAsLong();
        ArrayDeque<Long> times = admitted.get(key);
        if (times != null) {
            discardExpired(times, now);
            if (times.isEmpty()) {
                admitted.remove(key);
                times = null;
            }
        }

        // Drop fully expired keys in access order until one still has admissions.
        Iterator<Map.Entry<K, ArrayDeque<Long>>> iterator = admitted.entrySet().iterator();
        while (iterator.hasNext()) {
            ArrayDeque<Long> oldest = iterator.next().getValue();
            discardExpired(oldest, now);
            if (!oldest.isEmpty()) {
                // The loop stops at the first key that still has live timestamps, so expired keys
                // behind it are removed only on later calls.
                break;
            }
            iterator.remove();
        }
        // A key that is already tracked is never refused by the size cap, only by its own count.
        if (!admitted.containsKey(key) && admitted.size() >= MAX_TRACKED_KEYS) {
            return false;
        }
        if (times == null) {
            times = admitted.computeIfAbsent(key, ignored -> new ArrayDeque<>());
        }
        if (times.size() >= maximum) {
            return false;
        }
        times.addLast(now);
        return true;
    }

    private void discardExpired(ArrayDeque<Long> times, long now) {
        // Comparing differences of nanoTime values stays correct even if the counter wraps.
        while (!times.isEmpty() && now - times.getFirst() >= windowNanos) {
            times.removeFirst();
        }
    }
}
