// Stand-in for Minecraft 1.21.1 (MappedRegistry): only the members the mod calls, plain working bodies.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;

/** Insertion-ordered registry: key → holder, value → holder, tag → holders. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Stand-in for WritableRegistry.register(key, value, RegistrationInfo); throws on a duplicate key. */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // There is no freeze check: Minecraft throws once the registry is frozen, while this stub
        // accepts registrations at any time.
        if (byLocation.containsKey(entryKey.location())) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        }
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byLocation.put(entryKey.location(), holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    @Nullable
    public T get(@Nullable ResourceLocation location) {
        Holder.Reference<T> h = location == null ? null : byLocation.get(location);
        return h == null ? null : h.value();
    }

    @Override
    @Nullable
    public T get(@Nullable ResourceKey<T> entryKey) {
        return entryKey == null ? null : get(entryKey.location());
    }

    @Override
    @Nullable
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.key().location();
    }

    @Override
    public Optional<T> getOptional(@Nullable ResourceLocation location) {
        return Optional.ofNullable(location == null ? null : byLocation.get(location)).map(Holder.Reference::value);
    }

    @Override
    public boolean containsKey(ResourceLocation location) {
        return byLocation.containsKey(location);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byLocation.keySet()));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.direct(value);
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation location) {
        return Optional.ofNullable(byLocation.get(location));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return getHolder(entryKey.location());
    }

    @Override
    public synchronized void bindTag(TagKey<T> tag, T value) {
        Holder.Reference<T> h = byValue.get(value);
        if (h == null) {
            throw new IllegalStateException("Cannot tag unregistered value " + value + " with " + tag);
        }
        List<Holder<T>> list = tags.computeIfAbsent(tag, t -> new ArrayList<>());
        if (!list.contains(h)) {
            list.add(h);
            h.bindTag(tag);
        }
    }

    @Override
    public Iterator<T> iterator() {
        return byLocation.values().stream().map(Holder.Reference::value).collect(Collectors.toList()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
