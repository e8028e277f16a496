// Stand-in for the game's ServerboundContainerClosePacket: the client closed the menu with this id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerClosePacket(int containerId) implements Packet<Object> {
}
