/*
 * Picks a random spawn spot in a ring around an entity at the entity's own height. Each of up to
 * ten attempts tests the random point, then the block above it, then a box scan around it. All
 * three tests go through canSpawnAt, which needs a free block, a free block above it and a solid
 * block below. The method returns the first spot that passes.
 */
package com.cydanex.sporesrp.util;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * 生成位置查找器。
 */
public class SpawnPositionHelper {

    private static final Random RANDOM = new Random();

    /** 查找生成位置的最大尝试次数 */
    private static final int MAX_SPAWN_ATTEMPTS = 10;

    /** 搜索半径（格） */
    private static final double SEARCH_RADIUS = 3.0;

    /**
     * 在指定距离范围内查找生成位置。
     *
     * @param world 服务器世界
     * @param center 中心实体
     * @param minDist 最小距离（格）
     * @param maxDist 最大距离（格）
     * @return 可用的生成位置，如果找不到则返回 null
     */
    public static BlockPos findSpawnPos(ServerLevel world, LivingEntity center, double minDist, double maxDist) {
        for (int attempt = 0; attempt < MAX_SPAWN_ATTEMPTS; attempt++) {
            // Distance is uniform between minDist and maxDist; with min 4, max 8 and a draw of 0.5
            // it is 6.
            double distance = minDist + RANDOM.nextDouble() * (maxDist - minDist);
            double angle = RANDOM.nextDouble() * 2 * Math.PI;

            double x = center.getX() + Math.cos(angle) * distance;
            double z = center.getZ() + Math.sin(angle) * distance;
            double y = center.getY();

            // Math.floor rather than a plain cast, so -2.3 maps to block -3 instead of -2.
            BlockPos pos = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));

            if (canSpawnAt(world, pos)) {
                return pos;
            }

            // 尝试上方
            BlockPos posAbove = pos.above();
            if (canSpawnAt(world, posAbove)) {
                return posAbove;
            }

            // 尝试邻近的有效位置
            BlockPos nearby = searchNearbyValidPos(world, pos);
            if (nearby != null) {
                return nearby;
            }
        }
        // Reached only after all ten attempts fail, so callers must handle null.
        return null;
    }

    /**
     * 搜索附近的有效生成位置。
     */
    private static BlockPos searchNearbyValidPos(ServerLevel world, BlockPos center) {
        // With radius 3, dx and dz run -3..3 and dy -1..1, giving 146 offsets with the centre
        // skipped; each also tests the block above, so up to 292 checks per attempt.
        int radius = (int) SEARCH_RADIUS;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    // The centre and the block above it were already tested by findSpawnPos.
                    if (dx == 0 && dz == 0 && dy == 0) continue;

                    BlockPos checkPos = center.offset(dx, dy, dz);
                    // Scan order is dx, then dz, then dy, so the first match is biased toward the
                    // (-3, -3) corner.
                    if (canSpawnAt(world, checkPos)) {
                        return checkPos;
                    }

                    BlockPos checkPosAbove = checkPos.above();
                    if (canSpawnAt(world, checkPosAbove)) {
                        return checkPosAbove;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 检查指定位置是否可以生成生物。
     *
     * @param world 服务器世界
     * @param pos 要检查的位置
     * @return 如果可以生成返回 true
     */
    public static boolean canSpawnAt(ServerLevel world, BlockPos pos) {
        // 空气或可替换方块（如草丛）可以生成
        if (!world.getBlockState(pos).isAir() && !world.getBlockState(pos).canBeReplaced()) {
            // A block that is neither air nor replaceable leaves no room to spawn.
            return false;
        }
        // 上方一格也需要空间
        if (!world.getBlockState(pos.above()).isAir() && !world.getBlockState(pos.above()).canBeReplaced()) {
            return false;
        }
        // 下方需要有支撑
        if (!world.getBlockState(pos.below()).isSolid()) {
            return false;
        }
        return true;
    }

    /**
     * 获取最大尝试次数（供外部使用）。
     */
    public static int getMaxSpawnAttempts() {
        return MAX_SPAWN_ATTEMPTS;
    }

    /**
     * 获取搜索半径（供外部使用）。
     */
    public static double getSearchRadius() {
        return SEARCH_RADIUS;
    }
}
