/*
 * Exposes the server data and network connection held by a client handshake listener, for initial
 * join code that needs them outside the listener.
 */
package com.melvador.v263.mixin.client;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientHandshakePacketListenerImpl.class)
public interface InitialJoinConnectionAccess {
    @Accessor("serverData")
    ServerData melvaDor$serverData();

    @Accessor("connection")
    Connection melvaDor$connection();
}
