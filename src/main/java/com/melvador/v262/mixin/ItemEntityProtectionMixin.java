/*
 * Stops a player from picking up a dropped item when WORLD_PROTECTION marks that player as
 * protected at the item's block position; the check uses where the item lies, not where the player
 * stands.
 */
package com.melvador.v262.mixin;

import com.melvador.v262.MelvaDor;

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
        // Only server players are checked, so any other Player instance falls through to normal
        // pickup.
        if (player instanceof ServerPlayer serverPlayer
                && MelvaDor.WORLD_PROTECTION.isProtected(
                    serverPlayer, ((ItemEntity)(Object)this).blockPosition())) ci.cancel();
    }
}
