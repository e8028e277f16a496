// Stand-in for the game's ServerboundMoveVehiclePacket: the new position and rotation of the vehicle
// a client's player rides.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

public record ServerboundMoveVehiclePacket(Vec3 position, float yRot, float xRot, boolean onGround)
        implements Packet<Object> {
}
