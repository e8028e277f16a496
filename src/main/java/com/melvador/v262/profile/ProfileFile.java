/*
 * Holds one advertised file's relative path, byte size and hex digests, validates them when the
 * record is built, and later compares them with digests computed from downloaded bytes.
 * normalizePath is public, so other readers of wire paths apply the same checks; the record stores
 * only the normalized path and lower-cased digests.
 */
package com.melvador.v262.profile;

import java.util.Locale;
import java.util.Objects;

/**
 * Exact file metadata advertised by the manager and verified before application.
 */
public record ProfileFile(
        String path, // normalized relative path
        long size,
        String sha256,
        String sha512,
        String sha1) {
    /**
     * Leaves both optional digests empty, so matches checks only size and SHA-256.
     */
    public ProfileFile(String path, long size, String sha256) {
        this(path, size, sha256, "", "");
    }

    /**
     * Creates one file entry from an advertised profile.
     * <p>
     * The constructor owns validation so malformed metadata is rejected on creation.
     */
    public ProfileFile(String path, long size, String sha256, String sha512, String sha1) {
        // Normalizing first stores a backslash path such as mods\a.jar as mods/a.jar and rejects a
        // bad path before any digest is checked.
        path = normalizePath(path);
        sha256 = Objects.requireNonNull(sha256, "sha256").toLowerCase(java.util.Locale.ROOT);
        // Accepts sizes from 0 to 1 GiB (1,073,741,824 bytes) inclusive.
        if (size < 0 || size > 1024L * 1024L * 1024L) throw new IllegalArgumentException("Invalid profile file size");
        if (!sha256.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid SHA-256");
        sha512 = Objects.requireNonNull(sha512, "sha512").toLowerCase(java.util.Locale.ROOT);
        sha1 = Objects.requireNonNull(sha1, "sha1").toLowerCase(java.util.Locale.ROOT);
        // An empty optional digest means none was published; any other value must be full-length
        // hex after the case fold above.
        if (!sha512.isEmpty() && !sha512.matches("[0-9a-f]{128}")) throw new IllegalArgumentException("Invalid SHA-512");
        if (!sha1.isEmpty() && !sha1.matches("[0-9a-f]{40}")) throw new IllegalArgumentException("Invalid SHA-1");
        this.path = path;
        this.size = size;
        this.sha256 = sha256;
        this.sha512 = sha512;
        this.sha1 = sha1;
    }

    /**
     * Size and SHA-256 must always agree; SHA-512 and SHA-1 are compared only when this entry
     * carries them.
     */
    public boolean matches(ModPageVerifier.Digests bytes) {
        return size == bytes.size() && sha256.equals(bytes.sha256()) && (sha512.isEmpty() || sha512.equals(bytes.sha512()))
                && (sha1.isEmpty() || sha1.equals(bytes.sha1()));
    }

    public static String normalizePath(String value) {
        Objects.requireNonNull(value, "path");
        String normalized = value.replace('\\', '/');
        // At least one slash is required, so every path has a root directory plus a name.
        if (normalized.isBlank() || normalized.length() > 240 || normalized.startsWith("/") || normalized.contains("//")
                || !normalized.contains("/") || normalized.endsWith("/")) {
            throw new IllegalArgumentException("Invalid profile path: " + value);
        }
        for (String part : normalized.split("/")) {
            // Each segment must avoid dot segments, trailing dots or spaces, reserved and control
            // characters, and device names such as CON or com1.txt.
            if (part.isBlank() || part.equals(".") || part.equals("..") || part.endsWith(".") || part.endsWith(" ")
                    || part.matches(".*[<>:\"|?*\\x00-\\x1f].*")
                    || part.toUpperCase(java.util.Locale.ROOT).matches("(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?")) {
                throw new IllegalArgumentException("Invalid profile path: " + value);
            }
        }
        String root = normalized.substring(0, normalized.indexOf('/') < 0 ? normalized.length() : normalized.indexOf('/'));
        // Only the first segment is checked, so config/a/b.json passes with root config.
        if (!ProfileManifest.ALLOWED_ROOTS.contains(root))
            throw new IllegalArgumentException("Unsupported profile root: " + root);
        return normalized;
    }
}
