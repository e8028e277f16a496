// Stand-in for the game's LocalPlayer: the player this client plays, with the connection it plays on;
// where it moves or turns to is sent to the server.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    /** Moves and turns the player and tells the server (the game does so in the tick after a move). */
    public void move(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setRot(yRot, xRot);
        connection.send(new ServerboundMovePlayerPacket(x, y, z, yRot, xRot, true, true, true));
    }
}
