// Stand-in for Minecraft 1.21.1 (DimensionDataStorage): only the members the mod calls, plain working bodies.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.jetbrains.annotations.Nullable;

/** Named SavedData of one level, loaded on first use from <dataDir>/<name>.dat. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

    /** Stand-in ctor (vanilla also takes a DataFixer and the registries). */
    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    private Path getDataFile(String name) {
        return dataFolder.resolve(name + ".dat");
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) {
            return data;
        }
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && !cache.containsKey(name)) {
            cached = readSavedData(factory, name);
            cache.put(name, cached);
        }
        return (T) cached;
    }

    @Nullable
    private <T extends SavedData> T readSavedData(SavedData.Factory<T> factory, String name) {
        Path file = getDataFile(name);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            // Only gzip NBT is read here, while Minecraft also accepts uncompressed files; the
            // factory's DataFixTypes is ignored, so older files skip the DataVersion upgrade
            // Minecraft applies.
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException | RuntimeException e) {
            System.err.println("Error loading saved data: " + name + ": " + e);
            return null;
        }
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty entry to its file. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data != null) {
                data.save(getDataFile(name).toFile(), registries);
            }
        });
    }
}
