// Stand-in for the game's ServerboundContainerClickPacket: a click the client made in an open menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ContainerInput;

public record ServerboundContainerClickPacket(int containerId, int slotId, int button, ContainerInput input)
        implements Packet<Object> {
}
