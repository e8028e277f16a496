// Stand-in for the game's DeltaTracker: how far the frame is between two ticks (the stand-in client
// draws one frame per tick, so always at a tick).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = runsNormally -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
