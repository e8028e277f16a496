/*
 * Builds a short failure message from a reason string or a marker file, and returns FALLBACK for
 * blank text or for a marker that is missing, not a regular file, too large or unreadable.
 */
package com.melvador.v262.profile;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/** Turns a replacement-client failure reason into a bounded message, falling back to a generic one. */
public final class ProfileFailureNotice {
	public static final String FALLBACK = "The replacement client could not finish connecting";
	private ProfileFailureNotice() {
	}

	public static String describe(String reason) {
		if (reason == null || reason.isBlank()) return FALLBACK;
		String text = reason.replace('\0', ' ').strip();
		// Null characters become spaces, and the text is cut to 2048 chars after stripping.
		return text.substring(0, Math.min(text.length(), 2048));
	}

	public static String read(Path marker) {
		try {
			// Symlinks are not followed.
			if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)
					|| Files.size(marker) > 8192L) return FALLBACK;
			return describe(Files.readString(marker));
		} catch (Exception ignored) {
			return FALLBACK;
		}
	}
}
