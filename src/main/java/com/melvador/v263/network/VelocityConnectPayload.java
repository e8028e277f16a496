/*
 * Carries raw bytes on the melvador:proxy channel with no length prefix, so the bytes go on the
 * wire exactly as held.
 */
package com.melvador.v263.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record VelocityConnectPayload(byte[] data) implements CustomPacketPayload {
    public static final Type<VelocityConnectPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("melvador", "proxy"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VelocityConnectPayload> CODEC =
            StreamCodec.of(
                    (buffer, value) -> buffer.writeBytes(value.data),
                    buffer -> {
                        // The payload is the raw remainder of the buffer, without a length prefix
                        byte[] data = new byte[buffer.readableBytes()];
                        // Reading drains every readable byte, so this payload must be the last
                        // data in its buffer. For example, 12 bytes left give a 12-element array,
                        // and none left give an empty one.
                        buffer.readBytes(data);
                        return new VelocityConnectPayload(data);
                    }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
