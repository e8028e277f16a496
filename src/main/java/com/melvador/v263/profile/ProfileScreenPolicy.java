/*
 * Pure boolean rules for profile screens: progress counts as interrupted only when a launch was
 * not intentional, and a return to the world needs level, player and connection loaded outside
 * configuration.
 */
package com.melvador.v263.profile;

public final class ProfileScreenPolicy {
	private ProfileScreenPolicy() {}

	public static boolean interruptedProgress(boolean progressVisible, boolean awaitingReply,
			boolean intentionalLaunch) {
		return !intentionalLaunch && (progressVisible || awaitingReply);
	}

	public static boolean canReturnToWorld(boolean configuring, boolean levelLoaded,
			boolean localPlayerLoaded, boolean connectionLoaded) {
		return !configuring && levelLoaded && localPlayerLoaded && connectionLoaded;
	}
}
