/*
 * Ready only when level, player and connection are ready, no overlay is active, and the screen
 * kind is anything but BLOCKING.
 */
package com.melvador.v263.profile;

public final class ProfileVisualReadiness {
	public enum ScreenKind { NONE, IN_WORLD, USER_REVIEW, BLOCKING }
	private ProfileVisualReadiness() {}
	public static boolean ready(boolean levelReady, boolean playerReady,
			boolean connectionReady, boolean overlayActive, ScreenKind kind) {
		return levelReady && playerReady && connectionReady && !overlayActive
				&& (kind == ScreenKind.NONE || kind == ScreenKind.IN_WORLD || kind == ScreenKind.USER_REVIEW);
	}
}
