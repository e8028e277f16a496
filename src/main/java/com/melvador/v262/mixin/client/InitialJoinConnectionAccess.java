/*
 * Exposes the server data and connection kept by the handshake-stage client listener, so code
 * handling the first join can read them.
 */
package com.melvador.v262.mixin.client;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientHandshakePacketListenerImpl.class)
public interface InitialJoinConnectionAccess {
    @Accessor("serverData") ServerData melvaDor$serverData();
    @Accessor("connection") Connection melvaDor$connection();
}
