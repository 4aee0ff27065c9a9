// Stand-in for Minecraft 1.21.1 (DefaultedRegistry): only the members the mod calls, plain working bodies.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** A registry whose lookups fall back to a default entry instead of null. */
public interface DefaultedRegistry<T> extends Registry<T> {
    @Override
    ResourceLocation getKey(T value);

    @Override
    T get(@Nullable ResourceLocation location);
}
