// Stand-in for the game's DustParticleOptions: a coloured dust particle (colour 0xRRGGBB, size).
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) {
}
