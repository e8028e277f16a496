// Stand-in for the game's ClientHandshakePacketListenerImpl: the client end of a connection while it
// logs in (before configuration), which answers the server's login queries.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;

public class ClientHandshakePacketListenerImpl {
    private final Minecraft minecraft;
    private final Connection connection;
    private final ServerData serverData;

    public ClientHandshakePacketListenerImpl(Minecraft minecraft, Connection connection, ServerData serverData) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.serverData = serverData;
    }

    /** The connection ended before login finished (on the client thread): the player sees why. */
    public void onDisconnect(DisconnectionDetails details) {
        minecraft.gui.setScreen(new DisconnectedScreen(Component.literal("Failed to connect to the server"), details));
    }
}
