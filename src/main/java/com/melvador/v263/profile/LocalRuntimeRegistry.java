/*
 * Checks a per-target runtime directory against its runtime.json approval manifest and, when every
 * check passes, prepares a Java command line for it. resolveAt parses the manifest, walks the
 * directory, requires each file to be listed with a matching SHA-256 hex digest and the listed and
 * found sets to be equal, then resolves the executable, classpath and asset index only among those
 * verified files. Prepared.launch then copies the assets into the game directory and builds fixed
 * JVM flags plus the caller's account arguments. Paths are checked by safe, which rejects symbolic
 * links and paths whose real location differs from their normalized form.
 */
package com.melvador.v263.profile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/** Launches only hash-verified runtime files listed in an explicit local approval manifest. */
public final class LocalRuntimeRegistry {
    private LocalRuntimeRegistry() {}

    /**
     * The root is fixed under the user's home directory; resolveAt is package-private and takes
     * the root as a parameter.
     */
    public static Prepared resolve(RuntimeTarget target) throws IOException {
        return resolveAt(Path.of(System.getProperty("user.home"),
                ".melvador", "trusted-runtimes"), target);
    }

    /**
     * Parse errors and JSON type errors are RuntimeExceptions, and like a missing SHA-256
     * algorithm they are wrapped into IOException by the final catch.
     */
    static Prepared resolveAt(Path root, RuntimeTarget target) throws IOException {
        // Targets that report isCurrent are refused before any disk access.
        if (target.isCurrent()) throw new IOException("Explicit runtime required");
        Path directory = root.toAbsolutePath().normalize().resolve(target.key());
        safe(directory);
        Path manifest = directory.resolve("runtime.json");
        safe(manifest);
        // The limit is 4 MiB (4,194,304 bytes), checked before the manifest is read into memory.
        if (Files.size(manifest) > 4_194_304L) throw new IOException("Runtime manifest too large");
        try {
            JsonObject data = JsonParser.parseString(Files.readString(manifest)).getAsJsonObject();
            // The key set must match exactly, so a missing or extra field fails; schema must also
            // be the integer 1.
            if (!data.keySet().equals(Set.of("schema", "minecraft", "loader", "assetIndex",
                    "java", "classpath", "files")) || data.get("schema").getAsInt() != 1)
                throw new IOException("Unknown runtime manifest fields");
            // The manifest's minecraft and loader values are rebuilt into a RuntimeTarget and
            // compared by equals, so a directory holding another target's runtime is refused.
            if (!new RuntimeTarget(data.get("minecraft").getAsString(),
                    data.get("loader").getAsString()).equals(target))
                throw new IOException("Local runtime identity mismatch");
            String asset = data.get("assetIndex").getAsString();
            // For minecraft "26.2" the asset index must be "32"; every other version requires
            // "34".
            if (!asset.equals(target.minecraft().equals("26.2") ? "32" : "34"))
                throw new IOException("Unexpected asset index");
            JsonObject files = data.getAsJsonObject("files");
            // The inventory must list between 2 and 30,000 files.
            if (files.size() < 2 || files.size() > 30_000) throw new IOException("Invalid runtime file inventory");
            Set<String> found = new HashSet<>();
            // Files.walk also yields the directory itself and subdirectories; all pass through
            // safe, but only regular files other than runtime.json are recorded and hashed.
            try (Stream<Path> paths = Files.walk(directory)) {
                for (Path p : paths.toList()) {
                    safe(p);
                    if (!Files.isRegularFile(p) || p.equals(manifest)) continue;
                    // Separators become forward slashes so keys match on Windows, e.g.
                    // libraries\a.jar becomes libraries/a.jar.
                    String rel = directory.relativize(p).toString().replace('\\', '/');
                    found.add(rel);
                    // An unlisted file, or one whose digest is not 64 lowercase hex characters,
                    // fails at once.
                    if (!files.has(rel) || !files.get(rel).getAsString().matches("[0-9a-f]{64}"))
                        throw new IOException("Unapproved runtime file: " + rel);
                    try (InputStream in = Files.newInputStream(p)) {
                        // HexFormat.of() writes lowercase hex, matching the pattern above; the
                        // whole file is read into memory.
                        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                                .digest(in.readAllBytes()));
                        if (!hash.equals(files.get(rel).getAsString()))
                            throw new IOException("Changed runtime bytes");
                    }
                }
            }
            // A listed file absent from disk fails here; runtime.json is never in found, so
            // listing it also fails.
            if (!found.equals(files.keySet())) throw new IOException("Runtime file inventory mismatch");
            String javaPath = data.get("java").getAsString();
            // Only these two exact relative paths are accepted.
            if (!javaPath.equals("java/bin/java.exe") && !javaPath.equals("java/bin/javaw.exe"))
                throw new IOException("Unapproved Java executable");
            // member rechecks the string and requires it to be among the verified files.
            Path executable = member(directory, javaPath, found);
            // Keep the approved classpath order; duplicate entries are rejected.
            List<Path> cp = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (JsonElement value : data.getAsJsonArray("classpath")) {
                String rel = value.getAsString();
                // seen.add returns false for a repeated entry, which fails.
                if (!rel.startsWith("libraries/") || !rel.endsWith(".jar") || !seen.add(rel))
                    throw new IOException("Invalid runtime classpath");
                cp.add(member(directory, rel, found));
            }
            // Between 1 and 512 entries; the count is checked only after the loop.
            if (cp.isEmpty() || cp.size() > 512) throw new IOException("Invalid runtime classpath size");
            // The index file, e.g. assets/indexes/34.json, must be a verified file; the returned
            // path is unused.
            member(directory, "assets/indexes/" + asset + ".json", found);
            // The assets path is not passed through member; launch runs safe on it and everything
            // below it.
            return new Prepared(target, executable, List.copyOf(cp), directory.resolve("assets"), asset);
        } catch (RuntimeException | NoSuchAlgorithmException e) {
            throw new IOException("Invalid local runtime approval", e);
        }
    }

    /**
     * toRealPath throws an IOException for a missing path, so a nonexistent path also fails here.
     */
    private static void safe(Path p) throws IOException {
        // A path is not trusted if it is a link or resolves somewhere other than its normalized form.
        if (Files.isSymbolicLink(p) || !p.toRealPath().equals(p.toAbsolutePath().normalize()))
            throw new IOException("Linked or redirected runtime path");
    }

    /**
     * split with -1 keeps empty segments, so a trailing slash or "//" fails; rel must also be in
     * files. The startsWith check after normalize guards the resolved path a second time.
     */
    private static Path member(Path root, String rel, Set<String> files) throws IOException {
        if (rel.isBlank() || rel.contains("\\") || rel.contains(":") || rel.startsWith("/")
                || Arrays.stream(rel.split("/", -1)).anyMatch(s -> s.isEmpty()
                || s.equals(".") || s.equals("..")) || !files.contains(rel))
            throw new IOException("Unsafe runtime member");
        Path p = root.resolve(rel).normalize();
        if (!p.startsWith(root)) throw new IOException("Escaping runtime path");
        safe(p);
        return p;
    }

    /**
     * classpath keeps the manifest order, and assets is the runtime directory's assets
     * subdirectory.
     */
    public record Prepared(RuntimeTarget target, Path executable, List<Path> classpath,
                           Path assets, String assetIndex) {
        /**
         * Returns an unmodifiable list: executable, fixed JVM options, classpath, main class, game
         * options, then account pairs taken from original.
         */
        public List<String> launch(List<String> original, Path gameDirectory) throws IOException {
            // Copy the approved assets into a writable directory inside the game directory.
            Path writableAssets = gameDirectory.toAbsolutePath().normalize().resolve("runtime-assets");
            // assets.getParent() is the runtime directory, so a writable location inside it is
            // refused.
            if (writableAssets.startsWith(assets.getParent()))
                throw new IOException("Writable game assets cannot overlap approved runtime");
            // Validate the destination chain before the first create or replace.
            for (Path p = writableAssets; p != null; p = p.getParent())
                if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) safe(p);
            Files.createDirectories(writableAssets);
            // Rechecked after creation, since it may have just been made.
            safe(writableAssets);
            try (Stream<Path> paths = Files.walk(assets)) {
                for (Path source : paths.toList()) {
                    safe(source);
                    // The first walked entry is assets itself, which maps onto writableAssets.
                    Path destination = writableAssets.resolve(assets.relativize(source));
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(destination);
                        safe(destination);
                    } else {
                        safe(destination.getParent());
                        // A link at an existing destination stops the copy instead of being
                        // replaced.
                        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) safe(destination);
                        Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // Native library and extraction directories all go under gameDirectory/natives;
            // classpath entries are joined with the platform separator.
            List<String> result = new ArrayList<>(List.of(executable.toString(),
                    "-Djdk.net.unixdomain.tmpdir=NUL", "-Xmx2G",
                    "-XX:StackShadowPages=32", "--enable-native-access=ALL-UNNAMED",
                    "--add-exports=java.base/jdk.internal.misc=ALL-UNNAMED",
                    "-Djava.library.path=" + gameDirectory.resolve("natives/java"),
                    "-Djna.tmpdir=" + gameDirectory.resolve("natives/jna"),
                    "-Dorg.lwjgl.system.SharedLibraryExtractPath="
                            + gameDirectory.resolve("natives/lwjgl"),
                    "-Dio.netty.native.workdir=" + gameDirectory.resolve("natives/netty"),
                    "-cp", String.join(File.pathSeparator,
                            classpath.stream().map(Path::toString).toList()),
                    "net.fabricmc.loader.impl.launch.knot.KnotClient",
                    "--version", target.minecraft(), "--gameDir", gameDirectory.toString(),
                    "--assetsDir", writableAssets.toString(), "--assetIndex", assetIndex));
            // Carry over only account arguments; repeated keys or missing values fail.
            Set<String> allowed = Set.of("--username", "--uuid", "--accessToken",
                    "--clientId", "--xuid", "--userType");
            // A repeated key, a key in last position, or a key followed by another "--" option
            // fails.
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < original.size(); i++) {
                if (!allowed.contains(original.get(i))) continue;
                String key = original.get(i);
                if (!seen.add(key) || i + 1 >= original.size() || original.get(i + 1).startsWith("--"))
                    throw new IOException("Ambiguous account launch arguments");
                result.add(key);
                // ++i consumes the value so it is not scanned as a key.
                result.add(original.get(++i));
            }
            // Only username and accessToken are required; the other account keys are optional.
            if (!seen.containsAll(Set.of("--username", "--accessToken")))
                throw new IOException("Current launcher account session is unavailable; sign in through your launcher");
            return List.copyOf(result);
        }
    }
}
