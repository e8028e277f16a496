/*
 * Window position, size and mode flags, checked on construction and stored as six comma-separated
 * fields. decode returns empty for malformed, oversized or out-of-range text instead of throwing.
 */
package com.melvador.v263.profile;

import java.util.Optional;

/** Immutable desktop-window geometry used to preserve the handoff position. */
public record ProfileWindowState(int x, int y, int width, int height,
                                 boolean maximized, boolean fullscreen) {
    public static final String PROPERTY = "serverenhancements.handoff.window";

    public ProfileWindowState {
        if (x < -100_000 || x > 100_000 || y < -100_000 || y > 100_000
                || width < 320 || height < 240 || width > 32_768 || height > 32_768) {
            throw new IllegalArgumentException("Invalid handoff window bounds");
        }
    }

    public String encode() {
        return x + "," + y + "," + width + "," + height + ","
                + maximized + "," + fullscreen;
    }

    public boolean matchesMode(boolean actualMaximized, boolean actualFullscreen) {
        // In fullscreen the maximized flag is ignored: a stored fullscreen state with maximized
        // false still matches an actual window that is both fullscreen and maximized.
        return fullscreen == actualFullscreen && (fullscreen || maximized == actualMaximized);
    }

    public static Optional<ProfileWindowState> decode(String encoded) {
        if (encoded == null || encoded.length() > 96) {
            return Optional.empty();
        }
        // The limit of -1 keeps trailing empty fields, so "1,2,800,600,true," splits into six
        // fields and is then rejected by the boolean check.
        String[] fields = encoded.split(",", -1);
        if (fields.length != 6 || !isBoolean(fields[4]) || !isBoolean(fields[5])) {
            return Optional.empty();
        }
        try {
            return Optional.of(new ProfileWindowState(
                    Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Boolean.parseBoolean(fields[4]), Boolean.parseBoolean(fields[5])));
        } catch (IllegalArgumentException invalid) {
            // NumberFormatException is an IllegalArgumentException, so bad numbers and
            // out-of-range bounds both end here.
            return Optional.empty();
        }
    }

    private static boolean isBoolean(String value) {
        // Only the exact lowercase words pass, unlike Boolean.parseBoolean, which reads any other
        // text as false.
        return value.equals("true") || value.equals("false");
    }
}
