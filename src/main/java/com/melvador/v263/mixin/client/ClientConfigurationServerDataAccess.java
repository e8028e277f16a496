package com.melvador.v263.mixin.client;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the server data and connection held by a client packet listener.
 */
@Mixin(ClientCommonPacketListenerImpl.class)
public interface ClientConfigurationServerDataAccess {
    /**
     * The returned value may be null for connections without server data.
     */
    @Accessor("serverData")
    ServerData melvaDor$getServerData();

    @Accessor("connection")
    Connection melvaDor$getConnection();
}
