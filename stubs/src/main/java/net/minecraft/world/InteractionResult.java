// Stand-in for the game's InteractionResult: the outcome of using a block or entity (PASS lets the
// next handler and then the game's own use go ahead).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    FAIL,
    PASS
}
