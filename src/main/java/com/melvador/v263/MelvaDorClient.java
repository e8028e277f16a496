/*
 * Client side of the mod. Two volatile flags mirror the last ProtectionStatePayload: one cancels
 * attacks and item use while the player is protected, the other gates requests to select a radius
 * corner. Profile configuration payloads in the configuration and play phases, and proxy payloads
 * in play, go through queueProfileMessage, which runs them on the client thread only after a
 * ProfileIngressGuard admission. Disconnecting resets the flags and chat tabs and informs the
 * profile manager.
 */
package com.melvador.v263;

import com.melvador.v263.mixin.client.ClientConfigurationServerDataAccess;
import com.melvador.v263.network.ProfileConfigurationPayload;
import com.melvador.v263.network.ProtectionStatePayload;
import com.melvador.v263.network.SelectRadiusCornerPayload;
import com.melvador.v263.network.VelocityConnectPayload;
import com.melvador.v263.profile.ClientProfileManager;
import com.melvador.v263.profile.InitialJoinBootstrap;
import com.melvador.v263.profile.ProfileIngressGuard;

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
     * Volatile because the payload receiver and disconnect hook write these flags while
     * interaction callbacks and trySelectRadiusCorner read them.
     */
    private static volatile boolean protectedNow;
    private static volatile boolean radiusEditing;
    private final ProfileIngressGuard profileIngress = new ProfileIngressGuard();
    /**
     * System.nanoTime of the last logged ingress warning, used by warnProfileIngress to throttle.
     */
    private final AtomicLong lastIngressWarning = new AtomicLong();

    public static boolean isProtectedNow() {
        return protectedNow;
    }

    /**
     * Sends nothing and returns false unless radius editing is on and the server accepts this
     * payload type.
     */
    public static boolean trySelectRadiusCorner() {
        if (!radiusEditing || !ClientPlayNetworking.canSend(SelectRadiusCornerPayload.ID)) {
            return false;
        }
        ClientPlayNetworking.send(new SelectRadiusCornerPayload(true));
        return true;
    }

    @Override
    public void onInitializeClient() {
        ClientProfileManager profiles = ClientProfileManager.instance();
        profiles.initialize();
        InitialJoinBootstrap.initialize();
        // In the configuration phase the packet listener is read through the mixin accessor; when
        // there is no ServerData an empty address is passed.
        ClientConfigurationNetworking.registerGlobalReceiver(ProfileConfigurationPayload.ID, (payload, context) ->
            queueProfileMessage(payload.data(), context.client(), () -> {
                ClientConfigurationServerDataAccess access =
                    (ClientConfigurationServerDataAccess) context.packetListener();
                ServerData data = access.melvaDor$getServerData();
                profiles.receiveConfiguration(payload.data(), context.client(),
                    data == null ? "" : data.ip, access.melvaDor$getConnection());
            }));
        ClientConfigurationConnectionEvents.DISCONNECT.register((handler, client) -> profiles.onDisconnected(client));
        // The listener is captured on receipt; the deferred task runs only if the client still
        // uses that listener and it is still connected, so a message queued before a disconnect or
        // server change is dropped.
        ClientPlayNetworking.registerGlobalReceiver(ProfileConfigurationPayload.ID, (payload, context) -> {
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
        // Proxy payloads take the same guarded path as play-phase profile payloads and are passed
        // to the profile manager.
        ClientPlayNetworking.registerGlobalReceiver(VelocityConnectPayload.ID, (payload, context) -> {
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

        // While protectedNow is set, block attacks, entity attacks and item use are refused on the
        // client.
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) ->
            protectedNow ? InteractionResult.FAIL : InteractionResult.PASS);
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) ->
            protectedNow ? InteractionResult.FAIL : InteractionResult.PASS);
        UseItemCallback.EVENT.register((player, world, hand) ->
            protectedNow ? InteractionResult.FAIL : InteractionResult.PASS);
    }

    /**
     * A null admission drops the packet with a warning. An accepted admission is released in the
     * task's finally once the receiver has run, or at once if execute throws, so it is released
     * even when the task never runs. Exceptions from tryAcquire or execute end in the outer catch
     * and are only logged.
     */
    private void queueProfileMessage(byte[] data, Minecraft client, Runnable receiver) {
        ProfileIngressGuard.Admission admission = null;
        try {
            admission = profileIngress.tryAcquire(data);
            if (admission == null) {
                warnProfileIngress("Dropped a profile packet because another profile packet is awaiting the"
                    + " client thread", null);
                return;
            }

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
            warnProfileIngress("Rejected a malformed or excessive profile packet before client-thread admission",
                exception);
        }
    }

    // Logs at most one ingress warning every five seconds.
    private void warnProfileIngress(String message, Exception exception) {
        long now = System.nanoTime();
        long previous = lastIngressWarning.get();
        // Skips when under five seconds have passed; compareAndSet lets only one of several
        // concurrent callers claim the slot. Example: a warning logged at 10 s suppresses one at
        // 12 s, while one at 15.5 s is logged.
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
