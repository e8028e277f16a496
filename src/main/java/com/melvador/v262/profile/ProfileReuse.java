/*
 * Produces a reuse proof only when the locally loaded files and the managed files on disk exactly
 * match a target manifest. proof first requires ProfileModDiff to report every file as unchanged.
 * It then re-hashes each non-JAR target file under the game directory and builds a list from the
 * loaded JARs plus those freshly hashed entries. contentFingerprint turns either list into one
 * order-independent SHA-256 hex string, and the proof is returned only when both lists give the
 * same value. validate later uses the same function to compare an offered manifest with stored
 * fingerprints.
 */
package com.melvador.v262.profile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

/** Derives the handoff proof from local content. */
public final class ProfileReuse {
    private ProfileReuse() {
    }

    public static Optional<String> proof(List<ProfileFile> loaded, ProfileManifest target, Path game) throws IOException {
        if (target.files().isEmpty() || ProfileModDiff.compare(loaded, target.files()).stream()
                .anyMatch(diff -> diff.change() != ProfileModDiff.Change.UNCHANGED)) {
            return Optional.empty();
        }

        // toList() gives an unmodifiable list, so it is copied into an ArrayList before the
        // checked non-JAR entries are appended.
        List<ProfileFile> actual = new ArrayList<>(loaded.stream().filter(ProfileModDiff::isJar).toList());
        Path root = game.toAbsolutePath().normalize();
        for (ProfileFile expected : target.files()) {
            if (ProfileModDiff.isJar(expected)) {
                continue;
            }
            Path path = root.resolve(expected.path()).normalize();
            // Normalizing plus the startsWith check rejects paths that climb out of the game
            // directory with "..". NOFOLLOW_LINKS rejects a symlink as the file itself, and the
            // real-path check catches a symlinked parent directory. isRegularFile runs before
            // Files.size and toRealPath, so a missing file gives an empty result instead of an
            // exception.
            if (!path.startsWith(root) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(path) != expected.size() || !path.toRealPath().startsWith(root.toRealPath())) {
                return Optional.empty();
            }
            MessageDigest digest = digest();
            try (InputStream input = Files.newInputStream(path)) {
                // The file is streamed in 64 KiB blocks, so a large file is never held in memory
                // whole.
                byte[] buffer = new byte[65_536];
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    digest.update(buffer, 0, count);
                }
            }
            // HexFormat.of() yields lowercase hex, so the comparison below succeeds only for
            // manifest hashes stored in lowercase.
            String sha = HexFormat.of().formatHex(digest.digest());
            if (!sha.equals(expected.sha256())) {
                return Optional.empty();
            }
            actual.add(new ProfileFile(expected.path(), expected.size(), sha));
        }
        String proof = contentFingerprint(actual);
        // Recomputing the target fingerprint also covers the JAR side: loaded JARs that differ
        // from the target in count, size or hash change the result.
        return proof.equals(contentFingerprint(target.files())) ? Optional.of(proof) : Optional.empty();
    }

    /** SHA-256 over the archives and non-JAR managed content with stable order and field framing. */
    public static String contentFingerprint(Collection<ProfileFile> files) {
        MessageDigest digest = digest();
        // The header carries the file count and every field ends in a NUL byte, so two lists
        // collide only if their framed entries are identical. Sorting the entry strings makes the
        // result independent of list order.
        digest.update(("profile-content-v1\0" + files.size() + "\0").getBytes(StandardCharsets.UTF_8));
        // JAR paths are not part of the content identity, so profiles holding the same
        // archives share a proof; non-JAR files keep their path.
        files.stream().map(file -> (ProfileModDiff.isJar(file) ? "jar" : file.path())
                        + "\0" + file.size() + "\0" + file.sha256() + "\0")
                .sorted()
                .forEach(value -> digest.update(value.getBytes(StandardCharsets.UTF_8)));
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Throws if the review fingerprint has moved on since the offer, if the offer's manifest
     * fingerprint differs from the expected one, or if its files no longer produce the expected
     * content fingerprint. Returning normally means all three still match.
     */
    public static void validate(ProfileManifest offered, ProfileManifest latest,
                                String manifestFingerprint, String contentFingerprint) throws IOException {
        if (!offered.reviewFingerprint().equals(latest.reviewFingerprint())
                || !offered.fingerprint().equals(manifestFingerprint)
                || !contentFingerprint(offered.files()).equals(contentFingerprint)) {
            throw new IOException("The active files or destination profile changed; reconnect to review them");
        }
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception is rewrapped as
     * unchecked.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
