// Stand-in for the game's network Connection: where a packet listener's packets go. Whoever hosts
// the other end (a loopback link to a client, or a console) implements it.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public interface Connection {
    void send(Packet<?> packet);

    /** False once either side has closed the connection. */
    boolean isConnected();

    /**
     * Another packet listener takes the connection over (the phase changed); a host that carries the
     * connection may act on it.
     */
    default void setListener(Object packetListener) {
    }

    /** Closes the connection, telling the other side why. */
    void disconnect(Component reason);
}
