/*
 * Checks an initial runtime offer against local files and returns the two files approved for
 * launch: the local verifier jar and the bootstrap API jar next to the runtime's assets.
 */
package com.melvador.v263.profile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class InitialJoinPlan {
    private InitialJoinPlan() {}
    public static List<Path> approvedFiles(InitialJoinProtocol.Offer offer, Path verifier,
            String address)
            throws IOException {
        // The address must be 1 to 255 characters with no character at or below space and no path
        // separator.
        if (address == null || address.isBlank() || address.length() > 255
                || address.chars().anyMatch(c -> c <= 32)
                || address.contains("/") || address.contains("\\")) {
            throw new IOException("Invalid original server address");
        }
        // The local verifier's SHA-256 must equal the hash in the offer, or the join is refused.
        InitialJoinProtocol.requireVerifier(offer, ModPageVerifier.inspect(verifier).sha256());
        LocalRuntimeRegistry.Prepared runtime = LocalRuntimeRegistry.resolve(offer.target());
        Path api = runtime.assets().getParent().resolve("bootstrap/fabric-api.jar");
        // toRealPath must equal the normalized absolute path, so a jar reached through a symbolic
        // link is refused.
        if (!Files.isRegularFile(api) || !api.toRealPath()
                .equals(api.toAbsolutePath().normalize())) {
            throw new IOException("Locally approved Fabric API bootstrap is not installed");
        }
        VerifierTrust.rejectReplacement(api, offer.verifierSha256());
        return List.of(verifier, api);
    }
}
