/*
 * Sends one flag on the melvador:select_radius_corner channel, telling the receiver whether a
 * radius corner is being selected.
 */
package com.melvador.v263.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SelectRadiusCornerPayload(boolean select) implements CustomPacketPayload {
    public static final Type<SelectRadiusCornerPayload> ID = new Type<>(
            Identifier.fromNamespaceAndPath("melvador", "select_radius_corner")
    );

    /**
     * The field is encoded as a single boolean byte with no other framing, so the payload body is
     * exactly one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectRadiusCornerPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL,
            SelectRadiusCornerPayload::select,
            SelectRadiusCornerPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
