// Stand-in for Minecraft 1.21.1 (ByteBufCodecs): only the members the mod calls, plain working bodies.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

/** Primitive codecs. VarInts use 7 bits per byte, low group first; strings are a VarInt byte length + UTF-8. */
public interface ByteBufCodecs {
    int MAX_STRING_LENGTH = 32767;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(MAX_STRING_LENGTH);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, value) -> {
            if (value.length() > maxLength) {
                // IllegalArgumentException here, where the game throws netty's EncoderException.
                throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int length = readVarInt(buf);
            // The game throws netty's DecoderException here and also rejects decoded text longer
            // than maxLength characters; this reader throws IllegalStateException and skips that
            // check.
            if (length < 0 || length > maxLength * 3) {
                throw new IllegalStateException("Bad string length " + length + " (max " + maxLength * 3 + " bytes)");
            }
            if (length > buf.readableBytes()) {
                throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + buf.readableBytes());
            }
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        });
    }

    private static void writeVarInt(ByteBuf buf, Integer boxed) {
        int value = boxed;
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    private static Integer readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }
}
