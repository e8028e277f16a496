/*
 * Per-frame state machine that decides when a prepared window is revealed and when a review or
 * completed handoff has actually been seen. Once the backend is connected and the world is
 * presented, or a review is presented for the first time, the first call returns PREPARE. Later
 * calls wait for two frames with the graphics state applied and then return REVEAL. After the
 * reveal, two consecutive visible, non-minimized frames yield COMPLETE, or REVIEW_READY once for a
 * review; after COMPLETE every call returns WAIT. A typical trace is PREPARE, WAIT, REVEAL, WAIT,
 * COMPLETE.
 */
package com.melvador.v262.profile;

/** Separates backend confirmation from first presentation of the review UI. */
public final class ProfileVisualHandoff {
    public enum Action {
        WAIT,
        PREPARE,
        REVEAL,
        REVIEW_READY,
        COMPLETE
    }

    private boolean connected;
    private boolean prepared;
    private int preparedFrames;
    private boolean revealed;
    private boolean completed;
    private int visibleFrames;
    private boolean reviewPresented;

    public void connected() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isReviewPresented() {
        return reviewPresented;
    }

    public String diagnosticState() {
        return "backendConfirmed=" + connected
                + ", prepared=" + prepared + ", preparedFrames=" + preparedFrames
                + ", revealed=" + revealed + ", visibleFrames=" + visibleFrames
                + ", completed=" + completed;
    }

    public Action rendered(boolean worldPresented, boolean nativeVisible, boolean minimized) {
        // The shorter overloads assume the graphics state is applied and no review is on screen.
        return rendered(worldPresented, nativeVisible, minimized, true);
    }

    public Action rendered(boolean worldPresented, boolean nativeVisible, boolean minimized,
                           boolean graphicsStateApplied) {
        return rendered(worldPresented, false, nativeVisible, minimized, graphicsStateApplied);
    }

    public Action rendered(boolean worldPresented, boolean reviewPresented, boolean nativeVisible,
                           boolean minimized, boolean graphicsStateApplied) {
        boolean complete = connected && worldPresented;
        // A review is eligible only until REVIEW_READY has been returned once.
        boolean eligibleForReview = reviewPresented && !this.reviewPresented;
        if (!completed && (complete || eligibleForReview) && !revealed) {
            if (!prepared) {
                prepared = true;
                return Action.PREPARE;
            }
            if (!graphicsStateApplied) {
                // A frame without the graphics state restarts the two-frame count.
                preparedFrames = 0;
                return Action.WAIT;
            }
            if (++preparedFrames < 2) {
                return Action.WAIT;
            }
            // Reveal the window after two prepared frames with the window state applied.
            revealed = true;
            return Action.REVEAL;
        }
        if (completed || !(complete || eligibleForReview)) {
            // Nothing to present: reset the frame counters.
            visibleFrames = 0;
            preparedFrames = 0;
            return Action.WAIT;
        }
        if (!nativeVisible || minimized || !graphicsStateApplied) {
            // Require two consecutive visible frames before accepting the state.
            visibleFrames = 0;
            return Action.WAIT;
        }
        if (++visibleFrames < 2) {
            return Action.WAIT;
        }
        if (complete) {
            completed = true;
            return Action.COMPLETE;
        }
        // prepared and revealed stay set, so a later connected world goes straight to counting
        // visible frames.
        this.reviewPresented = true;
        visibleFrames = 0;
        return Action.REVIEW_READY;
    }

}
