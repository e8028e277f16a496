/*
 * Describes a complete profile as validated file entries, optional mod pages and server-reported
 * provider states, plus a runtime target. The compact constructor copies and cross-checks these
 * inputs so each mod page and server check refers to an advertised JAR, then enforces file count,
 * case-insensitive path uniqueness and total size. fingerprint hashes the install-relevant fields,
 * and reviewFingerprint extends it with mod pages and published digests.
 */
package com.melvador.v262.profile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Complete set of managed client files advertised by a server.
 */
public record ProfileManifest(
        String id,
        String displayName,
        String version,
        List<ProfileFile> files,
        Map<String, ModPage> modPages,
        Map<String, Map<String, ModPageVerifier.State>> serverChecks,
        RuntimeTarget runtimeTarget) {
    /**
     * Top-level directories a file path may start with; ProfileFile.normalizePath rejects any
     * other first segment.
     */
    public static final Set<String> ALLOWED_ROOTS = Set.of("mods", "config", "resourcepacks", "shaderpacks");
    public static final int MAX_FILES = 4096;

    /**
     * Shorter constructors default to no mod pages, no server checks and RuntimeTarget.CURRENT.
     */
    public ProfileManifest(String id, String displayName, String version, List<ProfileFile> files) {
        this(id, displayName, version, files, Map.of());
    }

    public ProfileManifest(String id, String displayName, String version, List<ProfileFile> files,
                           Map<String, ModPage> modPages) {
        this(id, displayName, version, files, modPages, Map.of());
    }

    public ProfileManifest(String id, String displayName, String version, List<ProfileFile> files,
                           Map<String, ModPage> modPages,
                           Map<String, Map<String, ModPageVerifier.State>> serverChecks) {
        this(id, displayName, version, files, modPages, serverChecks, RuntimeTarget.CURRENT);
    }

    /**
     * Inputs are copied into immutable collections, so later changes to the caller's list or maps
     * do not reach the record.
     */
    public ProfileManifest {
        Objects.requireNonNull(runtimeTarget, "runtime target");
        id = requireIdentifier(id, "profile id");
        displayName = requireText(displayName, "display name", 128);
        version = requireText(version, "profile version", 64);
        files = List.copyOf(Objects.requireNonNull(files, "files"));
        modPages = Map.copyOf(Objects.requireNonNull(modPages, "modPages"));
        // Keep server-reported availability beside the public page and require it
        // to describe one advertised JAR.
        java.util.HashMap<String, Map<String, ModPageVerifier.State>> checks = new java.util.HashMap<>();
        // Each key must equal the path of a JAR in files, and each inner map may use only the
        // providers CurseForge, Modrinth and File; a check keyed by config/a.txt is rejected.
        for (var entry : Objects.requireNonNull(serverChecks, "serverChecks").entrySet()) {
            if (files.stream().noneMatch(file -> file.path().equals(entry.getKey()) && ProfileModDiff.isJar(file)))
                throw new IllegalArgumentException("Server check must refer to a manifest JAR");
            Map<String, ModPageVerifier.State> providers = Map.copyOf(entry.getValue());
            if (providers.keySet().stream().anyMatch(provider -> !Set.of("CurseForge", "Modrinth", "File").contains(provider)))
                throw new IllegalArgumentException("Invalid reported provider");
            checks.put(entry.getKey(), providers);
        }
        serverChecks = Map.copyOf(checks);
        // Every mod page must refer to a JAR advertised in this manifest.
        for (String path : modPages.keySet()) {
            if (files.stream().noneMatch(file -> file.path().equals(path) && ProfileModDiff.isJar(file)))
                throw new IllegalArgumentException("Mod page must refer to a manifest JAR");
        }
        if (files.size() > MAX_FILES) throw new IllegalArgumentException("Too many profile files");
        // Paths are compared lower-cased, so mods/A.jar and mods/a.jar count as duplicates even
        // though file lookups match exactly.
        if (files.stream().map(file -> file.path().toLowerCase(java.util.Locale.ROOT)).distinct().count() != files.size()) {
            throw new IllegalArgumentException("Duplicate profile file path");
        }
        // The limit is 4 GiB (4,294,967,296 bytes); each file may be up to 1 GiB, so five maximal
        // files exceed it.
        if (files.stream().mapToLong(ProfileFile::size).sum() > 4L * 1024L * 1024L * 1024L) {
            throw new IllegalArgumentException("Profile exceeds the 4 GiB transfer limit");
        }
    }

    /**
     * Rebuilds through the canonical constructor, so all validation runs again.
     */
    public ProfileManifest withRuntimeTarget(RuntimeTarget target) {
        return new ProfileManifest(id, displayName, version, files, modPages, serverChecks, target);
    }

    /**
     * Throws IllegalArgumentException for an invalid path and returns null when no entry has
     * exactly the normalized path.
     */
    public ProfileFile file(String path) {
        String normalized = ProfileFile.normalizePath(path);
        return files.stream().filter(file -> file.path().equals(normalized)).findFirst().orElse(null);
    }

    public long totalBytes() { return files.stream().mapToLong(ProfileFile::size).sum(); }

    /**
     * Hashes id, version, runtime fields for a non-current target, then path, size and SHA-256 of
     * each file in list order; reordering files changes the result, while mod pages and optional
     * digests do not.
     */
    public String fingerprint() {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            update(digest, id); update(digest, version);
            if (!runtimeTarget.isCurrent()) {
                update(digest, "runtime-v1");
                update(digest, runtimeTarget.minecraft());
                update(digest, runtimeTarget.loader());
            }
            for (ProfileFile file : files) {
                update(digest, file.path()); update(digest, Long.toString(file.size())); update(digest, file.sha256());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /** Extends the install fingerprint with mod pages and published digests. */
    public String reviewFingerprint() {
        // Mod pages are hashed in sorted key order, so the map's iteration order cannot change the
        // result.
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            update(digest, "mod-page-consent-v1");
            update(digest, fingerprint());
            for (var entry : new java.util.TreeMap<>(modPages).entrySet()) {
                update(digest, entry.getKey()); update(digest, entry.getValue().serialized());
            }
            // Bind published digests here; files without them leave the
            // review fingerprint unchanged.
            for (ProfileFile file : files) {
                if (file.sha512().isEmpty() && file.sha1().isEmpty()) continue;
                update(digest, "published-digests-v2"); update(digest, file.path());
                update(digest, file.sha512()); update(digest, file.sha1());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }

    /**
     * The trailing zero byte separates values, so (ab, c) and (a, bc) hash differently.
     */
    private static void update(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8)); digest.update((byte) 0);
    }

    /**
     * Trims, caps at 64 characters and lower-cases: " My.Pack " becomes my.pack, while _pack fails
     * because the first character must be a letter or digit.
     */
    public static String requireIdentifier(String value, String label) {
        String result = requireText(value, label, 64).toLowerCase(java.util.Locale.ROOT);
        if (!result.matches("[a-z0-9][a-z0-9._-]*")) throw new IllegalArgumentException("Invalid " + label + ": " + value);
        return result;
    }

    /**
     * Returns the trimmed text; blank input or more than maximumLength characters after trimming
     * is rejected, and null throws NullPointerException carrying the label.
     */
    public static String requireText(String value, String label, int maximumLength) {
        String result = Objects.requireNonNull(value, label).trim();
        if (result.isEmpty() || result.length() > maximumLength) throw new IllegalArgumentException("Invalid " + label);
        return result;
    }
}
