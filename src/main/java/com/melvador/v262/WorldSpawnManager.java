/*
 * Stores one exact spawn point per dimension together with per-player counts of automatic entry
 * teleports, and keeps both in a JSON file under the world folder's "melvador" directory. load
 * must run first: until it sets dataFile, save does nothing. Each mutating method runs under the
 * instance lock and saves at once, and get, setForced and setEntryUses return copies rather than
 * the stored objects. queueEntry records a joining player and tick later drains the queue. For
 * each player still online, it either teleports them to the spawn or hands them to
 * COMMAND_REGIONS, depending on the force flag and the remaining use count.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class WorldSpawnManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null before load, or after an unreadable file could not be moved aside; in both cases save
     * returns without writing.
     */
    private Path dataFile;
    private State state = new State();
    /**
     * UUIDs waiting for the next tick. They are kept only in memory and never written to the JSON
     * file.
     */
    private final Set<UUID> pendingEntries = new HashSet<>();

    public synchronized void load(MinecraftServer server) {
        // Clears entries queued before a reload so they are not handled against the new state.
        pendingEntries.clear();
        Path directory = server.getWorldPath(LevelResource.ROOT).resolve("melvador");
        this.dataFile = directory.resolve("world-spawns.json");
        try {
            Files.createDirectories(directory);
            if (Files.isRegularFile(dataFile)) {
                try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
                    State loaded = GSON.fromJson(reader, State.class);
                    // Gson returns null for an empty file, and sanitize replaces maps that the
                    // JSON left out.
                    this.state = loaded == null ? new State() : loaded.sanitize();
                }
            } else {
                this.state = new State();
                // Writes an empty state so the file exists from the first load on.
                save();
            }
            MelvaDor.LOGGER.info("Loaded {} exact world spawn(s)", state.spawnsByDimension.size());
        } catch (Exception exception) {
            MelvaDor.LOGGER.error("Could not load exact world-spawn data", exception);
            this.state = new State();
            // The unreadable file is moved aside, or else left in place with nothing saved over it.
            try {
                // The move has no REPLACE_EXISTING, so it fails if a ".unreadable" copy already
                // exists. If it succeeds, dataFile stays set and the next save writes a fresh
                // file.
                Files.move(dataFile, dataFile.resolveSibling(dataFile.getFileName() + ".unreadable"));
            } catch (IOException notMoved) {
                this.dataFile = null;
            }
        }
    }

    public synchronized void save() {
        if (dataFile == null) {
            return;
        }
        try {
            Files.createDirectories(dataFile.getParent());
            // The JSON goes to a sibling ".tmp" file first, so a failed write never truncates the
            // current data file.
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
            // Only logged. The in-memory state is kept and the next save writes it again.
            MelvaDor.LOGGER.error("Could not save exact world-spawn data", exception);
        }
    }

    public synchronized SpawnPoint set(ServerPlayer player) {
        String dimension = dimension(player);
        SpawnPoint previous = state.spawnsByDimension.get(dimension);
        // A new point defaults to forced entry with 0 uses. Existing use counts for the dimension
        // are not reset here.
        SpawnPoint spawn = new SpawnPoint(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        if (previous != null) {
            spawn.forceEntrySpawn = previous.forceEntrySpawn;
            spawn.maxEntryUses = previous.maxEntryUses;
        }
        state.spawnsByDimension.put(dimension, spawn);
        save();
        return spawn;
    }

    public synchronized boolean clear(String dimension) {
        boolean changed = state.spawnsByDimension.remove(dimension) != null;
        // Use counts are dropped even when no spawn existed, but the file is only rewritten when a
        // spawn was removed.
        state.usedEntriesByDimension.remove(dimension);
        if (changed) {
            save();
        }
        return changed;
    }

    public synchronized SpawnPoint get(String dimension) {
        SpawnPoint spawn = state.spawnsByDimension.get(dimension);
        return spawn == null ? null : spawn.copy();
    }

    public synchronized SpawnPoint setForced(String dimension, boolean forced) {
        // Throws IllegalStateException when no spawn is set; the commands show its message as the
        // failure text.
        SpawnPoint spawn = requireSpawn(dimension);
        spawn.forceEntrySpawn = forced;
        save();
        return spawn.copy();
    }

    public synchronized SpawnPoint setEntryUses(String dimension, int uses) {
        if (uses < 0) {
            throw new IllegalArgumentException("Entry uses cannot be negative.");
        }
        SpawnPoint spawn = requireSpawn(dimension);
        spawn.maxEntryUses = uses;
        spawn.forceEntrySpawn = false;
        // Counts restart for everyone. For example, with uses = 3, each player again gets three
        // automatic teleports.
        state.usedEntriesByDimension.remove(dimension);
        save();
        return spawn.copy();
    }

    public synchronized boolean teleportToSpawn(ServerPlayer player) {
        // Looks up the player's current dimension, not the one captured when a warm-up started.
        SpawnPoint spawn = state.spawnsByDimension.get(dimension(player));
        if (spawn == null) {
            return false;
        }
        teleport(player, spawn);
        return true;
    }

    public synchronized void queueEntry(ServerPlayer player) {
        pendingEntries.add(player.getUUID());
    }

    public synchronized void onDisconnect(UUID player) {
        pendingEntries.remove(player);
    }

    /**
     * Not synchronized as a whole. The queue is snapshotted and cleared under the lock, and
     * teleports happen outside it, while get and shouldTeleportOnEntry take the lock themselves.
     * Players queued during the loop wait for the next tick.
     */
    public void tick(MinecraftServer server) {
        Set<UUID> pending;
        synchronized (this) {
            if (pendingEntries.isEmpty()) {
                return;
            }
            pending = new HashSet<>(pendingEntries);
            pendingEntries.clear();
        }

        for (UUID playerId : pending) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // A player who went offline is dropped and not queued again.
            if (player == null) {
                continue;
            }
            SpawnPoint spawn = get(dimension(player));
            if (spawn != null && shouldTeleportOnEntry(player, spawn)) {
                teleport(player, spawn);
            } else {
                MelvaDor.COMMAND_REGIONS.preparePlayerEntry(player);
            }
        }
    }

    /**
     * With forcing off and a maximum of 2, a player's first entry takes the count from 0 to 1 and
     * teleports. The second takes it from 1 to 2 and teleports, and the third finds 2 >= 2 and
     * does not. Forced entries never touch the count.
     */
    private synchronized boolean shouldTeleportOnEntry(ServerPlayer player, SpawnPoint spawn) {
        if (spawn.forceEntrySpawn()) {
            return true;
        }
        int maximum = spawn.maxEntryUses();
        if (maximum == 0) {
            return false;
        }

        String dimension = dimension(player);
        String playerId = player.getUUID().toString();
        Map<String, Integer> usedByPlayer = state.usedEntriesByDimension
                .computeIfAbsent(dimension, ignored -> new HashMap<>());
        int used = usedByPlayer.getOrDefault(playerId, 0);
        if (used >= maximum) {
            return false;
        }

        // Saved on every consumed use so the count survives a restart.
        usedByPlayer.put(playerId, used + 1);
        save();
        return true;
    }

    private static void teleport(ServerPlayer player, SpawnPoint spawn) {
        // Presence is reset before the move so COMMAND_REGIONS treats the player as newly placed.
        MelvaDor.COMMAND_REGIONS.resetPlayerPresence(player.getUUID());
        // An empty relative-movement set makes all coordinates and angles absolute, and the player
        // stays in the current level.
        player.teleportTo(player.level(), spawn.x, spawn.y, spawn.z, Set.of(), spawn.yaw, spawn.pitch, false);
    }

    /**
     * Returns the stored object itself so callers can change it before saving. It is only called
     * from synchronized methods.
     */
    private SpawnPoint requireSpawn(String dimension) {
        SpawnPoint spawn = state.spawnsByDimension.get(dimension);
        if (spawn == null) {
            throw new IllegalStateException("No exact entry spawn is set for " + dimension + ".");
        }
        return spawn;
    }

    private static String dimension(ServerPlayer player) {
        return player.level().dimension().identifier().toString();
    }

    /**
     * Fields are package-private for Gson. The boxed Boolean and Integer let a value missing from
     * the JSON come through as null, and the accessors map that to a usable default.
     */
    public static final class SpawnPoint {
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        Boolean forceEntrySpawn = true;
        Integer maxEntryUses = 0;

        /**
         * Used by Gson when reading the file, so the field defaults apply to points saved without
         * policy fields.
         */
        SpawnPoint() {
        }

        SpawnPoint(double x, double y, double z, float yaw, float pitch) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.forceEntrySpawn = true;
            this.maxEntryUses = 0;
        }

        /**
         * Carries the raw boxed policy values over unchanged, null included.
         */
        SpawnPoint copy() {
            SpawnPoint copy = new SpawnPoint(x, y, z, yaw, pitch);
            copy.forceEntrySpawn = forceEntrySpawn;
            copy.maxEntryUses = maxEntryUses;
            return copy;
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

        public boolean forceEntrySpawn() {
            // A null flag counts as forced, the same default a new point gets.
            return forceEntrySpawn == null || forceEntrySpawn;
        }

        public int maxEntryUses() {
            // Null and negative stored values both read as 0; for example, -4 gives 0, which means
            // no automatic teleports.
            return maxEntryUses == null ? 0 : Math.max(0, maxEntryUses);
        }
    }

    /**
     * The root object of the JSON file.
     */
    private static final class State {
        Map<String, SpawnPoint> spawnsByDimension = new HashMap<>();
        /**
         * Dimension id, then player UUID string, then entries already used.
         */
        Map<String, Map<String, Integer>> usedEntriesByDimension = new HashMap<>();

        /**
         * Runs after reading the file so later code can use both maps without null checks.
         */
        State sanitize() {
            if (spawnsByDimension == null) {
                spawnsByDimension = new HashMap<>();
            }
            if (usedEntriesByDimension == null) {
                usedEntriesByDimension = new HashMap<>();
            }
            return this;
        }
    }
}
