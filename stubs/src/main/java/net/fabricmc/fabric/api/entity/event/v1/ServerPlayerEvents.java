// Stand-in for the Fabric API's ServerPlayerEvents: a player has joined the world.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
    public static final Event<Join> JOIN = new Event<>(Join.class, listeners -> player -> {
        for (Join listener : listeners) {
            listener.onJoin(player);
        }
    });

    private ServerPlayerEvents() {
    }

    public interface Join {
        void onJoin(ServerPlayer player);
    }
}
