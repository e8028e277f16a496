/*
 * Runs as a separate program that waits for a given process to exit and then deletes the managed
 * contents of one profile under <managerRoot>/profiles/<id>. It validates the paths, waits up to
 * two minutes, removes the parent's lock file, and defers if another live process still holds a
 * lock. It then retries for up to 60 seconds: if ProfileClientSettings reports the profile as
 * prepared, its settings are saved and the session finalised, after which cleanup deletes the game
 * content folders and the staging and previous directories.
 */
package com.melvador.v262.profile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

/** Removes managed profile contents once the launching game process has exited. */
public final class ProfileCleanupMain {
    private ProfileCleanupMain() {
    }

    public static void main(String[] args) throws Exception {
        // Arguments are the parent PID, the manager root and the profile id, in that order; a
        // non-numeric PID fails in parseLong.
        if (args.length != 3) {
            throw new IllegalArgumentException("Expected parent PID, manager root, and profile");
        }
        long parent = Long.parseLong(args[0]);
        Path managerRoot = Path.of(args[1]).toAbsolutePath().normalize();
        String id = ProfileManifest.requireIdentifier(args[2], "profile id");
        Path profilesRoot = managerRoot.resolve("profiles").toAbsolutePath().normalize();
        Path root = profilesRoot.resolve(id).toAbsolutePath().normalize();
        // Rejects ids that resolve to profilesRoot itself or outside it; the real-path check
        // catches a profile directory that is a link to somewhere else.
        if (!root.startsWith(profilesRoot) || root.equals(profilesRoot)) {
            throw new IOException("Refusing an unmanaged cleanup path");
        }
        if (Files.exists(root) && !root.toRealPath().startsWith(profilesRoot.toRealPath())) {
            throw new IOException("Cleanup profile points outside managed storage");
        }

        waitForExit(parent, Duration.ofMinutes(2));
        // ProcessHandle.of is empty for an unknown PID, which counts as exited.
        if (ProcessHandle.of(parent).map(ProcessHandle::isAlive).orElse(false)) {
            System.out.println("Parent is still running; cleanup deferred");
            return;
        }

        // The parent has exited; clear only its exact lock, then refuse if another
        // live process still owns the profile.
        Files.deleteIfExists(root.resolve("running-" + parent + ".lock"));
        if (hasAnotherLiveProcess(root)) {
            System.out.println("Profile is still active in another Minecraft process; cleanup deferred");
            return;
        }

        IOException lastFailure = null;
        // After each failure the loop sleeps 500 ms and retries until 60 seconds have passed, then
        // rethrows the latest IOException. Settings are saved before cleanup deletes the folders
        // they come from.
        long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (true) {
            try {
                ProfileClientSettings settings = new ProfileClientSettings(managerRoot);
                if (settings.prepared(root)) {
                    settings.save(root.resolve("game"), root);
                    settings.finalizeSession(root);
                }
                cleanup(root);
                System.out.println("Managed profile cleanup completed: " + id);
                return;
            } catch (IOException exception) {
                lastFailure = exception;
                Thread.sleep(500);
                if (System.nanoTime() >= deadline) {
                    throw lastFailure != null ? lastFailure
                            : new IOException("Managed profile cleanup timed out");
                }
            }
        }
    }

    /**
     * Polls every 250 ms and returns at the deadline even if the process is still alive, leaving
     * that decision to the caller.
     */
    private static void waitForExit(long pid, Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)
                && System.nanoTime() < deadline) {
            Thread.sleep(250);
        }
    }

    /**
     * The glob guarantees the running- prefix and .lock suffix, so the substring is the PID text.
     * Locks of dead processes and names that are not numbers, such as running-abc.lock, are
     * deleted during the scan.
     */
    private static boolean hasAnotherLiveProcess(Path root) throws IOException {
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        try (DirectoryStream<Path> locks = Files.newDirectoryStream(root, "running-*.lock")) {
            for (Path lock : locks) {
                String file = lock.getFileName().toString();
                String digits = file.substring("running-".length(),
                        file.length() - ".lock".length());
                try {
                    long owner = Long.parseLong(digits);
                    if (ProcessHandle.of(owner).map(ProcessHandle::isAlive).orElse(false)) {
                        return true;
                    }
                    Files.deleteIfExists(lock);
                } catch (NumberFormatException ignored) {
                    Files.deleteIfExists(lock);
                }
            }
        }
        return false;
    }

    /**
     * Deletes game/<name> for each of ProfileManifest.ALLOWED_ROOTS and game/.fabric, and leaves
     * other files under game in place.
     */
    private static void cleanup(Path root) throws IOException {
        Path game = root.resolve("game");
        for (String directory : ProfileManifest.ALLOWED_ROOTS) {
            deleteTree(root, game.resolve(directory));
        }
        deleteTree(root, game.resolve(".fabric"));

        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(root)) {
            for (Path entry : entries) {
                String name = entry.getFileName().toString();
                if (name.startsWith("staging-") || name.startsWith("previous-")) {
                    deleteTree(root, entry);
                }
            }
        }
    }

    /**
     * The target must lie strictly under root, and its existing parent must resolve under root's
     * real path. Files.walk does not follow links, so a link is deleted itself; reverse ordering
     * puts a/b before a, so children are removed before their directories.
     */
    private static void deleteTree(Path root, Path target) throws IOException {
        Path normalized = target.toAbsolutePath().normalize();
        if (!normalized.startsWith(root) || normalized.equals(root)) {
            throw new IOException("Refusing an unsafe cleanup target");
        }
        if (Files.exists(normalized.getParent())
                && !normalized.getParent().toRealPath().startsWith(root.toRealPath())) {
            throw new IOException("Cleanup parent points outside the managed profile");
        }
        if (Files.notExists(normalized, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(normalized)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }
}
