/*
 * Runs the managed-profile negotiation as a configuration task on a dedicated backend, deciding
 * per connection whether the player may finish joining. Server start triggers load, which reads
 * profiles.properties and the catalog. BEFORE_CONFIGURE queues a Session for clients that can
 * receive the payload, and receive dispatches their messages on the server thread. Sessions live
 * in a shared map keyed by connection handler, and a session counts as live only while it is the
 * mapped value and not past its deadline; callbacks from verification and file-read threads check
 * this before acting. Finishing removes the session and calls completeTask, and a handoff token
 * recorded then is confirmed to the client on the play-phase JOIN.
 */
package com.melvador.v262.profile;

import com.melvador.v262.MelvaDor;
import com.melvador.v262.network.ProfileConfigurationPayload;
import com.melvador.v262.velocity.ProfileCatalog;
import com.melvador.v262.velocity.ProfileConsentStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/**
 * Runs during Minecraft's configuration phase.
 */
public final class BackendProfileService {
    /**
     * Shared by every Session; passing it to completeTask ends the task for that handler.
     */
    private static final ConfigurationTask.Type TASK = new ConfigurationTask.Type("melvador:profile");
    /**
     * Ordered before Event.DEFAULT_PHASE in register, so the session task is queued before any
     * default-phase BEFORE_CONFIGURE listener runs.
     */
    private static final Identifier BOOTSTRAP_PHASE = Identifier.fromNamespaceAndPath(
        "melvador", "profile_bootstrap");
    /**
     * An entry means the negotiation for that connection is still live; removing it is how
     * completion or failure is signalled to pending async callbacks, which compare the mapped
     * value by identity.
     */
    private final Map<ServerConfigurationPacketListenerImpl, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Player UUID to normalized handoff token. It is filled when configuration completes with a
     * nonblank handoff, consumed once on play JOIN, and dropped if the connection closes during
     * configuration.
     */
    private final Map<UUID, String> joinedHandoffs = new ConcurrentHashMap<>();
    /**
     * Built with 6 and one minute. tryAcquire is called with the player UUID before each
     * non-continuation offer and before re-verifying an already authorized consent.
     */
    private final ProfileVerificationAdmission<UUID> verificationAdmission =
        new ProfileVerificationAdmission<>(6, Duration.ofMinutes(1));
    private ProfileCatalog catalog;
    private ProfileConsentStore consents;
    private String serverName;
    private String profileId;
    /**
     * configured only records that profiles.properties exists, while ready is set only after every
     * load step succeeds. A configured but not ready server refuses clients that have the channel.
     */
    private boolean configured;
    private boolean ready;
    private boolean requireManagedClient;
    private ProfileCatalog.ServerPolicy serverPolicy = ProfileCatalog.ServerPolicy.REQUIRED;
    private String zeroProfileId = "zero-mod";

    public void register() {
        PayloadTypeRegistry.clientboundConfiguration().register(ProfileConfigurationPayload.ID,
            ProfileConfigurationPayload.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(ProfileConfigurationPayload.ID,
            ProfileConfigurationPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ProfileConfigurationPayload.ID,
            ProfileConfigurationPayload.CODEC);
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // Integrated servers never call load, so configured stays false and every join passes
            // through untouched.
            if (server.isDedicatedServer()) load();
        });
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.addPhaseOrdering(
            BOOTSTRAP_PHASE, Event.DEFAULT_PHASE);
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.register(BOOTSTRAP_PHASE, (handler, server) -> {
            // With no configuration, or with a client lacking the channel while require-client is
            // false, the connection proceeds without any session.
            if (!configured) return;
            if (!ServerConfigurationNetworking.canSend(handler, ProfileConfigurationPayload.ID)) {
                if (requireManagedClient) handler.disconnect(Component.literal(
                    "Server Enhancements v1.0.2 is required for this server's managed profiles."));
                return;
            }
            if (!ready) {
                handler.disconnect(Component.literal(
                    "Server Enhancements v1.0.2 is required; managed profiles must be available."));
                return;
            }
            // server::execute is kept by the session so work finished on other threads is posted
            // back to the server thread.
            Session session = new Session(handler, server::execute);
            sessions.put(handler, session);
            handler.addTask(session);
        });
        // The receiver hops to the server thread, so receive and all Session field updates run on
        // that single thread.
        ServerConfigurationNetworking.registerGlobalReceiver(ProfileConfigurationPayload.ID,
            (payload, context) -> context.server().execute(() ->
                receive(context.packetListener(), payload.data())));
        ServerConfigurationConnectionEvents.DISCONNECT.register((handler, server) -> {
            // A verification still running for a closed connection is cancelled, and any recorded
            // handoff is discarded so a later join does not confirm it.
            Session removed = sessions.remove(handler);
            if (removed != null) removed.cancelVerification();
            joinedHandoffs.remove(handler.getOwner().id());
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // remove rather than get makes the confirmation go out at most once per recorded
            // handoff.
            String token = joinedHandoffs.remove(handler.player.getUUID());
            if (token == null) return;
            try {
                ServerPlayNetworking.send(handler.player, new ProfileConfigurationPayload(
                    ProfileProtocol.handoffComplete(token, serverName)));
            } catch (IOException exception) {
                MelvaDor.LOGGER.error("Could not confirm backend profile handoff", exception);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Clears per-run state so a later start reloads from scratch; sessions still in
            // progress get their verification cancelled first.
            sessions.values().forEach(Session::cancelVerification);
            sessions.clear();
            joinedHandoffs.clear();
            ready = false;
            configured = false;
            requireManagedClient = false;
            serverPolicy = ProfileCatalog.ServerPolicy.REQUIRED;
            zeroProfileId = "zero-mod";
        });
    }

    private void load() {
        Path root = FabricLoader.getInstance().getConfigDir()
            .resolve("melvador-managed");
        Path configuration = root.resolve("profiles.properties");
        // Set before parsing, so a file that exists but fails to load leaves configured true and
        // ready false, which refuses capable clients.
        configured = Files.isRegularFile(configuration);
        if (!configured) return;
        try {
            Properties properties = new Properties();
            try (InputStream input = Files.newInputStream(configuration)) {
                properties.load(input);
            }
            // Missing require-client defaults to false, letting clients without the channel join.
            requireManagedClient = Boolean.parseBoolean(properties.getProperty("require-client", "false"));
            serverName = ProfileManifest.requireText(properties.getProperty("bootstrap-server-name"),
                "backend name", 128);
            // Any exception from here to ready = true lands in the catch below and leaves ready
            // false.
            catalog = new ProfileCatalog(root, MelvaDor.LOGGER);
            catalog.load();
            profileId = catalog.profileForServer(serverName);
            // The returned manifest is discarded; the call makes a profile whose manifest cannot
            // be built fail the load now instead of at join time.
            catalog.manifest(profileId);
            serverPolicy = catalog.policyForServer(serverName);
            zeroProfileId = catalog.zeroProfileForServer(serverName);
            // The zero profile is only checked under SUGGESTED, the only policy under which a
            // client can switch to it.
            if (serverPolicy == ProfileCatalog.ServerPolicy.SUGGESTED) {
                catalog.manifest(zeroProfileId);
            }
            consents = new ProfileConsentStore(root, MelvaDor.LOGGER);
            consents.load();
            ready = true;
        } catch (Exception exception) {
            ready = false;
            MelvaDor.LOGGER.error(
                "Managed backend bootstrap is misconfigured; joins will be refused", exception);
        }
    }

    private void receive(ServerConfigurationPacketListenerImpl handler, byte[] data) {
        Session session = sessions.get(handler);
        // Messages for connections without a live session are ignored, for example after the task
        // has completed.
        if (session == null) return;
        try (var input = ProfileProtocol.input(data)) {
            // Expiry is checked on every message; the thrown exception reaches the catch, which
            // disconnects.
            if (session.expired()) throw new IOException("Profile consent/transfer timed out");
            switch (input.readUTF()) {
                // The heartbeat must carry nothing after its tag and otherwise only passes the
                // expiry check.
                case "InitialProfileHeartbeat" -> {
                    if (input.available() != 0) {
                        throw new IOException("Malformed initial heartbeat");
                    }
                }
                // Hello layout: int protocol, active profile id, fingerprint, client version,
                // handoff, then optional trailing strings: one skipped, then the "mod-pages-v2"
                // and "profile-policy-v1" tags in that order. A shorter message leaves both
                // capability flags false.
                case "ProfileHello" -> {
                    // manifest is set by the first hello, so any second hello is rejected.
                    if (session.manifest != null) throw new IOException("Duplicate profile handshake");
                    int protocol = input.readInt();
                    String active = input.readUTF();
                    String fingerprint = input.readUTF();
                    String version = input.readUTF();
                    String handoff = input.readUTF();
                    if (input.available() > 0) input.readUTF();
                    session.supportsV2 = input.available() > 0
                        && "mod-pages-v2".equals(input.readUTF());
                    session.supportsPolicy = input.available() > 0
                        && "profile-policy-v1".equals(input.readUTF());
                    if (protocol != 4
                        || !ProfileProtocol.isSupportedClientVersion(version)) {
                        throw new IOException("Server Enhancements v1.0.2 or compatible managed client is required");
                    }
                    session.selectedProfileId = profileId;
                    session.mode = serverPolicy == ProfileCatalog.ServerPolicy.SUGGESTED
                        ? ProfileProtocol.OfferMode.SUGGESTED : ProfileProtocol.OfferMode.REQUIRED;
                    session.manifest = catalog.manifest(profileId);
                    // A nonblank handoff must parse as a UUID; a malformed one throws
                    // IllegalArgumentException, which the catch turns into a disconnect.
                    session.handoff = handoff.isBlank() ? ""
                        : java.util.UUID.fromString(handoff).toString();
                    // The client's active profile counts if it is this server's profile, or, under
                    // SUGGESTED only, the zero profile. For example, a SUGGESTED server with
                    // active "zero-mod" and a matching fingerprint lets the player in unchanged.
                    ProfileManifest activeManifest = active.equals(profileId) ? session.manifest
                        : serverPolicy == ProfileCatalog.ServerPolicy.SUGGESTED
                            && active.equals(zeroProfileId) ? catalog.manifest(zeroProfileId) : null;
                    // Fast path for an identical active profile: the handoff is recorded, the
                    // session is dropped and the task completes without any offer or verification.
                    if (activeManifest != null && fingerprint.equals(activeManifest.fingerprint())) {
                        if (!handoff.isBlank()) {
                            joinedHandoffs.put(handler.getOwner().id(),
                                java.util.UUID.fromString(handoff).toString());
                        }
                        sessions.remove(handler);
                        handler.completeTask(TASK);
                        return;
                    }
                    // Stored consent for this exact manifest authorizes the session up front;
                    // offer(false) then spends one admission slot.
                    session.authorized = consents.hasConsent(handler.getOwner().id(), session.manifest);
                    session.offer(false);
                }
                case "ProfileConsent" -> {
                    session.validateToken(input.readUTF());
                    // Only an already authorized session pays here, because the offer(true) below
                    // skips admission; a first-time consent costs no extra slot.
                    if (session.authorized && !verificationAdmission.tryAcquire(
                        handler.getOwner().id())) {
                        throw new IOException("Too many profile verification requests; wait one minute and retry");
                    }
                    boolean remember = input.readBoolean();
                    ProfileManifest latest = catalog.manifest(session.selectedProfileId);
                    // If the catalog's review fingerprint changed since the offer, the consent
                    // covers old content, so the fresh manifest is re-offered unauthorized instead
                    // of granted.
                    if (!latest.reviewFingerprint().equals(session.manifest.reviewFingerprint())) {
                        session.manifest = latest;
                        session.authorized = false;
                        session.offer(true);
                        return;
                    }
                    // Consent is persisted only when the client asked to remember it, and only for
                    // the manifest the player reviewed.
                    if (remember) consents.grant(handler.getOwner().id(), session.manifest);
                    session.authorized = true;
                    session.offer(true);
                }
                case "ProfileUseCurrent" -> {
                    session.validateToken(input.readUTF());
                    if (!session.authorized) {
                        throw new IOException("Consent is required before joining with the current profile");
                    }
                    // Checks the session manifest against a fresh catalog manifest and two
                    // client-supplied strings; a mismatch throws and disconnects.
                    ProfileReuse.validate(session.manifest,
                        catalog.manifest(session.selectedProfileId), input.readUTF(), input.readUTF());
                    session.send(ProfileProtocol.currentAccepted(
                        session.token, serverName, session.manifest));
                    // The handoff is recorded before completing the task so the play JOIN handler
                    // can confirm it.
                    if (!session.handoff.isBlank()) joinedHandoffs.put(handler.getOwner().id(),
                        session.handoff);
                    sessions.remove(handler);
                    session.cancelVerification();
                    handler.completeTask(TASK);
                    MelvaDor.LOGGER.info(
                        "Reusing identical active files for {} on {}; no install or relaunch",
                        handler.getOwner().id(), serverName);
                }
                case "ProfileUseZeroProfile" -> {
                    session.validateToken(input.readUTF());
                    // Both the offered mode and the current policy must be SUGGESTED. After
                    // switching, mode becomes ZERO_PROFILE, so a repeated request fails this
                    // check.
                    if (session.mode != ProfileProtocol.OfferMode.SUGGESTED
                        || serverPolicy != ProfileCatalog.ServerPolicy.SUGGESTED) {
                        throw new IOException("This server does not permit entry without its advertised mods");
                    }
                    session.selectedProfileId = zeroProfileId;
                    session.mode = ProfileProtocol.OfferMode.ZERO_PROFILE;
                    session.manifest = catalog.manifest(zeroProfileId);
                    // Consent is re-evaluated for the zero-profile manifest, and a new
                    // verification is started for it.
                    session.authorized = consents.hasConsent(handler.getOwner().id(), session.manifest);
                    session.offer(false);
                }
                case "ProfileFileRequest" -> {
                    session.validateToken(input.readUTF());
                    if (!session.authorized) throw new IOException("Consent is required before transfer");
                    // The transfer state reserves the requested file and offset; reading happens
                    // off the server thread, in this manifest whatever the session switches to meanwhile.
                    ProfileManifest requested = session.manifest;
                    // The reservation is taken on the server thread; if the I/O executor rejects
                    // the job, abandon releases it before the disconnect.
                    ProfileTransferState.Request request = session.transfer.reserve(requested,
                        input.readUTF(), input.readLong());
                    try {
                        ProfileTransferIo.submit(() -> readChunk(session, requested, request));
                    } catch (java.util.concurrent.RejectedExecutionException exception) {
                        session.transfer.abandon(request);
                        throw new IOException("Profile transfer service is busy", exception);
                    }
                }
                // A client-reported failure ends through the catch, which disconnects with this
                // message.
                case "ProfileSwitchFailed" -> {
                    session.validateToken(input.readUTF());
                    throw new IOException("The managed profile was declined or could not be prepared");
                }
                default -> throw new IOException("Unexpected bootstrap message");
            }
        } catch (Exception exception) {
            // Every failure in receive ends the session: it is removed, its verification is
            // cancelled and the exception message is shown to the player.
            Session removed = sessions.remove(handler);
            if (removed != null) removed.cancelVerification();
            handler.disconnect(Component.literal("Managed profile: " + exception.getMessage()));
            MelvaDor.LOGGER.warn("Backend profile handshake failed for {}",
                handler.getOwner().id(), exception);
        }
    }

    private void readChunk(Session session, ProfileManifest requested, ProfileTransferState.Request request) {
        try {
            // Reads at most 64 KiB from the reserved offset. For example, a 150000-byte file at
            // offset 131072 gives 18928 bytes. An offset equal to the size yields an empty chunk,
            // and one past the size throws NegativeArraySizeException, which takes the failure
            // path.
            byte[] bytes = new byte[(int) Math.min(65536L,
                request.file().size() - request.offset())];
            if (bytes.length > 0) {
                // The path is resolved against the manifest captured at request time, not whatever
                // the session holds now.
                try (RandomAccessFile file = new RandomAccessFile(catalog.resolveFile(
                    requested, request.file().path()).toFile(), "r")) {
                    file.seek(request.offset());
                    file.readFully(bytes);
                }
            }
            // Completion and sending are skipped if the session ended or expired while the read
            // was running.
            onSessionThread(session, () -> {
                try {
                    session.transfer.complete(request, bytes.length);
                    session.send(ProfileProtocol.fileChunk(session.token, request.file().path(),
                        request.offset(), request.file().size(), bytes));
                } catch (Exception exception) {
                    failSession(session, "Profile transfer failed", exception);
                }
            });
        } catch (Exception exception) {
            // The reservation is released on this I/O thread; the disconnect is posted to the
            // server thread.
            session.transfer.abandon(request);
            onSessionThread(session, () ->
                failSession(session, "Profile transfer failed", exception));
        }
    }

    private void onSessionThread(Session session, Runnable action) {
        session.onServer.accept(() -> {
            // Runs on the server thread, and only while this exact session is still mapped for its
            // handler and within its deadline.
            if (sessions.get(session.handler) == session && !session.expired()) action.run();
        });
    }

    private void failSession(Session session, String message, Exception exception) {
        // Two-argument remove makes failure take effect once, and only for the session still
        // mapped.
        if (!sessions.remove(session.handler, session)) return;
        session.cancelVerification();
        session.handler.disconnect(Component.literal(message + ". Reconnect to retry."));
        MelvaDor.LOGGER.warn("{} for {}", message, session.handler.getOwner().id(), exception);
    }

    /**
     * Per-connection negotiation state. Fields are changed on the server thread, except
     * verificationTask, which is volatile because cancelVerification and the verification callback
     * both write it.
     */
    private final class Session implements ConfigurationTask {
        private final ServerConfigurationPacketListenerImpl handler;
        /**
         * Random per session; every message after the hello must echo it.
         */
        private final String token = UUID.randomUUID().toString();
        /**
         * Ten minutes from construction, measured with nanoTime so wall-clock changes do not
         * affect it.
         */
        private final long deadline = System.nanoTime() + Duration.ofMinutes(10).toNanos();
        private ProfileManifest manifest;
        private boolean authorized;
        private String handoff = "";
        /**
         * checking is true while a verification is in flight; token messages are rejected and
         * further offers return early until it completes.
         */
        private boolean supportsV2, supportsPolicy, checking;
        private String selectedProfileId;
        private ProfileProtocol.OfferMode mode = ProfileProtocol.OfferMode.REQUIRED;
        private final Consumer<Runnable> onServer;
        private final ProfileTransferState transfer = new ProfileTransferState();
        private volatile java.util.concurrent.Future<?> verificationTask;

        private Session(ServerConfigurationPacketListenerImpl handler,
                        Consumer<Runnable> onServer) {
            this.handler = handler;
            this.onServer = onServer;
        }

        @Override
        public Type type() {
            return TASK;
        }

        @Override
        public void start(Consumer<Packet<?>> sender) {
            try {
                send(ProfileProtocol.challenge(serverName, profileId));
            } catch (IOException exception) {
                handler.disconnect(Component.literal("Profile bootstrap failed"));
            }
        }

        @Override
        public boolean tick() {
            if (expired()) handler.disconnect(Component.literal(
                "Profile consent/transfer timed out. Reconnect to retry."));
            return false;
        }

        private boolean expired() {
            return System.nanoTime() > deadline;
        }

        private void validateToken(String value) throws IOException {
            if (checking || manifest == null || !token.equals(value)) {
                throw new IOException("Invalid or pending profile transfer token");
            }
        }

        private void send(byte[] data) {
            ServerConfigurationNetworking.send(handler, new ProfileConfigurationPayload(data));
        }

        /**
         * Spends an admission slot unless continuing a consent, marks checking, then verifies a
         * fresh catalog manifest on the verification executor. The result is applied on the server
         * thread only if the session is still live, and the offer asks for consent whenever
         * authorized is false.
         */
        private void offer(boolean consentContinuation) throws IOException {
            if (checking) return;
            if (!consentContinuation && !verificationAdmission.tryAcquire(handler.getOwner().id())) {
                throw new IOException("Too many profile verification requests; wait one minute and retry");
            }
            checking = true;
            if (supportsV2) send(ProfileProtocol.verificationProgress(serverName));
            verificationTask = ProfileVerification.submitServer(() -> {
                try {
                    // The catalog is reread so the offer reflects current files rather than the
                    // manifest captured at hello time.
                    ProfileManifest fresh = catalog.manifest(selectedProfileId);
                    Map<String, ModPageVerifier.Result> report = ProfileVerification.check(fresh,
                        file -> catalog.resolveFile(fresh, file.path()), (done, total) -> { });
                    ProfileManifest checked = ProfileVerification.withServerReport(fresh, report);
                    onServer.accept(() -> {
                        if (sessions.get(handler) != this || expired()) return;
                        verificationTask = null;
                        checking = false;
                        // A changed review fingerprint voids any earlier authorization, since the
                        // player would be approving different content.
                        if (!manifest.reviewFingerprint().equals(checked.reviewFingerprint())) {
                            authorized = false;
                        }
                        manifest = checked;
                        try {
                            send(ProfileProtocol.switchOffer(token, serverName, !authorized,
                                checked, supportsV2, supportsPolicy, mode));
                        } catch (IOException exception) {
                            handler.disconnect(Component.literal("Could not send verification results"));
                        }
                    });
                } catch (Exception exception) {
                    // On verification failure the session is removed and disconnected even if it
                    // already expired, which the success path does not do.
                    onServer.accept(() -> {
                        if (sessions.get(handler) != this) return;
                        sessions.remove(handler);
                        verificationTask = null;
                        handler.disconnect(Component.literal(
                            "Server verification could not finish. Please reconnect."));
                    });
                    MelvaDor.LOGGER.warn("Fresh server verification failed", exception);
                }
            });
        }

        private void cancelVerification() {
            // The volatile field is read once into a local and cleared before cancelling, so the
            // cancelled task is the one read here.
            java.util.concurrent.Future<?> task = verificationTask;
            verificationTask = null;
            checking = false;
            ProfileVerification.cancelServer(task);
        }
    }
}
