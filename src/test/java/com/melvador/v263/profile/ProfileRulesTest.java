/*
 * Unit checks on the profile value types, run without starting any program: path normalising and
 * confinement in ProfileFile, what goes into a ProfileManifest fingerprint, the manifest's size,
 * count and duplicate limits, and the text a RuntimeTarget accepts. Each rule is shown by a
 * passing case next to refusals that must throw IllegalArgumentException.
 */
package com.melvador.v263.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProfileRulesTest {
    /**
     * A well-formed 64-character digest; the files here can share it because only paths, sizes and
     * order are under test.
     */
    static final String SHA = "a".repeat(64);

    @Test
    void profilePathsAreNormalisedAndConfinedToTheManagedRoots() {
        // Backslashes become forward slashes.
        assertEquals("mods/a.jar", ProfileFile.normalizePath("mods\\a.jar"));
        // Refused: a bare folder, a leading slash, an empty segment, a parent step, a first folder
        // other than those accepted, a reserved device name, a trailing dot, a question mark and a
        // trailing slash.
        for (String bad : List.of("mods", "/mods/a.jar", "mods//a.jar", "mods/../x.jar", "saves/w.dat",
                "mods/CON.jar", "mods/a.jar.", "mods/a?.jar", "config/"))
            assertThrows(IllegalArgumentException.class, () -> ProfileFile.normalizePath(bad), bad);
    }

    @Test
    void fingerprintCoversFilesInOrderAndAForeignRuntime() {
        var a = new ProfileFile("mods/a.jar", 1, SHA);
        var b = new ProfileFile("mods/b.jar", 2, "b".repeat(64));
        var manifest = new ProfileManifest("Survival", "Survival", "1", List.of(a, b));
        // The id is the name lowercased: "Survival" becomes "survival".
        assertEquals("survival", manifest.id());
        // The display name is left out of the fingerprint, while the order of the files and the
        // version are part of it.
        assertEquals(manifest.fingerprint(), new ProfileManifest("survival", "Other name", "1", List.of(a, b)).fingerprint());
        assertNotEquals(manifest.fingerprint(), new ProfileManifest("survival", "Survival", "1", List.of(b, a)).fingerprint());
        assertNotEquals(manifest.fingerprint(), new ProfileManifest("survival", "Survival", "2", List.of(a, b)).fingerprint());
        // The current runtime leaves the fingerprint unchanged; a named target changes it.
        assertEquals(manifest.fingerprint(), manifest.withRuntimeTarget(RuntimeTarget.CURRENT).fingerprint());
        assertNotEquals(manifest.fingerprint(),
                manifest.withRuntimeTarget(new RuntimeTarget("26.2", "0.18.4")).fingerprint());
    }

    @Test
    void manifestLimitsAreEnforced() {
        // 1_073_741_824 is 2^30 bytes, the largest size a single file may have; one byte more
        // throws.
        var big = new ProfileFile("mods/a.jar", 1_073_741_824L, SHA);
        assertThrows(IllegalArgumentException.class, () -> new ProfileFile("mods/a.jar", 1_073_741_825L, SHA));
        // Two paths that differ only in case count as duplicates.
        assertThrows(IllegalArgumentException.class, () -> new ProfileManifest("p", "P", "1",
                List.of(new ProfileFile("mods/A.jar", 1, SHA), new ProfileFile("mods/a.jar", 1, SHA))));
        List<ProfileFile> five = new ArrayList<>();
        for (int i = 0; i < 5; i++) five.add(new ProfileFile("mods/" + i + ".jar", big.size(), SHA));
        // Five files of the largest size are refused together even though each passes alone, so
        // the manifest also limits the total.
        assertThrows(IllegalArgumentException.class, () -> new ProfileManifest("p", "P", "1", five));
        List<ProfileFile> many = new ArrayList<>();
        for (int i = 0; i <= ProfileManifest.MAX_FILES; i++) many.add(new ProfileFile("config/" + i + ".txt", 1, SHA));
        assertThrows(IllegalArgumentException.class, () -> new ProfileManifest("p", "P", "1", many));
        // A mod page keyed by a path that is not among the files is refused.
        assertThrows(IllegalArgumentException.class, () -> new ProfileManifest("p", "P", "1", List.of(),
                java.util.Map.of("mods/a.jar", ModPage.parse("https://modrinth.com/mod/x"))));
    }

    @Test
    void runtimeTargetRefusesTextThatIsNoPlainVersion() {
        // Refused: parent steps, a slash, empty text, a trailing space and 40 characters.
        for (String bad : List.of("../x", "a/b", "", "26.3 ", "x".repeat(40)))
            assertThrows(IllegalArgumentException.class, () -> new RuntimeTarget(bad, "0.18.4"), bad);
        // The key includes the loader version, so two loaders for the same game version do not
        // share a key.
        assertNotEquals(new RuntimeTarget("26.2", "1").key(), new RuntimeTarget("26.2", "2").key());
    }
}
