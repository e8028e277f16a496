// Stand-in for the game's ServerboundUseItemPacket: the player used the item in the hand, looking
// with the given yaw and pitch.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundUseItemPacket(InteractionHand hand, float yRot, float xRot) implements Packet<Object> {
}
