// Stand-in for the game's ClientboundPlayerChatPacket: a player's chat line, as the client shows it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerChatPacket(Component content) implements Packet<Object> {
}
