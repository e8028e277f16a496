/*
 * Runs a full switch from a client with other mods into the server's managed profile main, through
 * the server and client programs and their consoles. The catalog offers a random 3 MiB jar, a
 * small jar and a config file; the client game folder holds the small jar unchanged plus a mod the
 * profile lacks, so the consent screen shows additions, a removal and an unchanged file. One test
 * accepts and follows the download, the install, the relaunched client taking over the window and
 * connection, and the cleanup. The other declines once, then lets a file change during the
 * download and declines the block that follows.
 */
package com.melvador.v263.profile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvador.v263.ConsoleProgram;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A client switching into a server's managed profile: the server and client programs as the
 * README starts them, the client driven through its console, the relaunched client sharing it.
 */
class ProfileSwitchTest {
    /**
     * Click commands for the client console; each accepting path sends ACKNOWLEDGE before ACCEPT.
     */
    private static final String ACKNOWLEDGE = "click 300 203";
    private static final String ACCEPT = "click 100 222";
    private static final String DECLINE = "click 300 222";
    /** Shown once this client's checks and its comparison with the loaded jars are done. */
    private static final String CHECKED = "\"itemlist - \\[UNVERIFIED\\]\"";
    @TempDir Path folder;
    /**
     * The profile's mods folder, which the second test rewrites while a download runs.
     */
    private Path files;
    private Path game;
    private int port;

    @BeforeEach
    void catalog() throws Exception {
        Path managed = Files.createDirectories(folder.resolve("server/config/melvador-managed"));
        Files.writeString(managed.resolve("profiles.properties"), "bootstrap-server-name=survival\n");
        Files.writeString(managed.resolve("servers.properties"), "survival.profile=main\n");
        // files is profiles/main/files/mods, so getParent().resolveSibling puts profile.properties
        // in profiles/main, and resolveSibling("config") makes the profile's config folder.
        files = Files.createDirectories(managed.resolve("profiles/main/files/mods"));
        Files.writeString(files.getParent().resolveSibling("profile.properties"), "name=Main\nversion=3\n");
        Files.writeString(Files.createDirectories(files.resolveSibling("config")).resolve("fastlight.json"), "{}");
        // 3 << 20 is 3,145,728 bytes, and the fixed seed gives the jar the same bytes in every
        // run.
        byte[] large = new byte[3 << 20];
        new Random(1).nextBytes(large);
        Files.write(files.resolve("fastlight.jar"), large);
        Files.writeString(files.resolve("itemlist.jar"), "itemlist 3.0");
        game = Files.createDirectories(folder.resolve("client/mods")).getParent();
        // The game folder keeps an identical itemlist.jar and adds oldmod.jar, which the profile
        // lacks.
        Files.copy(files.resolve("itemlist.jar"), game.resolve("mods/itemlist.jar"));
        Files.writeString(game.resolve("mods/oldmod.jar"), "oldmod 1.0");
        port = ConsoleProgram.freePort();
    }

    @Test
    void acceptedProfileIsInstalledAndTheRelaunchedClientTakesOverHiddenThenCleansUp() throws Exception {
        try (ConsoleProgram server = ConsoleProgram.server(folder.resolve("server"), port)) {
            server.await("Listening for clients");
            try (ConsoleProgram client = ConsoleProgram.client(game, "Alice", port)) {
                List<String> consent = client.awaitScreen(CHECKED);
                // The screen groups the files: fastlight as added, oldmod to be removed and
                // itemlist unchanged, and assertInOrder checks that they appear in this order.
                assertInOrder(consent, "\"Added on this server\"", "\"fastlight - \\[UNVERIFIED\\]\"",
                        "\"oldmod - \\[REMOVE\\]\"", "\"Unchanged on this server\"", "\"itemlist - \\[UNVERIFIED\\]\"");
                client.send("status");
                // The window line is kept so the relaunched client can later be checked to report
                // the same window.
                String window = client.await("^= window shown .*").group();
                client.send(ACKNOWLEDGE, ACCEPT);
                // The byte count is the three files summed: 3,145,728 for fastlight.jar, 12 for
                // "itemlist 3.0" and 2 for "{}", giving 3,145,742.
                client.await("Downloading managed profile main: 3 files, 3145742 bytes");
                long pid = Long.parseLong(client.await("Started managed profile main as process (\\d+)").group(1));

                // The profile is installed inside the client's own config/melvador-managed folder,
                // with its game folder beneath it.
                Path root = game.resolve("config/melvador-managed/profiles/main");
                assertArrayEquals(Files.readAllBytes(files.resolve("fastlight.jar")),
                        Files.readAllBytes(root.resolve("game/mods/fastlight.jar")));
                assertEquals("{}", Files.readString(root.resolve("game/config/fastlight.json")));
                // oldmod.jar is not carried into the profile's game folder, and some folder under
                // the profile root holds a mods.replaced marker.
                assertFalse(Files.exists(root.resolve("game/mods/oldmod.jar")));
                try (Stream<Path> children = Files.list(root)) {
                    assertTrue(children.anyMatch(path -> Files.exists(path.resolve("mods.replaced"))));
                }
                // The new process's arguments as the operating system reports them: the profile,
                // hidden-handoff and target-server flags, the profile's mods folder and the client
                // main class.
                List<String> command = List.of(ProcessHandle.of(pid).orElseThrow().info().arguments().orElseThrow());
                assertTrue(command.containsAll(List.of("-Dserverenhancements.profile=main",
                        "-Dserverenhancements.handoff.hidden=true", "-Dserverenhancements.targetServer=survival",
                        "-Dfabric.modsFolder=" + root.resolve("game/mods"),
                        "net.fabricmc.loader.impl.launch.knot.KnotClient", "--username", "Alice")), command.toString());
                // gameDir and the quick-play address must be the last four arguments, in this
                // order.
                assertEquals(List.of("--gameDir", root.resolve("game").toString(), "--quickPlayMultiplayer",
                        "127.0.0.1:" + port), command.subList(command.size() - 4, command.size()));

                // Every handoff step is reported done, with two frames prepared and two shown.
                client.await("Managed profile handoff complete: backendConfirmed=true, prepared=true, preparedFrames=2,"
                        + " revealed=true, visibleFrames=2, completed=true");
                // The first client must exit within ten seconds of handing over.
                assertTrue(client.process().waitFor(10, TimeUnit.SECONDS), "the first client did not end");
                server.await("Alice lost connection: Switching to survival");
                server.await("Alice is logging in from a client");
                client.awaitInWorld("Alice");
                client.await("^= screen none");
                // The relaunched client reports the same window line as the first one did, so the
                // handoff kept it.
                assertEquals(window, client.await("^= window .*").group());
                // While the relaunched client runs, exactly one running- entry sits under the
                // profile root.
                try (Stream<Path> locks = Files.list(root)) {
                    assertEquals(1, locks.filter(path -> path.getFileName().toString().startsWith("running-")).count());
                }
                // Quitting the relaunched client must leave no running, staging or previous
                // entries and must remove the installed mods folder.
                client.send("quit");
                client.await("Managed profile cleanup completed: main");
                try (Stream<Path> left = Files.list(root)) {
                    assertTrue(left.noneMatch(path -> path.getFileName().toString().matches(
                            "running-.*|staging-.*|previous-.*")));
                }
                assertFalse(Files.exists(root.resolve("game/mods")));
            }
        }
    }

    @Test
    void declinedOrAlteredProfileEndsTheJoinWithTheServersMessage() throws Exception {
        try (ConsoleProgram server = ConsoleProgram.server(folder.resolve("server"), port)) {
            server.await("Listening for clients");
            try (ConsoleProgram client = ConsoleProgram.client(game, "Alice", port)) {
                client.awaitScreen(CHECKED);
                // DECLINE ends the join: the client shows the server's message, and the server
                // logs the same text as an IOException.
                client.send(DECLINE);
                client.awaitScreen("\"Managed profile: The managed profile was declined or could\"");
            }
            server.await("IOException: The managed profile was declined or could not be prepared");

            try (ConsoleProgram client = ConsoleProgram.client(game, "Bob", port)) {
                client.awaitScreen(CHECKED);
                client.send(ACKNOWLEDGE, ACCEPT);
                client.await("Downloading managed profile main");
                // Served after the large jar, with other bytes than the offer announced.
                Files.writeString(files.resolve("itemlist.jar"), "itemlist 3.1");
                // The review screen marks the file MISMATCH, then shows the switch as blocked and
                // a warning, in that order.
                List<String> review = client.awaitScreen("\"itemlist - \\[MISMATCH\\]\"");
                assertInOrder(review, "\"Switch blocked — a file or published identity does not match\"",
                        "#FF919F9F .*\"Blocked\"", "\"Verification warning - review before continuing\"");
                client.send(DECLINE);
                client.awaitScreen("\"Managed profile: The managed profile was declined or could\"");
            }
            server.await("IOException: The managed profile was declined or could not be prepared");
            // After both refusals nothing has been installed into the profile's game folder.
            assertFalse(Files.exists(game.resolve("config/melvador-managed/profiles/main/game")));
        }
    }

    private static void assertInOrder(List<String> lines, String... patterns) {
        int at = 0;
        for (String pattern : patterns) {
            Pattern compiled = Pattern.compile(pattern);
            while (at < lines.size() && !compiled.matcher(lines.get(at)).find()) at++;
            assertTrue(at < lines.size(), pattern + " in order in\n" + String.join("\n", lines));
            // Stepping past the match stops one line from satisfying two patterns.
            at++;
        }
    }
}
