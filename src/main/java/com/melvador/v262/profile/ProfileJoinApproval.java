package com.melvador.v262.profile;

/**
 * Binds a profile-switch consent to one exact connection and profile.
 */
public final class ProfileJoinApproval {
    public record Continuation(boolean accepted, boolean reportConfigurationReview) {}

    /**
     * Holds at most one approval; a new approve replaces the previous one.
     */
    private Object connection; private String target; private String fingerprint; private long expiresAt;

    /**
     * Records a single-use approval bound to this connection and profile.
     */
    public void approve(Object connection, String target, String fingerprint, long now) {
        // Valid for 30 seconds, so now must be in milliseconds on the same clock used when
        // consuming.
        this.connection=connection; this.target=target; this.fingerprint=fingerprint; expiresAt=now+30_000L;
    }

    /**
     * Validates and immediately invalidates a matching approval.
     */
    public boolean consume(Object connection, String target, String fingerprint, long now) {
        boolean valid = matches(connection, target, fingerprint, now);
        // Cleared even on a mismatch, so a failed attempt also spends the approval.
        clear();
        return valid;
    }

    /**
     * Checks an approval without consuming it.
     */
    public boolean matches(Object connection, String target, String fingerprint, long now) {
        // The connection is compared by identity and the target ignores case, but the fingerprint
        // must match exactly.
        return this.connection != null && this.connection == connection && now < expiresAt
                && this.target.equalsIgnoreCase(target) && this.fingerprint.equals(fingerprint);
    }

    /**
     * Keeps login and configuration handoffs in one review lifecycle.
     * <p>
     * On the configuration transport, a matching approval from the earlier phase
     * or a hidden handoff is accepted; a hidden configuration handoff is approved
     * again for the next phase.
     */
    public Continuation continuation(
            Object connection, String target, String fingerprint, boolean configurationTransport,
            boolean hiddenHandoff, long now) {
        // Consuming first means a hidden configuration handoff is re-approved with a fresh
        // 30-second window.
        boolean reviewedInPriorPhase = consume(connection, target, fingerprint, now);
        if (configurationTransport && hiddenHandoff)
            approve(connection, target, fingerprint, now);
        // Non-configuration transports are always accepted; the review is reported only there, and
        // only when a prior approval matched.
        boolean accepted = !configurationTransport || reviewedInPriorPhase || hiddenHandoff;
        return new Continuation(accepted, !configurationTransport && reviewedInPriorPhase);
    }

    public void clear() { connection=null; target=null; fingerprint=null; expiresAt=0L; }
}
