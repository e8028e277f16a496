/*
 * Drives a real server program and one or more client programs per test through their consoles,
 * using a managed catalog written under a temporary folder: profile main, with one jar and one
 * config file, served to server survival. Each test starts the server, waits until it listens,
 * then starts clients in turn, awaits lines or screens they print and answers screens with click
 * commands. All clients share the server's port and one client game folder, so an answer
 * remembered by one client is seen by the next. Launched processes are checked through the command
 * arguments on their process handles.
 */
package com.melvador.v263.profile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melvador.v263.ConsoleProgram;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.spi.ToolProvider;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The other ways into a managed server: with the files already running, with a remembered answer,
 * with no mods, refused, and through another game version asked for at login.
 */
class ProfileJoinPathsTest {
    /**
     * Click commands sent to the client console; a test sends several in one call, in the order
     * the screen needs, for example REMEMBER and ACKNOWLEDGE before ACCEPT.
     */
    private static final String REMEMBER = "click 100 203";
    private static final String ACKNOWLEDGE = "click 300 203";
    private static final String ACCEPT = "click 100 222";
    private static final String SECOND_BUTTON = "click 300 222";
    /**
     * JUnit makes this folder fresh for each test and removes it afterwards; it holds the server
     * folder, the client game folder and, in one test, a home folder.
     */
    @TempDir Path folder;
    private Path managed;
    private Path game;
    private int port;

    @BeforeEach
    void catalog() throws Exception {
        // The catalog lives in the server folder's config/melvador-managed, where the server
        // started in each test reads it.
        managed = Files.createDirectories(folder.resolve("server/config/melvador-managed"));
        Files.writeString(managed.resolve("profiles.properties"), "bootstrap-server-name=survival\n");
        Files.writeString(managed.resolve("servers.properties"), "survival.profile=main\n");
        // createDirectories makes profiles/main/files/mods and getParent gives the files folder,
        // so resolveSibling below writes profiles/main/profile.properties next to it.
        Path files = Files.createDirectories(managed.resolve("profiles/main/files/mods")).getParent();
        Files.writeString(files.resolveSibling("profile.properties"), "name=Main\nversion=1\n");
        Files.writeString(files.resolve("mods/alpha.jar"), "alpha 1.0");
        Files.writeString(Files.createDirectories(files.resolve("config")).resolve("alpha.json"), "{}");
        game = Files.createDirectories(folder.resolve("client"));
        // A free port is taken per test, so server and clients need no fixed port.
        port = ConsoleProgram.freePort();
    }

    /** The client runs the profile's files already: same jars and config. */
    private void runProfileFiles() throws Exception {
        // Parent folders are made first because Files.copy does not create them, and without
        // options it does not overwrite an existing target.
        for (String file : List.of("mods/alpha.jar", "config/alpha.json")) {
            Files.createDirectories(game.resolve(file).getParent());
            Files.copy(managed.resolve("profiles/main/files").resolve(file), game.resolve(file));
        }
    }

    @Test
    void identicalFilesJoinWithoutRestartAndARememberedAnswerLastsUntilTheProfileChanges() throws Exception {
        runProfileFiles();
        try (ConsoleProgram server = ConsoleProgram.server(folder.resolve("server"), port)) {
            server.await("Listening for clients");
            try (ConsoleProgram client = ConsoleProgram.client(game, "Alice", port)) {
                // The consent screen still appears even though every file matches, and it offers a
                // join without restart.
                List<String> consent = client.awaitScreen("\"alpha - \\[UNVERIFIED\\]\"");
                assertTrue(consent.stream().anyMatch(line -> line.contains("\"Accept and join (no restart)\"")));
                assertTrue(consent.stream().anyMatch(line -> line.contains("\"All files match.")));
                // REMEMBER sets the do-not-show-again choice that the third client looks for, and
                // ACCEPT joins; the server then reuses the running files instead of installing and
                // relaunching.
                client.send(REMEMBER, ACKNOWLEDGE, ACCEPT);
                client.await("Joining with the current files as managed profile main");
                server.await("Reusing identical active files for .* on survival; no install or relaunch");
                client.awaitInWorld("Alice");
                client.await("^= screen none");
                // No managed profile folder appears in the game folder, so nothing was installed
                // for this join.
                assertFalse(Files.exists(game.resolve("config/melvador-managed/profiles/main")));
            }
            // No line answers anything: the answer given before still holds.
            try (ConsoleProgram client = ConsoleProgram.client(game, "Alice", port)) {
                // Awaiting the join line alone passes only if no consent screen stops this client.
                client.await("Joining with the current files as managed profile main");
            }
            // Raising the profile version from 1 to 2 changes its fingerprint, as ProfileRulesTest
            // checks, so the remembered answer stops applying and the consent screen with its
            // remember option comes back.
            Files.writeString(managed.resolve("profiles/main/profile.properties"), "name=Main\nversion=2\n");
            try (ConsoleProgram client = ConsoleProgram.client(game, "Alice", port)) {
                client.awaitScreen("\"\\[ \\] Do not show again unless this profile changes\"");
            }
        }
    }

    @Test
    void zeroProfileRelaunchesWithNoModsWhenSuggested() throws Exception {
        // The SUGGESTED policy, together with a profiles/zero-mod folder that holds only
        // properties and no files, is what makes the client offer to enter with no mods.
        Files.writeString(managed.resolve("servers.properties"), "survival.profile=main\nsurvival.policy=SUGGESTED\n");
        Files.writeString(Files.createDirectories(managed.resolve("profiles/zero-mod")).resolve("profile.properties"),
                "name=No mods\nversion=1\n");
        try (ConsoleProgram server = ConsoleProgram.server(folder.resolve("server"), port)) {
            server.await("Listening for clients");
            try (ConsoleProgram client = ConsoleProgram.client(game, "Alice", port)) {
                client.awaitScreen("\"Enter with no Mods\"");
                // SECOND_BUTTON picks the no-mods choice; the next screen names the server and the
                // zero profile's display name before ACCEPT starts it.
                client.send(SECOND_BUTTON);
                client.awaitScreen("\"Server: survival \\| No mods\"");
                client.send(ACCEPT);
                // The relaunch prints its process id, and the new process's arguments are read
                // from the operating system to check that the zero-profile flag reached the new
                // JVM.
                long pid = Long.parseLong(client.await("Started managed profile zero-mod as process (\\d+)").group(1));
                assertTrue(List.of(ProcessHandle.of(pid).orElseThrow().info().arguments().orElseThrow())
                        .contains("-Dserverenhancements.zeroProfile=true"));
                client.await("Managed profile handoff complete");
                // The cleanup line is awaited only after the client has been closed.
                client.close();
                client.await("Managed profile cleanup completed: zero-mod");
            }
        }
    }

    @Test
    void misconfiguredCatalogRefusesEveryManagedJoin() throws Exception {
        // Points survival at a profile that has no folder, so the server reports its bootstrap as
        // misconfigured and the client sees a refusal screen.
        Files.writeString(managed.resolve("servers.properties"), "survival.profile=missing\n");
        try (ConsoleProgram server = ConsoleProgram.server(folder.resolve("server"), port)) {
            server.await("Managed backend bootstrap is misconfigured; joins will be refused");
            try (ConsoleProgram client = ConsoleProgram.client(game, "Alice", port)) {
                // The pattern ends with a quote, so it matches one whole screen line, which ends
                // after the word must.
                client.awaitScreen("\"Server Enhancements v1.0.2 is required; managed profiles must\"");
            }
        }
    }

    @Test
    void loginAsksForAnApprovedRuntimeOnly() throws Exception {
        // The class-path folder holding fabric.mod.json is packed into one jar and other existing
        // entries are kept as they are, so the approved runtimes can run on this same class path.
        Path mod = folder.resolve("melvador.jar");
        List<String> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path path = Path.of(entry);
            if (Files.exists(path.resolve("fabric.mod.json"))) {
                jar(mod, path);
                classPath.add(mod.toString());
            } else if (Files.exists(path)) {
                classPath.add(entry);
            }
        }
        // This digest is sent with each initial-runtime command, so the offer names exactly the
        // bytes built here.
        String sha256 = sha256(mod);
        Path home = folder.resolve("home");
        // The two approved runtimes differ only in loader version and in the id of their bootstrap
        // API jar: 0.18.4 carries fabric-api and 0.18.5 carries melvador.
        runtime(home, "0.18.4", classPath, "fabric-api");
        runtime(home, "0.18.5", classPath, "melvador");
        try (ConsoleProgram server = ConsoleProgram.server(folder.resolve("server"), port)) {
            server.await("Listening for clients");
            // JVM options for the client: user.home points at the folder that holds the approved
            // runtimes, and the class path uses the built jar in place of the mod's folder.
            List<String> java = List.of("-Duser.home=" + home, "-cp", String.join(File.pathSeparator, classPath));
            // The 0.18.5 runtime is offered first; its bootstrap jar has the id melvador, and Bob
            // is shown the refusal awaited below.
            server.send("initial-runtime 26.2 0.18.5 " + sha256);
            server.await("the next login is offered");
            try (ConsoleProgram client = ConsoleProgram.client(game, "Bob", port, java)) {
                client.awaitScreen("\"A locally approved runtime jar would replace Server Enhancements\"");
            }
            // The 0.18.4 runtime is accepted for offering, and Alice sees the consent screen
            // naming this runtime and the locally approved mod bytes.
            server.send("initial-runtime 26.2 0.18.4 " + sha256);
            server.await("the next login is offered");
            try (ConsoleProgram client = ConsoleProgram.client(game, "Alice", port, java)) {
                List<String> consent = client.awaitScreen("\"melvador - \\[LOCAL APPROVED BYTES\\]\"");
                assertTrue(consent.stream().anyMatch(line -> line.contains(
                        "\"Minecraft 26.2 / Fabric 0.18.4 (locally approved runtime)\"")));
                client.send(ACCEPT);
                long pid = Long.parseLong(client.await("Started Minecraft 26.2 as process (\\d+)").group(1));
                // The login through the started runtime answers the initial-runtime query as not
                // understood, and the server then logs it as logging in.
                server.await("Alice answered login query 0 on melvador:initial_runtime: not understood");
                server.await("Alice is logging in from a client");
                List<String> command = List.of(ProcessHandle.of(pid).orElseThrow().info().arguments().orElseThrow());
                assertTrue(command.containsAll(List.of("--version", "26.2", "--username", "Alice")), command.toString());
                // The quick-play address must be the last two arguments, so the started runtime
                // joins this server directly.
                assertTrue(command.subList(command.size() - 2, command.size())
                        .equals(List.of("--quickPlayMultiplayer", "127.0.0.1:" + port)), command.toString());
                client.close();
                // Waits for the started runtime to end, if it is still alive, before the temporary
                // folder is removed.
                ProcessHandle.of(pid).ifPresent(runtime -> runtime.onExit().join());
            }
        }
    }

    /**
     * Runs the JDK's jar tool in the same JVM: cf creates the named jar, and -C with . adds
     * everything under the classes folder at the jar's root.
     */
    private static void jar(Path jar, Path classes) {
        ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err, "cf", jar.toString(), "-C",
                classes.toString(), ".");
    }

    /** A locally approved runtime folder as LocalRuntimeRegistry reads it, running this class path. */
    private static void runtime(Path home, String loader, List<String> classPath, String apiModId) throws Exception {
        // The folder name joins 26.2 and the loader version with an underscore, for example
        // 26.2_0.18.4.
        Path root = Files.createDirectories(home.resolve(".melvador/trusted-runtimes/26.2_" + loader));
        // Named java.exe but written as a shell script that execs this test's own JVM with all its
        // arguments, so the runtime starts on the running JDK.
        Path java = Files.createDirectories(root.resolve("java/bin")).resolve("java.exe");
        Files.writeString(java, "#!/bin/sh\nexec '" + Path.of(System.getProperty("java.home"), "bin", "java")
                + "' \"$@\"\n");
        assertTrue(java.toFile().setExecutable(true));
        Path libraries = Files.createDirectories(root.resolve("libraries"));
        List<String> listed = new ArrayList<>();
        for (String entry : classPath) {
            // Libraries are named by position (0.jar, 1.jar and so on) and listed relative to the
            // runtime root in class-path order; folders are jarred and files are copied.
            Path library = libraries.resolve(listed.size() + ".jar");
            if (Files.isDirectory(Path.of(entry))) jar(library, Path.of(entry)); else Files.copy(Path.of(entry), library);
            listed.add("libraries/" + library.getFileName());
        }
        Files.writeString(Files.createDirectories(root.resolve("assets/indexes")).resolve("32.json"), "{}");
        // The bootstrap API jar is built from a folder holding only fabric.mod.json with the given
        // id; that folder is then deleted, so only the jar is left when files are hashed below.
        Path api = Files.createDirectories(root.resolve("bootstrap/api")).resolve("fabric.mod.json");
        Files.writeString(api, "{\"schemaVersion\": 1, \"id\": \"" + apiModId + "\"}");
        jar(root.resolve("bootstrap/fabric-api.jar"), api.getParent());
        Files.delete(api);
        Files.delete(api.getParent());
        // Every regular file under the root, keyed by relative path with its SHA-256, in sorted
        // order; runtime.json is written after the walk, so it is not listed.
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.filter(Files::isRegularFile).toList()) {
                files.put(root.relativize(file).toString(), sha256(file));
            }
        }
        // The manifest names the script as its java, the numbered libraries as its class path and
        // the digest of every file.
        JsonObject manifest = new Gson().toJsonTree(Map.of("schema", 1, "minecraft", "26.2", "loader", loader,
                "assetIndex", "32", "java", "java/bin/java.exe", "classpath", listed, "files", files)).getAsJsonObject();
        Files.writeString(root.resolve("runtime.json"), manifest.toString());
    }

    private static String sha256(Path file) throws Exception {
        // Lowercase hex of the SHA-256 of the whole file, 64 characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }
}
