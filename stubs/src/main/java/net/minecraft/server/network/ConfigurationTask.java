// Stand-in for the game's ConfigurationTask: one step of a connection's configuration phase; the
// next step starts when this one's type is completed on its listener.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public interface ConfigurationTask {
    /** Begins the task; sender sends packets to the client. */
    void start(Consumer<Packet<?>> sender);

    /** Called every tick while the task runs; true ends it. */
    default boolean tick() {
        return false;
    }

    Type type();

    record Type(String id) {
    }
}
