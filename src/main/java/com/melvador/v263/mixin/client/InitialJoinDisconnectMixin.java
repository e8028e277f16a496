/*
 * Skips the handshake listener's disconnect handling whenever InitialJoinBootstrap reports that it
 * owns this listener; other listeners disconnect normally.
 */
package com.melvador.v263.mixin.client;

import com.melvador.v263.profile.InitialJoinBootstrap;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.DisconnectionDetails;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientHandshakePacketListenerImpl.class)
public class InitialJoinDisconnectMixin {
    @Inject(method = "onDisconnect", at = @At("HEAD"), cancellable = true)
    private void melvaDor$skipOwnedDisconnect(DisconnectionDetails details, CallbackInfo ci) {
        // Cancelling at HEAD means none of the vanilla disconnect body runs for an owned listener.
        if (InitialJoinBootstrap.owns(this)) ci.cancel();
    }
}
