// Stand-in for the game's PlayerChatMessage: a chat line a player sent, as they typed it.
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {
}
