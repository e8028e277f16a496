package com.melvador.v262.profile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Applies a staged profile into the manager root, backing up the replaced roots.
 */
public final class ProfileInstallation{private ProfileInstallation(){}
    /**
     * Swaps a staging tree into the profile's game directory.
     * <p>
     * Only the managed roots move and all paths are required to remain in
     * the installation root. Client settings are prepared after the files
     * are in place.
     */
    public static void install(Path profileRoot, Path staging, Path backup, ProfileManifest manifest,
                               ProfileClientSettings settings) throws IOException {
        Path root = profileRoot.toAbsolutePath().normalize();
        Path game = root.resolve("game");
        // All three locations are checked before any directory is created.
        requireChild(root, staging); requireChild(root, backup); requireChild(root, game);
        Files.createDirectories(game); Files.createDirectories(backup);
        for (String name : ProfileManifest.ALLOWED_ROOTS) {
            Path target = game.resolve(name), source = staging.resolve(name);
            requireChild(root, target); requireChild(root, source); requireChild(root, backup.resolve(name));
            // An existing managed root replaces any earlier backup of the same name.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) Files.move(target, backup.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            // The marker is written for every managed root, even when nothing was moved.
            Files.writeString(backup.resolve(name + ".replaced"), "managed root prepared");
            // A root absent from staging becomes an empty directory, so the old contents do not
            // remain live.
            if (Files.exists(source, LinkOption.NOFOLLOW_LINKS)) Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            else Files.createDirectories(target);
        }
        // Settings are prepared only after every root is in place.
        settings.prepare(game, root, manifest.files().stream().map(ProfileFile::path).toList());
    }

    /**
     * Rejects links or any resolved ancestor outside the installation root.
     */
    private static void requireChild(Path root, Path child) throws IOException {
        Path normalized = child.toAbsolutePath().normalize();
        // The root itself is rejected; only strict descendants pass.
        if (!normalized.startsWith(root) || normalized.equals(root))
            throw new IOException("Unsafe installation path");
        // Each ancestor up to the root is checked. Existing ones must also resolve inside the
        // root's real path.
        for (Path current = normalized; current != null && current.startsWith(root);
                current = current.getParent()) {
            if (Files.isSymbolicLink(current)) throw new IOException("Installation links are not allowed");
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
                    && !current.toRealPath().startsWith(root.toRealPath()))
                throw new IOException("Installation path escaped its root");
        }
    }
}
