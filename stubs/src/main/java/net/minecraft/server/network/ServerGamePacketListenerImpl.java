// Stand-in for the game's ServerGamePacketListenerImpl: a connection in play, with its player; it
// applies the moves the client reports.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        super(server, connection);
        this.player = player;
        player.connection = this;
        if (connection != null) {
            connection.setListener(this);
        }
    }

    /** The player's new position and/or rotation. */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        // Applied as sent; the game first rejects a move that is too fast.
        if (packet.hasPos()) {
            player.setPos(packet.x(), packet.y(), packet.z());
        }
        if (packet.hasRot()) {
            player.setRot(packet.yRot(), packet.xRot());
        }
    }

    /** The ridden vehicle's new place; the player moves with it. Ignored when the player rides nothing. */
    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        Entity vehicle = player.vehicle;
        if (vehicle != null) {
            vehicle.setPos(packet.position().x, packet.position().y, packet.position().z);
            vehicle.setRot(packet.yRot(), packet.xRot());
            player.setPos(packet.position().x, packet.position().y, packet.position().z);
        }
    }
}
