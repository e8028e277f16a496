/*
 * Binds per-JAR verification results to one accepted manifest and decides whether the profile may
 * be used. The constructor demands exactly one result per JAR, keyed by path, whose sha256 equals
 * the manifest's unless the result is MISMATCH. requireUnchanged separately rehashes every
 * manifest file under an installation root to confirm nothing changed after verification.
 */
package com.melvador.v263.profile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** Complete mod verification result bound to exact accepted bytes. */
public record ModVerificationReport(ProfileManifest manifest,
                                    Map<String, ModPageVerifier.Result> results) {
    public ModVerificationReport {
        results = Map.copyOf(results);
        List<ProfileFile> jars = manifest.files().stream().filter(ProfileModDiff::isJar).toList();
        if (results.size() != jars.size()) throw new IllegalArgumentException("Incomplete verification report");
        for (ProfileFile file : jars) {
            ModPageVerifier.Result result = results.get(file.path());
            // MISMATCH is exempt because verify reports the hash of the actual bytes, which
            // differs from the accepted one.
            if (result == null || (result.state() != ModPageVerifier.State.MISMATCH && !result.sha256().equals(file.sha256())))
                throw new IllegalArgumentException("Verification is not bound to the accepted bytes");
        }
    }

    public boolean blocked() {
        return results.values().stream().anyMatch(r -> r.state() == ModPageVerifier.State.MISMATCH);
    }
    public boolean allMatched() {
        return !results.isEmpty() && results.values().stream().allMatch(r -> r.state() == ModPageVerifier.State.MATCHED);
    }
    public boolean mayUse(boolean explicitlyAcknowledged) {
        // Any MISMATCH forbids use outright; otherwise all MATCHED suffices, and any UNVERIFIED
        // result needs explicit acknowledgement.
        return !blocked() && (allMatched() || explicitlyAcknowledged);
    }

    public static void requireUnchanged(ProfileManifest manifest, Path root) throws IOException {
        Path normalized = root.toAbsolutePath().normalize();
        for (ProfileFile file : manifest.files()) {
            Path path = normalized.resolve(file.path()).normalize();
            // Checks both the lexical and the real path, so neither '..' segments nor a symbolic
            // link can lead outside the root.
            if (!path.startsWith(normalized) || !path.toRealPath().startsWith(normalized.toRealPath()))
                throw new IOException("Accepted file escaped its installation");
            ModPageVerifier.Digests actual = ModPageVerifier.inspect(path);
            if (!file.matches(actual)) throw new IOException("File changed after verification: " + file.path());
        }
    }
}
