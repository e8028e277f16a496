// Stand-in for the game's ClientConfigurationPacketListenerImpl: the client end of a connection in
// its configuration phase (after login, before play).
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;

public class ClientConfigurationPacketListenerImpl extends ClientCommonPacketListenerImpl {
    public ClientConfigurationPacketListenerImpl(Minecraft minecraft, Connection connection, ServerData serverData) {
        super(minecraft, connection, serverData);
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        ClientConfigurationConnectionEvents.DISCONNECT.invoker().onConfigurationDisconnect(this, minecraft);
        super.onDisconnect(details);
    }
}
