package com.melvador.v263.velocity;

import com.melvador.v263.profile.ProfileManifest;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Remembered profile consents, saved in consents.properties under the managed root as
 * "&lt;uuid&gt;.&lt;profile id&gt;=&lt;review fingerprint&gt;", the uuid being the player's on the server
 * and the destination server's on the client. The review fingerprint covers the files, version,
 * runtime and mod pages the consent screen showed, so any change to the profile asks again.
 */
public final class ProfileConsentStore {
    private final Path file;
    private final Logger logger;
    /**
     * Guarded by this object: every method that touches it is synchronized.
     */
    private final Properties consents = new Properties();

    public ProfileConsentStore(Path root, Logger logger) {
        this.file = root.resolve("consents.properties");
        this.logger = logger;
    }

    /** A missing file means no consent is remembered yet. */
    public synchronized void load() throws IOException {
        // Cleared first, so a reload drops consents that are no longer in the file.
        consents.clear();
        if (!Files.exists(file)) return;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            consents.load(reader);
        }
        logger.info("Loaded {} remembered profile consent(s)", consents.size());
    }

    public synchronized boolean hasConsent(UUID player, ProfileManifest manifest) {
        // A missing key gives null, which never equals the fingerprint, so nothing remembered
        // means no consent.
        return manifest.reviewFingerprint().equals(consents.getProperty(player + "." + manifest.id()));
    }

    /** The consent is kept in memory even when it cannot be saved. */
    public synchronized void grant(UUID player, ProfileManifest manifest) {
        // Set before saving, so a failed save still leaves the consent in effect until the next
        // load(), which rereads the file.
        consents.setProperty(player + "." + manifest.id(), manifest.reviewFingerprint());
        try {
            Files.createDirectories(file.getParent());
            // Written to a sibling temporary file and moved over the target, so a crash mid-write
            // leaves the previous consents in place.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                consents.store(writer, "Remembered managed profile consents");
            }
            try {
                // Any failure of the atomic move, not only a lack of support, falls back to a
                // plain replacing move.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException unsupportedAtomicMove) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Logged, not thrown: the grant stands for the caller either way.
            logger.error("Could not save remembered profile consents", exception);
        }
    }
}
