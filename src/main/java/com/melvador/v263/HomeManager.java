/*
 * Keeps one home per player, keyed by UUID string, in melvador/homes.json under the world folder.
 * It also keeps two name indexes that resolve players by name while offline, and an in-memory map
 * of pending home-jump requests keyed by target. Until load sets the data file, save does nothing.
 * After that, each change to homes or names is written back at once as a whole-file rewrite
 * through a temporary file. Every public method synchronizes on the instance, and homes passed in
 * or out are copied, so callers never hold the stored objects.
 */
package com.melvador.v263;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public final class HomeManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null before load, and after a failed load whose file could not be moved aside; save writes
     * nothing while it is null.
     */
    private Path dataFile;
    private State state = new State();
    /**
     * At most one pending request per target. It lives outside State, so it is never written to
     * disk.
     */
    private final Map<UUID, BringRequest> bringRequestsByTarget = new HashMap<>();

    /**
     * Any read or parse failure falls back to an empty state. The bad file is moved aside to
     * .unreadable, or else left in place with nothing saved over it.
     */
    public synchronized void load(MinecraftServer server) {
        // Pending requests do not carry over into a newly loaded world.
        bringRequestsByTarget.clear();
        Path directory = server.getWorldPath(LevelResource.ROOT).resolve("melvador");
        dataFile = directory.resolve("homes.json");
        try {
            Files.createDirectories(directory);
            if (Files.isRegularFile(dataFile)) {
                try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
                    // A file holding only JSON null parses to null and becomes an empty state;
                    // otherwise sanitize fills in any missing or broken parts.
                    State loaded = GSON.fromJson(reader, State.class);
                    state = loaded == null ? new State() : loaded.sanitize();
                }
            } else {
                // With no file yet, an empty one is written so the file exists from the start.
                state = new State();
                save();
            }
            MelvaDor.LOGGER.info("Loaded {} UUID-owned player home(s)", homeCount());
        } catch (Exception exception) {
            MelvaDor.LOGGER.error("Could not load player-home data", exception);
            state = new State();
            try {
                // When the move succeeds, dataFile stays set, so the next change writes a fresh
                // homes.json in place of the one moved aside.
                Files.move(dataFile, dataFile.resolveSibling(dataFile.getFileName() + ".unreadable"));
            } catch (IOException notMoved) {
                dataFile = null;
            }
        }
    }

    /**
     * Writes the whole state to homes.json.tmp and then moves it over homes.json, so a failed
     * write leaves the old file intact. Errors are only logged and the in-memory state is kept.
     */
    public synchronized void save() {
        if (dataFile == null) {
            return;
        }
        try {
            Files.createDirectories(dataFile.getParent());
            Path temporary = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                GSON.toJson(state, writer);
            }
            try {
                Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException unsupportedAtomicMove) {
                Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            MelvaDor.LOGGER.error("Could not save player-home data", exception);
        }
    }

    public synchronized HomePoint set(ServerPlayer player) {
        return set(player.getUUID(), player.getGameProfile().name(), player);
    }

    /**
     * Position, facing and dimension come from location, which may be a different player than the
     * owner, as when an operator sets someone else's home. The owner's name is indexed for later
     * name lookups.
     */
    public synchronized HomePoint set(UUID ownerId, String ownerName, ServerPlayer location) {
        HomePoint home = new HomePoint(dimension(location), location.getX(), location.getY(), location.getZ(),
                location.getYRot(), location.getXRot(), ownerName);
        set(ownerId, home);
        save();
        return home.copy();
    }

    public synchronized boolean delete(ServerPlayer player) {
        return delete(player.getUUID());
    }

    /**
     * Returns whether a home existed and saves only in that case. The name indexes are left alone,
     * so the player can still be found by name.
     */
    public synchronized boolean delete(UUID ownerId) {
        boolean changed = state.homesByPlayer.remove(ownerId.toString()) != null;
        if (changed) {
            save();
        }
        return changed;
    }

    public synchronized HomePoint get(ServerPlayer player) {
        return get(player.getUUID());
    }

    public synchronized HomePoint get(UUID ownerId) {
        HomePoint home = state.homesByPlayer.get(ownerId.toString());
        return home == null ? null : home.copy();
    }

    public synchronized boolean teleportHome(ServerPlayer player) {
        return teleportHome(player, player.getUUID());
    }

    /**
     * Returns false only when the owner has no home. A saved dimension that does not parse, or
     * whose level is not loaded on this server, throws IllegalStateException instead.
     */
    public synchronized boolean teleportHome(ServerPlayer visitor, UUID ownerId) {
        HomePoint home = get(ownerId);
        if (home == null) {
            return false;
        }
        Identifier dimensionId = Identifier.tryParse(home.dimension);
        if (dimensionId == null) {
            throw new IllegalStateException("That home has an invalid saved dimension: " + home.dimension);
        }
        ResourceKey<Level> dimensionKey = ResourceKey.create(Registries.DIMENSION, dimensionId);
        ServerLevel destination = visitor.level().getServer().getLevel(dimensionKey);
        if (destination == null) {
            throw new IllegalStateException("That home's dimension is not available: " + home.dimension);
        }
        MelvaDor.COMMAND_REGIONS.resetPlayerPresence(visitor.getUUID());
        // The empty set marks no axis as relative, so coordinates and rotation are applied as
        // absolute values.
        visitor.teleportTo(destination, home.x, home.y, home.z, Set.of(), home.yaw, home.pitch, false);
        return true;
    }

    /**
     * Looks up any recorded name, current or former, ignoring case, and returns the current name
     * when one is known, otherwise the text as typed. An id string in the file that is not a valid
     * UUID gives null instead of an exception.
     */
    public synchronized PlayerIdentity findPlayer(String username) {
        String indexedId = state.playerIdsByKnownName.get(normalizeName(username));
        if (indexedId == null) {
            return null;
        }
        try {
            UUID id = UUID.fromString(indexedId);
            return new PlayerIdentity(id, state.currentNamesByPlayerId.getOrDefault(indexedId, username));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Makes currentName the player's name, indexes it, and updates the name stored on their home,
     * writing only when something changed. Old names stay indexed, so a player renamed from Alex
     * to Sam is found under both alex and sam.
     */
    public synchronized void refreshPlayerName(UUID playerId, String currentName) {
        if (currentName == null || currentName.isBlank()) {
            return;
        }
        String playerKey = playerId.toString();
        // Map.put returns the previous value, so changed becomes true when the name is new or
        // different.
        boolean changed = !currentName.equals(state.currentNamesByPlayerId.put(playerKey, currentName));
        changed |= !playerKey.equals(state.playerIdsByKnownName.put(normalizeName(currentName), playerKey));
        HomePoint home = state.homesByPlayer.get(playerKey);
        if (home != null && !currentName.equals(home.lastKnownPlayerName)) {
            // Points the home's previous name back at this id before it is overwritten, so lookups
            // by that name keep finding this player.
            if (home.lastKnownPlayerName != null && !home.lastKnownPlayerName.isBlank()) {
                state.playerIdsByKnownName.put(normalizeName(home.lastKnownPlayerName), playerKey);
            }
            home.lastKnownPlayerName = currentName;
            changed = true;
        }
        if (changed) {
            save();
        }
    }

    /**
     * Returns a sorted, read-only copy of current names only, with names that differ only in case
     * collapsed into one.
     */
    public synchronized Set<String> savedPlayerNames() {
        var names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(state.currentNamesByPlayerId.values());
        return Collections.unmodifiableSortedSet(names);
    }

    public synchronized void requestBring(UUID requesterId, String requesterName, UUID targetId) {
        bringRequestsByTarget.put(targetId, new BringRequest(requesterId, requesterName));
    }

    public synchronized BringRequest getBringRequest(UUID targetId) {
        return bringRequestsByTarget.get(targetId);
    }

    public synchronized void clearBringRequest(UUID targetId) {
        bringRequestsByTarget.remove(targetId);
    }

    /**
     * Drops requests in both directions: the one addressed to the leaving player and any that
     * player sent to others.
     */
    public synchronized void onDisconnect(UUID playerId) {
        bringRequestsByTarget.remove(playerId);
        bringRequestsByTarget.entrySet().removeIf(entry -> entry.getValue().requesterId().equals(playerId));
    }

    /**
     * Stores a copy and indexes its name without saving; callers that need it on disk call save
     * themselves. An existing current name is kept, not replaced.
     */
    synchronized void set(UUID playerId, HomePoint home) {
        state.homesByPlayer.put(playerId.toString(), home.copy());
        rememberPlayerName(playerId, home.lastKnownPlayerName);
    }

    synchronized int homeCount() {
        return state.homesByPlayer.size();
    }

    /**
     * Gives the dimension identifier as text, for example minecraft:overworld, which teleportHome
     * parses back.
     */
    private static String dimension(ServerPlayer player) {
        return player.level().dimension().identifier().toString();
    }

    private void rememberPlayerName(UUID playerId, String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        String playerKey = playerId.toString();
        state.playerIdsByKnownName.put(normalizeName(name), playerKey);
        state.currentNamesByPlayerId.putIfAbsent(playerKey, name);
    }

    /**
     * Locale.ROOT avoids locale-specific case rules such as the Turkish dotted i, so the same name
     * always gives the same key.
     */
    private static String normalizeName(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * A mutable holder that Gson fills through the no-argument constructor. Its fields are
     * package-private, and outside code reads them only through the accessors.
     */
    public static final class HomePoint {
        String dimension;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        String lastKnownPlayerName;

        HomePoint() {
        }

        HomePoint(String dimension, double x, double y, double z, float yaw, float pitch, String lastKnownPlayerName) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.lastKnownPlayerName = lastKnownPlayerName;
        }

        HomePoint copy() {
            return new HomePoint(dimension, x, y, z, yaw, pitch, lastKnownPlayerName);
        }

        public String dimension() {
            return dimension;
        }

        public double x() {
            return x;
        }

        public double y() {
            return y;
        }

        public double z() {
            return z;
        }

        public float yaw() {
            return yaw;
        }

        public float pitch() {
            return pitch;
        }

        public String lastKnownPlayerName() {
            return lastKnownPlayerName;
        }
    }

    public record PlayerIdentity(UUID id, String name) {
    }

    /**
     * Value equality lets acceptBring confirm that the pending request has not changed since the
     * warmup began.
     */
    public record BringRequest(UUID requesterId, String requesterName) {
    }

    /**
     * The exact shape of homes.json: homes by UUID string, UUID string by lower-cased name, and
     * current name by UUID string.
     */
    private static final class State {
        Map<String, HomePoint> homesByPlayer = new HashMap<>();
        Map<String, String> playerIdsByKnownName = new HashMap<>();
        Map<String, String> currentNamesByPlayerId = new HashMap<>();

        /**
         * Repairs a freshly parsed file. Missing maps become empty, and homes lacking a key, a
         * value or a dimension are dropped. Names stored on homes are added to both indexes
         * without overriding entries already there.
         */
        State sanitize() {
            if (homesByPlayer == null) {
                homesByPlayer = new HashMap<>();
            }
            if (playerIdsByKnownName == null) {
                playerIdsByKnownName = new HashMap<>();
            }
            if (currentNamesByPlayerId == null) {
                currentNamesByPlayerId = new HashMap<>();
            }
            homesByPlayer.entrySet().removeIf(entry -> entry.getKey() == null || entry.getValue() == null
                    || entry.getValue().dimension == null);
            for (Map.Entry<String, HomePoint> entry : homesByPlayer.entrySet()) {
                HomePoint home = entry.getValue();
                if (home.lastKnownPlayerName != null && !home.lastKnownPlayerName.isBlank()) {
                    playerIdsByKnownName.putIfAbsent(normalizeName(home.lastKnownPlayerName), entry.getKey());
                    currentNamesByPlayerId.putIfAbsent(entry.getKey(), home.lastKnownPlayerName);
                }
            }
            // Gson can leave null keys or values from the file, and other code here reads these
            // maps assuming neither is null.
            playerIdsByKnownName.entrySet().removeIf(entry -> entry.getKey() == null || entry.getValue() == null);
            currentNamesByPlayerId.entrySet().removeIf(entry -> entry.getKey() == null || entry.getValue() == null);
            return this;
        }
    }
}
