/*
 * Checks mod jars against the pages they claim across three JVMs: the test itself, a mod-page
 * services program started from modpages.ModPageServices, and a second JVM running this class's
 * main. main builds a manifest from jar paths and page links, runs ProfileVerification.check and
 * prints one line per file. The test parses those lines and expects a given state and detail for
 * each of five jars.
 */
package com.melvador.v263.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileVerificationTest {
    @TempDir Path root;

    /**
     * Checks the jars of a profile folder as BackendProfileService does, printing "path STATE detail"
     * lines. Arguments: the profile folder, then pairs of jar path and mod page.
     */
    public static void main(String[] args) throws Exception {
        // Arguments after the folder come in pairs, so index steps by two; with an odd count, the
        // last path has no page and args[index + 1] throws.
        Path profile = Path.of(args[0]);
        List<ProfileFile> files = new ArrayList<>();
        Map<String, ModPage> pages = new HashMap<>();
        for (int index = 1; index < args.length; index += 2) {
            // Size and SHA-256 are taken from the jar's current bytes, so the manifest describes
            // the files as they are on disk.
            ModPageVerifier.Digests digests = ModPageVerifier.inspect(profile.resolve(args[index]));
            files.add(new ProfileFile(args[index], digests.size(), digests.sha256()));
            pages.put(args[index], ModPage.parse(args[index + 1]));
        }
        // The resolver maps each manifest path back into the profile folder, and the progress
        // callback ignores its done and total counts.
        ProfileVerification.check(new ProfileManifest("test", "Test", "1", files, pages),
                file -> profile.resolve(file.path()), (done, total) -> {})
                .forEach((path, result) -> System.out.println(path + " " + result.state() + " " + result.detail()));
    }

    /**
     * Makes the parent folders first, so a nested path such as pages/curseforge/gamma/4567 can be
     * written in one call.
     */
    static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /**
     * The mod-page services stand-in and the check each run as their own JVM: the hosts file and
     * trust store settings only take effect when given before the JVM resolves a name or opens TLS,
     * and the CurseForge key is read from the environment.
     */
    @Test
    void jarsAreMatchedAgainstThePagesTheyArePublishedUnder() throws Exception {
        // Published files sit under pages by service and project, and for CurseForge also under
        // the file id 4567; the profile jars below copy or alter their bytes.
        write(root.resolve("pages/modrinth/alpha/alpha-1.0.jar"), "alpha bytes");
        write(root.resolve("pages/modrinth/beta/beta-1.0.jar"), "beta bytes");
        write(root.resolve("pages/curseforge/gamma/4567/gamma-1.0.jar"), "gamma bytes");
        // alpha, beta and gamma hold the same bytes as their published files, own has no published
        // copy, and patched differs from gamma by one character.
        for (String jar : List.of("alpha", "beta", "gamma", "own"))
            write(root.resolve("profile/mods/" + jar + ".jar"), jar + " bytes");
        write(root.resolve("profile/mods/patched.jar"), "gamma bytez");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String classPath = System.getProperty("java.class.path");
        Process services = new ProcessBuilder(java, "-cp", classPath, "modpages.ModPageServices",
                root.resolve("pages").toString(), root.resolve("settings").toString()).redirectError(Redirect.INHERIT).start();
        try {
            BufferedReader started = new BufferedReader(new InputStreamReader(services.getInputStream(), StandardCharsets.UTF_8));
            // The services program prints its JVM settings first and then a second line once it is
            // ready; a null second line means it ended first.
            String settings = started.readLine();
            assertNotNull(started.readLine(), "the mod-page services did not start");
            List<String> command = new ArrayList<>(List.of(java));
            // The settings line is split at each space that comes before -D, giving one argument
            // per system property.
            command.addAll(List.of(settings.split(" (?=-D)")));
            // beta and own are both claimed under the alpha page, so beta's bytes belong to
            // another project and own's bytes are published nowhere.
            command.addAll(List.of("-cp", classPath, ProfileVerificationTest.class.getName(), root.resolve("profile").toString(),
                    "mods/alpha.jar", "https://modrinth.com/mod/alpha", "mods/beta.jar", "https://modrinth.com/mod/alpha",
                    "mods/own.jar", "https://modrinth.com/mod/alpha",
                    "mods/gamma.jar", "https://www.curseforge.com/minecraft/mc-mods/gamma/files/4567",
                    "mods/patched.jar", "https://www.curseforge.com/minecraft/mc-mods/gamma/files/4567"));
            ProcessBuilder check = new ProcessBuilder(command).redirectError(Redirect.INHERIT);
            // The check JVM reads the key from its own environment, so the test's environment is
            // left untouched.
            check.environment().put("MELVADOR_CURSEFORGE_API_KEY", "local");
            Process run = check.start();
            Map<String, String> results = new HashMap<>();
            // Only lines starting with mods/ are kept; each is split at its first space into the
            // path and the rest, "STATE detail".
            for (String line : new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"))
                if (line.startsWith("mods/")) results.put(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
            assertEquals(0, run.waitFor());

            // alpha matches exactly, beta is blocked as another project's file, own stays
            // unverified, gamma matches only by SHA-1 and so stays unverified, and patched is
            // blocked by a SHA-1 difference.
            assertEquals("MATCHED Exact published file matched (not a malware scan)", results.get("mods/alpha.jar"));
            assertEquals("MISMATCH BLOCKED: This JAR is published under a DIFFERENT Modrinth project", results.get("mods/beta.jar"));
            assertEquals("UNVERIFIED Published file not found or not publicly accessible", results.get("mods/own.jar"));
            assertEquals("UNVERIFIED Limited comparison: CurseForge SHA-1 matches file 4567; SHA-1 is not strong verification",
                    results.get("mods/gamma.jar"));
            assertEquals("MISMATCH BLOCKED: CurseForge published SHA-1 differs", results.get("mods/patched.jar"));
        } finally {
            // The services process is stopped and waited for even when an assertion fails.
            services.destroy();
            services.waitFor();
        }
    }
}
