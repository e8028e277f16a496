/*
 * Client entry point that starts the profile manager and join bootstrap, then routes profile and
 * proxy payloads from both the configuration and play phases onto the client thread. Each payload
 * must first be admitted by a ProfileIngressGuard, which is released once the payload is handled.
 * Protection and radius-editing flags sent by the server are kept in volatile statics. While the
 * protected flag is set, block attacks, entity attacks and item use are cancelled locally. A play
 * disconnect resets both flags, the chat tabs and the profile state.
 */
package com.melvador.v262;

import com.melvador.v262.mixin.client.ClientConfigurationServerDataAccess;
import com.melvador.v262.network.ProfileConfigurationPayload;
import com.melvador.v262.network.ProtectionStatePayload;
import com.melvador.v262.network.SelectRadiusCornerPayload;
import com.melvador.v262.network.VelocityConnectPayload;
import com.melvador.v262.profile.ClientProfileManager;
import com.melvador.v262.profile.InitialJoinBootstrap;
import com.melvador.v262.profile.ProfileIngressGuard;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.InteractionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MelvaDorClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("melvador-client");
    /**
     * These are volatile so that reads from input callbacks see values written by packet handlers
     * and the disconnect callback, whichever thread runs them.
     */
    private static volatile boolean protectedNow;
    private static volatile boolean radiusEditing;

    private final ProfileIngressGuard profileIngress = new ProfileIngressGuard();
    private final AtomicLong lastIngressWarning = new AtomicLong();

    public static boolean isProtectedNow() {
        return protectedNow;
    }

    /**
     * Sends a select request only while the server reports radius editing and the channel can be
     * sent on. The return value tells the caller whether a request went out.
     */
    public static boolean trySelectRadiusCorner() {
        if (radiusEditing && ClientPlayNetworking.canSend(SelectRadiusCornerPayload.ID)) {
            ClientPlayNetworking.send(new SelectRadiusCornerPayload(true));
            return true;
        }
        return false;
    }

    @Override
    public void onInitializeClient() {
        ClientProfileManager profiles = ClientProfileManager.instance();
        profiles.initialize();
        InitialJoinBootstrap.initialize();
        // Configuration-phase payloads get the server address and connection through the mixin
        // accessor. When no ServerData is present, an empty address string is passed.
        ClientConfigurationNetworking.registerGlobalReceiver(ProfileConfigurationPayload.ID,
                (payload, context) -> queueProfileMessage(payload.data(), context.client(), () -> {
                    ClientConfigurationServerDataAccess access =
                            (ClientConfigurationServerDataAccess) context.packetListener();
                    ServerData data = access.melvaDor$getServerData();
                    profiles.receiveConfiguration(payload.data(), context.client(),
                            data == null ? "" : data.ip,
                            access.melvaDor$getConnection());
                }));
        ClientConfigurationConnectionEvents.DISCONNECT.register((handler, client) ->
                profiles.onDisconnected(client));
        // The listener is captured when the packet arrives. The queued task runs only if the
        // client is still on that same connection and it is still connected, so a packet queued
        // before a reconnect is not applied to the new session.
        ClientPlayNetworking.registerGlobalReceiver(ProfileConfigurationPayload.ID,
                (payload, context) -> {
                    ClientPacketListener listener = context.player().connection;
                    queueProfileMessage(payload.data(), context.client(), () -> {
                        if (context.client().getConnection() == listener && listener.getConnection().isConnected()) {
                            profiles.receive(payload.data(), context.client(), false);
                        }
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(ProtectionStatePayload.ID, (payload, context) -> {
            protectedNow = payload.protectedNow();
            radiusEditing = payload.radiusEditing();
        });
        // Proxy payloads go through the same admission, connection check and profiles.receive path
        // as play-phase profile payloads.
        ClientPlayNetworking.registerGlobalReceiver(VelocityConnectPayload.ID,
                (payload, context) -> {
                    ClientPacketListener listener = context.player().connection;
                    queueProfileMessage(payload.data(), context.client(), () -> {
                        if (context.client().getConnection() == listener && listener.getConnection().isConnected()) {
                            profiles.receive(payload.data(), context.client(), false);
                        }
                    });
                });
        ClientTickEvents.END_CLIENT_TICK.register(profiles::tick);
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> profiles.shutdown());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            protectedNow = false;
            radiusEditing = false;
            ChatTabs.reset();
            profiles.onDisconnected(client);
        });
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) ->
                protectedNow ? InteractionResult.FAIL : InteractionResult.PASS);
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
                protectedNow ? InteractionResult.FAIL : InteractionResult.PASS);
        UseItemCallback.EVENT.register((player, world, hand) ->
                protectedNow ? InteractionResult.FAIL : InteractionResult.PASS);
    }

    /**
     * An admission is released exactly once: in the finally after the receiver runs, or
     * immediately if execute throws. A null admission drops the packet with a throttled warning.
     * Exceptions from tryAcquire, and the exception rethrown after a failed execute, reach the
     * outer catch and are logged rather than propagated.
     */
    private void queueProfileMessage(byte[] data, Minecraft client, Runnable receiver) {
        ProfileIngressGuard.Admission admission = null;
        try {
            admission = profileIngress.tryAcquire(data);
            if (admission == null) {
                warnProfileIngress("Dropped a profile packet because another profile packet is awaiting the client thread",
                        null);
                return;
            }
            // An effectively final copy is needed to capture the admission in the lambdas.
            ProfileIngressGuard.Admission accepted = admission;
            try {
                client.execute(() -> {
                    try {
                        receiver.run();
                    } finally {
                        profileIngress.release(accepted);
                    }
                });
            } catch (RuntimeException exception) {
                profileIngress.release(accepted);
                throw exception;
            }
        } catch (Exception exception) {
            // Failures here happen before the message is handed to the client thread.
            warnProfileIngress("Rejected a malformed or excessive profile packet before client-thread admission",
                    exception);
        }
    }

    /**
     * Logs at most one warning per five seconds. For example, after a log at time t, a call at
     * t+3s returns early, while a call at t+6s logs and stores the new time. The compareAndSet
     * means only one of several concurrent callers that pass the time check will log.
     */
    private void warnProfileIngress(String message, Exception exception) {
        long now = System.nanoTime();
        long previous = lastIngressWarning.get();
        if (now - previous < Duration.ofSeconds(5).toNanos()
                || !lastIngressWarning.compareAndSet(previous, now)) {
            return;
        }
        if (exception == null) {
            LOGGER.warn(message);
        } else {
            LOGGER.warn(message, exception);
        }
    }
}
