// Stand-in for Minecraft 1.21.1 (SavedData): only the members the mod calls, plain working bodies.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.datafix.DataFixTypes;
import org.jetbrains.annotations.Nullable;

/** Per-level data saved as <world>/data/<name>.dat: gzip NBT {data: save(...), DataVersion}. */
public abstract class SavedData {
    private static final int DATA_VERSION = 3955; // 1.21.1
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** Writes the data if dirty, then clears the flag. */
    public void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        root.putInt("DataVersion", DATA_VERSION);
        try {
            NbtIo.writeCompressed(root, file.toPath());
        } catch (IOException e) {
            System.err.println("Could not save data " + this + ": " + e);
        }
        setDirty(false);
    }

    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer,
                                               @Nullable DataFixTypes type) {
    }
}
