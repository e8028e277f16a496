/*
 * Describes a profile: validated id, name and version, its file list, optional mod pages and
 * provider checks keyed by JAR path, and a runtime target. The compact constructor copies and
 * checks every collection. An instance cannot hold a page or check for an unlisted or non-JAR
 * path, duplicate paths, more than 4096 files or over 4 GiB in total. fingerprint hashes identity
 * and files in list order, and reviewFingerprint extends it with mod pages and the optional
 * digests. The static text checks are also used by other code.
 */
package com.melvador.v263.profile;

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

public record ProfileManifest(String id, String displayName, String version, List<ProfileFile> files,
                              Map<String, ModPage> modPages,
                              Map<String, Map<String, ModPageVerifier.State>> serverChecks,
                              RuntimeTarget runtimeTarget) {
    /**
     * A profile path must start with one of these top-level directories; ProfileFile.normalizePath
     * and the installation both rely on this set.
     */
    public static final Set<String> ALLOWED_ROOTS = Set.of("mods", "config", "resourcepacks", "shaderpacks");
    public static final int MAX_FILES = 4096;

    public ProfileManifest(String id, String displayName, String version, List<ProfileFile> files) {
        this(id, displayName, version, files, Map.of());
    }

    public ProfileManifest(String id, String displayName, String version, List<ProfileFile> files, Map<String, ModPage> modPages) {
        this(id, displayName, version, files, modPages, Map.of());
    }

    public ProfileManifest(String id, String displayName, String version,
                           List<ProfileFile> files, Map<String, ModPage> modPages,
                           Map<String, Map<String, ModPageVerifier.State>> serverChecks) {
        // The shorter constructors default to no mod pages, no server checks and the current
        // runtime target.
        this(id, displayName, version, files, modPages, serverChecks, RuntimeTarget.CURRENT);
    }

    public ProfileManifest {
        Objects.requireNonNull(runtimeTarget, "runtime target");
        id = requireIdentifier(id, "profile id");
        displayName = requireText(displayName, "display name", 128);
        version = requireText(version, "profile version", 64);
        // List.copyOf and Map.copyOf reject null elements, keys and values with
        // NullPointerException.
        files = List.copyOf(Objects.requireNonNull(files, "files"));
        modPages = Map.copyOf(Objects.requireNonNull(modPages, "modPages"));
        HashMap<String, Map<String, ModPageVerifier.State>> checks = new HashMap<>();
        for (var entry : Objects.requireNonNull(serverChecks, "serverChecks").entrySet()) {
            // Each check key must be the path of a listed file under "mods/" that ends in ".jar".
            if (files.stream().noneMatch(file -> file.path().equals(entry.getKey()) && ProfileModDiff.isJar(file)))
                throw new IllegalArgumentException("Server check must refer to a manifest JAR");
            var providers = Map.copyOf(entry.getValue());
            // Provider names must be exactly "CurseForge", "Modrinth" or "File".
            if (providers.keySet().stream().anyMatch(provider -> !Set.of("CurseForge", "Modrinth", "File").contains(provider)))
                throw new IllegalArgumentException("Invalid reported provider");
            checks.put(entry.getKey(), providers);
        }
        serverChecks = Map.copyOf(checks);
        for (var path : modPages.keySet()) {
            if (files.stream().noneMatch(file -> file.path().equals(path) && ProfileModDiff.isJar(file)))
                throw new IllegalArgumentException("Mod page must refer to a manifest JAR");
        }
        if (files.size() > MAX_FILES) { throw new IllegalArgumentException("Too many profile files"); }
        // Duplicates are found without regard to case: "mods/A.jar" and "mods/a.jar" conflict even
        // though both pass normalizePath.
        if (files.stream().map(file -> file.path().toLowerCase(Locale.ROOT)).distinct().count() != files.size())
            throw new IllegalArgumentException("Duplicate profile file path");
        // The limit is 4 GiB, 4,294,967,296 bytes. Each file is at most 1 GiB, and the sum runs
        // over at most 4096 of them after the earlier check, so it cannot overflow a long.
        if (files.stream().mapToLong(ProfileFile::size).sum() > 4L * 1024 * 1024 * 1024)
            throw new IllegalArgumentException("Profile exceeds the 4 GiB transfer limit");
    }
    public ProfileManifest withRuntimeTarget(RuntimeTarget target) {
        return new ProfileManifest(id, displayName, version, files, modPages, serverChecks, target);
    }

    /**
     * The argument is normalized first, so "mods\\a.jar" finds "mods/a.jar". An invalid path
     * throws, while a valid but unlisted path returns null. The lookup is case-sensitive.
     */
    public ProfileFile file(String path) {
        String normalized = ProfileFile.normalizePath(path);
        return files.stream().filter(file -> file.path().equals(normalized)).findFirst().orElse(null);
    }

    public long totalBytes() { return files.stream().mapToLong(ProfileFile::size).sum(); }

    /**
     * A manifest on the current runtime target hashes only id, version and each file's path, size
     * and SHA-256. File order changes the result, and mod pages and optional digests are not
     * covered.
     */
    public String fingerprint() {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            update(digest, id); update(digest, version);
            if (!runtimeTarget.isCurrent()) {
                update(digest, "runtime-v1"); update(digest, runtimeTarget.minecraft());
                update(digest, runtimeTarget.loader());
            }
            for (ProfileFile file : files) {
                update(digest, file.path()); update(digest, Long.toString(file.size()));
                update(digest, file.sha256());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) { throw new IllegalStateException("SHA-256 is unavailable", exception); }
    }

    /** Fingerprint that also covers the mod pages and any published SHA-512/SHA-1 digests. */
    public String reviewFingerprint() {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            update(digest, "mod-page-consent-v1"); update(digest, fingerprint());
            // TreeMap sorts pages by path, so the hash does not depend on the map's iteration
            // order.
            for (var entry : new TreeMap<>(modPages).entrySet()) {
                update(digest, entry.getKey()); update(digest, entry.getValue().serialized());
            }
            // Only files that carry a SHA-512 or SHA-1 digest contribute here.
            for (ProfileFile file : files) {
                if (file.sha512().isEmpty() && file.sha1().isEmpty()) continue;
                update(digest, "published-digests-v2"); update(digest, file.path());
                update(digest, file.sha512()); update(digest, file.sha1());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }

    /**
     * The zero byte after each value keeps the boundaries unambiguous: ("ab", "c") and ("a", "bc")
     * hash differently.
     */
    private static void update(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8)); digest.update((byte) 0);
    }

    /**
     * The value is trimmed and lowercased, so " MyPack " becomes "mypack", and it must start with
     * a letter or digit.
     */
    public static String requireIdentifier(String value, String label) {
        String result = requireText(value, label, 64).toLowerCase(Locale.ROOT);
        if (!result.matches("[a-z0-9][a-z0-9._-]*")) throw new IllegalArgumentException("Invalid " + label + ": " + value);
        return result;
    }

    /**
     * Emptiness and the length limit apply to the trimmed text, so "   " is rejected as empty.
     */
    public static String requireText(String value, String label, int maximumLength) {
        String result = Objects.requireNonNull(value, label).trim();
        if (result.isEmpty() || result.length() > maximumLength) { throw new IllegalArgumentException("Invalid " + label); }
        return result;
    }
}
