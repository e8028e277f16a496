/*
 * Provides Mixin-generated read access to the common client packet listener's private server data
 * and network connection fields.
 */
package com.melvador.mixin.client;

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
