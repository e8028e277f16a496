/*
 * Runs the server side of a profile handshake during the configuration phase. On dedicated server
 * start it reads profiles.properties from the managed config directory. For each client that can
 * receive the profile payload it queues a Session configuration task, which sends a challenge,
 * answers client messages, runs background verification and streams requested file chunks. Client
 * messages are dispatched through receive on the server thread, and worker results come back
 * through each session's onServer executor, where they are dropped once the session is unmapped or
 * expired. A handoff token from an accepted client is held per player UUID until the play-phase
 * join sends its confirmation.
 */
package com.melvador.v263.profile;

import com.melvador.v263.MelvaDor;
import com.melvador.v263.network.ProfileConfigurationPayload;
import com.melvador.v263.velocity.ProfileCatalog;
import com.melvador.v263.velocity.ProfileConsentStore;

import java.io.DataInputStream;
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
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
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

/** Backend bootstrap for managed profile joins, lobby handoff confirmation
 * and reuse of identical active files. */
public final class BackendProfileService {

    /**
     * Task type shared by every Session; completeTask(TASK) is what releases the connection from
     * configuration once a client is accepted.
     */
    private static final ConfigurationTask.Type TASK =
            new ConfigurationTask.Type("melvador:profile");
    /**
     * Custom event phase ordered before the default phase, so the session task is added before
     * listeners registered in the default phase run.
     */
    private static final Identifier BOOTSTRAP_PHASE = Identifier.fromNamespaceAndPath(
            "melvador",
            "profile_bootstrap");

    /**
     * Live sessions keyed by connection; a session counts as current only while this map holds it,
     * which late worker callbacks check before acting.
     */
    private final Map<ServerConfigurationPacketListenerImpl, Session> sessions =
            new ConcurrentHashMap<>();
    /**
     * Handoff tokens waiting for the play join, keyed by player UUID: set when a client is
     * accepted with a non-blank handoff, consumed by JOIN, dropped on configuration disconnect or
     * server stop.
     */
    private final Map<UUID, String> joinedHandoffs = new ConcurrentHashMap<>();
    /**
     * Rate limit per player UUID, built with 6 and a one-minute window; offer and an already
     * authorized consent call tryAcquire and fail the handshake when it refuses.
     */
    private final ProfileVerificationAdmission<UUID> verificationAdmission =
            new ProfileVerificationAdmission<>(6, Duration.ofMinutes(1));
    private ProfileCatalog catalog;
    private ProfileConsentStore consents;
    private String serverName;
    private String profileId;
    /**
     * configured means profiles.properties exists; ready means it also loaded and validated, and a
     * configured server that is not ready disconnects clients with the mod.
     */
    private boolean configured;
    private boolean ready;
    private boolean requireManagedClient;
    /**
     * These defaults are restored on server stop before the next load overwrites them.
     */
    private ProfileCatalog.ServerPolicy serverPolicy = ProfileCatalog.ServerPolicy.REQUIRED;
    private String zeroProfileId = "zero-mod";

    /**
     * Call once before the server starts: registers the payload for configuration in both
     * directions and clientbound for play, then wires the lifecycle and connection events.
     */
    public void register() {
        PayloadTypeRegistry.clientboundConfiguration().register(
                ProfileConfigurationPayload.ID, ProfileConfigurationPayload.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(
                ProfileConfigurationPayload.ID, ProfileConfigurationPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                ProfileConfigurationPayload.ID, ProfileConfigurationPayload.CODEC);
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // Only dedicated servers load the configuration; elsewhere configured stays false and
            // every join passes through untouched.
            if (server.isDedicatedServer()) load();
        });
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.addPhaseOrdering(
                BOOTSTRAP_PHASE,
                Event.DEFAULT_PHASE);
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.register(
                BOOTSTRAP_PHASE,
                (handler, server) -> {
            // Without a configuration file the bootstrap does nothing for any client.
            if (!configured) return;
            if (!ServerConfigurationNetworking.canSend(
                    handler, ProfileConfigurationPayload.ID)) {
                // Clients without the mod are only refused when a managed
                // client is required.
                if (requireManagedClient) {
                    handler.disconnect(Component.literal(
                            "Server Enhancements v1.0.2 is required for this server's managed profiles."));
                }
                return;
            }
            // A client with the mod reaching a server whose configuration failed to load is
            // disconnected rather than let through.
            if (!ready) {
                handler.disconnect(Component.literal(
                        "Server Enhancements v1.0.2 is required; managed profiles must be available."));
                return;
            }
            // Background verification results are marshalled back onto the
            // server thread.
            Session session = new Session(handler, server::execute);
            sessions.put(handler, session);
            // The task holds the connection in configuration until completeTask(TASK) or a
            // disconnect.
            handler.addTask(session);
        });
        // Payloads arrive off the server thread; receive is queued onto the server thread so
        // session state is only changed there.
        ServerConfigurationNetworking.registerGlobalReceiver(
                ProfileConfigurationPayload.ID,
                (payload, context) -> context.server().execute(
                        () -> receive(context.packetListener(), payload.data())));
        // Cancels any running verification and drops a pending handoff, so a connection that
        // leaves during configuration leaves no token for a later join.
        ServerConfigurationConnectionEvents.DISCONNECT.register((handler, server) -> {
            Session removed = sessions.remove(handler);
            if (removed != null) removed.cancelVerification();
            joinedHandoffs.remove(handler.getOwner().id());
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // remove makes the confirmation one-shot: a second join of the same player without a
            // new handshake finds no token.
            String token = joinedHandoffs.remove(handler.player.getUUID());
            if (token == null) return;
            try {
                ServerPlayNetworking.send(handler.player, new ProfileConfigurationPayload(
                        ProfileProtocol.handoffComplete(token, serverName)));
            } catch (IOException exception) {
                MelvaDor.LOGGER.error(
                        "Could not confirm backend profile handoff", exception);
            }
        });
        // Catalog, consents, serverName and profileId are left as they were; the next load
        // overwrites them before ready can become true again.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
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

    /**
     * Reads require-client (default false) and bootstrap-server-name (at most 128 characters),
     * loads the catalog and resolves this server's profile, policy and zero profile. The
     * catalog.manifest calls make a broken profile fail here instead of at a join. Any exception
     * leaves ready false, so managed joins are refused.
     */
    private void load() {
        Path root = FabricLoader.getInstance().getConfigDir()
                .resolve("melvador-managed");
        Path configuration = root.resolve("profiles.properties");
        configured = Files.isRegularFile(configuration);
        if (!configured) return;
        try {
            Properties properties = new Properties();
            try (InputStream input = Files.newInputStream(configuration)) {
                properties.load(input);
            }
            requireManagedClient = Boolean.parseBoolean(
                    properties.getProperty("require-client", "false"));
            serverName = ProfileManifest.requireText(properties.getProperty(
                    "bootstrap-server-name"), "backend name", 128);
            catalog = new ProfileCatalog(root, MelvaDor.LOGGER);
            catalog.load();
            profileId = catalog.profileForServer(serverName);
            catalog.manifest(profileId); // validates the profile at startup
            serverPolicy = catalog.policyForServer(serverName);
            zeroProfileId = catalog.zeroProfileForServer(serverName);
            // The zero profile is only offered under SUGGESTED policy, so only then is its
            // manifest checked up front.
            if (serverPolicy == ProfileCatalog.ServerPolicy.SUGGESTED) {
                catalog.manifest(zeroProfileId);
            }
            consents = new ProfileConsentStore(root, MelvaDor.LOGGER);
            consents.load();
            ready = true;
        } catch (Exception exception) {
            ready = false;
            MelvaDor.LOGGER.error(
                    "Managed backend bootstrap is misconfigured; joins will be refused",
                    exception);
        }
    }

    /**
     * Handles one client message on the server thread; the first UTF string picks the message and
     * each branch reads the rest in order. Messages for a connection without a session are
     * ignored. Any exception, including expiry or a bad token, removes the session, cancels
     * verification and disconnects with the exception message.
     */
    private void receive(
            ServerConfigurationPacketListenerImpl handler, byte[] data) {
        Session session = sessions.get(handler);
        if (session == null) return;
        try (DataInputStream input = ProfileProtocol.input(data)) {
            // Expiry is checked per message as well as in tick, so any message after the deadline
            // ends the session.
            if (session.expired()) {
                throw new IOException("Profile consent/transfer timed out");
            }
            switch (input.readUTF()) {
                case "InitialProfileHeartbeat" -> {
                    // The heartbeat carries only its name; trailing bytes are treated as
                    // malformed.
                    if (input.available() != 0) {
                        throw new IOException("Malformed initial heartbeat");
                    }
                }
                case "ProfileHello" -> {
                    // manifest is set by the first hello, so a second hello fails.
                    if (session.manifest != null) throw new IOException("Duplicate profile handshake");
                    int protocol = input.readInt();
                    String active = input.readUTF();
                    String fingerprint = input.readUTF();
                    String version = input.readUTF();
                    String handoff = input.readUTF();
                    // Optional trailing fields are read in order: an ignored string, then the v2
                    // capability, then the policy capability. Each is read only while bytes
                    // remain, so a client that stops early gets false for the rest.
                    if (input.available() > 0) input.readUTF(); // ignored field
                    session.supportsV2 = input.available() > 0
                            && "mod-pages-v2".equals(input.readUTF());
                    session.supportsPolicy = input.available() > 0
                            && "profile-policy-v1".equals(input.readUTF());
                    // Only protocol 4 with a supported client version is accepted.
                    if (protocol != 4
                            || !ProfileProtocol.isSupportedClientVersion(version)) {
                        throw new IOException("Server Enhancements v1.0.2 or compatible managed client is required");
                    }
                    session.selectedProfileId = profileId;
                    session.mode = serverPolicy == ProfileCatalog.ServerPolicy.SUGGESTED
                            ? ProfileProtocol.OfferMode.SUGGESTED
                            : ProfileProtocol.OfferMode.REQUIRED;
                    session.manifest = catalog.manifest(profileId);
                    // A non-blank handoff must parse as a UUID or the hello fails; it is kept in
                    // canonical form.
                    session.handoff = handoff.isBlank() ? "" : UUID.fromString(handoff).toString();
                    // The client's active profile matches when it is this server's profile, or
                    // under SUGGESTED policy the zero profile; any other id gives null. For
                    // example, active equal to zeroProfileId on a REQUIRED server gives null, so
                    // the client goes to the offer path.
                    ProfileManifest activeManifest = active.equals(profileId)
                            ? session.manifest
                            : serverPolicy == ProfileCatalog.ServerPolicy.SUGGESTED
                                    && active.equals(zeroProfileId)
                                    ? catalog.manifest(zeroProfileId) : null;
                    // A matching fingerprint means the client already runs the right files: the
                    // task completes at once with no consent, verification or rate-limit slot.
                    if (activeManifest != null && fingerprint.equals(activeManifest.fingerprint())) {
                        if (!handoff.isBlank()) {
                            joinedHandoffs.put(handler.getOwner().id(),
                                    UUID.fromString(handoff).toString());
                        }
                        sessions.remove(handler);
                        handler.completeTask(TASK);
                        break;
                    }
                    // Stored consent for this manifest pre-authorizes the session; offer(false)
                    // then takes a rate-limit slot and starts background verification.
                    session.authorized = consents.hasConsent(
                            handler.getOwner().id(), session.manifest);
                    session.offer(false);
                }
                case "ProfileConsent" -> {
                    // validateToken also refuses while verification is running and before a hello
                    // has set the manifest.
                    session.validateToken(input.readUTF());
                    // Only a consent that arrives already authorized takes a rate-limit slot here,
                    // because the offer(true) below skips the check.
                    if (session.authorized
                            && !verificationAdmission.tryAcquire(handler.getOwner().id())) {
                        throw new IOException("Too many profile verification requests; wait one minute and retry");
                    }
                    boolean remember = input.readBoolean();
                    // The catalog is reread so a profile changed since the offer is offered again
                    // with authorization reset, and the remember flag is not stored for it.
                    ProfileManifest latest = catalog.manifest(session.selectedProfileId);
                    if (!latest.reviewFingerprint()
                            .equals(session.manifest.reviewFingerprint())) {
                        session.manifest = latest;
                        session.authorized = false;
                        session.offer(true);
                        break;
                    }
                    // Consent is persisted only when the client asked to remember it and the
                    // reviewed fingerprint is unchanged.
                    if (remember) consents.grant(handler.getOwner().id(), session.manifest);
                    session.authorized = true;
                    session.offer(true);
                }
                case "ProfileUseCurrent" -> {
                    session.validateToken(input.readUTF());
                    if (!session.authorized) {
                        throw new IOException("Consent is required before joining with the current profile");
                    }
                    // ProfileReuse.validate gets the session manifest, a fresh catalog read and
                    // two strings from the client; if it throws, the handshake fails.
                    ProfileReuse.validate(session.manifest,
                            catalog.manifest(session.selectedProfileId),
                            input.readUTF(), input.readUTF());
                    session.send(ProfileProtocol.currentAccepted(
                            session.token, serverName, session.manifest));
                    if (!session.handoff.isBlank()) {
                        joinedHandoffs.put(handler.getOwner().id(), session.handoff);
                    }
                    // The session is removed before completeTask, so any later messages from this
                    // connection are ignored.
                    sessions.remove(handler);
                    session.cancelVerification();
                    handler.completeTask(TASK);
                    MelvaDor.LOGGER.info(
                            "Reusing identical active files for {} on {}; no install or relaunch",
                            handler.getOwner().id(), serverName);
                }
                case "ProfileUseZeroProfile" -> {
                    session.validateToken(input.readUTF());
                    // Both the offer mode and the live policy must be SUGGESTED; a session already
                    // switched to ZERO_PROFILE cannot switch again.
                    if (session.mode != ProfileProtocol.OfferMode.SUGGESTED
                            || serverPolicy != ProfileCatalog.ServerPolicy.SUGGESTED) {
                        throw new IOException("This server does not permit entry without its advertised mods");
                    }
                    session.selectedProfileId = zeroProfileId;
                    session.mode = ProfileProtocol.OfferMode.ZERO_PROFILE;
                    // Switching profile resets authorization to the stored consent for the zero
                    // manifest, and offer(false) takes another rate-limit slot.
                    session.manifest = catalog.manifest(zeroProfileId);
                    session.authorized = consents.hasConsent(
                            handler.getOwner().id(), session.manifest);
                    session.offer(false);
                }
                case "ProfileFileRequest" -> {
                    session.validateToken(input.readUTF());
                    if (!session.authorized) throw new IOException("Consent is required before transfer");
                    // The worker reads the file of this manifest, whatever the session switches to meanwhile.
                    ProfileManifest requested = session.manifest;
                    // reserve takes the client's path and offset and returns the request the
                    // worker serves; if the executor refuses the job the reservation is released
                    // before the session fails.
                    ProfileTransferState.Request request = session.transfer.reserve(
                            requested, input.readUTF(), input.readLong());
                    try {
                        ProfileTransferIo.submit(() -> readChunk(session, requested, request));
                    } catch (RejectedExecutionException exception) {
                        session.transfer.abandon(request);
                        throw new IOException("Profile transfer service is busy", exception);
                    }
                }
                case "ProfileSwitchFailed" -> {
                    session.validateToken(input.readUTF());
                    throw new IOException("The managed profile was declined or could not be prepared");
                }
                default -> throw new IOException("Unexpected bootstrap message");
            }
        } catch (Exception exception) {
            Session removed = sessions.remove(handler);
            if (removed != null) removed.cancelVerification();
            handler.disconnect(Component.literal(
                    "Managed profile: " + exception.getMessage()));
            MelvaDor.LOGGER.warn(
                    "Backend profile handshake failed for {}", handler.getOwner().id(), exception);
        }
    }

    /**
     * Runs on the transfer worker: reads at most 64 KiB from the requested offset, then hands the
     * result to the server thread, which records completion and sends the chunk. Example: a
     * 100000-byte file at offset 65536 gives 34464 bytes; at an offset equal to the size it gives
     * zero bytes, opens no file and sends an empty chunk.
     */
    private void readChunk(Session session, ProfileManifest requested, ProfileTransferState.Request request) {
        try {
            byte[] bytes = new byte[(int) Math.min(65536L,
                    request.file().size() - request.offset())];
            if (bytes.length > 0) {
                try (RandomAccessFile file = new RandomAccessFile(
                        catalog.resolveFile(requested, request.file().path()).toFile(), "r")) {
                    file.seek(request.offset());
                    file.readFully(bytes);
                }
            }
            // Completion and sending happen on the server thread, where the session's state is
            // changed.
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
            // A read failure releases the reservation on the worker, then fails the session on the
            // server thread.
            session.transfer.abandon(request);
            onSessionThread(session,
                    () -> failSession(session, "Profile transfer failed", exception));
        }
    }

    /**
     * Drops the action when the session has been removed or replaced in the map, or has expired,
     * so late worker results never act on a finished connection.
     */
    private void onSessionThread(Session session, Runnable action) {
        session.onServer.accept(() -> {
            if (sessions.get(session.handler) == session && !session.expired()) action.run();
        });
    }

    private void failSession(
            Session session, String message, Exception exception) {
        // The two-argument remove succeeds only for this exact session, so a second failure or an
        // already ended session does nothing.
        if (!sessions.remove(session.handler, session)) return;
        session.cancelVerification();
        session.handler.disconnect(Component.literal(message + ". Reconnect to retry."));
        MelvaDor.LOGGER.warn(
                "{} for {}", message, session.handler.getOwner().id(), exception);
    }

    /**
     * Configuration task holding one client's handshake: a random token every follow-up message
     * must echo, a ten-minute deadline, the manifest on offer and whether it is authorized, the
     * client's capabilities, the verification flag and the chunk transfer state.
     */
    private final class Session implements ConfigurationTask {
        private final ServerConfigurationPacketListenerImpl handler;
        private final String token = UUID.randomUUID().toString();
        /**
         * nanoTime is used so wall-clock changes do not move the deadline.
         */
        private final long deadline = System.nanoTime() + Duration.ofMinutes(10).toNanos();
        private ProfileManifest manifest;
        private boolean authorized;
        private String handoff = "";
        private boolean supportsV2;
        private boolean supportsPolicy;
        /**
         * True while background verification runs; offer returns early and validateToken rejects
         * messages until the result arrives.
         */
        private boolean checking;
        private String selectedProfileId;
        private ProfileProtocol.OfferMode mode = ProfileProtocol.OfferMode.REQUIRED;
        private final Consumer<Runnable> onServer;
        private final ProfileTransferState transfer = new ProfileTransferState();
        private volatile Future<?> verificationTask;

        private Session(
                ServerConfigurationPacketListenerImpl handler,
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
            if (expired()) {
                handler.disconnect(Component.literal(
                        "Profile consent/transfer timed out. Reconnect to retry."));
            }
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
            ServerConfigurationNetworking.send(
                    handler, new ProfileConfigurationPayload(data));
        }

        /**
         * Starts a background verification of the selected profile and sends a switch offer when
         * it finishes; consentContinuation true skips the rate-limit check. The worker reads a
         * fresh manifest and attaches the server report. Back on the server thread, a changed
         * review fingerprint drops authorization, and the offer asks for consent whenever the
         * session is not authorized.
         */
        private void offer(boolean consentContinuation) throws IOException {
            if (checking) return;
            if (!consentContinuation
                    && !verificationAdmission.tryAcquire(handler.getOwner().id())) {
                throw new IOException("Too many profile verification requests; wait one minute and retry");
            }
            checking = true;
            // The progress notice goes only to clients that announced mod-pages-v2.
            if (supportsV2) {
                send(ProfileProtocol.verificationProgress(serverName));
            }
            verificationTask = ProfileVerification.submitServer(() -> {
                try {
                    ProfileManifest fresh = catalog.manifest(selectedProfileId);
                    // The progress callback is ignored; file paths resolve against the freshly
                    // read manifest.
                    Map<String, ModPageVerifier.Result> report =
                            ProfileVerification.check(
                                    fresh,
                                    file -> catalog.resolveFile(fresh, file.path()),
                                    (done, total) -> {});
                    ProfileManifest checked =
                            ProfileVerification.withServerReport(fresh, report);
                    onServer.accept(() -> {
                        // Results for a session no longer mapped, or past its deadline, are
                        // discarded.
                        if (sessions.get(handler) != this || expired()) return;
                        verificationTask = null;
                        checking = false;
                        if (!manifest.reviewFingerprint()
                                .equals(checked.reviewFingerprint())) {
                            authorized = false;
                        }
                        manifest = checked;
                        try {
                            send(ProfileProtocol.switchOffer(token, serverName, !authorized,
                                    checked, supportsV2, supportsPolicy, mode));
                        } catch (IOException exception) {
                            handler.disconnect(Component.literal(
                                    "Could not send verification results"));
                        }
                    });
                } catch (Exception exception) {
                    // A failed verification ends the session on the server thread; the warning is
                    // logged from the worker.
                    onServer.accept(() -> {
                        if (sessions.get(handler) != this) return;
                        sessions.remove(handler);
                        verificationTask = null;
                        handler.disconnect(Component.literal(
                                "Server verification could not finish. Please reconnect."));
                    });
                    MelvaDor.LOGGER.warn(
                            "Fresh server verification failed", exception);
                }
            });
        }

        /**
         * Reads the volatile task once into a local, clears it and the checking flag so the
         * session accepts messages again, then cancels that task.
         */
        private void cancelVerification() {
            Future<?> task = verificationTask;
            verificationTask = null;
            checking = false;
            ProfileVerification.cancelServer(task);
        }
    }
}
