/*
 * Exposes the server data and network connection held by the client's common packet listener, for
 * code that needs them outside the listener.
 */
package com.melvador.v262.mixin.client;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientCommonPacketListenerImpl.class)
public interface ClientConfigurationServerDataAccess {
    @Accessor("serverData")
    ServerData melvaDor$getServerData();

    @Accessor("connection")
    Connection melvaDor$getConnection();
}
