/*
 * Holds one verification Result per accepted JAR and derives whether the profile is blocked, fully
 * matched, or usable after the user acknowledges unverified files. The constructor requires
 * results for exactly the manifest's JAR paths, bound to their accepted SHA-256; requireUnchanged
 * later re-hashes every manifest file inside the installation.
 */
package com.melvador.v262.profile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** Verification results, required to cover every accepted JAR and be bound to its bytes. */
public record ModVerificationReport(ProfileManifest manifest,
                                    Map<String, ModPageVerifier.Result> results) {
    /**
     * A MISMATCH may carry another hash because verify reports the on-disk bytes; every other
     * state must carry the manifest hash. With equal counts and every JAR path present, no extra
     * key can remain, as long as JAR paths are distinct.
     */
    public ModVerificationReport {
        results = Map.copyOf(results);
        List<ProfileFile> jars = manifest.files().stream()
                .filter(ProfileModDiff::isJar)
                .toList();
        if (results.size() != jars.size()) {
            throw new IllegalArgumentException("Incomplete verification report");
        }
        for (ProfileFile file : jars) {
            ModPageVerifier.Result result = results.get(file.path());
            if (result == null || (result.state() != ModPageVerifier.State.MISMATCH
                    && !result.sha256().equals(file.sha256()))) {
                throw new IllegalArgumentException(
                        "Verification is not bound to the accepted bytes");
            }
        }
    }

    public boolean blocked() {
        return results.values().stream()
                .anyMatch(result -> result.state() == ModPageVerifier.State.MISMATCH);
    }

    /**
     * An empty report is never all-matched, so mayUse then depends only on the acknowledgement.
     */
    public boolean allMatched() {
        return !results.isEmpty() && results.values().stream()
                .allMatch(result -> result.state() == ModPageVerifier.State.MATCHED);
    }

    public boolean mayUse(boolean unverifiedAcknowledged) {
        return !blocked() && (allMatched() || unverifiedAcknowledged);
    }

    /** Rejects any accepted file that left the installation or whose bytes changed after review. */
    public static void requireUnchanged(ProfileManifest manifest, Path installationRoot)
            throws IOException {
        // Each path must stay under the root both lexically and after resolving links; toRealPath
        // also throws an IOException when a file is missing.
        Path root = installationRoot.toAbsolutePath().normalize();
        for (ProfileFile file : manifest.files()) {
            Path path = root.resolve(file.path()).normalize();
            if (!path.startsWith(root) || !path.toRealPath().startsWith(root.toRealPath())) {
                throw new IOException("Accepted file escaped its installation");
            }
            if (!file.matches(ModPageVerifier.inspect(path))) {
                throw new IOException("File changed after verification: " + file.path());
            }
        }
    }
}
