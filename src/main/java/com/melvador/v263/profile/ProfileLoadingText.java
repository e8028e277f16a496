/*
 * Picks the destination label: the trimmed server name when it is not blank, otherwise the profile
 * name.
 */
package com.melvador.v263.profile;

public final class ProfileLoadingText {
    private ProfileLoadingText() {}

    public static String destination(String server, String profileName) {
        return server == null || server.isBlank() ? profileName : server.trim();
    }
}
