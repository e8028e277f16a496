// Stand-in for the Fabric API's ServerLifecycleEvents: the server is starting, has started, is
// stopping, has stopped (fired by whoever runs the server).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Only the four start and stop events here; the Fabric API also has data-pack reload and world
 * save events such as START_DATA_PACK_RELOAD and BEFORE_SAVE.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = new Event<>(ServerStarting.class, listeners -> server -> {
        for (ServerStarting listener : listeners) {
            listener.onServerStarting(server);
        }
    });
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(ServerStarted.class, listeners -> server -> {
        for (ServerStarted listener : listeners) {
            listener.onServerStarted(server);
        }
    });
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(ServerStopping.class, listeners -> server -> {
        for (ServerStopping listener : listeners) {
            listener.onServerStopping(server);
        }
    });
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(ServerStopped.class, listeners -> server -> {
        for (ServerStopped listener : listeners) {
            listener.onServerStopped(server);
        }
    });

    private ServerLifecycleEvents() {
    }

    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
