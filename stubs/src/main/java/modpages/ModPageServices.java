// Stand-in for the two public mod-page services the profile verifier asks over HTTPS
// (api.modrinth.com and api.curseforge.com): their four requests, answered from a folder of jars.
//   GET  /v2/project/{slug or id}                    the project's id, slug and project_type "mod"
//   GET  /v2/version_file/{sha512}?algorithm=sha512  the listed version holding those exact bytes
//   POST /v1/mods/files {"fileIds":[id,...]}         each known file's mod id, length and hashes
//   GET  /v1/mods/{modId}                            the mod's id, slug and website URL
// Layout of the jar folder (what is published where):
//   <folder>/modrinth/<slug>/<name>.jar               one version per jar under that project
//   <folder>/curseforge/<slug>/<fileId>/<name>.jar    the one jar of that file id under that mod
// Ids, sizes and hashes come from the names and bytes; unknown bytes, projects and mods give 404.
// At start it writes to the settings folder a key pair with a certificate for both host names, a
// trust store holding that certificate and a hosts file mapping both names to loopback, and
// prints the JVM settings that point a run at it. It serves on loopback port 443.
package modpages;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ModPageServices {
    static final String PASSWORD = "changeit";

    record Jar(String slug, String name, long size, String sha512, String sha1, String md5) {}

    /** Modrinth projects by slug (any case), versions by SHA-512, CurseForge files by id. */
    private final Map<String, String> modrinthSlugs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Jar> versions = new HashMap<>();
    private final Map<Long, Jar> curseForgeFiles = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: ModPageServices <jar folder> <settings folder>");
            System.exit(2);
        }
        ModPageServices services = new ModPageServices();
        services.index(Path.of(args[0]));
        Path settings = Files.createDirectories(Path.of(args[1])).toAbsolutePath();
        Path keys = settings.resolve("modpages-keys.p12"), trust = settings.resolve("modpages-trust.p12");
        Path hosts = settings.resolve("modpages-hosts");
        if (!Files.exists(keys))
            keytool("-genkeypair", "-alias", "modpages", "-keyalg", "EC", "-validity", "3650",
                    "-dname", "CN=api.modrinth.com", "-ext", "SAN=dns:api.modrinth.com,dns:api.curseforge.com",
                    "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", PASSWORD);
        KeyStore store = KeyStore.getInstance("PKCS12"), trusted = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream(keys.toFile())) { store.load(input, PASSWORD.toCharArray()); }
        trusted.load(null, null);
        trusted.setCertificateEntry("modpages", store.getCertificate("modpages"));
        try (var output = Files.newOutputStream(trust)) { trusted.store(output, PASSWORD.toCharArray()); }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // localhost stays resolvable for the game's own loopback connections once this file is used.
        Files.writeString(hosts, loopback.getHostAddress() + " localhost api.modrinth.com api.curseforge.com\n");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", services::handle);
        server.start();
        System.out.println("-Djdk.net.hosts.file=" + hosts + " -Djavax.net.ssl.trustStore=" + trust
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        System.out.println("Serving " + services.versions.size() + " Modrinth versions and "
                + services.curseForgeFiles.size() + " CurseForge files on " + loopback.getHostAddress()
                + ":443; CurseForge requests need MELVADOR_CURSEFORGE_API_KEY set (any value)");
    }

    private static void keytool(String... arguments) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    void index(Path folder) throws IOException {
        for (Path project : list(folder.resolve("modrinth")))
            for (Path jar : list(project)) {
                if (!jar.toString().endsWith(".jar")) continue;
                modrinthSlugs.put(project.getFileName().toString(), project.getFileName().toString());
                Jar file = read(project, jar);
                versions.putIfAbsent(file.sha512(), file);
            }
        for (Path project : list(folder.resolve("curseforge")))
            for (Path id : list(project)) {
                List<Path> jars = list(id).stream().filter(path -> path.toString().endsWith(".jar")).toList();
                if (jars.size() != 1) throw new IOException("Expected one jar in " + id);
                if (curseForgeFiles.put(Long.parseLong(id.getFileName().toString()), read(project, jars.get(0))) != null)
                    throw new IOException("File id published twice: " + id);
            }
    }

    private static List<Path> list(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> entries = Files.list(folder)) { return entries.sorted().toList(); }
    }

    private static Jar read(Path project, Path jar) throws IOException {
        byte[] bytes = Files.readAllBytes(jar);
        return new Jar(project.getFileName().toString(), jar.getFileName().toString(), bytes.length,
                hex("SHA-512", bytes), hex("SHA-1", bytes), hex("MD5", bytes));
    }

    private static String hex(String algorithm, byte[] bytes) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes)); }
        catch (java.security.NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }

    /** A Modrinth project id (8 characters) and a CurseForge mod id (a number), both from the slug. */
    static String projectId(String slug) { return hex("SHA-256", slug.toLowerCase().getBytes(StandardCharsets.UTF_8)).substring(0, 8); }
    /**
     * Real projects and mods get ids assigned by each service. Here both come from SHA-256 of the
     * lowercased slug, so the same slug always gets the same ids, in every run.
     */
    static long modId(String slug) { return Long.parseLong(projectId(slug).substring(0, 7), 16); }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = null; int status = 200;
        Matcher match;
        if ((match = Pattern.compile("/v2/project/([^/]+)").matcher(path)).matches()) {
            String key = match.group(1), slug = modrinthSlugs.get(key);
            if (slug == null) slug = modrinthSlugs.values().stream()
                    .filter(name -> projectId(name).equals(key)).findFirst().orElse(null);
            // Every project found here is reported with project_type "mod".
            if (slug != null) answer = "{\"id\":\"" + projectId(slug) + "\",\"slug\":\"" + quote(slug) + "\",\"project_type\":\"mod\"}";
        } else if ((match = Pattern.compile("/v2/version_file/([0-9a-fA-F]+)").matcher(path)).matches()
                && "algorithm=sha512".equals(query)) {
            // Only SHA-512 lookups are answered, and only when the query is exactly
            // algorithm=sha512. Modrinth also accepts SHA-1 hashes and extra query parameters.
            Jar jar = versions.get(match.group(1).toLowerCase());
            if (jar != null) answer = "{\"id\":\"" + jar.sha512().substring(0, 8) + "\",\"project_id\":\""
                    + projectId(jar.slug()) + "\",\"status\":\"listed\",\"files\":[{\"hashes\":{\"sha512\":\""
                    + jar.sha512() + "\",\"sha1\":\"" + jar.sha1() + "\"},\"filename\":\"" + quote(jar.name())
                    + "\",\"primary\":true,\"size\":" + jar.size() + "}]}";
        } else if (path.startsWith("/v1/") && blank(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            // Any non-blank key is let through, unlike CurseForge, which refuses keys it did not
            // issue.
            status = 403; answer = "{\"error\":\"missing x-api-key\"}";
        } else if (path.equals("/v1/mods/files") && "POST".equals(exchange.getRequestMethod())) {
            // Like the real service, unknown file ids are left out of "data" rather than refused.
            List<String> data = new ArrayList<>();
            Matcher ids = Pattern.compile("\\d+").matcher(body.replaceAll("(?s).*\\[|\\].*", ""));
            while (ids.find()) {
                Jar jar = curseForgeFiles.get(Long.parseLong(ids.group()));
                if (jar != null) data.add("{\"id\":" + ids.group() + ",\"modId\":" + modId(jar.slug())
                        + ",\"fileName\":\"" + quote(jar.name()) + "\",\"isAvailable\":true,\"fileLength\":" + jar.size()
                        + ",\"hashes\":[{\"value\":\"" + jar.sha1() + "\",\"algo\":1},{\"value\":\"" + jar.md5() + "\",\"algo\":2}]}");
            }
            answer = "{\"data\":[" + String.join(",", data) + "]}";
        } else if ((match = Pattern.compile("/v1/mods/(\\d+)").matcher(path)).matches()) {
            long id = Long.parseLong(match.group(1));
            String slug = curseForgeFiles.values().stream().map(Jar::slug).filter(name -> modId(name) == id)
                    .findFirst().orElse(null);
            if (slug != null) answer = "{\"data\":{\"id\":" + id + ",\"slug\":\"" + quote(slug)
                    + "\",\"links\":{\"websiteUrl\":\"https://www.curseforge.com/minecraft/mc-mods/" + quote(slug) + "\"}}}";
        }
        if (answer == null) { status = 404; answer = "{\"error\":\"not_found\"}"; }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (var output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private static boolean blank(String value) { return value == null || value.isBlank(); }
    private static String quote(String text) { return text.replace("\\", "\\\\").replace("\"", "\\\""); }
}
