/*
 * Compares a mod JAR's exact bytes, or an offer's declared digests, with the file accepted in a
 * profile and then with each linked Modrinth or CurseForge page. It folds the results from each
 * provider into one MATCHED, UNVERIFIED or MISMATCH result. verify hashes the file through inspect
 * and stops at once if it differs from the accepted file; otherwise it shares verifyDigests with
 * verifyOffer. Provider checks go through the Metadata interface. The default OfficialMetadata
 * lazily builds one HTTP client, reaches only a fixed set of API URLs, caps each JSON body at 2
 * MiB and is shut down by close. Within provider checks, network, parse or access failures become
 * UNVERIFIED, while a proven different project, hash or size gives MISMATCH.
 */
package com.melvador.v263.profile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/** Independent exact-file comparison. Matching identity is not malware clearance. */
public final class ModPageVerifier implements AutoCloseable {
    /**
     * verifyDigests ranks these states: any MISMATCH outranks any MATCHED, which outranks
     * UNVERIFIED.
     */
    public enum State { MATCHED, UNVERIFIED, MISMATCH }
    /**
     * sha256 is the hash of the checked bytes or of the declared offer. providers maps each
     * provider name to its own result and is empty for results from a single provider or an early
     * exit.
     */
    public record Result(State state, String detail, String sha256, Map<String, Result> providers) {
        public Result(State state, String detail, String sha256) {
            this(state, detail, sha256, Map.of());
        }

        /**
         * Map.copyOf takes an immutable snapshot and rejects a null map, keys or values, so
         * callers cannot change providers afterwards.
         */
        public Result { providers = Map.copyOf(providers); }
    }
    /**
     * Hex digests plus byte count; the provider checks treat an empty sha512 or sha1 as absent and
     * make no request for it.
     */
    public record Digests(String sha256, String sha512, String sha1, long size) {}

    /**
     * Returns one JSON object: a null body means GET, while a non-null body is sent as a JSON POST
     * by OfficialMetadata. The package-private constructor lets another implementation be
     * injected.
     */
    @FunctionalInterface interface Metadata { JsonObject request(URI uri, String jsonBody) throws IOException; }
    private final Metadata metadata;
    /**
     * Gates CurseForge checks before any request; with the default constructor it is true only for
     * a non-blank environment key.
     */
    private final boolean curseForgeKeyAvailable;

    /**
     * A missing environment variable gives null, which makes CurseForge checks report UNVERIFIED
     * instead of failing.
     */
    public ModPageVerifier() { this(System.getenv("MELVADOR_CURSEFORGE_API_KEY")); }
    private ModPageVerifier(String key) { this(new OfficialMetadata(key), key != null && !key.isBlank()); }
    ModPageVerifier(Metadata metadata, boolean curseForgeKeyAvailable) {
        this.metadata = metadata; this.curseForgeKeyAvailable = curseForgeKeyAvailable;
    }

    /**
     * Only the default OfficialMetadata owns a client to shut down; an injected Metadata is not
     * closed here.
     */
    @Override public void close() { if (metadata instanceof OfficialMetadata official) official.close(); }

    /** Verify fresh exact bytes against the accepted file, then against the linked mod pages. */
    public Result verify(ProfileFile expected, ModPage page, Path bytes, boolean networkAllowed) throws IOException {
        // Hashes the file as it is now, so the decision rests on current bytes, not on digests
        // recorded earlier.
        Digests actual = inspect(bytes);
        // A differing accepted file ends here with MISMATCH before any network use, and no
        // provider results are attached.
        if (!expected.matches(actual))
            return new Result(State.MISMATCH, "BLOCKED: actual bytes differ from the accepted JAR", actual.sha256());
        return verifyDigests(page, actual, networkAllowed);
    }

    /** Verify the digests declared by an offer without reading its bytes. */
    public Result verifyOffer(ProfileFile expected, ModPage page, boolean networkAllowed) {
        // Builds Digests from the declared values, so the provider checks compare what the offer
        // claims, not bytes on disk.
        return verifyDigests(page, new Digests(expected.sha256(), expected.sha512(), expected.sha1(), expected.size()), networkAllowed);
    }

    private Result verifyDigests(ModPage page, Digests actual, boolean networkAllowed) {
        if (page == null) return unverified("No published mod page supplied", actual);
        // A false networkAllowed skips every request and gives UNVERIFIED, never MATCHED.
        if (!networkAllowed) return unverified("Verification time budget reached; no published match established", actual);
        Map<String, Result> checks = new LinkedHashMap<>();
        // Keyed by provider name in link order; if two links share a provider, the later result
        // replaces the earlier one's value.
        for (ModPage link : page.links()) checks.put(link.provider(), verifyProvider(link, actual));
        // Example: MATCHED plus UNVERIFIED gives MATCHED, MATCHED plus MISMATCH gives MISMATCH,
        // and no links leave the map empty, giving UNVERIFIED.
        State state = checks.values().stream().anyMatch(r -> r.state() == State.MISMATCH) ? State.MISMATCH
                : checks.values().stream().anyMatch(r -> r.state() == State.MATCHED) ? State.MATCHED : State.UNVERIFIED;
        // With exactly one provider, that provider's own detail is reused. Otherwise the summary
        // follows the combined state, and zero links yield the "No linked provider" text.
        String detail = checks.size() == 1 ? checks.values().iterator().next().detail()
                : state == State.MISMATCH ? "At least one linked project does not match this JAR"
                : state == State.MATCHED ? "Exact published bytes matched; see each provider's result"
                : "No linked provider established a strong published match";
        return new Result(state, detail, actual.sha256(), checks);
    }

    private Result verifyProvider(ModPage page, Digests actual) {
        // Every non-Modrinth link is treated as CurseForge. NotPublished (HTTP 404) is caught
        // before IOException, its superclass, so it gets its own "not found" detail.
        try { return page.modrinth() ? modrinth(page, actual) : curseforge(page, actual); }
        catch (NotPublished exception) { return unverified("Published file not found or not publicly accessible", actual); }
        catch (IOException | RuntimeException exception) {
            // Any other I/O or runtime failure, including JSON that Gson rejects with a runtime
            // exception, becomes UNVERIFIED, so a provider outage never blocks a file.
            return unverified("Official verification unavailable (network, rate limit, access or invalid metadata)", actual);
        }
    }

    private Result modrinth(ModPage page, Digests actual) throws IOException {
        // Modrinth lookup is by SHA-512, so without one no request is made.
        if (actual.sha512().isEmpty())
            return unverified("Server did not supply a SHA-512 identity; update Server Enhancements", actual);
        // page.project() goes into the path; OfficialMetadata.allowed refuses it unless it is
        // letters, digits, underscore or hyphen.
        JsonObject project = metadata.request(URI.create("https://api.modrinth.com/v2/project/" + page.project()), null);
        String projectId = identifier(project, "id");
        // A non-mod project throws, which verifyProvider turns into UNVERIFIED rather than
        // MISMATCH.
        if (!"mod".equals(text(project, "project_type"))) throw new IOException("Not a mod project");
        // Asks which published version contains a file with this SHA-512; a 404 surfaces as
        // NotPublished.
        JsonObject version = metadata.request(URI.create("https://api.modrinth.com/v2/version_file/"
                + actual.sha512() + "?algorithm=sha512"), null);
        // Throws, and so yields UNVERIFIED, when the version has no well-formed id.
        identifier(version, "id");
        // The hash belongs to a version of another project, which proves a different origin and
        // gives MISMATCH.
        if (!projectId.equals(identifier(version, "project_id")))
            return mismatch("This JAR is published under a DIFFERENT Modrinth project", actual);
        if (!"listed".equals(text(version, "status")))
            return unverified("Published version is not publicly listed", actual);
        // A version can hold several files; a file counts as a match only when both its SHA-512
        // and its size equal the actual values.
        for (JsonElement element : version.getAsJsonArray("files")) {
            JsonObject file = element.getAsJsonObject();
            if (actual.sha512().equalsIgnoreCase(text(file.getAsJsonObject("hashes"), "sha512"))
                    && file.get("size").getAsLong() == actual.size())
                return new Result(State.MATCHED, "Exact published file matched (not a malware scan)", actual.sha256());
        }
        // The version was found by this hash, yet none of its files carries it with this size, so
        // the metadata contradicts the bytes.
        return mismatch("Official version metadata does not match these exact JAR bytes", actual);
    }

    private Result curseforge(ModPage page, Digests actual) throws IOException {
        // Without a file ID there is nothing exact to compare, so no request is made.
        if (page.fileId().isEmpty())
            return unverified("CurseForge needs an exact /files/ID link for file comparison", actual);
        if (!curseForgeKeyAvailable) return unverified("CurseForge API key is not configured on this machine", actual);
        if (actual.sha1().isEmpty()) return unverified("No file identity available for CurseForge comparison", actual);
        // POSTs a one-element fileIds list; OfficialMetadata adds the x-api-key header for this
        // host.
        JsonObject response = metadata.request(URI.create("https://api.curseforge.com/v1/mods/files"),
                "{\"fileIds\":[" + page.fileId() + "]}");
        JsonArray files = response.getAsJsonArray("data");
        // Anything other than exactly one returned file is treated as not public.
        if (files.size() != 1) return unverified("CurseForge file is not publicly accessible", actual);
        JsonObject file = files.get(0).getAsJsonObject();
        // A response for a different file throws, giving UNVERIFIED.
        if (!page.fileId().equals(text(file, "id"))) throw new IOException("Incorrect file response");
        // modId names the project that owns the file; that project is fetched next to learn its
        // website URL.
        String expectedProjectId = identifier(file, "modId");
        JsonObject project = metadata.request(URI.create("https://api.curseforge.com/v1/mods/"
                + expectedProjectId), null).getAsJsonObject("data");
        if (!expectedProjectId.equals(identifier(project, "id")))
            throw new IOException("Incorrect project response");
        // Wrapping the owning project's website URL in ModPage lets its projectUrl be compared
        // with the linked page's.
        ModPage actualPage = new ModPage(text(project.getAsJsonObject("links"), "websiteUrl"));
        // A file under another project is MISMATCH even if its hash would match.
        if (!actualPage.projectUrl().equals(page.projectUrl()))
            return mismatch("This file belongs to a DIFFERENT CurseForge project", actual);
        if (!file.get("isAvailable").getAsBoolean())
            return unverified("CurseForge file is unavailable", actual);
        // Size is checked before hashes, so a size difference blocks even when no hash entry is
        // usable.
        if (file.get("fileLength").getAsLong() != actual.size())
            return mismatch("CurseForge file size differs", actual);
        // The first algorithm-1 entry decides. An equal value, compared without regard to case,
        // gives UNVERIFIED, an unequal one gives MISMATCH, and later entries are never examined.
        for (JsonElement element : file.getAsJsonArray("hashes")) {
            JsonObject hash = element.getAsJsonObject();
            // Only algorithm 1 (SHA-1) is compared.
            if (hash.get("algo").getAsInt() != 1) continue;
            String published = text(hash, "value");
            // A published value that is not 40 hex digits is treated as bad metadata (UNVERIFIED),
            // not as a differing hash.
            if (!published.matches("(?i)[0-9a-f]{40}")) throw new IOException("Invalid published hash");
            if (!actual.sha1().equalsIgnoreCase(published))
                return mismatch("CurseForge published SHA-1 differs", actual);
            return unverified("Limited comparison: CurseForge SHA-1 matches file " + page.fileId()
                    + "; SHA-1 is not strong verification", actual);
        }
        // Reached when the hash list is empty or has no algorithm-1 entry.
        return unverified("CurseForge did not provide a usable published file hash", actual);
    }

    /**
     * Throws IOException for a null object, an absent key or JSON null, so callers need no null
     * checks and verifyProvider maps gaps to UNVERIFIED.
     */
    private static String text(JsonObject object, String key) throws IOException {
        if (object == null || !object.has(key) || object.get(key).isJsonNull())
            throw new IOException("Missing metadata");
        return object.get(key).getAsString();
    }

    /**
     * Accepts 1 to 64 letters, digits, underscores or hyphens. A value containing '/' or '.'
     * throws before it can be put into a later request URL.
     */
    private static String identifier(JsonObject object, String key) throws IOException {
        String value = text(object, key);
        if (!value.matches("[A-Za-z0-9_-]{1,64}")) throw new IOException("Invalid identifier");
        return value;
    }

    private static Result unverified(String detail, Digests actual) {
        return new Result(State.UNVERIFIED, detail, actual.sha256());
    }
    /**
     * Every MISMATCH detail gets the BLOCKED prefix, the same one verify uses for a differing
     * accepted file.
     */
    private static Result mismatch(String detail, Digests actual) {
        return new Result(State.MISMATCH, "BLOCKED: " + detail, actual.sha256());
    }

    /**
     * NOFOLLOW_LINKS on both the type check and the open means a symbolic link is refused instead
     * of its target being hashed.
     */
    public static Digests inspect(Path file) throws IOException {
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("JAR is not a regular file");
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            long size = 0L;
            try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
                byte[] buffer = new byte[65536]; int count;
                while ((count = input.read(buffer)) >= 0) { size += count; if (size > 1024L * 1024L * 1024L) throw new IOException("Oversized JAR");
                    sha256.update(buffer, 0, count); sha512.update(buffer, 0, count); sha1.update(buffer, 0, count); }
            }
            // HexFormat.of() emits lowercase hex, which the Modrinth version_file pattern in
            // allowed requires.
            HexFormat hex = HexFormat.of();
            return new Digests(hex.formatHex(sha256.digest()), hex.formatHex(sha512.digest()),
                    hex.formatHex(sha1.digest()), size);
        } catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }

    /**
     * Marks HTTP 404 so verifyProvider can report "not found" separately from other failures.
     */
    static final class NotPublished extends IOException {}
    static final class OfficialMetadata implements Metadata {
        /**
         * 2 MiB (2,097,152 bytes) cap per response body, enforced by LimitedBody while streaming.
         */
        static final int MAX_BYTES = 2 * 1024 * 1024;
        private final String key;
        /**
         * Created on first request; volatile makes the published client visible to other threads.
         */
        private volatile HttpClient client;

        /**
         * Checks the host name and accepts only TLS 1.3 or 1.2, with default trust managers. Any
         * system proxy is ignored and redirects are never followed, so a reply can come only from
         * the host in the allowed URI.
         */
        static HttpClient directClient() {
            SSLParameters tls = new SSLParameters();
            tls.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setProtocols(new String[]{"TLSv1.3", "TLSv1.2"});
            SSLContext context;
            try { context = SSLContext.getInstance("TLS"); context.init(null, null, new SecureRandom()); }
            catch (GeneralSecurityException exception) { throw new IllegalStateException("TLS validation unavailable", exception); }
            return HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(4))
                    .sslParameters(tls)
                    .sslContext(context)
                    .proxy(new ProxySelector() {
                        @Override public List<Proxy> select(URI uri) { return List.of(Proxy.NO_PROXY); }
                        @Override public void connectFailed(URI uri, SocketAddress address, IOException exception) {}
                    })
                    .followRedirects(HttpClient.Redirect.NEVER).build();
        }

        OfficialMetadata(String key) { this.key = key; }

        /**
         * The fast path reads the volatile field once; the synchronized block rechecks so only one
         * client is created.
         */
        private HttpClient client() {
            HttpClient current = client;
            if (current != null) return current;
            synchronized (this) { if (client == null) client = directClient(); return client; }
        }

        /**
         * Does nothing if no request has created a client yet.
         */
        private void close() { HttpClient current = client; if (current != null) current.shutdownNow(); }

        @Override public JsonObject request(URI uri, String jsonBody) throws IOException {
            // Every URI passes allowed() first, so callers cannot widen the reachable endpoints.
            if (!allowed(uri)) throw new IOException("Untrusted metadata origin");
            HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(8))
                    .header("Accept", "application/json").header("Cache-Control", "no-cache, no-store")
                    .header("User-Agent", "FireCrafting/MelvaDor/1.0.5 (client-mod-verification)");
            // The key is sent only to the CurseForge host; a missing key throws here too, not only
            // at the earlier gate.
            if (uri.getHost().equals("api.curseforge.com")) {
                if (key == null || key.isBlank()) throw new IOException("No client API key");
                builder.header("x-api-key", key);
            }
            if (jsonBody != null) builder.header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody));
            // Each response is read through a fresh LimitedBody, which caps the bytes held in
            // memory.
            CompletableFuture<HttpResponse<byte[]>> future = client().sendAsync(builder.build(), info -> new LimitedBody());
            try {
                // Nine seconds bounds the whole exchange, above the 8-second request and 4-second
                // connect timeouts. The finally block cancels a request still running after a
                // timeout or interruption.
                HttpResponse<byte[]> response = future.get(9, TimeUnit.SECONDS);
                // 404 maps to NotPublished; any other non-200 status, including an unfollowed
                // redirect, is a generic failure.
                if (response.statusCode() == 404) throw new NotPublished();
                if (response.statusCode() != 200) throw new IOException("Metadata unavailable");
                // The Content-Type check ignores case: for example "Application/JSON;
                // charset=utf-8" passes, while "text/html" or a missing header throws.
                if (!response.headers().firstValue("Content-Type").orElse("").toLowerCase(Locale.ROOT).startsWith("application/json"))
                    throw new IOException("Not JSON metadata");
                // getAsJsonObject throws a runtime exception if the body is a JSON array or
                // primitive.
                return JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (InterruptedException exception) { Thread.currentThread().interrupt(); throw new IOException("Verification interrupted", exception); }
            catch (ExecutionException | TimeoutException exception) { throw new IOException("Metadata unavailable", exception); }
            finally { if (!future.isDone()) future.cancel(true); }
        }

        /**
         * Rejects explicit ports, user info and fragments, then requires the whole ASCII URI to
         * take one of four shapes. These are a Modrinth project path, a Modrinth version_file
         * lookup with 128 lowercase hex digits, the CurseForge files endpoint, or a numeric
         * CurseForge mod ID; an uppercase digest is refused.
         */
        static boolean allowed(URI uri) {
            if (!"https".equals(uri.getScheme()) || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getFragment() != null) return false;
            String full = uri.toASCIIString();
            return full.matches("https://api\\.modrinth\\.com/v2/project/[A-Za-z0-9_-]+")
                    || full.matches("https://api\\.modrinth\\.com/v2/version_file/[0-9a-f]{128}\\?algorithm=sha512")
                    || full.matches("https://api\\.curseforge\\.com/v1/mods(?:/files|/[0-9]+)");
        }

        /**
         * Pulls one batch of chunks at a time, so the publisher never runs more than one batch
         * ahead of the size check.
         */
        static final class LimitedBody implements HttpResponse.BodySubscriber<byte[]> {
            private final CompletableFuture<byte[]> body = new CompletableFuture<>();
            private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            private Flow.Subscription subscription;
            @Override public CompletionStage<byte[]> getBody() { return body; }
            @Override public void onSubscribe(Flow.Subscription value) { subscription = value; value.request(1); }
            @Override public void onNext(List<ByteBuffer> chunks) {
                for (ByteBuffer chunk : chunks) {
                    // Example: with 2,000,000 bytes held, a 200,000-byte chunk would reach
                    // 2,200,000 > 2,097,152, so the stream is cancelled and the body fails instead
                    // of growing.
                    if ((long) bytes.size() + chunk.remaining() > MAX_BYTES) {
                        subscription.cancel(); body.completeExceptionally(new IOException("Metadata exceeds limit")); return;
                    }
                    byte[] part = new byte[chunk.remaining()]; chunk.get(part); bytes.writeBytes(part);
                }
                // Requests the next batch only after every chunk of this one was accepted.
                subscription.request(1);
            }
            @Override public void onError(Throwable error) { body.completeExceptionally(error); }
            @Override public void onComplete() { body.complete(bytes.toByteArray()); }
        }
    }
}
