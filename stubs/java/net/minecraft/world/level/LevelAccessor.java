// Stand-in for Minecraft 1.21.1 (LevelAccessor): only the members the mod calls, plain working bodies.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

/** A level as seen by world-changing code (folds in LevelReader/LevelWriter/EntityGetter). */
public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();

    @Nullable
    MinecraftServer getServer();

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean isMoving);

    boolean addFreshEntity(Entity entity);

    List<? extends Player> players();

    <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter);

    Holder<Biome> getBiome(BlockPos pos);

    WorldBorder getWorldBorder();

    RegistryAccess registryAccess();
}
