// Stand-in for Minecraft 1.21.1 (LevelEntityGetter): only the members the mod calls, plain working bodies.
package net.minecraft.world.level.entity;

import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

/** Read access to a level's live entities. */
public interface LevelEntityGetter<T> {
    @Nullable
    T get(UUID uuid);

    Iterable<T> getAll();

    void get(AABB area, Consumer<T> consumer);
}
