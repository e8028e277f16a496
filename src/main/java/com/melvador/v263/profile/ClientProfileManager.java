package com.melvador.v263.profile;

import com.melvador.v263.MelvaDorClient;
import com.melvador.v263.mixin.client.InitialJoinConnectionAccess;
import com.melvador.v263.mixin.client.ProfileWindowAccessor;
import com.melvador.v263.network.ProfileConfigurationPayload;
import com.melvador.v263.velocity.ProfileConsentStore;
import com.mojang.blaze3d.platform.Window;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

import org.lwjgl.sdl.SDLKeyboard;
import org.lwjgl.sdl.SDLVideo;

/**
 * Client half of BackendProfileService. In the game the player started, it answers the server's
 * offer, downloads the accepted files into a staging folder, installs them under the manager root
 * and relaunches the game into them. The relaunched game, started with the serverenhancements.*
 * properties ProfileLaunchCommand writes, joins with its handoff token, shows its hidden window
 * once the server confirmed the join, ends the first game and, when it stops, starts
 * ProfileCleanupMain.
 */
public final class ClientProfileManager {
    /** The version announced in the hello; the server accepts 1.0.2 and later. */
    private static final String VERSION = "1.0.5";
    private static final String PROFILE = System.getProperty("serverenhancements.profile", "");
    private static final String HANDOFF = System.getProperty("serverenhancements.handoff", "");
    private static final boolean HIDDEN = Boolean.getBoolean("serverenhancements.handoff.hidden");
    private static final Optional<ProfileWindowState> INHERITED =
            ProfileWindowState.decode(System.getProperty(ProfileWindowState.PROPERTY));
    /** Made after the properties above, which its fields start from. */
    private static final ClientProfileManager INSTANCE = new ClientProfileManager();
    /** Set while the game builds its window, before initialize() runs. */
    private static long hiddenWindow;
    /**
     * Set only to true and never cleared. After the reveal, and after completion, hidden behaviour
     * is off for the rest of the process.
     */
    private static volatile boolean revealed;
    private static volatile boolean handoffComplete;

    private final ProfileVisualHandoff visual = new ProfileVisualHandoff();
    private final PendingProfileConsent pending = new PendingProfileConsent();
    private final ProfileJoinApproval approval = new ProfileJoinApproval();
    private Path managerRoot;
    /** Remembered answers, by destination server, until the profile changes. */
    private ProfileConsentStore consents;
    private List<ProfileFile> active;
    // The profile this game runs, sent in the hello; a server that accepted the current files sets it.
    private String activeProfile = PROFILE;
    private String activeFingerprint = System.getProperty("serverenhancements.fingerprint", "");
    // The configuration session: its connection, the offer and the transfer.
    private Connection connection;
    private String address = "";
    private String serverName = "";
    private String profileName = "";
    private String token = "";
    private ProfileManifest manifest;
    private ProfileProtocol.OfferMode mode;
    private boolean approved;
    private boolean awaitingReply;
    private Path staging;
    private int fileIndex;
    private long offset;
    private long received;
    /** The login handshake whose server asked for another game version. */
    private Object initialHandshake;
    // The relaunched game, watched until it ends this one.
    private Process launched;
    private Path launchFailure;

    private ClientProfileManager() {}

    public static ClientProfileManager instance() {
        return INSTANCE;
    }

    public void initialize() {
        managerRoot = Path.of(System.getProperty("serverenhancements.managerRoot",
                FabricLoader.getInstance().getConfigDir().resolve("melvador-managed").toString()));
        consents = new ProfileConsentStore(managerRoot, MelvaDorClient.LOGGER);
        try {
            consents.load();
        } catch (IOException exception) {
            MelvaDorClient.LOGGER.warn("Could not read the remembered profile consents", exception);
        }
        // Only a relaunched game has a profile. The first game writes no lock and starts no
        // cleanup.
        if (PROFILE.isEmpty()) return;
        // ProfileCleanupMain leaves the profile alone while a lock names a live game.
        try {
            // The lock name carries this process id, so several games on one profile each hold
            // their own lock.
            Path lock = profileRoot(PROFILE).resolve("running-" + ProcessHandle.current().pid() + ".lock");
            Files.createDirectories(lock.getParent());
            Files.writeString(lock, "");
        } catch (IOException exception) {
            MelvaDorClient.LOGGER.warn("Could not mark the managed profile as running", exception);
        }
    }

    /** A message queued before its connection closed is dropped; a new connection starts over. */
    public void receiveConfiguration(byte[] data, Minecraft minecraft, String serverAddress, Connection current) {
        if (!current.isConnected()) return;
        // Connections are compared by identity. A new Connection object clears all per-session
        // state, including approval, so nothing approved on one connection carries to the next.
        if (connection != current) {
            reset();
            connection = current;
            address = serverAddress;
        }
        receive(data, minecraft, true);
    }

    public void receive(byte[] data, Minecraft minecraft, boolean configuration) {
        try (DataInputStream in = ProfileProtocol.input(data)) {
            switch (in.readUTF()) {
                case "ProfileChallenge" -> {
                    serverName = in.readUTF();
                    profileName = in.readUTF();
                    send(ProfileProtocol.hello(activeProfile, activeFingerprint, VERSION, HANDOFF));
                }
                case "ProfileVerificationProgress" ->
                        progress(minecraft, "The server is verifying its mod profile");
                case "ProfileSwitchOffer" -> offer(minecraft, configuration, in.readUTF(), in.readUTF(),
                        in.readBoolean(), ProfileProtocol.readManifest(in),
                        ProfileProtocol.OfferMode.valueOf(in.readUTF()));
                case "ProfileFileChunk" -> chunk(minecraft, in.readUTF(), in.readUTF(), in.readLong(),
                        in.readLong(), in.readNBytes(in.readInt()));
                case "ProfileCurrentAccepted" -> {
                    // The token must match the offer that useCurrent answered. A stale or foreign
                    // acceptance fails the switch.
                    if (!token.equals(in.readUTF())) throw new IOException("Unexpected profile acceptance");
                    // Read only to advance the stream to the manifest.
                    in.readUTF();
                    ProfileManifest accepted = ProfileProtocol.readManifest(in);
                    activeProfile = accepted.id();
                    activeFingerprint = accepted.fingerprint();
                    awaitingReply = false;
                    MelvaDorClient.LOGGER.info("Joining with the current files as managed profile {}", activeProfile);
                }
                case "ProfileHandoffComplete" -> {
                    // An empty HANDOFF means this game is not a relaunch. Only the confirmation
                    // carrying this game's own token counts.
                    if (!HANDOFF.isEmpty() && HANDOFF.equals(in.readUTF())) visual.connected();
                }
                default -> throw new IOException("Unexpected profile message");
            }
        } catch (Exception exception) {
            // Any parse error, unknown message or failed step ends here. fail reports it to the
            // server only while an offer token is set.
            fail(minecraft, exception.getMessage());
        }
    }

    public void onDisconnected(Minecraft minecraft) {
        if (ProfileScreenPolicy.interruptedProgress(minecraft.gui.screen() instanceof ProgressScreen,
                awaitingReply, launched != null)) {
            MelvaDorClient.LOGGER.warn("The connection closed while the managed profile was being prepared");
        }
        reset();
        // A hidden relaunched game that lost its server cannot take over; the first game says so.
        if (shouldLaunchHidden()) minecraft.stop();
    }

    /** The first game ends when the relaunched one takes over; if that one ends first, it failed. */
    public void tick(Minecraft minecraft) {
        // Normally the relaunched game destroys this process at COMPLETE, so tick never gets past
        // this line. Reaching the message means the child exited first.
        if (launched == null || launched.isAlive()) return;
        launched = null;
        showMessage(minecraft, ProfileFailureNotice.read(launchFailure));
        // File.delete returns false without throwing when no marker was written.
        launchFailure.toFile().delete();
    }

    public void shutdown() {
        if (PROFILE.isEmpty()) return;
        try {
            // Cleanup runs in its own JVM with this game's Java command and class path. It is
            // given this pid, the manager root and the profile id.
            new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp",
                    System.getProperty("java.class.path"), ProfileCleanupMain.class.getName(),
                    Long.toString(ProcessHandle.current().pid()), managerRoot.toString(), PROFILE)
                    .inheritIO().start();
        } catch (Exception exception) {
            MelvaDorClient.LOGGER.warn("Could not start the managed profile cleanup", exception);
        }
    }

    public boolean ownsInitialConnection(Object handshake) {
        return handshake == initialHandshake;
    }

    /**
     * The server asks for another game version, naming this mod's jar by its SHA-256. That version
     * must be installed and approved here; the player may then start it, with the same jar, to join
     * the same server. From now on the handshake is this class's, so its end shows no disconnect screen.
     */
    public void receiveInitialRuntime(Minecraft minecraft, ClientHandshakePacketListenerImpl handshake,
            InitialJoinProtocol.Offer offer) {
        initialHandshake = handshake;
        String server = ((InitialJoinConnectionAccess) handshake).melvaDor$serverData().ip;
        // The background job compares the offer token, so a configuration offer that starts
        // meanwhile drops this result.
        background(minecraft, () -> runtimeManifest(offer, server), runtime -> {
            ProfileConsentScreen screen = new ProfileConsentScreen(runtime, server,
                    () -> initialHandshake == handshake, () -> {}, (accept, remember) -> {
                        if (accept) {
                            launchRuntime(minecraft, offer, server);
                        } else {
                            initialHandshake = null;
                            minecraft.gui.setScreen(null);
                        }
                    }, null, false, null, true);
            minecraft.gui.setScreen(screen);
            background(minecraft, this::activeFiles, files -> screen.comparisonReady(files, false),
                    failure -> screen.comparisonFailed());
        }, failure -> showMessage(minecraft, failure.getMessage()));
    }

    /** The approved files, this mod's jar and the runtime's Fabric API, as a profile to review. */
    private ProfileManifest runtimeManifest(InitialJoinProtocol.Offer offer, String server) throws IOException {
        List<ProfileFile> files = new ArrayList<>();
        for (Path file : InitialJoinPlan.approvedFiles(offer, modJar(), server)) {
            ModPageVerifier.Digests digests = ModPageVerifier.inspect(file);
            files.add(new ProfileFile("mods/" + file.getFileName(), digests.size(), digests.sha256()));
        }
        return new ProfileManifest(offer.target().key(), "Minecraft " + offer.target().minecraft(),
                offer.target().loader(), files).withRuntimeTarget(offer.target());
    }

    /** The approved files become the mods of the runtime's own game folder, which joins the server. */
    private void launchRuntime(Minecraft minecraft, InitialJoinProtocol.Offer offer, String server) {
        background(minecraft, () -> {
            // Each runtime target has its own game folder. REPLACE_EXISTING overwrites jars of the
            // same name, while jars with other names from earlier launches stay.
            Path game = managerRoot.resolve("runtimes").resolve(offer.target().key());
            Files.createDirectories(game.resolve("mods"));
            for (Path file : InitialJoinPlan.approvedFiles(offer, modJar(), server)) {
                Files.copy(file, game.resolve("mods").resolve(file.getFileName()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // The runtime gets this process's JVM arguments and its own game folder, and
            // quickPlayMultiplayer joins the server directly.
            List<String> command = new ArrayList<>(LocalRuntimeRegistry.resolve(offer.target())
                    .launch(List.of(ProcessHandle.current().info().arguments().orElseThrow()), game));
            command.addAll(List.of("--quickPlayMultiplayer", server));
            return new ProcessBuilder(command).inheritIO().start();
        }, process -> {
            initialHandshake = null;
            minecraft.gui.setScreen(null);
            MelvaDorClient.LOGGER.info("Started Minecraft {} as process {}", offer.target().minecraft(), process.pid());
        }, failure -> showMessage(minecraft, failure.getMessage()));
    }

    private static Path modJar() {
        // Throws if no mod with id melvador is loaded. Only the first origin path is used.
        return FabricLoader.getInstance().getModContainer("melvador").orElseThrow().getOrigin().getPaths().get(0);
    }

    /** Drives the hidden relaunched window: placed, shown, then the first game is ended. */
    public void afterRenderedFrame(Minecraft minecraft) {
        if (!isVisualHandoffPending()) return;
        Screen screen = minecraft.gui.screen();
        ProfileVisualReadiness.ScreenKind kind = screen == null ? ProfileVisualReadiness.ScreenKind.NONE
                : screen instanceof ProfileConsentScreen ? ProfileVisualReadiness.ScreenKind.USER_REVIEW
                : ProfileVisualReadiness.ScreenKind.BLOCKING;
        // No loading overlay is tracked here; a screen over the world is.
        boolean ready = ProfileVisualReadiness.ready(minecraft.level != null, minecraft.player != null,
                minecraft.getConnection() != null, false, kind);
        // A zero hiddenWindow means no handle was captured while the window was built.
        switch (visual.rendered(ready, kind == ProfileVisualReadiness.ScreenKind.USER_REVIEW,
                ProfileSdlWindow.visible(hiddenWindow), ProfileSdlWindow.minimized(hiddenWindow),
                hiddenWindow != 0)) {
            case PREPARE -> prepareHiddenWindow(minecraft.getWindow());
            case REVEAL -> {
                // From here shouldLaunchHidden is false, so a later failure or disconnect no
                // longer stops this game.
                revealed = true;
                SDLVideo.SDL_ShowWindow(hiddenWindow);
                SDLVideo.SDL_RaiseWindow(hiddenWindow);
                INHERITED.ifPresent(state -> {
                    // Fullscreen goes through the game window so its own state follows. SDL
                    // maximizes only a non-fullscreen window.
                    if (state.fullscreen()) minecraft.getWindow().setFullscreen(true);
                    else if (state.maximized()) SDLVideo.SDL_MaximizeWindow(hiddenWindow);
                });
            }
            case COMPLETE -> {
                handoffComplete = true;
                MelvaDorClient.LOGGER.info("Managed profile handoff complete: {}", visual.diagnosticState());
                // Ends the first game, whose pid the launch command passed. handoffComplete stops
                // any further handoff steps.
                ProcessHandle.of(Long.getLong("serverenhancements.handoff.parentPid", 0L))
                        .ifPresent(ProcessHandle::destroy);
            }
            default -> {}
        }
    }

    public static boolean isVisualHandoffPending() {
        // Only a hidden relaunch ever has a pending handoff.
        return HIDDEN && !handoffComplete;
    }

    /** While the handoff is pending, the mouse is taken only by a shown, focused, foreground window. */
    public static boolean mayCaptureMouse(Minecraft minecraft) {
        long handle = minecraft.getWindow().handle();
        return ProfileWindowFocus.mayCapture(isVisualHandoffPending(), shouldLaunchHidden(),
                ProfileSdlWindow.visible(handle), ProfileSdlWindow.minimized(handle),
                ProfileSdlWindow.focused(handle), SDLKeyboard.SDL_GetKeyboardFocus() == handle);
    }

    public static boolean shouldLaunchHidden() {
        return HIDDEN && !revealed;
    }

    public static Optional<ProfileWindowState> inheritedWindowState() {
        return INHERITED;
    }

    public static void captureHiddenWindow(long handle) {
        hiddenWindow = handle;
    }

    /** The relaunched window takes the first window's place and size. */
    public static void prepareHiddenWindow(Window window) {
        INHERITED.ifPresent(state -> {
            SDLVideo.SDL_SetWindowPosition(window.handle(), state.x(), state.y());
            SDLVideo.SDL_SetWindowSize(window.handle(), state.width(), state.height());
        });
    }

    private void offer(Minecraft minecraft, boolean configuration, String offerToken, String server,
            boolean requiresConsent, ProfileManifest offered, ProfileProtocol.OfferMode offerMode)
            throws IOException {
        token = offerToken;
        serverName = server;
        profileName = offered.displayName();
        manifest = offered;
        mode = offerMode;
        awaitingReply = false;
        // Without a consent requirement, the offer goes on only if it was approved on this connection.
        approved = !requiresConsent && approval.continuation(connection, server, offered.fingerprint(),
                configuration, !HANDOFF.isEmpty(), System.currentTimeMillis()).accepted();
        switch (ProfileConsentPolicy.action(requiresConsent, approved, remembered())) {
            case CONTINUE -> proceed(minecraft);
            case REASSERT_REMEMBERED -> consent(minecraft, true);
            case REVIEW -> review(minecraft, null, true);
        }
    }

    private boolean remembered() {
        return consents.hasConsent(destination(), manifest);
    }

    /** The server the answer is remembered for. */
    private UUID destination() {
        // nameUUIDFromBytes gives the same UUID for the same name on every run. The key is the
        // server's reported name, not its address.
        return UUID.nameUUIDFromBytes(serverName.getBytes(StandardCharsets.UTF_8));
    }

    /** A game already running exactly the profile's files joins with them; any other downloads. */
    private void proceed(Minecraft minecraft) {
        // The manifest is captured because the field can change or be reset before the background
        // job returns.
        ProfileManifest checked = manifest;
        background(minecraft, () -> ProfileReuse.proof(activeFiles(), checked, gameDir()),
                proof -> attempt(minecraft, () -> {
                    if (proof.isEmpty()) {
                        download(minecraft);
                    } else {
                        // Stays true until ProfileCurrentAccepted arrives, so a disconnect
                        // meanwhile is logged as interrupted.
                        awaitingReply = true;
                        send(ProfileProtocol.useCurrent(token, checked.fingerprint(), proof.get()));
                    }
                }), failure -> fail(minecraft, failure.getMessage()));
    }

    /**
     * The first review answers the offer; a later one, after the received bytes were checked,
     * decides whether they are used. The screen is replaced once this client's checks finish.
     */
    private void review(Minecraft minecraft, Map<String, ModPageVerifier.Result> results, boolean firstReview) {
        String reviewed = token;
        pending.begin(reviewed);
        ProfileConsentScreen screen = new ProfileConsentScreen(manifest, serverName,
                () -> connected() && pending.matches(reviewed),
                () -> fail(minecraft, "The connection closed before the profile was answered"),
                (accept, remember) -> attempt(minecraft, () -> answer(minecraft, reviewed, accept, remember,
                        firstReview)), results, firstReview, mode == ProfileProtocol.OfferMode.SUGGESTED
                        ? () -> attempt(minecraft, () -> {
                            // The zero-profile choice is offered only for SUGGESTED offers and,
                            // like an answer, consumes the review once.
                            if (pending.consume(reviewed, connected())) send(ProfileProtocol.useZeroProfile(reviewed));
                        }) : null);
        minecraft.gui.setScreen(screen);
        ProfileManifest reviewedManifest = manifest;
        background(minecraft, () -> ProfileReuse.proof(activeFiles(), reviewedManifest, gameDir()),
                proof -> screen.comparisonReady(active, proof.isPresent()), failure -> screen.comparisonFailed());
        if (results == null) {
            ProfileManifest checked = manifest;
            background(minecraft, () -> ProfileVerification.check(checked, null, (done, total) -> {}),
                    verified -> {
                        // Reopens the review with results only if this screen is still shown. The
                        // reopened review has results, so no second check starts.
                        if (minecraft.gui.screen() == screen) review(minecraft, verified, firstReview);
                    }, failure -> fail(minecraft, failure.getMessage()));
        }
    }

    private void answer(Minecraft minecraft, String reviewed, boolean accept, boolean remember,
            boolean firstReview) throws IOException {
        // consume lets each review be answered once, and only while still connected, so a double
        // click or a late click does nothing.
        if (!pending.consume(reviewed, connected())) return;
        if (!accept) {
            fail(minecraft, "The profile was declined");
        } else if (!firstReview) {
            install(minecraft);
        } else {
            // Only the first review can remember the answer. A review of received bytes never
            // grants a remembered consent.
            if (remember) consents.grant(destination(), manifest);
            consent(minecraft, remember);
        }
    }

    /** The answer binds to this offer and connection, so the server's next offer goes on. */
    private void consent(Minecraft minecraft, boolean remember) throws IOException {
        approval.approve(connection, serverName, manifest.fingerprint(), System.currentTimeMillis());
        awaitingReply = true;
        progress(minecraft, "Waiting for the server");
        send(ProfileProtocol.consent(token, remember));
    }

    private void download(Minecraft minecraft) throws IOException {
        // The staging folder is per offer token, so a new offer never appends to another offer's
        // partial files.
        staging = profileRoot(manifest.id()).resolve("staging-" + token);
        Files.createDirectories(staging);
        fileIndex = 0;
        offset = 0;
        received = 0;
        MelvaDorClient.LOGGER.info("Downloading managed profile {}: {} files, {} bytes",
                manifest.id(), manifest.files().size(), manifest.totalBytes());
        requestNext(minecraft);
    }

    /** Files are requested one at a time, each from its start, chunk after chunk. */
    private void requestNext(Minecraft minecraft) throws IOException {
        // An empty manifest goes straight to finish without any file request.
        if (fileIndex == manifest.files().size()) {
            finish(minecraft);
            return;
        }
        // For example, 3145728 of 10485760 bytes reads "Downloading 3.0 / 10.0 MiB".
        progress(minecraft, String.format(Locale.ROOT, "Downloading %.1f / %.1f MiB",
                received / 1048576.0, manifest.totalBytes() / 1048576.0));
        send(ProfileProtocol.fileRequest(token, manifest.files().get(fileIndex).path(), offset));
    }

    private void chunk(Minecraft minecraft, String chunkToken, String path, long chunkOffset, long totalSize,
            byte[] bytes) throws IOException {
        // A chunk is accepted only for the current token, the current file, the exact expected
        // offset and the declared size. A chunk that arrives out of order or after fail cleared
        // staging throws.
        ProfileFile file = staging == null ? null : manifest.files().get(fileIndex);
        if (file == null || !token.equals(chunkToken) || !file.path().equals(path)
                || chunkOffset != offset || totalSize != file.size()) {
            throw new IOException("Unexpected profile file chunk");
        }
        Path target = staging.resolve(file.path());
        Files.createDirectories(target.getParent());
        // APPEND is correct only because of the offset check above: each chunk lands directly
        // after the bytes already written.
        Files.write(target, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        offset += bytes.length;
        received += bytes.length;
        // A file is complete when offset reaches its declared size. The next request then starts
        // the next file at offset 0.
        if (offset == file.size()) {
            fileIndex++;
            offset = 0;
        }
        requestNext(minecraft);
    }

    /** The received bytes are checked again; a block or a disagreement asks the player once more. */
    private void finish(Minecraft minecraft) {
        progress(minecraft, "Checking the received files");
        ProfileManifest checked = manifest;
        Path files = staging;
        background(minecraft, () -> ProfileVerification.check(checked, file -> files.resolve(file.path()),
                (done, total) -> {}), results -> {
            ModVerificationReport report = new ModVerificationReport(checked, results);
            if (ProfileConsentPolicy.requiresFreshReview(report.blocked(),
                    ProfileVerification.differsFromServer(checked, results), approved, remembered(),
                    report.allMatched())) {
                review(minecraft, results, false);
            } else {
                install(minecraft);
            }
        }, failure -> fail(minecraft, failure.getMessage()));
    }

    private void install(Minecraft minecraft) {
        progress(minecraft, "Starting " + ProfileLoadingText.destination(serverName, profileName));
        ProfileManifest installed = manifest;
        Path files = staging;
        // Everything the job needs is copied now, because reset or a new offer can change these
        // fields before it runs.
        String backup = "previous-" + token;
        String handoff = UUID.randomUUID().toString();
        String server = address;
        String target = serverName;
        boolean zeroProfile = mode == ProfileProtocol.OfferMode.ZERO_PROFILE;
        ProfileWindowState window = windowState(minecraft.getWindow());
        background(minecraft, () -> {
            // The staged files are checked again just before installing.
            ModVerificationReport.requireUnchanged(installed, files);
            Path root = profileRoot(installed.id());
            ProfileClientSettings settings = new ProfileClientSettings(managerRoot);
            // Settings are saved from this game's folder. The first game uses the manager root as
            // their home, a relaunched one its profile root.
            settings.saveForSwitch(gameDir(),
                    PROFILE.isEmpty() ? managerRoot : profileRoot(PROFILE));
            ProfileInstallation.install(root, files, root.resolve(backup), installed, settings);
            ProcessHandle.Info self = ProcessHandle.current().info();
            return new ProcessBuilder(ProfileLaunchCommand.build(self.command().orElseThrow(),
                    self.arguments().orElseThrow(), root.resolve("game"), installed.id(),
                    installed.fingerprint(), handoff, managerRoot, server, window, target, zeroProfile))
                    .inheritIO().start();
        }, process -> {
            launched = process;
            launchFailure = failureMarker(installed.id(), handoff);
            MelvaDorClient.LOGGER.info("Started managed profile {} as process {}", installed.id(), process.pid());
            // The disconnect leads to onDisconnected and reset, which leave launched and
            // launchFailure alone, so tick keeps watching the new game.
            connection.disconnect(Component.literal("Switching to "
                    + ProfileLoadingText.destination(serverName, profileName)));
        }, failure -> fail(minecraft, failure.getMessage()));
    }

    /** Null when the window cannot be described, for example below 320x240; the relaunch then uses its own. */
    private static ProfileWindowState windowState(Window window) {
        long handle = window.handle();
        // One-element arrays serve as out parameters.
        int[] x = new int[1], y = new int[1], width = new int[1], height = new int[1];
        try {
            ProfileSdlWindow.position(handle, x, y);
            ProfileSdlWindow.size(handle, width, height);
            return new ProfileWindowState(x[0], y[0], width[0], height[0], ProfileSdlWindow.maximized(handle),
                    ((ProfileWindowAccessor) (Object) window).melvador$isFullscreen());
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * A failure is reported to a server that is still connected, which ends the join with its
     * message; otherwise it is shown here. A hidden relaunched game leaves the reason for the first
     * game and stops.
     */
    private void fail(Minecraft minecraft, String reason) {
        MelvaDorClient.LOGGER.warn("Managed profile switch failed: {}", reason);
        // A failure with no token, before or outside an offer, is only logged unless this is a
        // hidden relaunch.
        String failed = token;
        // The token is cleared before anything else, so results of background jobs from this
        // session are dropped instead of acting on a failed switch.
        token = "";
        staging = null;
        if (shouldLaunchHidden()) {
            try {
                // The relaunch was started with this profile id and handoff token, so the path
                // matches the one the first game computed with failureMarker(installed.id(),
                // handoff).
                Files.writeString(failureMarker(PROFILE, HANDOFF), ProfileFailureNotice.describe(reason));
            } catch (IOException ignored) {
                // The first game then shows the fallback text.
            }
            minecraft.stop();
        } else if (!failed.isEmpty() && connected()) {
            try {
                send(ProfileProtocol.switchFailed(failed));
            } catch (Exception exception) {
                // If the failure cannot be reported, the connection is ended instead, so the join
                // does not hang.
                connection.disconnect(Component.literal("Managed profile switch failed"));
            }
        } else if (!failed.isEmpty()) {
            showMessage(minecraft, reason);
        }
    }

    /** Back returns to the world when one is loaded, otherwise to the screen shown before. */
    private void showMessage(Minecraft minecraft, String message) {
        // With a world loaded, Back closes to it. Otherwise the current screen becomes the parent.
        Screen parent = ProfileScreenPolicy.canReturnToWorld(connected() && minecraft.getConnection() == null,
                minecraft.level != null, minecraft.player != null, minecraft.getConnection() != null)
                ? null : minecraft.gui.screen();
        minecraft.gui.setScreen(new ProfileMessageScreen(parent, ProfileFailureNotice.describe(message)));
    }

    private void progress(Minecraft minecraft, String status) {
        // An open progress screen is reused and only its status changes, so the screen is not
        // rebuilt on every update.
        ProgressScreen screen = minecraft.gui.screen() instanceof ProgressScreen open ? open
                : new ProgressScreen("Preparing " + ProfileLoadingText.destination(serverName, profileName));
        screen.status = status;
        if (minecraft.gui.screen() != screen) minecraft.gui.setScreen(screen);
    }

    /**
     * serverName, profileName, mode, the active profile, launched and the initial handshake
     * survive a reset.
     */
    private void reset() {
        pending.invalidate();
        approval.clear();
        connection = null;
        token = "";
        manifest = null;
        staging = null;
        approved = false;
        awaitingReply = false;
    }

    private boolean connected() {
        return connection != null && connection.isConnected();
    }

    private void send(byte[] data) {
        ClientConfigurationNetworking.send(new ProfileConfigurationPayload(data));
    }

    /** Work done from a screen or a finished job; if it fails, the switch fails. */
    private void attempt(Minecraft minecraft, Action action) {
        try {
            action.run();
        } catch (Exception exception) {
            fail(minecraft, exception.getMessage());
        }
    }

    private interface Action {
        void run() throws Exception;
    }

    /** Runs the job off the client thread; its result is dropped once the session has moved on. */
    private <T> void background(Minecraft minecraft, Callable<T> job, Consumer<T> done,
            Consumer<Exception> failed) {
        // The session is the offer token at submission. If fail, reset or a new offer changes the
        // token, the result is dropped. Both outcomes run on the client thread through
        // minecraft.execute. Jobs started with an empty token still land while the token stays
        // empty.
        String session = token;
        ProfileTransferIo.submit(() -> {
            try {
                T result = job.call();
                minecraft.execute(() -> {
                    if (token.equals(session)) done.accept(result);
                });
            } catch (Exception exception) {
                minecraft.execute(() -> {
                    if (token.equals(session)) failed.accept(exception);
                });
            }
        });
    }

    /** The jars this game loaded from its mods folder, once. */
    private List<ProfileFile> activeFiles() throws IOException {
        // Cached for the life of the process, so jars added to the mods folder later are not seen.
        if (active != null) return active;
        List<ProfileFile> files = new ArrayList<>();
        Path mods = gameDir().resolve("mods");
        if (Files.isDirectory(mods)) {
            try (Stream<Path> jars = Files.list(mods)) {
                // Sorted for a stable order between runs.
                for (Path jar : jars.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) {
                    ModPageVerifier.Digests digests = ModPageVerifier.inspect(jar);
                    files.add(new ProfileFile("mods/" + jar.getFileName(), digests.size(), digests.sha256(),
                            digests.sha512(), digests.sha1()));
                }
            }
        }
        return active = List.copyOf(files);
    }

    private static Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    private Path profileRoot(String id) {
        return managerRoot.resolve("profiles").resolve(id);
    }

    private Path failureMarker(String id, String handoff) {
        return profileRoot(id).resolve("startup-failure-" + handoff + ".txt");
    }

    private static final class ProgressScreen extends Screen {
        private String status = "";

        private ProgressScreen(String title) {
            super(ProfileUi.text(title));
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            super.extractRenderState(graphics, mouseX, mouseY, delta);
            ProfileUi.centered(graphics, font, title.getString(), width / 2F, height / 2F - 20,
                    ProfileUi.TITLE, 0xFFFFFFFF);
            ProfileUi.centered(graphics, font, status, width / 2F, height / 2F, ProfileUi.BODY, 0xFFD5D8DE);
        }

        @Override
        public boolean shouldCloseOnEsc() {
            // The player cannot leave a transfer with Esc.
            return false;
        }
    }
}
