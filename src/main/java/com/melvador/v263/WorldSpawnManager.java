/*
 * Keeps one exact spawn point per dimension, plus counts of automatic entry teleports per player,
 * in a JSON file under the world folder, and rewrites that file after each change. Player entries
 * are queued by UUID and handled later in tick, which either teleports the player to the
 * dimension's spawn or hands the player to COMMAND_REGIONS. State is guarded by the manager's
 * monitor, and get, setForced and setEntryUses hand out copies so callers cannot alter stored
 * points. save does nothing until load has set the file path.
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
     * Null before load and after an unreadable file could not be moved aside; save then skips
     * writing.
     */
    private Path dataFile;
    private State state = new State();
    /**
     * Held only in memory; it is never written to the JSON file.
     */
    private final Set<UUID> pendingEntries = new HashSet<>();

    /**
     * Queued entries from an earlier server are dropped. A missing file is created empty; an
     * unreadable file leaves an empty state in memory and is moved aside to .unreadable, or else
     * left in place with nothing saved over it.
     */
    public synchronized void load(MinecraftServer server) {
        pendingEntries.clear();
        // Resolves to melvador/world-spawns.json inside the world's root folder.
        Path directory = server.getWorldPath(LevelResource.ROOT).resolve("melvador");
        dataFile = directory.resolve("world-spawns.json");
        try {
            Files.createDirectories(directory);
            if (Files.isRegularFile(dataFile)) {
                try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
                    // Gson returns null for an empty file, and sanitize replaces maps left null by
                    // JSON that omits them.
                    State loaded = GSON.fromJson(reader, State.class);
                    state = loaded != null ? loaded.sanitize() : new State();
                }
            } else {
                state = new State();
                // Writing the empty state right away creates the file for later loads.
                save();
            }
            MelvaDor.LOGGER.info("Loaded {} exact world spawn(s)", state.spawnsByDimension.size());
        } catch (Exception exception) {
            MelvaDor.LOGGER.error("Could not load exact world-spawn data", exception);
            state = new State();
            try {
                Files.move(dataFile, dataFile.resolveSibling(dataFile.getFileName() + ".unreadable"));
            } catch (IOException notMoved) {
                dataFile = null;
            }
        }
    }

    /**
     * Writes to a .tmp sibling first and then renames it over the real file, so an interrupted
     * write leaves the old file intact; if an atomic move is unsupported, a plain replacing move
     * is used. IO errors are logged, not thrown, so the in-memory change stays even when the disk
     * write fails.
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
                Files.move(temporary, dataFile,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException unsupportedAtomicMove) {
                Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            MelvaDor.LOGGER.error("Could not save exact world-spawn data", exception);
        }
    }

    /**
     * A dimension's first spawn gets the constructor's defaults: forced, with 0 uses.
     */
    public synchronized SpawnPoint set(ServerPlayer player) {
        String dimension = dimension(player);
        SpawnPoint previous = state.spawnsByDimension.get(dimension);
        SpawnPoint spawn = new SpawnPoint(player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot());
        if (previous != null) {
            // Preserve administrative policy when an operator only moves the exact point.
            spawn.forceEntrySpawn = previous.forceEntrySpawn;
            spawn.maxEntryUses = previous.maxEntryUses;
        }
        state.spawnsByDimension.put(dimension, spawn);
        save();
        return spawn;
    }

    /**
     * Use counts for the dimension are dropped even when no spawn existed, but the file is
     * rewritten only when a spawn was removed.
     */
    public synchronized boolean clear(String dimension) {
        boolean changed = state.spawnsByDimension.remove(dimension) != null;
        state.usedEntriesByDimension.remove(dimension);
        if (changed) {
            save();
        }
        return changed;
    }

    public synchronized SpawnPoint get(String dimension) {
        SpawnPoint spawn = state.spawnsByDimension.get(dimension);
        return spawn != null ? spawn.copy() : null;
    }

    /**
     * Enabling force leaves maxEntryUses unchanged, so disabling it later brings back the earlier
     * limit.
     */
    public synchronized SpawnPoint setForced(String dimension, boolean forced) {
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
        // A use limit turns forcing off; 0 disables automatic entry teleports entirely.
        spawn.maxEntryUses = uses;
        spawn.forceEntrySpawn = false;
        // Dropping the dimension's counts gives every player the full new allowance again.
        state.usedEntriesByDimension.remove(dimension);
        save();
        return spawn.copy();
    }

    public synchronized boolean teleportToSpawn(ServerPlayer player) {
        // Uses the player's current dimension, not the one the command started in.
        SpawnPoint spawn = state.spawnsByDimension.get(dimension(player));
        if (spawn == null) {
            return false;
        }
        teleport(player, spawn);
        return true;
    }

    /**
     * Because this is a set, queuing the same player twice before a tick handles the entry once.
     */
    public synchronized void queueEntry(ServerPlayer player) {
        pendingEntries.add(player.getUUID());
    }

    public synchronized void onDisconnect(UUID player) {
        pendingEntries.remove(player);
    }

    /**
     * Copies and clears the queue under the lock, then works outside it so teleports and Command
     * Region calls do not hold the monitor; entries queued meanwhile wait for the next tick, and
     * players no longer online are skipped.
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
            if (player == null) {
                continue;
            }
            SpawnPoint spawn = get(dimension(player));
            if (spawn != null && shouldTeleportOnEntry(player, spawn)) {
                teleport(player, spawn);
            } else {
                // No exact spawn applies to this entry; let Command Regions handle it.
                MelvaDor.COMMAND_REGIONS.preparePlayerEntry(player);
            }
        }
    }

    /**
     * Forced entries are not counted. With maximum 2, the first two entries raise the count from 0
     * to 1 and from 1 to 2 and teleport; the third sees 2 >= 2 and returns false. Each increment
     * is saved at once, keyed by dimension and then UUID string.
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
        Map<String, Integer> usedByPlayer =
                state.usedEntriesByDimension.computeIfAbsent(dimension, ignored -> new HashMap<>());
        int used = usedByPlayer.getOrDefault(playerId, 0);
        if (used >= maximum) {
            return false;
        }

        usedByPlayer.put(playerId, used + 1);
        save();
        return true;
    }

    private static void teleport(ServerPlayer player, SpawnPoint spawn) {
        // Presence is reset before moving the player.
        MelvaDor.COMMAND_REGIONS.resetPlayerPresence(player.getUUID());
        // An empty relative-flag set makes all coordinates and angles absolute, and the player
        // stays in the current level.
        player.teleportTo(player.level(), spawn.x, spawn.y, spawn.z, Set.of(),
                spawn.yaw, spawn.pitch, false);
    }

    /**
     * Returns the stored object itself so callers can mutate it; they are synchronized and save
     * afterwards.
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
     * Fields are package-private for Gson, and the policy fields are boxed so keys missing from
     * the JSON load as null; the accessors read null force as true and null or negative uses as 0,
     * so -4 reads as 0.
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
         * Lets Gson build instances, starting from the field defaults.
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
            return forceEntrySpawn == null || forceEntrySpawn;
        }

        public int maxEntryUses() {
            return maxEntryUses == null ? 0 : Math.max(0, maxEntryUses);
        }
    }

    private static final class State {
        Map<String, SpawnPoint> spawnsByDimension = new HashMap<>();
        /**
         * Outer keys are dimension ids, inner keys are player UUID strings, and values count
         * automatic entry teleports used.
         */
        Map<String, Map<String, Integer>> usedEntriesByDimension = new HashMap<>();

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
