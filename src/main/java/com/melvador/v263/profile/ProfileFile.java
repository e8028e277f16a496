/*
 * Describes one profile file by a checked relative path, its byte size and hex digests, and
 * compares that record with digests computed from received bytes. The compact constructor
 * canonicalizes and checks every component, so an instance always holds a lowercase 64-character
 * SHA-256, while SHA-512 and SHA-1 are either empty or full length. Other code calls normalizePath
 * on its own to check paths.
 */
package com.melvador.v263.profile;

import java.util.Locale;
import java.util.Objects;

public record ProfileFile(String path, long size, String sha256, String sha512, String sha1) {
    /**
     * SHA-512 and SHA-1 are left empty, which matches() treats as not published and skips.
     */
    public ProfileFile(String path, long size, String sha256) {
        this(path, size, sha256, "", "");
    }

    public ProfileFile {
        path = normalizePath(path);
        sha256 = Objects.requireNonNull(sha256, "sha256").toLowerCase(Locale.ROOT);
        // Accepted sizes run from 0 to 1 GiB (1_073_741_824 bytes), inclusive.
        if (size < 0 || size > 1_073_741_824L) { throw new IllegalArgumentException("Invalid profile file size"); }
        if (!sha256.matches("[0-9a-f]{64}")) { throw new IllegalArgumentException("Invalid SHA-256"); }
        sha512 = Objects.requireNonNull(sha512, "sha512").toLowerCase(Locale.ROOT);
        sha1 = Objects.requireNonNull(sha1, "sha1").toLowerCase(Locale.ROOT);
        if (!sha512.isEmpty() && !sha512.matches("[0-9a-f]{128}")) { throw new IllegalArgumentException("Invalid SHA-512"); }
        if (!sha1.isEmpty() && !sha1.matches("[0-9a-f]{40}")) { throw new IllegalArgumentException("Invalid SHA-1"); }
    }

    /**
     * Size and SHA-256 must always agree. An empty optional digest is not compared, so a file with
     * only SHA-256 matches any bytes that have that size and SHA-256.
     */
    public boolean matches(ModPageVerifier.Digests bytes) {
        return size == bytes.size() && sha256.equals(bytes.sha256())
                && (sha512.isEmpty() || sha512.equals(bytes.sha512()))
                && (sha1.isEmpty() || sha1.equals(bytes.sha1()));
    }

    /**
     * Backslashes become slashes first, so "mods\\a.jar" becomes "mods/a.jar". At least one slash
     * is required, so a bare "mods" or "a.jar" is rejected. Letter case is kept.
     */
    public static String normalizePath(String value) {
        Objects.requireNonNull(value, "path");
        String normalized = value.replace('\\','/');
        if (normalized.isBlank() || normalized.length() > 240 || normalized.startsWith("/") || normalized.contains("//")
                || !normalized.contains("/") || normalized.endsWith("/"))
            throw new IllegalArgumentException("Invalid profile path: " + value);
        for (String segment : normalized.split("/"))
            if (segment.isBlank() || segment.equals(".") || segment.equals("..") || segment.endsWith(".") || segment.endsWith(" ")
                    || segment.matches(".*[<>:\"|?*\\x00-\\x1f].*") || segment.toUpperCase(Locale.ROOT).matches("(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?"))
                throw new IllegalArgumentException("Invalid profile path: " + value);
        // The earlier check guarantees a slash, so root is the text before the first slash, for
        // example "config" for "config/a/b.toml".
        String root = normalized.substring(0, normalized.indexOf('/') < 0 ? normalized.length() : normalized.indexOf('/'));
        if (!ProfileManifest.ALLOWED_ROOTS.contains(root)) throw new IllegalArgumentException("Unsupported profile root: " + root);
        return normalized;
    }
}
