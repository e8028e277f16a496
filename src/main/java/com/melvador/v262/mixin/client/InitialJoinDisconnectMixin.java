/*
 * Skips the handshake listener's disconnect handling entirely when InitialJoinBootstrap reports
 * that it owns this listener; other listeners disconnect as usual.
 */
package com.melvador.v262.mixin.client;

import com.melvador.v262.profile.InitialJoinBootstrap;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.DisconnectionDetails;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientHandshakePacketListenerImpl.class)
public class InitialJoinDisconnectMixin {
    @Inject(method = "onDisconnect", at = @At("HEAD"),
        cancellable = true)
    private void melvaDor$skipOwnedDisconnect(DisconnectionDetails details, CallbackInfo callback) {
        // Passing this hands over the listener instance itself, since the mixin is merged into it.
        if (InitialJoinBootstrap.owns(this)) callback.cancel();
    }
}
