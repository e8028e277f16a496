/*
 * Holds at most one pending approval, bound to the connection object by identity, to the target
 * without regard to case and to the exact fingerprint, and valid for 30 seconds. consume checks
 * the approval and always clears it, so each approval works once. continuation consumes it,
 * re-arms it for a hidden handoff over the configuration transport, and decides whether the join
 * proceeds.
 */
package com.melvador.v263.profile;

/**
 * Binds a profile-download review to the same connection and destination that prepared it.
 */
public final class ProfileJoinApproval {
    public record Continuation(boolean accepted, boolean reportConfigurationReview) {}

    private Object connection;
    private String target;
    private String fingerprint;
    private long expiresAt;

    public void approve(Object connection, String target, String fingerprint, long now) {
        this.connection = connection;
        this.target = target;
        this.fingerprint = fingerprint;
        // Example: approved at now=1000, it expires at 31000; matches needs now < expiresAt, so
        // 30999 passes and 31000 fails.
        this.expiresAt = now + 30_000;
    }

    public boolean consume(Object connection, String target, String fingerprint, long now) {
        boolean valid = matches(connection, target, fingerprint, now);
        clear();
        return valid;
    }

    /**
     * A null stored connection means nothing is approved. Because it is checked first, the cleared
     * target and fingerprint are never dereferenced.
     */
    public boolean matches(Object connection, String target, String fingerprint, long now) {
        return this.connection != null
                && this.connection == connection && now < expiresAt
                && this.target.equalsIgnoreCase(target)
                && this.fingerprint.equals(fingerprint);
    }

    public Continuation continuation(
            Object connection,
            String target,
            String fingerprint,
            boolean configurationTransport,
            boolean hiddenHandoff,
            long now) {
        // The approval is consumed before any re-approval, so the old one never outlives this
        // call.
        boolean reviewedInPriorPhase = consume(connection, target, fingerprint, now);
        if (configurationTransport && hiddenHandoff) {
            approve(connection, target, fingerprint, now);
        }
        // Outside the configuration transport the join is always accepted; inside it, a prior
        // review or a hidden handoff is needed. A review is reported only outside that transport,
        // and only when an approval was consumed.
        boolean accepted = !configurationTransport || reviewedInPriorPhase || hiddenHandoff;
        boolean reportConfigurationReview = !configurationTransport && reviewedInPriorPhase;
        return new Continuation(accepted, reportConfigurationReview);
    }

    public void clear() {
        this.connection = null;
        this.target = null;
        this.fingerprint = null;
        this.expiresAt = 0;
    }
}
