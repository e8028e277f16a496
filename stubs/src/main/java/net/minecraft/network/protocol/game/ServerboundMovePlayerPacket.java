// Stand-in for the game's ServerboundMovePlayerPacket: a client's new position and/or rotation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround,
        boolean hasPos, boolean hasRot) implements Packet<Object> {
}
