package com.melvador.v263.profile;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * Reads a startup-failure marker and reduces it to one bounded message,
 * falling back to a fixed text when the marker is missing, oversized or unreadable.
 */
public final class ProfileFailureNotice {
    public static final String FALLBACK = "The replacement client could not finish connecting";
    private ProfileFailureNotice() {}
    public static String describe(String reason) {
        if (reason == null || reason.isBlank()) return FALLBACK;
        String clean = reason.replace('\u0000', ' ').strip();
        return clean.substring(0, Math.min(clean.length(), 2048));
    }
    public static String read(Path marker) {
        try {
            if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(marker) > 8192L) return FALLBACK;
            return describe(Files.readString(marker));
        } catch (Exception ignored) { return FALLBACK; }
    }
}
