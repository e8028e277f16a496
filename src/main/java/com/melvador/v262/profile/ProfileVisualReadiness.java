/*
 * True only when the level, player and connection are present, no overlay is active, and the
 * screen is any kind except BLOCKING; a null screen also gives false.
 */
package com.melvador.v262.profile;

/**
 * Pure predicate for whether the world is ready to be shown.
 */
public final class ProfileVisualReadiness {
    public enum ScreenKind {
        NONE,
        IN_WORLD,
        USER_REVIEW,
        BLOCKING
    }

    private ProfileVisualReadiness() {
    }

    public static boolean ready(boolean levelReady, boolean hasPlayer, boolean hasConnection,
                                boolean overlayActive, ScreenKind screen) {
        return levelReady && hasPlayer && hasConnection && !overlayActive
                && (screen == ScreenKind.NONE || screen == ScreenKind.IN_WORLD
                    || screen == ScreenKind.USER_REVIEW);
    }
}
