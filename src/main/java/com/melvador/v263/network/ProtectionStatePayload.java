/*
 * Sends two flags on the melvador:protection_state channel: whether protection is active now and
 * whether radius editing is on.
 */
package com.melvador.v263.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ProtectionStatePayload(boolean protectedNow, boolean radiusEditing) implements CustomPacketPayload {
    public static final Type<ProtectionStatePayload> ID = new Type<>(
            Identifier.fromNamespaceAndPath("melvador", "protection_state")
    );

    /**
     * The composite codec writes and reads the fields in the order listed, protectedNow then
     * radiusEditing, one byte each, so swapping the pairs changes the wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProtectionStatePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL,
            ProtectionStatePayload::protectedNow,
            ByteBufCodecs.BOOL,
            ProtectionStatePayload::radiusEditing,
            ProtectionStatePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
