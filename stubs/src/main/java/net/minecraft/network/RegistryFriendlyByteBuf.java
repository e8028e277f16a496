// Stand-in for the game's RegistryFriendlyByteBuf: the buffer play-phase payloads are written to
// (the game's also carries registry access, which the stand-in's payloads do not need).
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
