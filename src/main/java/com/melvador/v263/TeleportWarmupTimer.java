/*
 * Tracks one five-second warmup in nanoseconds together with the last seen position; observe
 * restarts the clock on any exact coordinate change, and secondsRemaining reports whole seconds
 * left.
 */
package com.melvador.v263;

final class TeleportWarmupTimer {
    static final long DURATION_NANOS = 5_000_000_000L;
    private long started;
    private double x, y, z;

    TeleportWarmupTimer(long now, double x, double y, double z) {
        started = now;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    boolean observe(long now, double x, double y, double z) {
        if (this.x == x && this.y == y && this.z == z) {
            return false;
        }
        this.x = x;
        this.y = y;
        this.z = z;
        restart(now);
        return true;
    }

    void restart(long now) {
        started = now;
    }

    int secondsRemaining(long now) {
        long remaining = DURATION_NANOS - (now - started);
        // Rounds up: 4.2 s left gives 5, exactly 4 s gives 4, zero or less gives 0.
        return remaining <= 0L ? 0 : (int) ((remaining + 999_999_999L) / 1_000_000_000L);
    }
}
