/*
 * Checks an initial runtime offer against local state and returns the two files approved for the
 * join: the local verifier jar and the runtime's bootstrap Fabric API jar.
 */
package com.melvador.v262.profile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class InitialJoinPlan {
    private InitialJoinPlan() {
    }

    public static List<Path> approvedFiles(InitialJoinProtocol.Offer offer, Path verifier,
                                           String address) throws IOException {
        // The address must be nonblank, at most 255 characters, and contain no whitespace or
        // control characters (anything at or below a space) and no slashes.
        if (address == null || address.isBlank() || address.length() > 255
            || address.chars().anyMatch(c -> c <= ' ') || address.contains("/")
            || address.contains("\\"))
            throw new IOException("Invalid original server address");
        // Hashes the local verifier jar and fails unless it equals the offered SHA-256.
        InitialJoinProtocol.requireVerifier(offer, ModPageVerifier.inspect(verifier).sha256());
        LocalRuntimeRegistry.Prepared runtime = LocalRuntimeRegistry.resolve(offer.target());
        Path api = runtime.assets().getParent().resolve("bootstrap/fabric-api.jar");
        // The real path must equal the normalized absolute path, so a jar reached through a
        // symbolic link is rejected.
        if (!Files.isRegularFile(api) || !api.toRealPath().equals(api.toAbsolutePath().normalize()))
            throw new IOException("Locally approved Fabric API bootstrap is not installed");
        VerifierTrust.rejectReplacement(api, offer.verifierSha256());
        return List.of(verifier, api);
    }
}
