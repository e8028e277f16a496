// Stand-in for the Fabric API's ClientConfigurationNetworking: receivers for payloads the server sends
// while the connection is configured, and sending payloads to it. The connection host sets the
// configuring connection (setCurrent) and hands each incoming payload to receive(), on its network
// thread.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientConfigurationNetworking {
    private static final Map<Identifier, ConfigurationPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile ClientConfigurationPacketListenerImpl current;

    private ClientConfigurationNetworking() {
    }

    /** False when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            ConfigurationPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The channels that have a receiver: what this side can receive. */
    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public static void send(CustomPacketPayload payload) {
        ClientConfigurationPacketListenerImpl listener = current;
        if (listener == null) {
            throw new IllegalStateException("No connection is being configured");
        }
        listener.send(new ServerboundCustomPayloadPacket(payload));
    }

    /** The connection being configured, or null once it has moved on or closed. */
    public static void setCurrent(ClientConfigurationPacketListenerImpl listener) {
        current = listener;
    }

    /** Hands a payload the server sent to its receiver; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(Minecraft client,
            ClientConfigurationPacketListenerImpl listener, T payload) {
        ConfigurationPayloadHandler<T> receiver = (ConfigurationPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (receiver == null) {
            return false;
        }
        receiver.receive(payload, new Context(client, listener));
        return true;
    }

    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client, ClientConfigurationPacketListenerImpl packetListener) {
    }
}
