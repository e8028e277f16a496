// Stand-in for the Fabric API's ServerConfigurationConnectionEvents: a connection is about to be
// configured (listeners add configuration tasks), or closed while configuring.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationConnectionEvents {
    public static final Event<Configure> BEFORE_CONFIGURE = new Event<>(Configure.class, listeners -> (handler, server) -> {
        for (Configure listener : listeners) {
            listener.onSendConfiguration(handler, server);
        }
    });
    public static final Event<Disconnect> DISCONNECT = new Event<>(Disconnect.class, listeners -> (handler, server) -> {
        for (Disconnect listener : listeners) {
            listener.onConfigureDisconnect(handler, server);
        }
    });

    private ServerConfigurationConnectionEvents() {
    }

    public interface Configure {
        void onSendConfiguration(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }

    public interface Disconnect {
        void onConfigureDisconnect(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }
}
