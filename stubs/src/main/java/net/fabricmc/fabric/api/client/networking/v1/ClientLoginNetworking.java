// Stand-in for the Fabric API's ClientLoginNetworking: receivers that answer the server's login
// queries on their channel. The connection host hands each query to receive().
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public final class ClientLoginNetworking {
    private static final Map<Identifier, LoginQueryRequestHandler> RECEIVERS = new ConcurrentHashMap<>();

    private ClientLoginNetworking() {
    }

    /** False when the channel already has a receiver. */
    public static boolean registerGlobalReceiver(Identifier channel, LoginQueryRequestHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /**
     * The answer to a query on the channel: the future's buffer is the reply, a null buffer means the
     * query was not understood. Null when no receiver is registered (not understood either).
     */
    public static CompletableFuture<FriendlyByteBuf> receive(Minecraft client, ClientHandshakePacketListenerImpl handler,
            Identifier channel, FriendlyByteBuf buf) {
        LoginQueryRequestHandler receiver = RECEIVERS.get(channel);
        // Actions given to callbacksConsumer are dropped and never run in this stub. Fabric API
        // runs them once the reply is sent.
        return receiver == null ? null : receiver.receive(client, handler, buf, callback -> { });
    }

    public interface LoginQueryRequestHandler {
        /** callbacksConsumer takes actions to run once the reply is sent. */
        CompletableFuture<FriendlyByteBuf> receive(Minecraft client, ClientHandshakePacketListenerImpl handler,
                FriendlyByteBuf buf, Consumer<Runnable> callbacksConsumer);
    }
}
