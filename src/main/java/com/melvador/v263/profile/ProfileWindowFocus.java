/*
 * Capture is always allowed without server control. Otherwise the window must be unhidden,
 * visible, unminimized, focused and in the foreground.
 */
package com.melvador.v263.profile;

public final class ProfileWindowFocus {
	private ProfileWindowFocus() {}
	public static boolean mayCapture(boolean serverControlled, boolean hidden, boolean visible,
			boolean minimized, boolean focused, boolean foreground) {
		return !serverControlled || !hidden && visible && !minimized && focused && foreground;
	}
}
