// Stand-in for the game's ServerLevel: a level of a running server; it records each particle sent
// to a player so a console can print what that player was shown.
package net.minecraft.server.level;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    /** Particles sent to players in this level, oldest first; whoever prints them takes them off. */
    public final Queue<ShownParticle> shownParticles = new ConcurrentLinkedQueue<>();
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Shows the particles to one player, who must be in this level; true when they were sent. */
    public boolean sendParticles(ServerPlayer player, DustParticleOptions particle, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double xDist, double yDist, double zDist,
            double speed) {
        if (player.level() != this) {
            return false;
        }
        // Unlike the game, no distance check is made; spread and speed are not recorded.
        shownParticles.add(new ShownParticle(player, particle, x, y, z, count));
        return true;
    }

    public record ShownParticle(ServerPlayer viewer, DustParticleOptions particle, double x, double y, double z,
            int count) {
    }
}
