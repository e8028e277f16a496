/*
 * Stops a player from touching an item entity when WORLD_PROTECTION reports the item's block
 * position as protected for that player. Cancelling playerTouch at its head skips the vanilla
 * pickup entirely.
 */
package com.melvador.mixin;

import com.melvador.MelvaDor;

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
        // Only server players are checked, so any other Player instance always falls through to
        // the vanilla touch logic.
        if (player instanceof ServerPlayer serverPlayer
                && MelvaDor.WORLD_PROTECTION.isProtected(
                        serverPlayer, ((ItemEntity) (Object) this).blockPosition()
                )) {
            ci.cancel();
        }
    }
}
