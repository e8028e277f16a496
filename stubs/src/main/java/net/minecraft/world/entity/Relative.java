// Stand-in for the game's Relative: the teleport coordinates taken as offsets from the current ones.
package net.minecraft.world.entity;

public enum Relative {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
