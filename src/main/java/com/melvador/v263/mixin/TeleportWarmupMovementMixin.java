/*
 * After every movement packet handler returns, passes the listener's player to the teleport warmup
 * tracker. Moves on foot and moves in a vehicle go through the same call with the same player, so
 * the tracker needs no separate vehicle path.
 */
package com.melvador.v263.mixin;

import com.melvador.v263.MelvaDor;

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
    /**
     * Shadow of the listener's player field. The vehicle hook also reports this player rather than
     * the vehicle entity.
     */
    @Shadow public ServerPlayer player;

    /**
     * RETURN matches every return point, including early exits for rejected or ignored packets.
     * The tracker is therefore called even when no move was applied and reads the player as they
     * stand afterwards.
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
