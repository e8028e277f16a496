/*
 * Decides whether a mod JAR is the exact file published on its linked Modrinth or CurseForge
 * pages, and returns MATCHED, UNVERIFIED or MISMATCH with a result for each provider. verify first
 * hashes the file on disk with inspect and returns MISMATCH if it differs from the accepted
 * ProfileFile; verifyOffer skips that step and uses the accepted digests directly. Both then call
 * verifyDigests, which asks each linked provider through the Metadata interface and folds the
 * answers into one Result. OfficialMetadata only sends requests to a fixed set of allowed HTTPS
 * URLs, builds one shared HttpClient on first use, and is released through close.
 */
package com.melvador.v262.profile;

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

/**
 * Verification of the server-published project/file links against official metadata.
 *
 * <p>Requests go only to fixed HTTPS origins, without redirects or proxies.
 */
public final class ModPageVerifier implements AutoCloseable {
    /**
     * verifyDigests ranks these states: any MISMATCH outranks any MATCHED, which outranks
     * UNVERIFIED.
     */
    public enum State { MATCHED, UNVERIFIED, MISMATCH }

    /**
     * sha256 is the hash of the bytes that were checked; providers maps a provider name to that
     * provider's own Result and is empty for single-step results.
     */
    public record Result(State state, String detail, String sha256,
                         Map<String, Result> providers) {
        /**
         * Used for per-provider and early results, which carry no nested providers.
         */
        public Result(State state, String detail, String sha256) {
            this(state, detail, sha256, Map.of());
        }

        /**
         * Map.copyOf stores an unmodifiable copy and rejects null keys or values, so later changes
         * to the caller's map do not reach the record.
         */
        public Result {
            providers = Map.copyOf(providers);
        }
    }

    /**
     * Hex digests and byte count of one file; inspect fills them from disk, while verifyOffer
     * fills them from the accepted manifest entry.
     */
    public record Digests(String sha256, String sha512, String sha1, long size) {}

    /**
     * Fetches one JSON object; a non-null jsonBody turns the request into a POST. The
     * package-private constructor accepts any implementation in place of network access.
     */
    @FunctionalInterface
    interface Metadata {
        JsonObject request(URI uri, String jsonBody) throws IOException;
    }

    private final Metadata metadata;
    /**
     * Only gates the CurseForge path; OfficialMetadata separately refuses CurseForge URLs when it
     * has no key.
     */
    private final boolean curseForgeKeyAvailable;

    /**
     * A null or blank MELVADOR_CURSEFORGE_API_KEY leaves every CurseForge check UNVERIFIED.
     */
    public ModPageVerifier() {
        this(System.getenv("MELVADOR_CURSEFORGE_API_KEY"));
    }

    private ModPageVerifier(String curseForgeApiKey) {
        this(new OfficialMetadata(curseForgeApiKey),
                curseForgeApiKey != null && !curseForgeApiKey.isBlank());
    }

    ModPageVerifier(Metadata metadata, boolean curseForgeKeyAvailable) {
        this.metadata = metadata;
        this.curseForgeKeyAvailable = curseForgeKeyAvailable;
    }

    /**
     * Only OfficialMetadata owns an HttpClient; any other Metadata implementation is left open.
     */
    @Override
    public void close() {
        if (metadata instanceof OfficialMetadata official) {
            official.close();
        }
    }

    /**
     * Inspects and verifies the actual accepted file. Any byte difference is a terminal mismatch;
     * only after this binding check does it query official published metadata.
     */
    public Result verify(ProfileFile expectedFile, ModPage page, Path jar, boolean networkAllowed)
            throws IOException {
        // Hashing the file on disk first binds the network check below to the bytes present now,
        // not to the manifest's claim.
        Digests actual = inspect(jar);
        // A failed match returns before any network call and carries the on-disk SHA-256, which
        // ModVerificationReport accepts only for MISMATCH.
        if (!expectedFile.matches(actual)) {
            return new Result(State.MISMATCH,
                    "BLOCKED: actual bytes differ from the accepted JAR", actual.sha256());
        }
        return verifyDigests(page, actual, networkAllowed);
    }

    /**
     * Compares the published metadata with the accepted manifest digests without reading any file,
     * so a local byte difference cannot be detected here.
     */
    public Result verifyOffer(ProfileFile expectedFile, ModPage page, boolean networkAllowed) {
        Digests accepted = new Digests(expectedFile.sha256(), expectedFile.sha512(),
                expectedFile.sha1(), expectedFile.size());
        return verifyDigests(page, accepted, networkAllowed);
    }

    private Result verifyDigests(ModPage page, Digests actual, boolean networkAllowed) {
        if (page == null) {
            return unverified("No published mod page supplied", actual);
        }
        // A false flag means the caller's time budget is spent; the result is UNVERIFIED and never
        // MATCHED.
        if (!networkAllowed) {
            return unverified("Verification time budget reached; no published match established",
                    actual);
        }

        Map<String, Result> providers = new LinkedHashMap<>();
        // Providers are checked one after another; a second link with the same provider name
        // replaces the first entry.
        for (ModPage link : page.links()) {
            providers.put(link.provider(), verifyProvider(link, actual));
        }
        // Example: Modrinth MATCHED with CurseForge UNVERIFIED gives MATCHED, and adding any
        // MISMATCH gives MISMATCH. With no links the map is empty and the result is UNVERIFIED.
        State overall = providers.values().stream()
                .anyMatch(result -> result.state() == State.MISMATCH)
                ? State.MISMATCH
                : providers.values().stream().anyMatch(result -> result.state() == State.MATCHED)
                        ? State.MATCHED
                        : State.UNVERIFIED;
        String detail;
        // With exactly one provider its detail is passed through; with zero or several, a summary
        // is chosen from the overall state.
        if (providers.size() == 1) {
            detail = providers.values().iterator().next().detail();
        } else {
            detail = overall == State.MISMATCH
                    ? "At least one linked project does not match this JAR"
                    : overall == State.MATCHED
                            ? "Exact published bytes matched; see each provider's result"
                            : "No linked provider established a strong published match";
        }
        return new Result(overall, detail, actual.sha256(), providers);
    }

    private Result verifyProvider(ModPage page, Digests actual) {
        // Every exception becomes UNVERIFIED, so a network or parsing failure can never produce
        // MATCHED or MISMATCH.
        try {
            return page.modrinth()
                    ? modrinth(page, actual)
                    : curseforge(page, actual);
        } catch (NotPublished exception) {
            return unverified("Published file not found or not publicly accessible", actual);
        } catch (IOException | RuntimeException exception) {
            return unverified("Official verification unavailable "
                    + "(network, rate limit, access or invalid metadata)", actual);
        }
    }

    private Result modrinth(ModPage page, Digests actual) throws IOException {
        if (actual.sha512().isEmpty()) {
            return unverified("Server did not supply a SHA-512 identity; update Server Enhancements",
                    actual);
        }
        // A project value outside letters, digits, underscore and hyphen fails the allowed check
        // and ends as UNVERIFIED.
        JsonObject project = metadata.request(
                URI.create("https://api.modrinth.com/v2/project/" + page.project()), null);
        String projectId = identifier(project, "id");
        // A project type other than mod is treated as unusable metadata (UNVERIFIED), not as a
        // mismatch.
        if (!"mod".equals(text(project, "project_type"))) {
            throw new IOException("Not a mod project");
        }
        // The version is looked up by the file's SHA-512, so a 404 here means no published file
        // has these bytes. Only 128 lowercase hex digits pass the allowed check.
        JsonObject version = metadata.request(URI.create(
                "https://api.modrinth.com/v2/version_file/" + actual.sha512() + "?algorithm=sha512"),
                null);
        // Called only to validate: a missing or malformed version id aborts the check.
        identifier(version, "id");
        // Bytes published under a different project than the linked one are a hard mismatch.
        if (!projectId.equals(identifier(version, "project_id"))) {
            return mismatch("This JAR is published under a DIFFERENT Modrinth project", actual);
        }
        if (!"listed".equals(text(version, "status"))) {
            return unverified("Published version is not publicly listed", actual);
        }
        // The hash lookup alone is not accepted; one file entry of the version must repeat both
        // the SHA-512 and the exact size.
        for (JsonElement fileElement : version.getAsJsonArray("files")) {
            JsonObject file = fileElement.getAsJsonObject();
            JsonObject hashes = file.getAsJsonObject("hashes");
            if (actual.sha512().equalsIgnoreCase(text(hashes, "sha512"))
                    && file.get("size").getAsLong() == actual.size()) {
                return new Result(State.MATCHED,
                        "Exact published file matched (not a malware scan)", actual.sha256());
            }
        }
        return mismatch("Official version metadata does not match these exact JAR bytes", actual);
    }

    private Result curseforge(ModPage page, Digests actual) throws IOException {
        // A link to the project alone has no file id to compare against.
        if (page.fileId().isEmpty()) {
            return unverified("CurseForge needs an exact /files/ID link for file comparison",
                    actual);
        }
        if (!curseForgeKeyAvailable) {
            return unverified("CurseForge API key is not configured on this machine", actual);
        }
        if (actual.sha1().isEmpty()) {
            return unverified("No file identity available for CurseForge comparison", actual);
        }
        // POSTs the file id inside a JSON array; the response must contain exactly one entry whose
        // id, read as text, equals the linked id.
        JsonObject files = metadata.request(URI.create("https://api.curseforge.com/v1/mods/files"),
                "{\"fileIds\":[" + page.fileId() + "]}");
        JsonArray data = files.getAsJsonArray("data");
        if (data.size() != 1) {
            return unverified("CurseForge file is not publicly accessible", actual);
        }
        JsonObject file = data.get(0).getAsJsonObject();
        if (!page.fileId().equals(text(file, "id"))) {
            throw new IOException("Incorrect file response");
        }
        // modId must also be digits only, or the next URL fails the /v1/mods/<digits> pattern in
        // allowed.
        String projectId = identifier(file, "modId");
        JsonObject project = metadata.request(
                URI.create("https://api.curseforge.com/v1/mods/" + projectId), null).getAsJsonObject("data");
        if (!projectId.equals(identifier(project, "id"))) {
            throw new IOException("Incorrect project response");
        }
        // Rebuilds a ModPage from the official websiteUrl and compares project URLs, so an
        // existing file id that belongs to another project is caught.
        ModPage actualProject = new ModPage(text(project.getAsJsonObject("links"), "websiteUrl"));
        if (!actualProject.projectUrl().equals(page.projectUrl())) {
            return mismatch("This file belongs to a DIFFERENT CurseForge project", actual);
        }
        // An unavailable file is left unconfirmed rather than blocked.
        if (!file.get("isAvailable").getAsBoolean()) {
            return unverified("CurseForge file is unavailable", actual);
        }
        // Size is compared before the hashes, so a length difference blocks even when no usable
        // hash is published.
        if (file.get("fileLength").getAsLong() != actual.size()) {
            return mismatch("CurseForge file size differs", actual);
        }
        // Only entries with algo 1 are compared, against the local SHA-1; the first such entry
        // decides, and a value that is not 40 hex digits aborts as invalid metadata.
        for (JsonElement hashElement : file.getAsJsonArray("hashes")) {
            JsonObject hash = hashElement.getAsJsonObject();
            if (hash.get("algo").getAsInt() != 1) {
                continue;
            }
            String published = text(hash, "value");
            if (!published.matches("(?i)[0-9a-f]{40}")) {
                throw new IOException("Invalid published hash");
            }
            // An equal SHA-1 still gives UNVERIFIED; only the Modrinth SHA-512 path can produce
            // MATCHED.
            return actual.sha1().equalsIgnoreCase(published)
                    ? unverified("Limited comparison: CurseForge SHA-1 matches file " + page.fileId()
                            + "; SHA-1 is not strong verification", actual)
                    : mismatch("CurseForge published SHA-1 differs", actual);
        }
        return unverified("CurseForge did not provide a usable published file hash", actual);
    }

    /**
     * A null object, a missing field or a JSON null throws IOException; numbers come back in
     * string form, so a numeric id 123 yields "123".
     */
    private static String text(JsonObject object, String name) throws IOException {
        if (object == null || !object.has(name) || object.get(name).isJsonNull()) {
            throw new IOException("Missing metadata");
        }
        return object.get(name).getAsString();
    }

    /**
     * Accepts 1 to 64 letters, digits, underscores or hyphens, so a value placed into a request
     * URL cannot add path, query or host parts.
     */
    private static String identifier(JsonObject object, String name) throws IOException {
        String value = text(object, name);
        if (!value.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IOException("Invalid identifier");
        }
        return value;
    }

    private static Result unverified(String detail, Digests actual) {
        return new Result(State.UNVERIFIED, detail, actual.sha256());
    }

    /**
     * Every MISMATCH detail gets the BLOCKED: prefix, like the byte-difference result in verify.
     */
    private static Result mismatch(String detail, Digests actual) {
        return new Result(State.MISMATCH, "BLOCKED: " + detail, actual.sha256());
    }

    /**
     * Refuses links and non-regular files, then reads the file once and feeds each chunk to all
     * three digests. Reading stops with an IOException once the total passes 1073741824 bytes,
     * checked before the chunk is hashed.
     */
    public static Digests inspect(Path jar) throws IOException {
        if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("JAR is not a regular file");
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            long size = 0;
            try (InputStream input = Files.newInputStream(jar, LinkOption.NOFOLLOW_LINKS)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    size += read;
                    if (size > 1073741824L) {
                        throw new IOException("Oversized JAR");
                    }
                    sha256.update(buffer, 0, read);
                    sha512.update(buffer, 0, read);
                    sha1.update(buffer, 0, read);
                }
            }
            HexFormat hex = HexFormat.of();
            return new Digests(hex.formatHex(sha256.digest()), hex.formatHex(sha512.digest()),
                    hex.formatHex(sha1.digest()), size);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Thrown by OfficialMetadata.request on HTTP 404 so that verifyProvider can report a missing
     * publication separately from other failures.
     */
    static final class NotPublished extends IOException {
    }

    /** Fixed-origin client with no proxy, no redirects, no retries and small response bounds. */
    static final class OfficialMetadata implements Metadata {
        /**
         * Upper bound for one response body, 2 * 1024 * 1024 = 2,097,152 bytes, enforced in
         * LimitedBody.onNext.
         */
        static final int MAX_BYTES = 2 * 1024 * 1024;
        /**
         * Built on the first request and shared by later ones; volatile lets the unlocked path in
         * client() see a fully built instance.
         */
        private volatile HttpClient client;
        private final String curseForgeApiKey;

        /**
         * The HTTPS endpoint algorithm turns on hostname checking, only TLS 1.3 and 1.2 are
         * offered, and init with null managers uses the JDK's default key and trust stores.
         * Redirects are never followed, so a 3xx reaches request as a non-200 status and fails.
         */
        static HttpClient directClient() {
            SSLParameters parameters = new SSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            parameters.setProtocols(new String[] {"TLSv1.3", "TLSv1.2"});
            SSLContext context;
            try {
                context = SSLContext.getInstance("TLS");
                context.init(null, null, new SecureRandom());
            } catch (GeneralSecurityException exception) {
                throw new IllegalStateException("TLS validation unavailable", exception);
            }
            return HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(4))
                    .sslParameters(parameters)
                    .sslContext(context)
                    .proxy(new ProxySelector() {
                        @Override
                        public List<Proxy> select(URI ignored) {
                            return List.of(Proxy.NO_PROXY);
                        }

                        @Override
                        public void connectFailed(URI uri, SocketAddress address,
                                                  IOException exception) {
                        }
                    })
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .build();
        }

        OfficialMetadata(String curseForgeApiKey) {
            this.curseForgeApiKey = curseForgeApiKey;
        }

        /**
         * Double-checked initialisation: the recheck under the lock keeps two threads from
         * building two clients.
         */
        private HttpClient client() {
            HttpClient current = client;
            if (current != null) {
                return current;
            }
            synchronized (this) {
                if (client == null) {
                    client = directClient();
                }
                return client;
            }
        }

        /**
         * Does nothing if no request was ever made; shutdownNow aborts exchanges still in flight.
         */
        private void close() {
            HttpClient current = client;
            if (current != null) {
                current.shutdownNow();
            }
        }

        @Override
        public JsonObject request(URI uri, String jsonBody) throws IOException {
            // The URL is checked before any header is attached, so the API key is only added after
            // the full-URL pattern has passed.
            if (!allowed(uri)) {
                throw new IOException("Untrusted metadata origin");
            }
            HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(8))
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache, no-store")
                    .header("User-Agent",
                            "ExampleMaker/MelvaDor/1.0.4 (client-mod-verification)");
            // The key header is added only for this host; a missing key fails here instead of
            // sending a request without it.
            boolean curseForge = uri.getHost().equals("api.curseforge.com");
            if (curseForge) {
                if (curseForgeApiKey == null || curseForgeApiKey.isBlank()) {
                    throw new IOException("No client API key");
                }
                request.header("x-api-key", curseForgeApiKey);
            }
            // Without a body the builder keeps its default GET.
            if (jsonBody != null) {
                request.header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonBody));
            }
            // Each response gets a fresh LimitedBody, so an oversized or failed body surfaces from
            // get as an ExecutionException.
            CompletableFuture<HttpResponse<byte[]>> future = client().sendAsync(
                    request.build(), ignored -> new LimitedBody());
            try {
                // The 9-second wait is one second longer than the request timeout set above; a
                // TimeoutException becomes the generic failure.
                HttpResponse<byte[]> response = future.get(9, TimeUnit.SECONDS);
                if (response.statusCode() == 404) {
                    throw new NotPublished();
                }
                if (response.statusCode() != 200) {
                    throw new IOException("Metadata unavailable");
                }
                // A missing Content-Type counts as non-JSON, while values with a suffix such as
                // application/json; charset=utf-8 still pass the prefix test.
                if (!response.headers().firstValue("Content-Type").orElse("")
                        .toLowerCase(Locale.ROOT).startsWith("application/json")) {
                    throw new IOException("Not JSON metadata");
                }
                // getAsJsonObject throws a runtime exception for an array or scalar body, which
                // verifyProvider reports as UNVERIFIED.
                return JsonParser.parseString(new String(response.body(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (InterruptedException exception) {
                // Restores the interrupt flag before converting to IOException, so callers can
                // still see the interruption.
                Thread.currentThread().interrupt();
                throw new IOException("Verification interrupted", exception);
            } catch (ExecutionException | TimeoutException exception) {
                throw new IOException("Metadata unavailable", exception);
            } finally {
                // Cancels an exchange still running after an interrupt or timeout.
                if (!future.isDone()) {
                    future.cancel(true);
                }
            }
        }

        static boolean allowed(URI uri) {
            if (!"https".equals(uri.getScheme()) || uri.getPort() != -1
                    || uri.getUserInfo() != null || uri.getFragment() != null) {
                return false;
            }
            String value = uri.toASCIIString();
            return value.matches("https://api\\.modrinth\\.com/v2/project/[A-Za-z0-9_-]+")
                    || value.matches(
                            "https://api\\.modrinth\\.com/v2/version_file/[0-9a-f]{128}\\?algorithm=sha512")
                    || value.matches("https://api\\.curseforge\\.com/v1/mods(?:/files|/[0-9]+)");
        }

        /**
         * Collects the body one batch at a time and asks for the next batch only after the
         * previous one was stored within the limit.
         */
        static final class LimitedBody implements HttpResponse.BodySubscriber<byte[]> {
            private final CompletableFuture<byte[]> body = new CompletableFuture<>();
            private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            private Flow.Subscription subscription;

            @Override
            public CompletionStage<byte[]> getBody() {
                return body;
            }

            @Override
            public void onSubscribe(Flow.Subscription value) {
                subscription = value;
                value.request(1);
            }

            @Override
            public void onNext(List<ByteBuffer> buffers) {
                for (ByteBuffer buffer : buffers) {
                    // The limit is checked before copying: 2,000,000 bytes stored plus a
                    // 200,000-byte buffer exceeds 2,097,152, so the subscription is cancelled, the
                    // body fails and no more batches are requested.
                    if (bytes.size() + buffer.remaining() > MAX_BYTES) {
                        subscription.cancel();
                        body.completeExceptionally(new IOException("Metadata exceeds limit"));
                        return;
                    }
                    byte[] copy = new byte[buffer.remaining()];
                    buffer.get(copy);
                    bytes.writeBytes(copy);
                }
                subscription.request(1);
            }

            @Override
            public void onError(Throwable throwable) {
                body.completeExceptionally(throwable);
            }

            @Override
            public void onComplete() {
                // Completes with everything collected; if the future already failed on the limit,
                // this later complete has no effect.
                body.complete(bytes.toByteArray());
            }
        }
    }
}
