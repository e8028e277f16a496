/*
 * Reports each movement packet to TELEPORT_WARMUPS once it has been handled, whether the player
 * walks or steers a vehicle, so a pending teleport warmup can react to the player moving. Both
 * hooks pass the same player, the one this connection serves.
 */
package com.melvador.v262.mixin;

import com.melvador.v262.MelvaDor;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class TeleportWarmupMovementMixin {

    @Shadow
    public ServerPlayer player;

    /**
     * Hooked at return so the warmup sees the state after the packet was processed.
     */
    @Inject(method = "handleMovePlayer", at = @At("RETURN"))
    private void melvador$observePlayer(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        MelvaDor.TELEPORT_WARMUPS.observeMovement(player);
    }

    @Inject(method = "handleMoveVehicle", at = @At("RETURN"))
    private void melvador$observeVehicle(ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
        MelvaDor.TELEPORT_WARMUPS.observeMovement(player);
    }
}
