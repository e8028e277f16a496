/*
 * Keeps one home per player UUID in melvador/homes.json under the world folder, together with a
 * name index that maps lowercased known names to UUIDs and UUIDs to current names. load must run
 * first: it sets dataFile, and save does nothing while dataFile is null. The public setters,
 * delete and refreshPlayerName write the whole state at once through a temp file and a move.
 * Pending home-jump requests live only in an in-memory map keyed by target UUID. Public methods
 * synchronize on the instance, and HomePoint objects handed out are copies, so callers cannot
 * change stored state through them.
 */
package com.melvador.v262;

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

/**
 * Dimension-aware home data keyed by player UUID.
 * Usernames are only kept as an index for looking players up by name.
 */
public final class HomeManager {
    /**
     * Pretty printing makes homes.json readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null before load, or after an unreadable file could not be moved aside; while it is null,
     * changes stay in memory only.
     */
    private Path dataFile;
    private State state = new State();
    /**
     * Keyed by target UUID, so each target has at most one pending request at a time.
     */
    private final Map<UUID, BringRequest> bringRequestsByTarget = new HashMap<>();

    /**
     * Pending jump requests are only held in memory and are dropped on every load. A read or parse
     * failure is logged and leaves an empty state in memory; the file on disk is moved aside, never
     * overwritten.
     */
    public synchronized void load(MinecraftServer server) {
        bringRequestsByTarget.clear();
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("melvador");
        dataFile = dir.resolve("homes.json");
        try {
            Files.createDirectories(dir);
            if (Files.isRegularFile(dataFile)) {
                try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
                    State loaded = GSON.fromJson(reader, State.class);
                    // Gson returns null for an empty file. sanitize fills null maps and drops
                    // broken entries before the state is used.
                    state = loaded == null ? new State() : loaded.sanitize();
                }
            } else {
                state = new State();
                // Writes an empty file on first start, so the data file exists from the outset.
                save();
            }
            MelvaDor.LOGGER.info("Loaded {} UUID-owned player home(s)", homeCount());
        } catch (Exception e) {
            MelvaDor.LOGGER.error("Could not load player-home data", e);
            state = new State();
            // The unreadable file is moved aside, or else left in place with nothing saved over it.
            try {
                // For example, homes.json becomes homes.json.unreadable. This move does not
                // replace an existing file, so if a .unreadable copy is already present the move
                // fails and the catch below runs.
                Files.move(dataFile, dataFile.resolveSibling(dataFile.getFileName() + ".unreadable"));
            } catch (IOException notMoved) {
                // save returns early while this is null, so homes changed before the next load are
                // never written.
                dataFile = null;
            }
        }
    }

    /**
     * Writes to a .tmp sibling and then moves it over the data file, atomically where the
     * filesystem allows it, so homes.json is never left half-written. Errors are logged and the
     * in-memory state is kept.
     */
    public synchronized void save() {
        if (dataFile == null) return;
        try {
            Files.createDirectories(dataFile.getParent());
            Path temp = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                // Gson writes State's fields directly, so their names become the top-level JSON
                // keys.
                GSON.toJson(state, writer);
            }
            try {
                Files.move(temp, dataFile, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(temp, dataFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            MelvaDor.LOGGER.error("Could not save player-home data", e);
        }
    }

    public synchronized HomePoint set(ServerPlayer player) {
        // The player's own UUID and profile name make this a self-set.
        return set(player.getUUID(), player.getGameProfile().name(), player);
    }

    /** Sets the owner's home to the given player's current exact location. */
    public synchronized HomePoint set(UUID ownerId, String ownerName, ServerPlayer operator) {
        // Yaw and pitch are captured so teleportHome restores the facing as well as the position;
        // ownerName becomes the home's lastKnownPlayerName.
        HomePoint home = new HomePoint(dimension(operator), operator.getX(), operator.getY(),
                operator.getZ(), operator.getYRot(), operator.getXRot(), ownerName);
        set(ownerId, home);
        save();
        return home.copy();
    }

    public synchronized boolean delete(ServerPlayer player) {
        return delete(player.getUUID());
    }

    public synchronized boolean delete(UUID ownerId) {
        // Map keys are UUID strings. The name index is left untouched, so the player can still be
        // found by name after the home is removed.
        boolean removed = state.homesByPlayer.remove(ownerId.toString()) != null;
        // Saves only when something was removed; deleting a missing home writes nothing.
        if (removed) save();
        return removed;
    }

    public synchronized HomePoint get(ServerPlayer player) {
        return get(player.getUUID());
    }

    public synchronized HomePoint get(UUID ownerId) {
        HomePoint home = state.homesByPlayer.get(ownerId.toString());
        // A copy keeps callers from mutating the stored HomePoint.
        return home == null ? null : home.copy();
    }

    public synchronized boolean teleportHome(ServerPlayer player) {
        return teleportHome(player, player.getUUID());
    }

    /** Teleports the visitor to the owner's saved home. */
    public synchronized boolean teleportHome(ServerPlayer visitor, UUID ownerId) {
        HomePoint home = get(ownerId);
        // A missing home is the only false result; a bad or unloaded dimension throws instead, so
        // callers can show the specific reason.
        if (home == null) return false;
        // tryParse returns null on malformed text rather than throwing.
        Identifier dimensionId = Identifier.tryParse(home.dimension);
        if (dimensionId == null) {
            throw new IllegalStateException("That home has an invalid saved dimension: " + home.dimension);
        }
        ResourceKey<Level> level = ResourceKey.create(Registries.DIMENSION, dimensionId);
        // getLevel returns null when no loaded level has that key.
        ServerLevel target = visitor.level().getServer().getLevel(level);
        if (target == null) {
            throw new IllegalStateException("That home's dimension is not available: " + home.dimension);
        }
        MelvaDor.COMMAND_REGIONS.resetPlayerPresence(visitor.getUUID());
        // The empty relative-flag set makes every coordinate and angle absolute.
        visitor.teleportTo(target, home.x, home.y, home.z,
                java.util.Set.of(), home.yaw, home.pitch, false);
        return true;
    }

    public synchronized PlayerIdentity findPlayer(String username) {
        // Lookup is by lowercased name, so "Alex" and "alex" resolve the same. Stored text that
        // does not parse as a UUID yields null instead of an exception.
        String id = state.playerIdsByKnownName.get(normalizeName(username));
        if (id == null) return null;
        try {
            UUID uuid = UUID.fromString(id);
            return new PlayerIdentity(uuid, state.currentNamesByPlayerId.getOrDefault(id, username));
        } catch (IllegalArgumentException invalidStoredId) {
            return null;
        }
    }

    /** Records the player's current name and keeps older names indexed to the same UUID. */
    public synchronized void refreshPlayerName(UUID playerId, String currentName) {
        // Blank or null names are ignored so they never enter the index.
        if (currentName == null || currentName.isBlank()) return;
        String idText = playerId.toString();
        // put returns the previous value; a change is flagged only when it differed from the new
        // name.
        boolean changed = !currentName.equals(state.currentNamesByPlayerId.put(idText, currentName));
        changed |= !idText.equals(state.playerIdsByKnownName.put(normalizeName(currentName), idText));
        HomePoint home = state.homesByPlayer.get(idText);
        // When a home's stored name is outdated, that old name is re-indexed to the same UUID
        // before being replaced. For example, a home saved as "Alex" for a player now named "Sam"
        // leaves both "alex" and "sam" pointing to that UUID.
        if (home != null && !currentName.equals(home.lastKnownPlayerName)) {
            if (home.lastKnownPlayerName != null && !home.lastKnownPlayerName.isBlank()) {
                state.playerIdsByKnownName.put(normalizeName(home.lastKnownPlayerName), idText);
            }
            home.lastKnownPlayerName = currentName;
            changed = true;
        }
        // Saving only on change avoids a disk write on every lookup that repeats known data.
        if (changed) save();
    }

    /** Current names of all known players, sorted case-insensitively. */
    public synchronized Set<String> savedPlayerNames() {
        // The case-insensitive set collapses names that differ only in case, such as "Alex" and
        // "alex", into one suggestion.
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(state.currentNamesByPlayerId.values());
        return Collections.unmodifiableSortedSet(names);
    }

    /** Creates or replaces one pending home-jump request for the target. */
    public synchronized void requestBring(UUID requesterId, String requesterName, UUID targetId) {
        bringRequestsByTarget.put(targetId, new BringRequest(requesterId, requesterName));
    }

    public synchronized BringRequest getBringRequest(UUID targetId) {
        // Null means no request is pending for that target.
        return bringRequestsByTarget.get(targetId);
    }

    public synchronized void clearBringRequest(UUID targetId) {
        bringRequestsByTarget.remove(targetId);
    }

    /**
     * Drops requests addressed to the player and requests they sent. This also makes an
     * in-progress accept fail its equality check in the warmup callback.
     */
    public synchronized void onDisconnect(UUID playerId) {
        bringRequestsByTarget.remove(playerId);
        bringRequestsByTarget.entrySet().removeIf(entry -> entry.getValue().requesterId().equals(playerId));
    }

    /**
     * Package-private and does not save; callers must call save afterwards, as set(UUID, String,
     * ServerPlayer) does. A copy is stored so the caller's object stays detached.
     */
    synchronized void set(UUID playerId, HomePoint home) {
        state.homesByPlayer.put(playerId.toString(), home.copy());
        rememberPlayerName(playerId, home.lastKnownPlayerName);
    }

    synchronized int homeCount() {
        return state.homesByPlayer.size();
    }

    private static String dimension(ServerPlayer player) {
        // Gives the namespaced id string, such as "minecraft:overworld", that teleportHome parses
        // back with Identifier.tryParse.
        return player.level().dimension().identifier().toString();
    }

    private void rememberPlayerName(UUID playerId, String name) {
        if (name == null || name.isBlank()) return;
        String idText = playerId.toString();
        // The name index is overwritten, so the most recently stored owner of a name wins the
        // lookup.
        state.playerIdsByKnownName.put(normalizeName(name), idText);
        // Preserve an already-known current name.
        state.currentNamesByPlayerId.putIfAbsent(idText, name);
    }

    private static String normalizeName(String name) {
        // Locale.ROOT avoids locale-specific case rules, such as Turkish dotted and dotless i,
        // when matching names.
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * Mutable, package-private fields let Gson fill and write them directly and let
     * refreshPlayerName update the stored name in place. The public accessors are read-only.
     */
    public static final class HomePoint {
        String dimension;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        String lastKnownPlayerName;

        /**
         * Gson uses this no-argument constructor when reading homes.json.
         */
        HomePoint() {}

        HomePoint(String dimension, double x, double y, double z,
                float yaw, float pitch, String lastKnownPlayerName) {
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
     * Record equality over requester id and name is what acceptBring relies on to detect a
     * replaced or cleared request.
     */
    public record BringRequest(UUID requesterId, String requesterName) {
    }

    /**
     * The JSON root holds three maps with string keys, because JSON object keys are strings: UUID
     * to home, lowercased name to UUID, and UUID to current name.
     */
    private static final class State {
        Map<String, HomePoint> homesByPlayer = new HashMap<>();
        Map<String, String> playerIdsByKnownName = new HashMap<>();
        Map<String, String> currentNamesByPlayerId = new HashMap<>();

        /**
         * Repairs data loaded from disk by replacing null maps, dropping homes that have no
         * dimension, and rebuilding missing index entries from the homes that remain. For example,
         * a home whose lastKnownPlayerName is "Alex" with no index entries adds "alex" and a
         * current name of "Alex". Existing entries are never overwritten.
         */
        State sanitize() {
            if (homesByPlayer == null) homesByPlayer = new HashMap<>();
            if (playerIdsByKnownName == null) playerIdsByKnownName = new HashMap<>();
            if (currentNamesByPlayerId == null) currentNamesByPlayerId = new HashMap<>();
            homesByPlayer.entrySet().removeIf(entry -> entry.getKey() == null
                    || entry.getValue() == null || entry.getValue().dimension == null);
            // Fill in missing name index entries from the remaining homes.
            homesByPlayer.forEach((id, home) -> {
                if (home.lastKnownPlayerName != null && !home.lastKnownPlayerName.isBlank()) {
                    playerIdsByKnownName.putIfAbsent(normalizeName(home.lastKnownPlayerName), id);
                    currentNamesByPlayerId.putIfAbsent(id, home.lastKnownPlayerName);
                }
            });
            // JSON null values can appear in the maps, so they are removed to keep later lookups
            // free of null ids and names.
            playerIdsByKnownName.entrySet().removeIf(entry -> entry.getKey() == null
                    || entry.getValue() == null);
            currentNamesByPlayerId.entrySet().removeIf(entry -> entry.getKey() == null
                    || entry.getValue() == null);
            return this;
        }
    }

}
