/*
 * Keeps one shared copy of client settings (files under config and shaderpacks, plus options.txt)
 * under the manager root and syncs it with per-session game directories by SHA-256 digest. prepare
 * copies the shared files store into a game directory and records a baseline of digests in that
 * session's metadata. save and saveForSwitch later compare the game's current digests with that
 * baseline and with the store, then push changes, record deletions, or park conflicting edits as
 * pending. State shared by all sessions lives under root: the files store, the deleted-settings
 * record and the conflicts tree. Per-session baseline, pending and reserved lists live in the
 * metadata directory. Each synchronized method runs under an exclusive file lock, and every file
 * path is resolved through safe before use.
 */
package com.melvador.v263.profile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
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

public final class ProfileClientSettings {
    private static final String BASELINE = "client-settings-baseline.properties";
    private static final String RESERVED = "server-settings.properties";
    private static final String PENDING = "client-settings-pending.properties";
    private static final String DELETED = "deleted-settings.properties";
    /**
     * Placeholder digest for a name absent from a scan or property set, so absent and present
     * states compare as plain strings; it cannot equal a hex SHA-256 digest.
     */
    private static final String MISSING = "-";
    private final Path root;

    public ProfileClientSettings(Path managerRoot) {
        // Everything this class stores, including the lock file, lives under client-settings below
        // the normalized absolute manager root.
        this.root = managerRoot.toAbsolutePath().normalize().resolve("client-settings");
    }

    /**
     * The marker is checked first and written at the end whether or not an external baseline was
     * found, so once a call completes, later calls return at once.
     */
    public synchronized void recoverLegacyLayout(Path originalGame, Path externalMetadata) throws IOException {
        locked(() -> {
            Path marker = root.resolve("installation-layout-v2.properties");
            if (Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) return;
            // When the external metadata already has a baseline, copy every installation file that is
            // neither deleted nor already present into the shared store.
            if (Files.isRegularFile(externalMetadata.resolve(BASELINE), LinkOption.NOFOLLOW_LINKS)) {
                Path shared = root.resolve("files");
                Properties deleted = read(root.resolve(DELETED));
                // Existing shared files and names recorded as deleted are left untouched, so only
                // gaps in the store are filled from the installation.
                for (String name : scan(originalGame, Set.of()).keySet()) if (!deleted.containsKey(name) && !Files.exists(safe(shared, name), LinkOption.NOFOLLOW_LINKS)) copy(originalGame, shared, name);
                String iris = "config/iris.properties";
                Properties originalIris = read(safe(originalGame, iris)), savedIris = read(safe(shared, iris));
                String originalPack = originalIris.getProperty("shaderPack", "").trim(), savedPack = savedIris.getProperty("shaderPack", "").trim();
                // If the installation's shader pack exists but the saved one is unset or missing, keep the
                // previously saved iris.properties under the recovery path and take the installation's.
                if (simplePackName(originalPack) && !deleted.containsKey("shaderpacks/" + originalPack) && !deleted.containsKey(iris)
                        && Files.exists(safe(originalGame, "shaderpacks/" + originalPack)) && (savedPack.isBlank() || simplePackName(savedPack) && !Files.exists(safe(shared, "shaderpacks/" + savedPack)))) {
                    Path recovery = root.resolve("conflicts/installation-order-recovery");
                    // An existing recovery copy is kept as it is and never overwritten.
                    if (Files.isRegularFile(safe(shared, iris), LinkOption.NOFOLLOW_LINKS) && !Files.exists(safe(recovery, iris))) copy(shared, recovery, iris);
                    copy(originalGame, shared, iris);
                }
            }
            // The marker only records the layout version; its presence is what the early return
            // tests.
            Properties version = new Properties();
            version.setProperty("version", "2");
            write(marker, version);
        });
    }

    /**
     * Accepts one plain path element: "Pack.zip" passes, while "", ".", "..", "a/b", "a\b" or
     * "C:x" fail, so "shaderpacks/" plus the name points directly inside shaderpacks.
     */
    private static boolean simplePackName(String name) {
        return !name.isBlank() && !name.equals(".") && !name.equals("..") && !name.contains("/") && !name.contains("\\") && !name.contains(":");
    }

    /**
     * A change whose stored copy was altered by another session is kept as a conflict instead of
     * overwriting the store.
     */
    public synchronized void save(Path game, Path metadata) throws IOException {
        locked(() -> saveLocked(game, metadata, false));
    }

    /**
     * After the first import a change always wins over the stored copy; a stored copy matching
     * neither side is archived under conflicts/switch-replaced first.
     */
    public synchronized void saveForSwitch(Path game, Path metadata) throws IOException {
        locked(() -> saveLocked(game, metadata, true));
    }

    /**
     * The reserved list is written before the baseline scan so server config files are left out of
     * it. The baseline is scanned only after the store has been copied in, so a later save sees
     * only edits made during the session.
     */
    public synchronized void prepare(Path game, Path metadata, Collection<String> serverFiles) throws IOException {
        locked(() -> {
            Properties deleted = read(root.resolve(DELETED));
            Properties reserved = new Properties();
            // Only config files are reserved; server shader packs are adopted into the shared
            // store below.
            for (String file : serverFiles) if (file.startsWith("config/")) reserved.setProperty(file, "server");
            write(metadata.resolve(RESERVED), reserved);
            for (String file : serverFiles) if (file.startsWith("shaderpacks/")) {
                Path previous = safe(root.resolve("files"), file);
                // A differing earlier stored pack is archived under conflicts/accepted-shaders
                // before the server's version replaces it, and the pack is cleared from the
                // deleted record.
                if (Files.isRegularFile(previous, LinkOption.NOFOLLOW_LINKS) && !digest(previous).equals(digest(safe(game, file)))) copy(root.resolve("files"), root.resolve("conflicts/accepted-shaders"), file);
                copy(game, root.resolve("files"), file);
                deleted.remove(file);
            }
            for (Map.Entry<String, String> entry : scan(root.resolve("files"), Set.of()).entrySet()) {
                String name = entry.getKey();
                // Skips deleted and reserved names and shader packs the game already has, so the
                // game's pack stays while missing packs are restored from the store.
                if (deleted.containsKey(name) || reserved.containsKey(name) || name.startsWith("shaderpacks/") && Files.exists(safe(game, name))) continue;
                copy(root.resolve("files"), game, name);
            }
            write(metadata.resolve(BASELINE), properties(scan(game, reserved.stringPropertyNames())));
            // Each prepared session starts with no pending conflicts.
            write(metadata.resolve(PENDING), new Properties());
            write(root.resolve(DELETED), deleted);
        });
    }

    /**
     * A session counts as prepared while it has a baseline file and has not been marked finalized.
     */
    public boolean prepared(Path metadata) { return !Files.exists(metadata.resolve("client-settings-finalized"), LinkOption.NOFOLLOW_LINKS) && Files.isRegularFile(metadata.resolve(BASELINE), LinkOption.NOFOLLOW_LINKS); }
    public void finalizeSession(Path metadata) throws IOException { Files.writeString(metadata.resolve("client-settings-finalized"), "Saved before temporary profile cleanup"); }

    /**
     * Three digests per name drive each decision: before from the session baseline, after from the
     * game now, stored from the shared store, each MISSING when absent. Example: before A, after
     * B, stored A means only this session changed the file, so B goes to the store; stored C means
     * another session changed it too.
     */
    private void saveLocked(Path game, Path metadata, boolean activeSwitch) throws IOException {
        Path baselineFile = metadata.resolve(BASELINE);
        // Without a baseline, baseline reads as empty and every current file looks new.
        boolean firstImport = !Files.exists(baselineFile, LinkOption.NOFOLLOW_LINKS);
        Properties baseline = read(baselineFile);
        Set<String> reserved = read(metadata.resolve(RESERVED)).stringPropertyNames();
        Map<String, String> current = scan(game, reserved), shared = scan(root.resolve("files"), Set.of());
        Properties deleted = read(root.resolve(DELETED));
        Path pendingFile = metadata.resolve(PENDING);
        Properties pending = read(pendingFile);
        String session = metadata.getFileName().toString();
        // Defaults to the current scan; entries are reverted below for changes that could not be
        // written.
        Properties nextBaseline = properties(current);
        Set<String> names = new TreeSet<>(current.keySet());
        names.addAll(baseline.stringPropertyNames());
        names.addAll(pending.stringPropertyNames());
        for (String name : names) {
            // Reserved names never reach the store, and since scan excluded them they are absent
            // from the next baseline.
            if (reserved.contains(name)) { pending.remove(name); continue; }
            String before = baseline.getProperty(name, MISSING), after = current.getOrDefault(name, MISSING), stored = shared.getOrDefault(name, MISSING);
            // True while the game still holds an edit that an earlier save left pending, so it is
            // tried again.
            boolean unresolvedEdit = after.equals(pending.getProperty(name));
            if (before.equals(after) && !unresolvedEdit) {
                pending.remove(name);
                // Unchanged files missing from the store are backfilled unless they were
                // deliberately deleted.
                if (!after.equals(MISSING) && stored.equals(MISSING) && !deleted.containsKey(name)) copy(game, root.resolve("files"), name);
                continue;
            }
            // A change may reach the shared store when the stored value is still the baseline or already
            // the new value, on a first import into an empty slot, or on an active switch.
            boolean mayWrite = (!firstImport || !deleted.containsKey(name))
                    && (stored.equals(before) || stored.equals(after)
                    || firstImport && stored.equals(MISSING) || activeSwitch && !firstImport);
            if (mayWrite) {
                // On a switch, keep an unrelated stored value before it is overwritten.
                if (activeSwitch && !stored.equals(MISSING) && !stored.equals(after) && !stored.equals(before)) copy(root.resolve("files"), root.resolve("conflicts/switch-replaced").resolve(stored), name);
                // A file gone from the game becomes a deletion: its baseline digest is recorded
                // and the deleted record is saved before the stored copy is removed.
                if (after.equals(MISSING)) {
                    deleted.setProperty(name, before);
                    write(root.resolve(DELETED), deleted);
                    Files.deleteIfExists(safe(root.resolve("files"), name));
                } else {
                    // Copying is skipped when the store already holds identical content.
                    if (!stored.equals(after)) copy(game, root.resolve("files"), name);
                    deleted.remove(name);
                }
                pending.remove(name);
            } else {
                // A conflicting edit is kept in the conflict history and for this session, and left pending.
                if (!firstImport && !after.equals(MISSING)) {
                    // Conflicting content is filed under its own digest in history and under the
                    // session directory name, so separate edits don't overwrite each other. On a
                    // first import nothing is archived and the current digest simply becomes the
                    // baseline.
                    copy(game, root.resolve("conflicts/history").resolve(after), name);
                    copy(game, root.resolve("conflicts").resolve(session), name);
                    pending.setProperty(name, after);
                }
            }
            // Restoring before and setting pending to after makes the next save see the same
            // difference again with unresolvedEdit true; a pending deletion is stored as MISSING.
            if (!mayWrite && !firstImport) {
                // Keep the previous baseline so the unsaved change is compared against it next time.
                if (before.equals(MISSING)) nextBaseline.remove(name); else nextBaseline.setProperty(name, before);
                pending.setProperty(name, after);
            }
        }
        write(root.resolve(DELETED), deleted);
        write(pendingFile, pending);
        // The baseline is written last, so if an earlier step throws, the old baseline stays and
        // the next save revisits the same changes.
        write(baselineFile, nextBaseline);
    }

    private interface IOAction { void run() throws IOException; }
    /**
     * The instance monitor serializes callers on this object and the exclusive FileLock on
     * settings.lock serializes processes; the lock is released when the channel closes after the
     * action.
     */
    private void locked(IOAction action) throws IOException {
        Files.createDirectories(root);
        // Checked after createDirectories so a link at root is refused before the lock file is
        // opened through it.
        if (Files.isSymbolicLink(root)) throw new IOException("Client settings storage cannot be a link");
        try (FileChannel channel = FileChannel.open(root.resolve("settings.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS); FileLock lock = channel.lock()) { action.run(); }
    }

    /**
     * Keys are slash-separated paths relative to the game directory and values are hex digests;
     * the TreeMap keeps them sorted, and a missing folder adds nothing.
     */
    private static Map<String, String> scan(Path game, Set<String> reserved) throws IOException {
        // Hashes every config and shaderpack file plus options.txt, skipping reserved files and the
        // manager's own config directory.
        Map<String, String> result = new TreeMap<>();
        for (String directory : List.of("config", "shaderpacks")) {
            Path folder = safe(game, directory);
            // Files.walk does not follow links by default, and the filter drops every entry that
            // is not a regular file.
            if (Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) try (Stream<Path> walk = Files.walk(folder)) {
                for (Path file : walk.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).toList()) {
                    String relative = game.relativize(file).toString().replace('\\', '/');
                    if (reserved.contains(relative) || relative.startsWith("config/melvador-managed/")) continue;
                    // Called only for its checks: it throws if the file or a folder above it is a
                    // link or resolves outside the game directory.
                    safe(game, relative);
                    result.put(relative, digest(file));
                }
            }
        }
        Path options = safe(game, "options.txt");
        if (Files.isRegularFile(options, LinkOption.NOFOLLOW_LINKS)) result.put("options.txt", digest(options));
        return result;
    }

    /**
     * Streams the file in 64 KiB blocks into SHA-256 and returns 64 lowercase hex characters; a
     * runtime without SHA-256 gives IllegalStateException.
     */
    private static String digest(Path file) throws IOException { try { MessageDigest digest = MessageDigest.getInstance("SHA-256"); try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) { byte[] buffer = new byte[65536]; int n; while ((n = input.read(buffer)) >= 0) digest.update(buffer, 0, n); } return HexFormat.of().formatHex(digest.digest()); } catch (NoSuchAlgorithmException ex) { throw new IllegalStateException(ex); } }

    /**
     * Copies into a temp file made in the destination folder, so the final move stays on one file
     * system and can be atomic; the finally removes the temp file only when the move did not take
     * it.
     */
    private static void copy(Path from, Path to, String name) throws IOException {
        Path source = safe(from, name), destination = safe(to, name);
        Files.createDirectories(destination.getParent());
        Path temporary = Files.createTempFile(destination.getParent(), ".settings-", ".tmp");
        try { Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING); replace(temporary, destination); }
        finally { Files.deleteIfExists(temporary); }
    }

    /**
     * Resolves relative under base and refuses anything that escapes or names base itself: with
     * base /g, "../x" gives /x and "." gives /g, and both are rejected.
     */
    private static Path safe(Path base, String relative) throws IOException {
        Path normalized = base.toAbsolutePath().normalize(), target = normalized.resolve(relative).normalize();
        if (!target.startsWith(normalized) || target.equals(normalized)) throw new IOException("Unsafe settings path");
        // Reject a link at the base, any path element below it, or the final leaf before ordinary I/O can traverse it.
        Path ancestor = normalized;
        while (ancestor != null && !Files.exists(ancestor, LinkOption.NOFOLLOW_LINKS)) ancestor = ancestor.getParent();
        // The real path of the nearest existing ancestor plus the not-yet-created remainder, so
        // the comparison works when base or its parents are links or don't exist yet.
        Path realBase = ancestor == null ? normalized : ancestor.toRealPath().resolve(ancestor.relativize(normalized));
        // Walks from the target up to base, base included.
        for (Path p = target; p != null && p.startsWith(normalized); p = p.getParent()) {
            if (Files.isSymbolicLink(p)) throw new IOException("Settings links are not followed");
            if (Files.exists(p, LinkOption.NOFOLLOW_LINKS) && !p.toRealPath().startsWith(realBase)) throw new IOException("Settings path points outside its root");
        }
        return target;
    }
    private static Properties properties(Map<String, String> map) { Properties properties = new Properties(); properties.putAll(map); return properties; }
    /**
     * A missing file reads as empty properties; a directory or link in its place is an error.
     */
    private static Properties read(Path file) throws IOException { Properties properties = new Properties(); if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) { if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Invalid settings metadata"); try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) { properties.load(input); } } return properties; }
    /**
     * Stores into a temp file beside the target and replaces the target only once the full
     * contents are written.
     */
    private static void write(Path file, Properties properties) throws IOException { Files.createDirectories(file.getParent()); Path temporary = Files.createTempFile(file.getParent(), ".settings-", ".tmp"); try { try (OutputStream output = Files.newOutputStream(temporary)) { properties.store(output, "Local client settings state"); } replace(temporary, file); } finally { Files.deleteIfExists(temporary); } }
    /**
     * Falls back to a plain replacing move where the file system cannot move atomically.
     */
    private static void replace(Path from, Path to) throws IOException { try { Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException rejected) { Files.move(from, to, StandardCopyOption.REPLACE_EXISTING); } }
}
