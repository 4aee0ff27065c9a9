// Stand-in for Minecraft 1.21.1 (BlockGetter): only the members the mod calls, plain working bodies.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Read access to blocks; build height -64..320 by default (LevelHeightAccessor's members). */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    /**
     * The build height is fixed here, while the game takes it from the dimension type.
     */
    default int getMinBuildHeight() {
        return -64;
    }

    default int getMaxBuildHeight() {
        return 320;
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }
}
