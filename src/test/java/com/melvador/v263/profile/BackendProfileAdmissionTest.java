/*
 * Runs the console script three times in the same temporary folder, changing the managed-profile
 * configuration between runs, to check whether a client without the mod may join. With no
 * configuration Alice joins. With a complete profile mapped to the server and require-client=true
 * she is disconnected. With require-client=false she joins again.
 */
package com.melvador.v263.profile;

import static com.melvador.v263.ServerScript.assertPrinted;
import static com.melvador.v263.ServerScript.run;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's managed-profile gate for a client without the mod, from the server console. */
class BackendProfileAdmissionTest {
    @TempDir Path folder;

    @Test
    void refusesAClientWithoutTheModOnlyWhenTheServerRequiresIt() throws Exception {
        List<String> off = run(folder, "join Alice");
        assertPrinted(off, "= Alice joined at 0.5 64.0 0.5 in minecraft:overworld");

        // Gives profile main one jar, a name and a version, and maps server survival to it. The
        // configuration is complete, so the later check for "misconfigured" shows that the refusal
        // comes from the requirement itself.
        Path managed = Files.createDirectories(folder.resolve("config/melvador-managed/profiles/main/files/mods"));
        Files.writeString(managed.resolve("a.jar"), "jar");
        Files.writeString(folder.resolve("config/melvador-managed/profiles/main/profile.properties"), "name=Main\nversion=1\n");
        Files.writeString(folder.resolve("config/melvador-managed/servers.properties"), "survival.profile=main\n");
        Path settings = folder.resolve("config/melvador-managed/profiles.properties");
        // bootstrap-server-name must match the "survival" key in servers.properties for the
        // profile to apply to this server.
        Files.writeString(settings, "bootstrap-server-name=survival\nrequire-client=true\n");
        List<String> required = run(folder, "join Alice");
        assertPrinted(required, "Alice disconnected: Server Enhancements v1.0.2 is required for this server's managed profiles.");
        assertFalse(required.stream().anyMatch(line -> line.startsWith("= Alice joined") || line.contains("misconfigured")));

        // Only the flag changes; the profile files from the previous run stay in place because the
        // folder is shared.
        Files.writeString(settings, "bootstrap-server-name=survival\nrequire-client=false\n");
        assertPrinted(run(folder, "join Alice"), "= Alice joined at 0.5 64.0 0.5 in minecraft:overworld");
    }
}
