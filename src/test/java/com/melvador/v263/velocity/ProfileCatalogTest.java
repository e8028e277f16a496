/*
 * Loads a ProfileCatalog from a temporary root and checks its lookups and refusals. Server names
 * map to lowercased profile ids and a parsed policy; unknown servers and absent profiles fail; and
 * file paths may not leave the profile folder through parent steps or symbolic links. Each call to
 * manifest reads the files again, so rewriting a jar changes its digests and the fingerprint.
 */
package com.melvador.v263.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melvador.v263.profile.ProfileManifest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.helpers.NOPLogger;

class ProfileCatalogTest {
    @TempDir Path root;

    @Test
    void catalogRefusesUnknownServersAndEscapingPathsAndHashesTheCurrentBytes() throws IOException {
        // The profile Main and the policy suggested are written in mixed and lower case and come
        // back as main and SUGGESTED.
        Files.writeString(root.resolve("servers.properties"), "survival.profile=Main\nsurvival.policy=suggested\n");
        Path profile = Files.createDirectories(root.resolve("profiles/main/files/mods"));
        // profile is profiles/main/files/mods, so this path is
        // profiles/main/files/../profile.properties, which is profiles/main/profile.properties.
        Files.writeString(profile.resolveSibling("../profile.properties"),
                "name=Main\nversion=1\nmod-page.mods/a.jar=https://modrinth.com/mod/a\n");
        Files.writeString(profile.resolve("a.jar"), "one");
        // A file in the catalog root but outside any profile, which the escaping paths below aim
        // at.
        Files.writeString(root.resolve("secret.txt"), "outside");
        ProfileCatalog catalog = new ProfileCatalog(root, NOPLogger.NOP_LOGGER);
        catalog.load();

        assertEquals("main", catalog.profileForServer("survival"));
        assertEquals(ProfileCatalog.ServerPolicy.SUGGESTED, catalog.policyForServer("survival"));
        // The zero profile is named zero-mod even though no such folder exists, and asking for its
        // manifest fails with IOException.
        assertEquals("zero-mod", catalog.zeroProfileForServer("survival"));
        assertThrows(IllegalArgumentException.class, () -> catalog.profileForServer("creative"));
        assertThrows(IOException.class, () -> catalog.manifest("zero-mod"));

        ProfileManifest before = catalog.manifest("main");
        assertEquals(List.of("mods/a.jar"), before.files().stream().map(file -> file.path()).toList());
        assertEquals(profile.resolve("a.jar").toRealPath(), catalog.resolveFile(before, "mods/a.jar").toRealPath());
        assertThrows(IOException.class, () -> catalog.resolveFile(before, "mods/../../../../secret.txt"));
        // While a link inside mods points outside, both resolving that link and building the whole
        // manifest fail.
        Files.createSymbolicLink(profile.resolve("link.jar"), root.resolve("secret.txt"));
        assertThrows(IOException.class, () -> catalog.resolveFile(before, "mods/link.jar"));
        assertThrows(IOException.class, () -> catalog.manifest("main"));
        Files.delete(profile.resolve("link.jar"));

        // "one" and "two" are both 3 bytes, so the size stays equal while the SHA-512 and the
        // fingerprint change, which shows the bytes are hashed again.
        Files.writeString(profile.resolve("a.jar"), "two");
        ProfileManifest after = catalog.manifest("main");
        assertEquals(before.files().getFirst().size(), after.files().getFirst().size());
        assertNotEquals(before.fingerprint(), after.fingerprint());
        assertNotEquals(before.files().getFirst().sha512(), after.files().getFirst().sha512());
    }
}
