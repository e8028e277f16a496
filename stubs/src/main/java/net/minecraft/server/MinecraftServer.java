// Stand-in for the game's MinecraftServer: levels by dimension key, the player list, the commands,
// the world folder, the name cache and the tick count; its task queue runs once per tick.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer extends BlockableEventLoop<Runnable> {
    /** The loaded levels; the overworld is created with the server. */
    public final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    private final Path worldPath;
    private final boolean dedicated;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Services services = new Services(new NameToIdCache());
    private int tickCount;

    public MinecraftServer(Path worldPath, boolean dedicated) {
        this.worldPath = worldPath;
        this.dedicated = dedicated;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    /** One game tick: counts it and runs the queued tasks. */
    public void tickServer() {
        // Only counts and runs tasks; the game's tick also ticks every level, the connections and
        // the player list.
        tickCount++;
        runAllTasks();
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console's source: in the overworld, no player, the highest permission level (4). */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), null, 4);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    /**
     * The game's Services also holds the session and profile services; here there is only the
     * cache.
     */
    public Services services() {
        return services;
    }

    /** Services the server uses; here only the name cache. */
    public record Services(NameToIdCache nameToIdCache) {
    }

    /** Names and UUIDs of players who have joined, looked up by name (ignoring case) or by UUID. */
    public static final class NameToIdCache {
        private final Map<String, NameAndId> byName = new ConcurrentHashMap<>();
        private final Map<UUID, NameAndId> byId = new ConcurrentHashMap<>();

        public void add(NameAndId entry) {
            NameAndId previous = byId.put(entry.id(), entry);
            if (previous != null) {
                byName.remove(previous.name().toLowerCase(Locale.ROOT));
            }
            byName.put(entry.name().toLowerCase(Locale.ROOT), entry);
        }

        public Optional<NameAndId> get(String name) {
            return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
        }

        public Optional<NameAndId> get(UUID id) {
            return Optional.ofNullable(byId.get(id));
        }
    }
}
