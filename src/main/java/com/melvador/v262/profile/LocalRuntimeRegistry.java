/*
 * Resolves a launch for an explicit runtime target by reading runtime.json from a per-target
 * directory and checking its fixed field set, its identity and its asset index. It then walks the
 * directory: every regular file other than the manifest must be listed with a matching SHA-256,
 * and every listed file must be found. The Java executable, classpath jars and asset index are
 * resolved through member, which also requires each path to be in that verified set, and are
 * returned as a Prepared. Prepared.launch copies the approved assets into a writable directory
 * under the game directory and builds a fixed command line, taking only a small set of account
 * arguments from the original launch. Paths along the way go through safe, which rejects symbolic
 * links and paths whose real location differs from their normalized form.
 */
package com.melvador.v262.profile;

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

/** Resolves local launches only through complete SHA-256 approved Fabric runtimes. */
public final class LocalRuntimeRegistry {
    private LocalRuntimeRegistry() {
    }

    /**
     * The default root is user.home/.melvador/trusted-runtimes; resolveAt takes the root as a
     * parameter so other callers in the package can supply a different one.
     */
    public static Prepared resolve(RuntimeTarget target) throws IOException {
        return resolveAt(Path.of(System.getProperty("user.home"), ".melvador", "trusted-runtimes"), target);
    }

    static Prepared resolveAt(Path root, RuntimeTarget target) throws IOException {
        if (target.isCurrent()) throw new IOException("Explicit runtime required");
        // The root is normalized before resolving, because safe compares the real path against the
        // normalized absolute path and would otherwise reject a root written with "." or ".."
        // segments.
        Path directory = root.toAbsolutePath().normalize().resolve(target.key());
        safe(directory);
        Path manifest = directory.resolve("runtime.json");
        safe(manifest);
        // 4_194_304 is 4 * 1024 * 1024 bytes, checked before Files.readString loads the whole
        // manifest into memory.
        if (Files.size(manifest) > 4_194_304) {
            throw new IOException("Runtime manifest too large");
        }
        try {
            JsonObject data = JsonParser.parseString(Files.readString(manifest)).getAsJsonObject();
            // Set equality demands exactly these seven keys, no more and no fewer, so later get
            // calls cannot return null; schema must also be the number 1.
            if (!data.keySet().equals(Set.of("schema", "minecraft", "loader", "assetIndex", "java", "classpath", "files"))
                    || data.get("schema").getAsInt() != 1) {
                throw new IOException("Unknown runtime manifest fields");
            }
            var manifestTarget = new RuntimeTarget(data.get("minecraft").getAsString(), data.get("loader").getAsString());
            if (!manifestTarget.equals(target)) throw new IOException("Local runtime identity mismatch");
            String asset = data.get("assetIndex").getAsString();
            // For example, minecraft "26.2" requires assetIndex "32", and any other version
            // requires "34".
            if (!asset.equals(target.minecraft().equals("26.2") ? "32" : "34")) {
                throw new IOException("Unexpected asset index");
            }
            JsonObject files = data.getAsJsonObject("files");
            if (files.size() < 2 || files.size() > 30_000) {
                throw new IOException("Invalid runtime file inventory");
            }
            Set<String> found = new HashSet<>();
            // safe runs on every walked path, including the runtime directory itself, so a linked
            // subdirectory fails before its files are hashed.
            try (Stream<Path> paths = Files.walk(directory)) {
                for (Path p : paths.toList()) {
                    safe(p);
                    if (Files.isRegularFile(p) && !p.equals(manifest)) {
                        // Separators are turned into forward slashes so that a Windows path such
                        // as libraries\a.jar matches the manifest key libraries/a.jar.
                        String rel = directory.relativize(p).toString().replace('\\', '/');
                        found.add(rel);
                        // Digests must be exactly 64 lowercase hex characters, which is the form
                        // HexFormat.of() produces, so the string comparison below is exact.
                        if (!files.has(rel) || !files.get(rel).getAsString().matches("[0-9a-f]{64}")) {
                            throw new IOException("Unapproved runtime file: " + rel);
                        }
                        try (InputStream in = Files.newInputStream(p)) {
                            var hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
                            if (!hash.equals(files.get(rel).getAsString())) {
                                throw new IOException("Changed runtime bytes");
                            }
                        }
                    }
                }
            }
            // This catches listed files that are absent from disk; a manifest that lists
            // runtime.json itself also fails here, because the walk never adds the manifest to
            // found.
            if (!found.equals(files.keySet())) {
                throw new IOException("Runtime file inventory mismatch");
            }
            String javaRel = data.get("java").getAsString();
            if (!javaRel.equals("java/bin/java.exe") && !javaRel.equals("java/bin/javaw.exe")) {
                throw new IOException("Unapproved Java executable");
            }
            Path executable = member(directory, javaRel, found);
            List<Path> cp = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (JsonElement value : data.getAsJsonArray("classpath")) {
                String rel = value.getAsString();
                // seen.add returns false for a repeated entry, so duplicate classpath jars are
                // rejected.
                if (!rel.startsWith("libraries/") || !rel.endsWith(".jar") || !seen.add(rel)) {
                    throw new IOException("Invalid runtime classpath");
                }
                cp.add(member(directory, rel, found));
            }
            if (cp.isEmpty() || cp.size() > 512) {
                throw new IOException("Invalid runtime classpath size");
            }
            // Called only for its checks: the index file, e.g. assets/indexes/34.json, must be a
            // verified member; the returned path is discarded.
            member(directory, "assets/indexes/" + asset + ".json", found);
            return new Prepared(target, executable, List.copyOf(cp), directory.resolve("assets"), asset);
        } catch (RuntimeException | NoSuchAlgorithmException e) {
            throw new IOException("Invalid local runtime approval", e);
        }
    }

    private static void safe(Path p) throws IOException {
        // toRealPath also throws for a path that does not exist, so safe doubles as an existence
        // check.
        if (Files.isSymbolicLink(p) || !p.toRealPath().equals(p.toAbsolutePath().normalize())) {
            throw new IOException("Linked or redirected runtime path");
        }
    }

    private static Path member(Path root, String rel, Set<String> files) throws IOException {
        // Rejects backslashes, colons, leading slashes and empty, "." or ".." segments; split with
        // -1 keeps trailing empties, so "libraries/" and "libraries//a.jar" both fail.
        if (rel.isBlank() || rel.contains("\\") || rel.contains(":") || rel.startsWith("/")
                || Arrays.stream(rel.split("/", -1)).anyMatch(s -> s.isEmpty() || s.equals(".") || s.equals(".."))
                || !files.contains(rel)) {
            throw new IOException("Unsafe runtime member");
        }
        Path p = root.resolve(rel).normalize();
        // A second containment check on the normalized path, made before the link check.
        if (!p.startsWith(root)) throw new IOException("Escaping runtime path");
        safe(p);
        return p;
    }

    public record Prepared(RuntimeTarget target, Path executable, List<Path> classpath,
                           Path assets, String assetIndex) {
        public List<String> launch(List<String> original, Path gameDirectory) throws IOException {
            Path writableAssets = gameDirectory.toAbsolutePath().normalize().resolve("runtime-assets");
            // assets.getParent() is the runtime directory, so the writable copy may not lie
            // anywhere inside the approved runtime.
            if (writableAssets.startsWith(assets.getParent())) {
                throw new IOException("Writable game assets cannot overlap approved runtime");
            }
            // Every existing ancestor is checked without following links; ancestors that do not
            // exist yet are skipped and are created below.
            for (var p = writableAssets; p != null; p = p.getParent()) {
                if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) safe(p);
            }
            Files.createDirectories(writableAssets);
            safe(writableAssets);
            try (var paths = Files.walk(assets)) {
                // Each directory is visited before its contents, so parents exist before files are copied.
                for (Path source : paths.toList()) {
                    safe(source);
                    // The assets root itself relativizes to an empty path and so maps onto
                    // writableAssets.
                    Path destination = writableAssets.resolve(assets.relativize(source));
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(destination);
                        safe(destination);
                    } else {
                        safe(destination.getParent());
                        // An existing destination is checked before REPLACE_EXISTING overwrites
                        // it.
                        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                            safe(destination);
                        }
                        Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // The command is built from fixed JVM options, the verified classpath and the Fabric
            // Knot client class; nothing from original is copied except the account values added
            // below.
            var result = new ArrayList<>(List.of(executable.toString(),
                    "-Djdk.net.unixdomain.tmpdir=NUL", "-Xmx2G", "-XX:StackShadowPages=32",
                    "--enable-native-access=ALL-UNNAMED", "--add-exports=java.base/jdk.internal.misc=ALL-UNNAMED",
                    "-Djava.library.path=" + gameDirectory.resolve("natives/java"),
                    "-Djna.tmpdir=" + gameDirectory.resolve("natives/jna"),
                    "-Dorg.lwjgl.system.SharedLibraryExtractPath=" + gameDirectory.resolve("natives/lwjgl"),
                    "-Dio.netty.native.workdir=" + gameDirectory.resolve("natives/netty"),
                    "-cp", String.join(File.pathSeparator, classpath.stream().map(Path::toString).toList()),
                    "net.fabricmc.loader.impl.launch.knot.KnotClient",
                    "--version", target.minecraft(), "--gameDir", gameDirectory.toString(),
                    "--assetsDir", writableAssets.toString(), "--assetIndex", assetIndex));
            var allowed = Set.of("--username", "--uuid", "--accessToken", "--clientId", "--xuid", "--userType");
            var seen = new HashSet<String>();
            // The index is advanced inside the condition to consume each value; for
            // ["--username","a","--demo"], --username a is kept and --demo is ignored, while a
            // repeated key, a key at the end, or a key followed by another "--" token throws.
            for (int i = 0; i < original.size(); i++) {
                if (!allowed.contains(original.get(i))) continue;
                String key = original.get(i);
                if (!seen.add(key) || ++i >= original.size() || original.get(i).startsWith("--")) {
                    throw new IOException("Ambiguous account launch arguments");
                }
                result.add(key);
                result.add(original.get(i));
            }
            // Only --username and --accessToken are required; the other account keys are optional.
            if (!seen.containsAll(Set.of("--username", "--accessToken"))) {
                throw new IOException("Current launcher account session is unavailable; sign in through your launcher");
            }
            return List.copyOf(result);
        }
    }
}
