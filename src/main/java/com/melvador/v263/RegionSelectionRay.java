package com.melvador.v263;

import net.minecraft.server.level.ServerPlayer;

/** How far a player's look can reach to pick a region border. */
public final class RegionSelectionRay {
    /**
     * Borders are drawn with forced particles (sendParticles with overrideLimiter true), which the
     * game sends to a player in the same level up to 512 blocks away. A farther border is never
     * drawn for the player, so it cannot be picked either.
     */
    private static final double FORCED_PARTICLE_RANGE = 512.0D;

    /**
     * Static helpers only, so instances are never created.
     */
    private RegionSelectionRay() {
    }

    /**
     * Returns the same fixed range for every player, so a pick can never reach farther than a
     * border that is actually drawn.
     */
    public static double visibleDistance(ServerPlayer player) {
        return FORCED_PARTICLE_RANGE;
    }
}
