/*
 * Stops a server-side player from picking up an item entity when world protection reports the
 * item's block position as protected for that player. Cancelling at HEAD skips the whole vanilla
 * pickup body.
 */
package com.melvador.v263.mixin;

import com.melvador.v263.MelvaDor;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
public abstract class ItemEntityProtectionMixin {
    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void melvador$preventPickup(Player player, CallbackInfo ci) {
        // Touches by any player that is not a ServerPlayer are never blocked here. The position
        // checked is the block the item occupies, not the player's own position.
        if (player instanceof ServerPlayer serverPlayer
                && MelvaDor.WORLD_PROTECTION.isProtected(serverPlayer, ((ItemEntity) (Object) this).blockPosition())) {
            ci.cancel();
        }
    }
}
