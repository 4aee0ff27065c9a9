// Stand-in for Minecraft 1.21.1 (FriendlyByteBuf): only the members the mod calls, plain working bodies.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

/**
 * A heap ByteBuf started with the readable bytes of the given buffer (the game wraps that buffer; payloads here are
 * always written into a fresh one, so a copy serves the same).
 */
public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(UnpooledByteBufAllocator.DEFAULT, Math.max(source.readableBytes(), 64), Integer.MAX_VALUE);
        writeBytes(source, source.readerIndex(), source.readableBytes());
    }
}
