// Stand-in for Minecraft 1.21.1 (RegistryFriendlyByteBuf): only the members the mod calls, plain working bodies.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

/** A FriendlyByteBuf that also carries the registries, for codecs that write registry entries. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        // Unlike Minecraft, registryAccess is dropped.
        super(source);
    }
}
