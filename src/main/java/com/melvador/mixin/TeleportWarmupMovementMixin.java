/*
 * Passes the connected player to TELEPORT_WARMUPS.observeMovement after each player or vehicle
 * movement packet has been handled. Because the hook runs after vanilla, observeMovement sees the
 * position the handler left behind.
 */
package com.melvador.mixin;

import com.melvador.MelvaDor;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports player and vehicle movement to the teleport warmups after vanilla handling.
 * Every packet is intentionally allowed to reach the vanilla handler.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class TeleportWarmupMovementMixin {
    @Shadow public ServerPlayer player;

    /**
     * RETURN fires at every return point of handleMovePlayer, including early exits where vanilla
     * ignores or rejects the packet, so observeMovement can run even when nothing moved.
     */
    @Inject(method = "handleMovePlayer", at = @At("RETURN"))
    private void melvador$observePlayer(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        MelvaDor.TELEPORT_WARMUPS.observeMovement(player);
    }

    /**
     * The riding player, not the vehicle, is reported, so a single observeMovement path covers
     * both ways of travelling.
     */
    @Inject(method = "handleMoveVehicle", at = @At("RETURN"))
    private void melvador$observeVehicle(ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
        MelvaDor.TELEPORT_WARMUPS.observeMovement(player);
    }
}
