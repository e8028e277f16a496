// Stand-in for the game's GuiMessageSource: where a chat message came from: a player's chat or the
// server's system messages.
package net.minecraft.client.multiplayer.chat;

public enum GuiMessageSource {
    PLAYER,
    SYSTEM_SERVER
}
