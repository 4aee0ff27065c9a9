/*
 * Places a scattered spherical shell of blocks around a center, drawing block states at random
 * from a pool that is built once and cached. The pool takes five block ids, adding three copies of
 * each found block and three stone states for each missing one; clearCache drops it so the next
 * build rebuilds it. Placement happens only on the server side and skips solid-render and barrier
 * positions.
 */
package com.cydanex.sporesrp.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class CasingBuilder {
    private static List<BlockState> cachedBlockPool = null;
    
    /**
     * 获取方块池（缓存优化）
     */
    private static List<BlockState> getDefaultBlockPool() {
        if (cachedBlockPool != null) {
            return cachedBlockPool;
        }
        
        List<BlockState> pool = new ArrayList<>();
        String[] blockIds = {
            "spore:biomass_block",
            "spore:rooted_biomass",
            "spore:calcified_biomass_block",
            "spore:sicken_biomass_block",
            "spore:gastric_biomass_block"
        };
        
        for (String id : blockIds) {
            // The block registry returns air for an unknown id rather than null, which is why the
            // check below compares against AIR.
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
            if (block != null && block != Blocks.AIR) {
                for (int i = 0; i < 3; i++) {
                    pool.add(block.defaultBlockState());
                }
            } else {
                // 如果MOD方块不存在，使用基础方块作为替代
                for (int i = 0; i < 3; i++) {
                    pool.add(Blocks.STONE.defaultBlockState());
                }
            }
        }
        
        // 如果还是空的，至少添加一些基础方块
        if (pool.isEmpty()) {
            for (int i = 0; i < 15; i++) {
                pool.add(Blocks.STONE.defaultBlockState());
            }
        }
        
        cachedBlockPool = pool;
        return pool;
    }
    
    /**
     * 按给定半径和厚度建造球形外壳
     */
    public static void buildCasing(Level level, BlockPos center, int radius, int thickness) {
        List<BlockState> blockPool = getDefaultBlockPool();
        // A fresh random source is created per call, so shell patterns differ between builds.
        RandomSource random = RandomSource.create();
        
        // 遍历球形范围
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // The cube loop covers -radius to radius on each axis, so shell points beyond
                    // radius are reached only toward the cube's corners.
                    double distance = Mth.sqrt(dx * dx + dy * dy + dz * dz);
                    
                    // 计算是否在外壳范围内
                    if (distance > radius - thickness / 2.0 && distance < radius + thickness / 2.0) {
                        // Example: radius 5 and thickness 3 give a band of 3.5 < distance < 6.5;
                        // dividing by 2.0 keeps the half thickness fractional.
                        BlockPos target = center.offset(dx, dy, dz);
                        
                        // 以10%概率放置，不替换实心方块和屏障
                        BlockState currentState = level.getBlockState(target);
                        if (random.nextDouble() < 0.1 && 
                            !currentState.isSolidRender(level, target) && 
                            !currentState.is(Blocks.BARRIER) &&
                            !level.isClientSide) {
                            
                            BlockState selected = blockPool.get(random.nextInt(blockPool.size()));
                            // Flag 3 both notifies neighbours and sends the change to clients.
                            level.setBlock(target, selected, 3);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 清除缓存
     */
    public static void clearCache() {
        cachedBlockPool = null;
    }
}
