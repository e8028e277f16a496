/*
 * Registers the client's login-phase receiver for the initial runtime channel, decoding each offer
 * and handing it to the profile manager on the client thread.
 */
package com.melvador.v262.profile;

import com.melvador.v262.MelvaDorClient;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.minecraft.resources.Identifier;

public final class InitialJoinBootstrap {
    public static boolean owns(Object connection) {
        return ClientProfileManager.instance().ownsInitialConnection(connection);
    }

    public static void initialize() {
        ClientLoginNetworking.registerGlobalReceiver(
            Identifier.parse(InitialJoinProtocol.CHANNEL),
            (client, handler, buf, sender) -> {
                // Payloads over 192 bytes are refused without decoding, matching the cap in
                // InitialJoinProtocol.decode.
                if (buf.readableBytes() > 192)
                    return java.util.concurrent.CompletableFuture.completedFuture(null);
                byte[] bytes = new byte[buf.readableBytes()];
                buf.readBytes(bytes);
                try {
                    InitialJoinProtocol.Offer offer = InitialJoinProtocol.decode(bytes);
                    // Only a successfully decoded offer reaches the manager; decode errors are
                    // just logged.
                    client.execute(() -> ClientProfileManager.instance()
                        .receiveInitialRuntime(client, handler, offer));
                } catch (Exception e) {
                    MelvaDorClient.LOGGER.warn(
                        "Rejected invalid initial runtime message: {}", e.getMessage());
                }
                // Every path replies with a completed null response, including a successful
                // decode.
                return java.util.concurrent.CompletableFuture.completedFuture(null);
            });
    }
}
