// Stand-in for the Fabric API's ClientConfigurationConnectionEvents: the connection closed while it
// was being configured.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;

/**
 * Holds only DISCONNECT; the Fabric API also has INIT, START and READY events.
 */
public final class ClientConfigurationConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = new Event<>(Disconnect.class, listeners -> (handler, client) -> {
        for (Disconnect listener : listeners) {
            listener.onConfigurationDisconnect(handler, client);
        }
    });

    private ClientConfigurationConnectionEvents() {
    }

    public interface Disconnect {
        void onConfigurationDisconnect(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }
}
