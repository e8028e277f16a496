/*
 * State machine called once per rendered frame to decide when a prepared hidden window may be
 * revealed and when the handoff ends. It starts once the backend is connected and the world is
 * ready, or once a review is ready but not yet shown. It returns PREPARE once and then REVEAL
 * after two frames with the hidden window configured. After that it needs two consecutive visible,
 * unminimized frames before COMPLETE or REVIEW_READY. A frame that breaks a condition resets its
 * counter.
 */
package com.melvador.v263.profile;

public final class ProfileVisualHandoff {
	public enum Action { WAIT, PREPARE, REVEAL, REVIEW_READY, COMPLETE }
	private boolean connected, prepared, revealed, completed, reviewPresented;
	private int visibleFrames, preparedFrames;
	public void connected() { connected = true; }
	public boolean isConnected() { return connected; }
	public boolean isReviewPresented() { return reviewPresented; }
	public String diagnosticState() {
		return "backendConfirmed=" + connected + ", prepared=" + prepared
				+ ", preparedFrames=" + preparedFrames + ", revealed=" + revealed
				+ ", visibleFrames=" + visibleFrames + ", completed=" + completed;
	}

	public Action rendered(boolean finalWorldReady, boolean windowVisible, boolean minimized) {
		// Defaults to a configured hidden window and no review.
		return rendered(finalWorldReady, windowVisible, minimized, true);
	}

	public Action rendered(boolean finalWorldReady, boolean windowVisible, boolean minimized,
			boolean hiddenWindowConfigured) {
		return rendered(finalWorldReady, false, windowVisible, minimized, hiddenWindowConfigured);
	}

	public Action rendered(boolean finalWorldReady, boolean reviewReady, boolean windowVisible,
			boolean minimized, boolean hiddenWindowConfigured) {
		boolean complete = connected && finalWorldReady;
		// After COMPLETE every frame waits. A ready review only counts until it has been presented
		// once.
		if (completed || !(complete || reviewReady && !reviewPresented)) {
			visibleFrames = preparedFrames = 0; return Action.WAIT;
		}
		if (!revealed) {
			if (!prepared) { prepared = true; return Action.PREPARE; }
			if (!hiddenWindowConfigured) { preparedFrames = 0; return Action.WAIT; }
			if (++preparedFrames < 2) return Action.WAIT;
			revealed = true; return Action.REVEAL;
		}
		if (!windowVisible || minimized || !hiddenWindowConfigured) {
			visibleFrames = 0; return Action.WAIT;
		}
		if (++visibleFrames < 2) return Action.WAIT;
		if (complete) { completed = true; return Action.COMPLETE; }
		// revealed stays set, so a later completion still needs two fresh visible frames.
		reviewPresented = true; visibleFrames = 0; return Action.REVIEW_READY;
	}
}
