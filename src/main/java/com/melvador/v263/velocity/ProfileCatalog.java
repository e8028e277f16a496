package com.melvador.v263.velocity;

import com.melvador.v263.profile.ModPage;
import com.melvador.v263.profile.ModPageVerifier;
import com.melvador.v263.profile.ProfileFile;
import com.melvador.v263.profile.ProfileManifest;
import com.melvador.v263.profile.RuntimeTarget;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Managed profiles kept under the managed root: servers.properties names each server's profile,
 * policy and zero profile; profiles/&lt;id&gt;/profile.properties holds a profile's name, version,
 * mod pages and optional runtime, and profiles/&lt;id&gt;/files/ holds its files, hashed from their
 * bytes on every manifest() call so a manifest always reflects the files as they are now.
 */
public final class ProfileCatalog {
    public enum ServerPolicy { REQUIRED, SUGGESTED }

    private final Path root;
    private final Logger logger;
    /**
     * Replaced whole by load() and never changed in place, so a reader sees either the old or the
     * new settings. Until load() it is empty: every server gets the defaults, and profileForServer
     * throws.
     */
    private volatile Properties servers = new Properties();

    public ProfileCatalog(Path root, Logger logger) {
        this.root = root;
        this.logger = logger;
    }

    public void load() throws IOException {
        // A missing or unreadable servers.properties throws here and leaves the previous settings
        // in use.
        servers = read(root.resolve("servers.properties"));
        logger.info("Loaded the managed profile catalog ({} server setting(s))", servers.size());
    }

    /** Throws for a server the catalog does not name. */
    public String profileForServer(String serverName) {
        String id = servers.getProperty(serverName + ".profile");
        if (id == null) throw new IllegalArgumentException("No managed profile for server " + serverName);
        return ProfileManifest.requireIdentifier(id, "profile id");
    }

    public ServerPolicy policyForServer(String serverName) {
        // An unset policy is REQUIRED. " suggested " becomes SUGGESTED, and any other word makes
        // valueOf throw IllegalArgumentException.
        return ServerPolicy.valueOf(servers.getProperty(serverName + ".policy", "REQUIRED")
                .trim().toUpperCase(Locale.ROOT));
    }

    public String zeroProfileForServer(String serverName) {
        // An unset zero profile is "zero-mod". A set value must still pass the identifier check.
        return ProfileManifest.requireIdentifier(
                servers.getProperty(serverName + ".zero-profile", "zero-mod"), "zero profile id");
    }

    public ProfileManifest manifest(String id) throws IOException {
        Path folder = profileFolder(ProfileManifest.requireIdentifier(id, "profile id"));
        Properties properties = read(folder.resolve("profile.properties"));
        Path files = folder.resolve("files");
        List<ProfileFile> entries = new ArrayList<>();
        // With no files folder, or a link in its place, the manifest lists no files.
        if (Files.isDirectory(files, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> walk = Files.walk(files)) {
                // Sorted by path, so the same files always give the same fingerprint.
                for (Path file : walk.filter(path -> !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                        .sorted().toList()) {
                    // inspect refuses links and anything else that is not a regular file.
                    ModPageVerifier.Digests digests = ModPageVerifier.inspect(file);
                    entries.add(new ProfileFile(files.relativize(file).toString(), digests.size(),
                            digests.sha256(), digests.sha512(), digests.sha1()));
                }
            }
        }
        Map<String, ModPage> pages = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("mod-page.")) {
                pages.put(ProfileFile.normalizePath(key.substring("mod-page.".length())),
                        ModPage.parse(properties.getProperty(key)));
            }
        }
        // Without a "minecraft" key the profile targets the current runtime. With one, a missing
        // loader becomes the empty string.
        String minecraft = properties.getProperty("minecraft");
        RuntimeTarget runtime = minecraft == null ? RuntimeTarget.CURRENT
                : new RuntimeTarget(minecraft.trim(), properties.getProperty("loader", "").trim());
        return new ProfileManifest(id, properties.getProperty("name"), properties.getProperty("version"),
                entries, pages, Map.of(), runtime);
    }

    /** The file of a manifest entry, refused when it would lie outside the profile or be a link. */
    public Path resolveFile(ProfileManifest manifest, String path) throws IOException {
        // Absolute and normalized, so the startsWith checks below compare paths of the same form.
        Path files = profileFolder(manifest.id()).resolve("files").toAbsolutePath().normalize();
        Path file;
        try {
            // Rethrown as IOException, so callers handle one kind of failure for any bad path.
            file = files.resolve(ProfileFile.normalizePath(path)).normalize();
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid profile file path", exception);
        }
        // The lexical check, the no-link regular file check and the real-path check together
        // keep the file inside the profile, even through a linked folder.
        if (!file.startsWith(files) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || !file.toRealPath().startsWith(files.toRealPath())) {
            throw new IOException("Profile file is outside its profile: " + path);
        }
        return file;
    }

    private Path profileFolder(String id) {
        return root.resolve("profiles").resolve(id);
    }

    private static Properties read(Path file) throws IOException {
        Properties properties = new Properties();
        // Read as UTF-8, not the ISO-8859-1 that Properties assumes for a byte stream.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }
}
