/*
 * Client-side entry for a login-phase runtime offer: a global receiver on the initial runtime
 * channel decodes the message and hands the offer to the client profile manager on the client
 * thread.
 */
package com.melvador.v263.profile;

import com.melvador.v263.MelvaDorClient;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.minecraft.resources.Identifier;

public final class InitialJoinBootstrap {

    /**
     * Asks the profile manager whether this connection was opened for an initial runtime join.
     */
    public static boolean owns(Object connection) { return ClientProfileManager.instance()
            .ownsInitialConnection(connection); }

    public static void initialize() {
        ClientLoginNetworking.registerGlobalReceiver(
                Identifier.parse(InitialJoinProtocol.CHANNEL), (client, handler, buf, sender) -> {
            // Messages over 192 bytes, the same cap decode enforces, are ignored without decoding.
            if (buf.readableBytes() > 192) return CompletableFuture.completedFuture(null);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            try {
                InitialJoinProtocol.Offer offer = InitialJoinProtocol.decode(bytes);
                client.execute(() -> ClientProfileManager.instance()
                        .receiveInitialRuntime(client, handler, offer));
            } catch (Exception e) {
                MelvaDorClient.LOGGER.warn("Rejected invalid initial runtime message: {}",
                        e.getMessage());
            }
            // Answers with a null response whether the offer was accepted, oversized or invalid.
            return CompletableFuture.completedFuture(null);
        });
    }

}
