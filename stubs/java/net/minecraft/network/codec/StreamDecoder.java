// Stand-in for Minecraft 1.21.1 (StreamDecoder): only the members the mod calls, plain working bodies.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
