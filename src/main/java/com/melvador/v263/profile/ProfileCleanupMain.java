/*
 * Runs as a command-line program given a parent process ID, a manager root and a profile ID. It
 * checks that the profile directory sits under the manager's profiles folder, waits up to two
 * minutes for the parent to exit, then removes the parent's running lock. If no other live process
 * holds a lock, it saves and finalizes prepared client settings and deletes the managed game
 * folders plus staging and previous directories. A failing IOException in that step is retried
 * every 500 ms for about 60 seconds before the last failure is rethrown.
 */
package com.melvador.v263.profile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

/** Separate process that finalizes and cleans a managed profile after the parent process exits. */
public final class ProfileCleanupMain {
    private ProfileCleanupMain() {}

    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 3) throw new IllegalArgumentException("Expected parent PID, manager root, and profile");
        long parentProcess = Long.parseLong(arguments[0]);
        Path managerRoot = Path.of(arguments[1]).toAbsolutePath().normalize();
        String profile = ProfileManifest.requireIdentifier(arguments[2], "profile id");
        Path profilesRoot = managerRoot.resolve("profiles").toAbsolutePath().normalize();
        Path profileRoot = profilesRoot.resolve(profile).toAbsolutePath().normalize();
        // The lexical check runs first; once the directory exists, the real-path check below stops
        // a symbolic link from redirecting cleanup.
        if (!profileRoot.startsWith(profilesRoot) || profileRoot.equals(profilesRoot))
            throw new IOException("Refusing an unmanaged cleanup path");
        if (Files.exists(profileRoot) && !profileRoot.toRealPath().startsWith(profilesRoot.toRealPath()))
            throw new IOException("Cleanup profile points outside managed storage");
        waitForExit(parentProcess, Duration.ofMinutes(2));
        // A parent still alive after the timeout may hold the files, so the program exits without
        // touching anything.
        if (ProcessHandle.of(parentProcess).map(ProcessHandle::isAlive).orElse(false)) {
            System.out.println("Parent is still running; cleanup deferred");
            return;
        }
        // The dead parent's own lock is removed first so the scan below does not count it.
        Files.deleteIfExists(profileRoot.resolve("running-" + parentProcess + ".lock"));
        if (hasAnotherLiveProcess(profileRoot)) {
            System.out.println("Profile is still active in another Minecraft process; cleanup deferred");
            return;
        }
        IOException lastFailure = null;
        // Example: a file still held open makes a delete fail, the loop sleeps 500 ms and retries,
        // and after 60 s the last exception propagates.
        long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (true) {
            try {
                ProfileClientSettings settings = new ProfileClientSettings(managerRoot);
                // Settings are saved and finalized before cleanup deletes the game directory
                // passed to save.
                if (settings.prepared(profileRoot)) {
                    settings.save(profileRoot.resolve("game"), profileRoot);
                    settings.finalizeSession(profileRoot);
                }
                cleanup(profileRoot);
                System.out.println("Managed profile cleanup completed: " + profile);
                return;
            } catch (IOException exception) {
                lastFailure = exception;
                Thread.sleep(500L);
                if (System.nanoTime() >= deadline) throw lastFailure == null
                        ? new IOException("Managed profile cleanup timed out") : lastFailure;
            }
        }
    }

    /**
     * Polls every 250 ms, returns at once when the process is gone or unknown, and stops quietly
     * at the deadline, so the caller must recheck.
     */
    private static void waitForExit(long processId, Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (ProcessHandle.of(processId).map(ProcessHandle::isAlive).orElse(false) && System.nanoTime() < deadline)
            Thread.sleep(250L);
    }

    /**
     * Any running-<pid>.lock whose process is alive defers cleanup. Locks for dead processes or
     * with non-numeric names are deleted during the scan; for example, running-1234.lock is
     * removed once process 1234 is gone.
     */
    private static boolean hasAnotherLiveProcess(Path profileRoot) throws IOException {
        if (!Files.isDirectory(profileRoot, LinkOption.NOFOLLOW_LINKS)) return false;
        try (var locks = Files.newDirectoryStream(profileRoot, "running-*.lock")) {
            for (Path lock : locks) {
                String name = lock.getFileName().toString();
                String value = name.substring("running-".length(), name.length() - ".lock".length());
                try {
                    long processId = Long.parseLong(value);
                    if (ProcessHandle.of(processId).map(ProcessHandle::isAlive).orElse(false)) return true;
                    Files.deleteIfExists(lock);
                } catch (NumberFormatException ignored) {
                    Files.deleteIfExists(lock);
                }
            }
        }
        return false;
    }

    /**
     * Only the manifest's allowed roots and .fabric under game are removed, plus top-level
     * staging-* and previous-* entries; other profile content stays.
     */
    private static void cleanup(Path profileRoot) throws IOException {
        Path game = profileRoot.resolve("game");
        for (String root : ProfileManifest.ALLOWED_ROOTS) deleteTree(profileRoot, game.resolve(root));
        deleteTree(profileRoot, game.resolve(".fabric"));
        if (!Files.isDirectory(profileRoot, LinkOption.NOFOLLOW_LINKS)) return;
        try (var children = Files.newDirectoryStream(profileRoot)) {
            for (Path child : children) {
                String name = child.getFileName().toString();
                if (name.startsWith("staging-") || name.startsWith("previous-")) deleteTree(profileRoot, child);
            }
        }
    }

    /**
     * Refuses the profile root itself, anything lexically outside it, and a parent whose real path
     * leaves the profile.
     */
    private static void deleteTree(Path profileRoot, Path target) throws IOException {
        Path normalized = target.toAbsolutePath().normalize();
        if (!normalized.startsWith(profileRoot) || normalized.equals(profileRoot))
            throw new IOException("Refusing an unsafe cleanup target");
        if (Files.exists(normalized.getParent())
                && !normalized.getParent().toRealPath().startsWith(profileRoot.toRealPath()))
            throw new IOException("Cleanup parent points outside the managed profile");
        // NOFOLLOW_LINKS means a dangling link still counts as present and is deleted.
        if (Files.notExists(normalized, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> paths = Files.walk(normalized)) {
            // Reverse order puts every child before its parent, for example game/mods/a.jar before
            // game/mods, so each directory is empty when deleted. Files.walk does not follow links
            // by default, so a link is removed rather than its target.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
        }
    }
}
