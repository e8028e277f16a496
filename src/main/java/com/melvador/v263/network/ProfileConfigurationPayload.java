/*
 * Carries an opaque byte array on the melvador:profile_config channel, written with a length
 * prefix and read back under a size cap.
 */
package com.melvador.v263.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ProfileConfigurationPayload(byte[] data) implements CustomPacketPayload {
    public static final Type<ProfileConfigurationPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("melvador", "profile_config"));

    public static final StreamCodec<FriendlyByteBuf, ProfileConfigurationPayload> CODEC =
            StreamCodec.of(
                    (buffer, value) -> buffer.writeByteArray(value.data),
                    buffer -> new ProfileConfigurationPayload(buffer.readByteArray(1024 * 1024))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
