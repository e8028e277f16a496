/*
 * Decides whether the files already on disk match a target profile closely enough to reuse them,
 * and gives a SHA-256 fingerprint of a file set. proof first needs ProfileModDiff.compare to
 * report every loaded entry as UNCHANGED. It then re-hashes each non-jar target file under the
 * game directory and adds it to the loaded jars. Reuse is allowed only when that combined set
 * fingerprints the same as the target's files. validate throws when an offered manifest's review
 * fingerprint, manifest fingerprint or content fingerprint no longer matches.
 */
package com.melvador.v263.profile;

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

public final class ProfileReuse {
	private ProfileReuse() {}

	public static Optional<String> proof(List<ProfileFile> loaded, ProfileManifest target,
			Path game) throws IOException {
		// An empty target never qualifies, and so does any diff entry other than UNCHANGED.
		if (target.files().isEmpty()
				|| ProfileModDiff.compare(loaded, target.files()).stream().anyMatch(e
						-> e.change() != ProfileModDiff.Change.UNCHANGED)) return Optional.empty();
		// Jars are taken from the loaded list as they are. The list is copied into an ArrayList
		// because toList is unmodifiable and hashed files are added below.
		List<ProfileFile> actual = new ArrayList<>(loaded.stream().filter(ProfileModDiff::isJar).toList());
		Path root = game.toAbsolutePath().normalize();
		for (ProfileFile file : target.files()) {
			if (ProfileModDiff.isJar(file)) continue;
			Path path = root.resolve(file.path()).normalize();
			// The normalized path must stay under root and be a regular file without following a
			// link. Its size must match the manifest before any hashing is done. Its real path
			// must also stay under the real root, so a linked parent directory cannot lead outside
			// the game folder.
			if (!path.startsWith(root) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
					|| Files.size(path) != file.size()
					|| !path.toRealPath().startsWith(root.toRealPath())) return Optional.empty();
			MessageDigest digest = digest();
			try (InputStream in = Files.newInputStream(path)) {
				// Reads in 64 KiB blocks until read returns -1.
				byte[] buffer = new byte[65_536];
				int read;
				while ((read = in.read(buffer)) >= 0) digest.update(buffer, 0, read);
			}
			String hash = HexFormat.of().formatHex(digest.digest());
			if (!hash.equals(file.sha256())) return Optional.empty();
			actual.add(new ProfileFile(file.path(), file.size(), hash));
		}
		// Comparing whole-set fingerprints also rejects sets that differ in membership, such as a
		// different number of jars.
		String proof = contentFingerprint(actual);
		return proof.equals(contentFingerprint(target.files()))
				? Optional.of(proof) : Optional.empty();
	}

	public static String contentFingerprint(Collection<ProfileFile> files) {
		MessageDigest digest = digest();
		// A header carrying the file count, plus NUL separators, keeps fields from running
		// together. Sorting the rows makes the result independent of collection order. Jars hash
		// as "jar" instead of their path, so a renamed jar with the same size and hash gives the
		// same fingerprint.
		digest.update(("profile-content-v1\0" + files.size() + '\0').getBytes(StandardCharsets.UTF_8));
		files.stream().map(file -> (ProfileModDiff.isJar(file) ? "jar" : file.path()) + '\0'
				+ file.size() + '\0' + file.sha256() + '\0').sorted().forEach(row
				-> digest.update(row.getBytes(StandardCharsets.UTF_8)));
		return HexFormat.of().formatHex(digest.digest());
	}

	public static void validate(ProfileManifest offered, ProfileManifest latest,
			String manifestFingerprint, String contentFingerprint) throws IOException {
		if (!offered.reviewFingerprint().equals(latest.reviewFingerprint())
				|| !offered.fingerprint().equals(manifestFingerprint)
				|| !contentFingerprint(offered.files()).equals(contentFingerprint))
			throw new IOException("The active files or destination profile changed; reconnect to review them");
	}

	private static MessageDigest digest() {
		// Every Java platform must provide SHA-256, so the checked exception is only rewrapped.
		try { return MessageDigest.getInstance("SHA-256"); }
		catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
	}
}
