package com.melvador.v262.profile;

/**
 * Formats loading text for a profile handoff.
 */
public final class ProfileLoadingText {
    private ProfileLoadingText(){}

    /**
     * Uses the requested server when available, otherwise the profile display name.
     */
    public static String destination(String server, String profile){
        // The server name is trimmed; the profile name is returned unchanged.
        return server == null || server.isBlank() ? profile : server.trim();
    }
}
