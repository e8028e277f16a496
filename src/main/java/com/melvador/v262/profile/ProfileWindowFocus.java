package com.melvador.v262.profile;

/**
 * Prevents a managed window from capturing input before it is visible,
 * non-minimized, focused and in the foreground.
 */
public final class ProfileWindowFocus {
    private ProfileWindowFocus() {
    }

    public static boolean mayCapture(boolean windowManaged, boolean hiddenAtStartup,
                                     boolean nativeVisible, boolean minimized,
                                     boolean focused, boolean foregroundVerified) {
        // Unmanaged windows may always capture; managed ones need every condition at once.
        return !windowManaged || (!hiddenAtStartup && nativeVisible && !minimized
                && focused && foregroundVerified);
    }
}
