// Stand-in for the Fabric API's ServerConfigurationNetworking: receivers for payloads that clients
// send while configuring, and sending payloads to a configuring client. The connection host hands
// each incoming payload to receive().
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationNetworking {
    private static final Map<Identifier, ConfigurationPacketHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerConfigurationNetworking() {
    }

    /** False when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            ConfigurationPacketHandler<T> handler) {
        // Any id is accepted here, unlike Fabric, which refuses a receiver whose type has no codec
        // in PayloadTypeRegistry for this phase and direction.
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The channels that have a receiver: what this side can receive. */
    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Whether the client said it can receive payloads of this type. */
    public static boolean canSend(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return handler.receivableChannels.contains(type.id());
    }

    public static void send(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload payload) {
        handler.send(new ClientboundCustomPayloadPacket(payload));
    }

    /** Hands a payload the configuring client sent to its receiver; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(MinecraftServer server,
            ServerConfigurationPacketListenerImpl handler, T payload) {
        ConfigurationPacketHandler<T> receiver = (ConfigurationPacketHandler<T>) RECEIVERS.get(payload.type().id());
        if (receiver == null) {
            return false;
        }
        receiver.receive(payload, new Context(server, handler));
        return true;
    }

    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerConfigurationPacketListenerImpl packetListener) {
    }
}
