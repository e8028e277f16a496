// Stand-in for the game's MessageSignature: the signature bytes of a signed player chat message.
package net.minecraft.network.chat;

public record MessageSignature(byte[] bytes) {
}
