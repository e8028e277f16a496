// Stand-in for the game's FriendlyByteBuf: a growable netty byte buffer with the game's variable-length
// integers and length-prefixed byte arrays.
package net.minecraft.network;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    public FriendlyByteBuf() {
        super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }

    /** Seven bits per byte, low bits first; the high bit marks that another byte follows. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** Reads a length-prefixed byte array, refusing one longer than maxSize. */
    public byte[] readByteArray(int maxSize) {
        int length = readVarInt();
        if (length < 0 || length > maxSize) {
            // The game throws netty's DecoderException here; this stub throws
            // IllegalStateException.
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxSize);
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }
}
