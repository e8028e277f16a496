// Stand-in for the game's ClientCommonPacketListenerImpl: the client end of a connection to a server,
// shared by the configuration and play phases: the server entry, sending, the channels the server
// can receive, and what happens when the connection ends.
package net.minecraft.client.multiplayer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

public abstract class ClientCommonPacketListenerImpl {
    /** Payload channels the server said it can receive; filled by whoever hosts the connection. */
    public final Set<Identifier> receivableChannels = ConcurrentHashMap.newKeySet();
    protected final Minecraft minecraft;
    protected final Connection connection;
    /** The server entry joined through; null when there is none. */
    protected final ServerData serverData;

    protected ClientCommonPacketListenerImpl(Minecraft minecraft, Connection connection, ServerData serverData) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.serverData = serverData;
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    /** The connection ended (on the client thread): the client leaves the server and shows why. */
    public void onDisconnect(DisconnectionDetails details) {
        minecraft.clearClientLevel();
        minecraft.gui.setScreen(new DisconnectedScreen(Component.literal("Connection lost"), details));
    }
}
