// Stand-in for Minecraft 1.21.1 (StreamEncoder): only the members the mod calls, plain working bodies.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
