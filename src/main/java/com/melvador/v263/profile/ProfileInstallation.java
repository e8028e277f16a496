/*
 * Replaces the managed roots of a profile's game directory with staged copies, then passes the
 * manifest's file paths to the client settings. For each root, an existing directory is moved into
 * backup and a marker file is written there. The staged root is then moved in, or an empty
 * directory is created when nothing was staged. Every path is checked with requireChild before
 * use, so staging, backup and game stay strictly under the profile root with no symbolic link on
 * their way.
 */
package com.melvador.v263.profile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Moves the managed root directories from staging into the profile's game directory,
 * backing up the previous ones and leaving other data in place.
 */
public final class ProfileInstallation {
    private ProfileInstallation() {}

    public static void install(
            Path profileRoot,
            Path staging,
            Path backup,
            ProfileManifest manifest,
            ProfileClientSettings settings) throws IOException {
        Path root = profileRoot.toAbsolutePath().normalize();
        Path game = root.resolve("game");
        requireChild(root, staging);
        requireChild(root, backup);
        requireChild(root, game);
        Files.createDirectories(game);
        Files.createDirectories(backup);
        // Set.of has an unspecified iteration order, so the roots may be processed in any order.
        for (String name : ProfileManifest.ALLOWED_ROOTS) {
            Path target = game.resolve(name);
            Path source = staging.resolve(name);
            requireChild(root, target);
            requireChild(root, source);
            requireChild(root, backup.resolve(name));
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                // REPLACE_EXISTING lets a backup left by an earlier install be overwritten; a
                // non-empty directory already at the backup path still makes the move fail.
                Files.move(target, backup.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            }
            // The marker is written even when there was no previous root to back up.
            Files.writeString(backup.resolve(name + ".replaced"), "managed root prepared");
            if (Files.exists(source, LinkOption.NOFOLLOW_LINKS)) {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.createDirectories(target);
            }
        }
        // Runs only after all roots are swapped. An exception earlier leaves the roots already
        // moved where they are.
        settings.prepare(game, root, manifest.files().stream().map(ProfileFile::path).toList());
    }

    /**
     * Normalizes the child and rejects the root itself or anything outside it. It then walks from
     * the child up to root, refusing any symbolic link and any existing entry whose real path
     * leaves root's real path. Components that do not exist yet skip the real-path check, so paths
     * still to be created pass.
     */
    private static void requireChild(Path root, Path child) throws IOException {
        Path normalized = child.toAbsolutePath().normalize();
        if (!normalized.startsWith(root) || normalized.equals(root)) {
            throw new IOException("Unsafe installation path");
        }
        for (Path current = normalized; current != null && current.startsWith(root); current = current.getParent()) {
            if (Files.isSymbolicLink(current)) {
                throw new IOException("Installation links are not allowed");
            }
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
                    && !current.toRealPath().startsWith(root.toRealPath())) {
                throw new IOException("Installation path escaped its root");
            }
        }
    }
}
