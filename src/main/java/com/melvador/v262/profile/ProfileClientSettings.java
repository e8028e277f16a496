/*
 * Keeps client settings (files under config/ and shaderpacks/, plus options.txt) in one shared
 * store and syncs them in and out of per-session game directories. prepare restores stored files
 * into a game directory and records a baseline of SHA-256 hashes in the session's metadata folder.
 * save and saveForSwitch later compare the baseline, current and stored hash of each name to
 * decide whether a change goes to the store or is parked as a conflict under conflicts/. A
 * deleted-settings list in the store stops removed files from being restored, and a per-session
 * pending list carries rejected edits to the next save. recoverLegacyLayout, save, saveForSwitch
 * and prepare run under a file lock, and the write and copy helpers go through a temporary file
 * followed by a move.
 */
package com.melvador.v262.profile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;

public final class ProfileClientSettings {
    /**
     * Per-session file mapping each scanned name to its hash as of the last prepare or save.
     */
    private static final String BASELINE = "client-settings-baseline.properties";
    /**
     * Per-session list of config names owned by the server; they are skipped by scans and never
     * stored.
     */
    private static final String RESERVED = "server-settings.properties";
    /**
     * Per-session list of names whose edits were rejected, each mapped to the hash of that
     * rejected edit.
     */
    private static final String PENDING = "client-settings-pending.properties";
    /**
     * Lives in the store root rather than per session, mapping each removed name to the hash of
     * the version that was removed.
     */
    private static final String DELETED = "deleted-settings.properties";
    /**
     * Marks an absent file in hash comparisons; a hex digest can never equal it.
     */
    private static final String MISSING = "-";
    private final Path root;

    public ProfileClientSettings(Path managerRoot) {
        // Made absolute and normalized so that safe's prefix checks compare paths in the same
        // form.
        root = managerRoot.toAbsolutePath().normalize().resolve("client-settings");
    }

    public synchronized void recoverLegacyLayout(Path originalGame, Path externalMetadata) throws IOException {
        locked(() -> {
            Path marker = root.resolve("installation-layout-v2.properties");
            // The marker is written at the end even when no baseline was found, so this migration
            // runs at most once per store.
            if (Files.exists(marker, NOFOLLOW_LINKS)) return;

            // The original game only seeds the store when the external metadata holds a baseline;
            // names already stored or listed as deleted are left alone.
            if (Files.isRegularFile(externalMetadata.resolve(BASELINE), NOFOLLOW_LINKS)) {
                Path shared = root.resolve("files");
                Properties deleted = read(root.resolve(DELETED));
                for (String name : scan(originalGame, Set.of()).keySet()) {
                    if (!deleted.containsKey(name) && !Files.exists(safe(shared, name), NOFOLLOW_LINKS)) {
                        copy(originalGame, shared, name);
                    }
                }

                // If the stored shader selection is empty or names a pack missing from shared
                // storage, keep the old selector in a conflict folder and restore the original
                // profile's selection.
                String iris = "config/iris.properties";
                Properties originalIris = read(safe(originalGame, iris));
                Properties savedIris = read(safe(shared, iris));
                String originalPack = originalIris.getProperty("shaderPack", "").trim();
                String savedPack = savedIris.getProperty("shaderPack", "").trim();
                // simplePackName is tested before any path is built, so safe only sees
                // single-segment pack names. A saved pack of "" takes the blank branch, while a
                // saved pack of "old.zip" qualifies only if shaderpacks/old.zip is absent from the
                // store.
                if (simplePackName(originalPack)
                        && !deleted.containsKey("shaderpacks/" + originalPack)
                        && !deleted.containsKey(iris)
                        && Files.exists(safe(originalGame, "shaderpacks/" + originalPack))
                        && (savedPack.isBlank()
                        || (simplePackName(savedPack)
                        && !Files.exists(safe(shared, "shaderpacks/" + savedPack))))) {
                    Path recovery = root.resolve("conflicts/installation-order-recovery");
                    // An existing recovery copy is never overwritten.
                    if (Files.isRegularFile(safe(shared, iris), NOFOLLOW_LINKS)
                            && !Files.exists(safe(recovery, iris))) {
                        copy(shared, recovery, iris);
                    }
                    copy(originalGame, shared, iris);
                }
            }

            Properties version = new Properties();
            version.setProperty("version", "2");
            write(marker, version);
        });
    }

    /**
     * Accepts a name usable as one entry directly under shaderpacks: "BSL.zip" passes, while "",
     * "..", "a/b", "a\b" and "C:x" fail.
     */
    private static boolean simplePackName(String name) {
        return !name.isBlank()
                && !name.equals(".")
                && !name.equals("..")
                && !name.contains("/")
                && !name.contains("\\")
                && !name.contains(":");
    }

    /**
     * Merges the session's edits into the store; where the store holds a third version, the edit
     * is parked as a conflict.
     */
    public synchronized void save(Path game, Path metadata) throws IOException {
        locked(() -> saveLocked(game, metadata, false));
    }

    /**
     * Runs the same merge, but after the first import the session's version wins over a third
     * stored version, which is backed up first.
     */
    public synchronized void saveForSwitch(Path game, Path metadata) throws IOException {
        locked(() -> saveLocked(game, metadata, true));
    }

    /**
     * Each listed shaderpack must already exist in the game directory, because it is hashed and
     * copied from there.
     */
    public synchronized void prepare(Path game, Path metadata, Collection<String> serverFiles) throws IOException {
        locked(() -> {
            Properties deleted = read(root.resolve(DELETED));
            Properties reserved = new Properties();
            // Only config/ names become reserved; names with other prefixes are ignored here.
            for (String file : serverFiles) if (file.startsWith("config/")) reserved.setProperty(file, "server");

            write(metadata.resolve(RESERVED), reserved);

            // Server shaders replace the stored copy; a different previous version is kept
            // under conflicts/accepted-shaders.
            for (String file : serverFiles) if (file.startsWith("shaderpacks/")) {
                Path previous = safe(root.resolve("files"), file);
                if (Files.isRegularFile(previous, NOFOLLOW_LINKS) && !digest(previous).equals(digest(safe(game, file)))) {
                    // The copy replaces any earlier backup of the same name, so only the most
                    // recently superseded version is kept.
                    copy(root.resolve("files"), root.resolve("conflicts/accepted-shaders"), file);
                }
                copy(game, root.resolve("files"), file);
                // Accepting a server shader clears its deletion record, so later restores and
                // merges treat it normally.
                deleted.remove(file);
            }

            // Restore stored files before taking the baseline; shaders already present in the
            // game directory are not overwritten.
            for (Map.Entry<String, String> entry : scan(root.resolve("files"), Set.of()).entrySet()) {
                String name = entry.getKey();
                if (deleted.containsKey(name) || reserved.containsKey(name)
                        || name.startsWith("shaderpacks/") && Files.exists(safe(game, name))) continue;
                copy(root.resolve("files"), game, name);
            }
            // The baseline is taken after restoring, so restored files count as unchanged on the
            // first save.
            write(metadata.resolve(BASELINE), properties(scan(game, reserved.stringPropertyNames())));
            write(metadata.resolve(PENDING), new Properties());
            write(root.resolve(DELETED), deleted);
        });
    }

    /**
     * True between prepare and finalizeSession: a baseline exists and no finalized marker has been
     * written.
     */
    public boolean prepared(Path metadata) {
        return !Files.exists(metadata.resolve("client-settings-finalized"), NOFOLLOW_LINKS)
                && Files.isRegularFile(metadata.resolve(BASELINE), NOFOLLOW_LINKS);
    }

    /**
     * Runs without the lock; afterwards prepared returns false for this metadata folder.
     */
    public void finalizeSession(Path metadata) throws IOException {
        Files.writeString(metadata.resolve("client-settings-finalized"), "Saved before temporary profile cleanup");
    }

    /**
     * Without a baseline this is a first import: every name has a before value of MISSING, deleted
     * names are not written, conflicts are not recorded, and current hashes become the baseline.
     */
    private void saveLocked(Path game, Path metadata, boolean activeSwitch) throws IOException {
        Path baselineFile = metadata.resolve(BASELINE);
        boolean firstImport = !Files.exists(baselineFile, NOFOLLOW_LINKS);
        Properties baseline = read(baselineFile);

        Set<String> reserved = read(metadata.resolve(RESERVED)).stringPropertyNames();
        Map<String, String> current = scan(game, reserved);
        Map<String, String> shared = scan(root.resolve("files"), Set.of());
        Properties deleted = read(root.resolve(DELETED));
        Path pendingFile = metadata.resolve(PENDING);
        Properties pending = read(pendingFile);
        // The metadata folder's name labels this session's conflict folder.
        String session = metadata.getFileName().toString();
        Properties nextBaseline = properties(current);

        // Taking the union makes sure deletions (present only in the baseline) and pending-only
        // names are also visited.
        Set<String> names = new TreeSet<>(current.keySet());
        names.addAll(baseline.stringPropertyNames());
        names.addAll(pending.stringPropertyNames());

        for (String name : names) {
            // Server-owned settings are never saved or kept pending.
            if (reserved.contains(name)) {
                pending.remove(name);
                continue;
            }

            String before = baseline.getProperty(name, MISSING);
            String after = current.getOrDefault(name, MISSING);
            String stored = shared.getOrDefault(name, MISSING);
            // When the current content is exactly the already rejected edit, the name skips the
            // unchanged shortcut and goes through the merge again.
            boolean unresolvedEdit = after.equals(pending.getProperty(name));

            // Unchanged since the baseline and not pending: only fill in a missing shared copy.
            if (before.equals(after) && !unresolvedEdit) {
                pending.remove(name);
                if (!after.equals(MISSING) && stored.equals(MISSING) && !deleted.containsKey(name)) {
                    copy(game, root.resolve("files"), name);
                }
                continue;
            }

            // For example, with before=A and after=B, a stored A or B allows the write. A stored C
            // blocks it unless this is a switch after the first import. On a first import, a
            // stored MISSING allows the write, but any name listed as deleted is blocked.
            boolean mayWrite = (!firstImport || !deleted.containsKey(name))
                    && (stored.equals(before) || stored.equals(after) || firstImport && stored.equals(MISSING)
                    || activeSwitch && !firstImport);
            if (mayWrite) {
                // On a switch, a shared version matching neither side is backed up before it is
                // replaced. Deletions are recorded with the hash of the removed version.
                if (activeSwitch && !stored.equals(MISSING) && !stored.equals(after) && !stored.equals(before)) {
                    // Backups are kept in a folder named after the stored hash, so distinct
                    // replaced versions do not overwrite one another.
                    copy(root.resolve("files"), root.resolve("conflicts/switch-replaced").resolve(stored), name);
                }
                if (after.equals(MISSING)) {
                    // The deletion record is persisted before the stored copy is removed.
                    deleted.setProperty(name, before);
                    write(root.resolve(DELETED), deleted);
                    Files.deleteIfExists(safe(root.resolve("files"), name));
                } else {
                    if (!stored.equals(after)) copy(game, root.resolve("files"), name);
                    deleted.remove(name);
                }
                pending.remove(name);
            } else if (!firstImport && !after.equals(MISSING)) {
                copy(game, root.resolve("conflicts/history").resolve(after), name);
                copy(game, root.resolve("conflicts").resolve(session), name);
                pending.setProperty(name, after);
            }
            // A rejected change keeps the old baseline entry and stays pending, so the conflict
            // is raised again on the next save.
            if (!mayWrite && !firstImport) {
                // Keeping the old baseline entry means before and after still differ on the next
                // save.
                if (before.equals(MISSING)) nextBaseline.remove(name);
                else nextBaseline.setProperty(name, before);
                pending.setProperty(name, after);
            }
        }
        write(root.resolve(DELETED), deleted);
        write(pendingFile, pending);
        // The baseline is written last, so an interrupted save leaves the old baseline in place
        // and the next save compares against it again.
        write(baselineFile, nextBaseline);
    }

    /**
     * The synchronized callers keep threads using one instance from requesting the lock twice in
     * the same JVM.
     */
    private void locked(IOAction action) throws IOException {
        Files.createDirectories(root);
        // The link check runs after creation so an existing link at the root is caught.
        if (Files.isSymbolicLink(root)) throw new IOException("Client settings storage cannot be a link");

        // The file lock serializes settings operations across processes sharing this storage.
        try (FileChannel channel = FileChannel.open(root.resolve("settings.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, NOFOLLOW_LINKS);
             FileLock ignored = channel.lock()) {
            action.run();
        }
    }

    /**
     * Returns relative names with forward slashes mapped to SHA-256 hex, sorted by name, skipping
     * reserved names and config/melvador-managed/.
     */
    private static Map<String, String> scan(Path game, Set<String> reserved) throws IOException {
        Map<String, String> result = new TreeMap<>();
        for (String directory : List.of("config", "shaderpacks")) {
            Path folder = safe(game, directory);
            // A missing folder, or a link in its place, is skipped.
            if (!Files.isDirectory(folder, NOFOLLOW_LINKS)) continue;
            try (Stream<Path> walk = Files.walk(folder)) {
                // Files.walk does not follow links by default, and the NOFOLLOW_LINKS test drops
                // link entries.
                for (Path file : walk.filter(p -> Files.isRegularFile(p, NOFOLLOW_LINKS)).toList()) {
                    // On Windows, "config\iris.properties" becomes "config/iris.properties", so
                    // keys match server names and the stored property lists.
                    String relative = game.relativize(file).toString().replace('\\', '/');
                    if (reserved.contains(relative)
                            || relative.startsWith("config/melvador-managed/")) continue;
                    safe(game, relative); // rejects anything resolving outside the profile
                    result.put(relative, digest(file));
                }
            }
        }

        Path options = safe(game, "options.txt");
        // options.txt is the only top-level file tracked.
        if (Files.isRegularFile(options, NOFOLLOW_LINKS)) result.put("options.txt", digest(options));
        return result;
    }

    private static String digest(Path file) throws IOException {
        try {
            // Every Java platform must provide SHA-256, so the catch below is not expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file, NOFOLLOW_LINKS)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = input.read(buffer)) >= 0) digest.update(buffer, 0, n);
            }
            // Yields 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copy(Path from, Path to, String name) throws IOException {
        Path source = safe(from, name), destination = safe(to, name);
        Files.createDirectories(destination.getParent());
        // The temporary file sits in the destination directory, on the same filesystem, so the
        // move can be atomic.
        Path temporary = Files.createTempFile(destination.getParent(), ".settings-", ".tmp");
        try {
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
            replace(temporary, destination);
        } finally {
            // After a successful move this does nothing; after a failure it removes the partial
            // copy.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Resolves a relative name strictly below base and refuses symbolic links anywhere from the
     * target up to base itself, so a linked game directory is rejected too.
     */
    private static Path safe(Path base, String relative) throws IOException {
        Path normalized = base.toAbsolutePath().normalize();
        Path target = normalized.resolve(relative).normalize();
        // For base /m/files, "config/../../x" normalizes to /m/x and is rejected; "" and "."
        // resolve to base itself and are rejected as well.
        if (!target.startsWith(normalized) || target.equals(normalized)) throw new IOException("Unsafe settings path");
        Path ancestor = normalized;
        while (ancestor != null && !Files.exists(ancestor, NOFOLLOW_LINKS)) ancestor = ancestor.getParent();
        // The real path is taken from the nearest existing ancestor with the missing tail
        // re-appended, so a base that does not exist yet or sits under linked parents still
        // compares correctly.
        Path realBase = ancestor == null ? normalized : ancestor.toRealPath().resolve(ancestor.relativize(normalized));
        for (Path p = target; p != null && p.startsWith(normalized); p = p.getParent()) {
            if (Files.isSymbolicLink(p)) throw new IOException("Settings links are not followed");
            if (Files.exists(p, NOFOLLOW_LINKS) && !p.toRealPath().startsWith(realBase)) {
                throw new IOException("Settings path points outside its root");
            }
        }
        return target;
    }

    private static Properties properties(Map<String, String> map) {
        Properties properties = new Properties();
        properties.putAll(map);
        return properties;
    }

    /**
     * A missing file yields empty properties; a directory or link at the path is an error.
     */
    private static Properties read(Path file) throws IOException {
        Properties properties = new Properties();
        if (!Files.exists(file, NOFOLLOW_LINKS)) return properties;
        if (!Files.isRegularFile(file, NOFOLLOW_LINKS)) throw new IOException("Invalid settings metadata");
        try (InputStream input = Files.newInputStream(file, NOFOLLOW_LINKS)) { properties.load(input); }
        return properties;
    }

    private static void write(Path file, Properties properties) throws IOException {
        Files.createDirectories(file.getParent());
        Path temporary = Files.createTempFile(file.getParent(), ".settings-", ".tmp");
        try {
            // Properties.store escapes separators in keys, so names survive a read back unchanged.
            try (OutputStream output = Files.newOutputStream(temporary)) { properties.store(output, "Local client settings state"); }
            replace(temporary, file);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static void replace(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            // Falls back to a plain replacing move where the filesystem cannot move atomically.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Lets locked take a lambda that throws IOException, which Runnable does not allow.
     */
    @FunctionalInterface
    private interface IOAction { void run() throws IOException; }
}
