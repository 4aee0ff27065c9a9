// Stand-in for Minecraft 1.21.1 (DefaultedMappedRegistry): only the members the mod calls, plain working bodies.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    /** Unknown (or null) ids give the default entry (null only while the default is not registered yet). */
    @Override
    public T get(@Nullable ResourceLocation location) {
        T value = location == null ? null : super.get(location);
        return value != null ? value : super.get(defaultKey);
    }

    @Override
    public T get(@Nullable ResourceKey<T> entryKey) {
        return get(entryKey == null ? null : entryKey.location());
    }

    /** Unregistered values map to the default key. */
    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation location = super.getKey(value);
        return location != null ? location : defaultKey;
    }
}
