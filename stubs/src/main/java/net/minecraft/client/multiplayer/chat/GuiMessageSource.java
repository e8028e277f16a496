// Stand-in for the game's GuiMessageSource: where a chat message came from: a player's chat, the
// server's system messages, or the client's own.
package net.minecraft.client.multiplayer.chat;

public enum GuiMessageSource {
    PLAYER,
    SYSTEM_SERVER,
    SYSTEM_CLIENT
}
