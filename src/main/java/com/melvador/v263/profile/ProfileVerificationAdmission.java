package com.melvador.v263.profile;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

/** Sliding-window admission limit per key, with a cap on the number of tracked keys. */
public final class ProfileVerificationAdmission<K> {
	private static final int MAX_TRACKED_KEYS = 16_384;
	private final int maximum; private final long windowNanos; private final LongSupplier clock;
	/**
	 * Access order keeps the least recently used keys at the iterator front for eviction.
	 */
	private final Map<K, ArrayDeque<Long>> admitted = new LinkedHashMap<>(16, .75f, true);
	public ProfileVerificationAdmission(int maximum, Duration window) {
		this(maximum, window, System::nanoTime);
	}
	/** Uses the given clock instead of System.nanoTime. */
	ProfileVerificationAdmission(int maximum, Duration window, LongSupplier clock) {
		// Requires at least one admission and a positive window.
		if (maximum < 1 || window.isZero() || window.isNegative())
			throw new IllegalArgumentException("Invalid verification budget");
		this.maximum = maximum; windowNanos = window.toNanos();
		this.clock = Objects.requireNonNull(clock);
	}
	public synchronized boolean tryAcquire(K key) {
		long now = clock.getAsLong();
		ArrayDeque<Long> times = admitted.get(key);
		if (times != null) {
			discardExpired(times, now);
			// Keys whose timestamps have all expired are dropped so they do not count toward the
			// cap.
			if (times.isEmpty()) { admitted.remove(key); times = null; }
		}
		// Evict fully expired keys from the least recently used end until a live one is found.
		for (Iterator<Map.Entry<K, ArrayDeque<Long>>> i = admitted.entrySet().iterator(); i.hasNext();) {
			ArrayDeque<Long> values = i.next().getValue(); discardExpired(values, now);
			if (!values.isEmpty()) break; i.remove();
		}
		// New keys are refused once 16,384 are tracked, while existing keys continue to be served.
		if (!admitted.containsKey(key) && admitted.size() >= MAX_TRACKED_KEYS) return false;
		if (times == null) times = admitted.computeIfAbsent(key, ignored -> new ArrayDeque<>());
		// With maximum 3, a fourth call inside the window is refused until the oldest timestamp
		// ages out.
		if (times.size() >= maximum) return false;
		times.addLast(now); return true;
	}

	/** Drops timestamps that have fallen out of the window. */
	private void discardExpired(ArrayDeque<Long> times, long now) {
		while (!times.isEmpty() && now - times.getFirst() >= windowNanos) times.removeFirst();
	}
}
