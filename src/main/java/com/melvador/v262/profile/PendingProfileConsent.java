package com.melvador.v262.profile;

/** Tracks the single pending consent token for the current profile offer. */
public final class PendingProfileConsent {
    /**
     * An empty string means nothing is pending; begin never stores a blank token.
     */
    private String token = "";

    public synchronized boolean begin(String nextToken) {
        if (nextToken == null || nextToken.isBlank()) {
            throw new IllegalArgumentException("Missing consent token");
        }
        // Offering the same token again returns false, so a repeat offer is not treated as new.
        if (token.equals(nextToken)) {
            return false;
        }
        token = nextToken;
        return true;
    }

    public synchronized boolean matches(String candidate) {
        return !token.isEmpty() && token.equals(candidate);
    }

    /** Clears the token only on a matching accept; a mismatched accept leaves it pending. */
    public synchronized boolean consume(String candidate, boolean connectedToOffer) {
        if (!matches(candidate)) {
            return false;
        }
        token = "";
        // A matching token is used up even when the offer connection is gone, so it cannot be
        // replayed.
        return connectedToOffer;
    }

    public synchronized boolean invalidate() {
        boolean hadPending = !token.isEmpty();
        token = "";
        return hadPending;
    }
}
