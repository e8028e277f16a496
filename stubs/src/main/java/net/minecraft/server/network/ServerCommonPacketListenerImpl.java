// Stand-in for the game's ServerCommonPacketListenerImpl: the server end of one client connection,
// shared by the configuration and play phases: sending, the channels the client can receive, disconnect.
package net.minecraft.server.network;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl {
    /** Where packets go; null when nobody is at the other end (a player joined from the console). */
    public final Connection connection;
    /** Payload channels the client said it can receive; filled by whoever hosts the connection. */
    public final Set<Identifier> receivableChannels = ConcurrentHashMap.newKeySet();
    protected final MinecraftServer server;
    private volatile Component disconnectReason;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    public void send(Packet<?> packet) {
        if (connection != null && disconnectReason == null) {
            connection.send(packet);
        }
    }

    /** Closes the connection once, with the reason shown to the client. */
    public synchronized void disconnect(Component reason) {
        if (disconnectReason != null) {
            return;
        }
        disconnectReason = reason;
        if (connection != null) {
            connection.disconnect(reason);
        }
    }

    /** Why the connection was closed, or null while it is open. */
    public Component disconnectReason() {
        return disconnectReason;
    }
}
