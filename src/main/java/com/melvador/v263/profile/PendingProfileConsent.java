/*
 * Keeps at most one outstanding consent token under the instance lock, with the empty string
 * meaning none is pending. consume clears a matching token even when it then returns false because
 * connected is false.
 */
package com.melvador.v263.profile;

/** Holds a single pending consent token. */
public final class PendingProfileConsent {
    private String token = "";
    public synchronized boolean begin(String next) {
        if (next == null || next.isBlank()) throw new IllegalArgumentException("Missing consent token");
        if (token.equals(next)) return false;
        token = next;
        return true;
    }
    public synchronized boolean matches(String expected) {
        return !token.isEmpty() && token.equals(expected);
    }
    public synchronized boolean consume(String expected, boolean connected) {
        if (!matches(expected)) return false;
        token = "";
        return connected;
    }
    public synchronized boolean invalidate() {
        boolean pending = !token.isEmpty();
        token = "";
        return pending;
    }
}
