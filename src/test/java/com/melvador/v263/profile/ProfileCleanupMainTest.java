/*
 * Tests ProfileCleanupMain by launching it in a child JVM with the test's own java binary and
 * classpath. It passes a parent PID, a root folder and a profile id, then checks the exit code and
 * the remaining file tree. endedProcess supplies the PID of a process that has already exited, so
 * the cleanup sees its parent as gone. One test checks which folders under a profile are removed
 * and which are kept. The other checks that ids resolving outside the profiles folder are refused
 * and leave nothing deleted.
 */
package com.melvador.v263.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileCleanupMainTest {
    @TempDir Path root;

    /**
     * Runs the cleanup program as the game starts it: its own JVM, with the parent's PID. Its output is
     * passed on through System.out (the test JVM's own stream carries the test runner's messages).
     */
    static int cleanup(String... arguments) throws Exception {
        // Reusing java.home and java.class.path lets the child JVM load ProfileCleanupMain exactly
        // as compiled for the tests.
        var command = new java.util.ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ProfileCleanupMain.class.getName()));
        command.addAll(List.of(arguments));
        // With stderr merged, one read drains all output. Reading it before waitFor keeps the
        // child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        System.out.print(new String(process.getInputStream().readAllBytes()));
        return process.waitFor();
    }

    /**
     * Starts "java -version", drains its output and waits, so the returned PID belongs to a
     * process that has already ended.
     */
    static long endedProcess() throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-version").redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        process.waitFor();
        return process.pid();
    }

    @Test
    void removesManagedFoldersOfAnEndedParentAndKeepsTheRest() throws Exception {
        long parent = endedProcess();
        Path profile = root.resolve("profiles/survival");
        // "keep" and game/options.txt act as user data that cleanup must leave alone, while the
        // rest are managed folders.
        for (String folder : List.of("game/mods", "game/config/x", "game/.fabric/cache", "staging-1", "previous-2", "keep"))
            Files.createDirectories(profile.resolve(folder));
        Files.writeString(profile.resolve("game/mods/a.jar"), "a");
        Files.writeString(profile.resolve("game/options.txt"), "kept");
        // The lock file's name carries the parent PID, which tells cleanup whose run the profile
        // belonged to.
        Files.writeString(profile.resolve("running-" + parent + ".lock"), "");

        assertEquals(0, cleanup(Long.toString(parent), root.toString(), "survival"));

        // game/config goes as a whole even though only game/config/x was created, and so do
        // staging-1, previous-2 and the parent's lock file.
        for (String gone : List.of("game/mods", "game/config", "game/.fabric", "staging-1", "previous-2",
                "running-" + parent + ".lock"))
            assertFalse(Files.exists(profile.resolve(gone)), gone);
        assertTrue(Files.exists(profile.resolve("game/options.txt")));
        assertTrue(Files.isDirectory(profile.resolve("keep")));
    }

    @Test
    void refusesAProfileIdThatLeavesTheProfilesFolder() throws Exception {
        Files.createDirectories(root.resolve("profiles"));
        Files.createDirectories(root.resolve("staging-x"));
        // With ".." the profile resolves to root itself, where staging-x would match the staging
        // pattern; "../x" also leaves profiles. Both must fail, and staging-x must survive.
        assertNotEquals(0, cleanup(Long.toString(endedProcess()), root.toString(), ".."));
        assertNotEquals(0, cleanup(Long.toString(endedProcess()), root.toString(), "../x"));
        assertTrue(Files.isDirectory(root.resolve("staging-x")));
    }
}
