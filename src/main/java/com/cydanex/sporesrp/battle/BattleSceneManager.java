/*
 * Static, stateless helpers that work on a ServerLevel around a beacon and a purification core
 * block. A battle site is built as an 11x11 platform one block below the beacon, which can later
 * be refilled where blocks are gone, while a separate check reports whether the beacon and core
 * still stand. Other helpers remove spore mobs near a point, turn loaded biomes inside the world
 * border to plains through fillbiome commands, and play a particle and sound burst at the core.
 * Every block write uses flag 3, which updates neighbours and sends the change to clients.
 */
package com.cydanex.sporesrp.battle;

import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.block.ModBlocks;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * 决战场景管理器
 * 负责生成决战竞技场、清空生物、世界净化等
 */
public class BattleSceneManager {
    
    /** 竞技场半径 */
    public static final int ARENA_RADIUS = 5;
    
    /**
     * 生成决战竞技场
     * 在信标底座位置生成一个安全平台并处理净化仪式方块
     * 
     * @param level 服务器世界
     * @param beaconPos 信标位置
     * @param corePos 净化仪式方块位置
     */
    public static void generateArena(ServerLevel level, BlockPos beaconPos, BlockPos corePos) {
        // 生成方形平台（边长11格，半径5），跳过净化仪式方块
        for (int dx = -ARENA_RADIUS; dx <= ARENA_RADIUS; dx++) {
            for (int dz = -ARENA_RADIUS; dz <= ARENA_RADIUS; dz++) {
                // Every platform block sits one layer below the beacon, the layer its base
                // occupies.
                BlockPos pos = beaconPos.offset(dx, -1, dz);
                // The purification core's position and the 3x3 beacon base are never overwritten by
                // the platform; the base is handled by the loop below.
                if (!pos.equals(corePos) && (Math.abs(dx) > 1 || Math.abs(dz) > 1)) {
                    // The outer ring where |dx| or |dz| is 5 becomes obsidian and the rest
                    // cobblestone; for example (5, 2) is obsidian and (3, -2) is cobblestone.
                    BlockState state = shouldUseObsidian(dx, dz) 
                        ? Blocks.OBSIDIAN.defaultBlockState() 
                        : Blocks.COBBLESTONE.defaultBlockState();
                    level.setBlock(pos, state, 3);
                }
            }
        }
        
        // 在信标周围放置金属方块增强底座（3x3）
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos pos = beaconPos.offset(dx, -1, dz);
                if (!pos.equals(corePos)) {
                    // Iron, gold, diamond and emerald blocks are kept as they are; any other block
                    // in the 3x3, such as stone or dirt, is replaced with iron.
                    Block block = level.getBlockState(pos).getBlock();
                    // 保留原有的信标基座，不覆盖
                    if (block != Blocks.IRON_BLOCK && block != Blocks.GOLD_BLOCK && 
                        block != Blocks.DIAMOND_BLOCK && block != Blocks.EMERALD_BLOCK) {
                        level.setBlock(pos, Blocks.IRON_BLOCK.defaultBlockState(), 3);
                    }
                }
            }
        }
        
        SporeSRP.LOGGER.info("Battle arena generated at {}, core protected at {}", beaconPos, corePos);
    }
    
    /**
     * 判断是否使用黑曜石
     */
    private static boolean shouldUseObsidian(int dx, int dz) {
        // 边缘使用黑曜石
        return Math.abs(dx) == ARENA_RADIUS || Math.abs(dz) == ARENA_RADIUS;
    }
    
    /**
     * 修复竞技场
     * 重新生成被破坏的部分
     */
    public static void repairArena(ServerLevel level, BlockPos beaconPos, BlockPos corePos) {
        for (int dx = -ARENA_RADIUS; dx <= ARENA_RADIUS; dx++) {
            for (int dz = -ARENA_RADIUS; dz <= ARENA_RADIUS; dz++) {
                // Unlike generateArena, only air or replaceable positions are filled here, so
                // solid blocks already on the platform stay, and the 3x3 center is handled by the
                // second loop.
                BlockPos pos = beaconPos.offset(dx, -1, dz);
                // 跳过信标区域
                if (dx >= -1 && dx <= 1 && dz >= -1 && dz <= 1) continue;
                
                // 只修复缺失的方块
                if (!pos.equals(corePos) && (level.getBlockState(pos).isAir() || 
                    level.getBlockState(pos).canBeReplaced())) {
                    BlockState state = shouldUseObsidian(dx, dz) 
                        ? Blocks.OBSIDIAN.defaultBlockState() 
                        : Blocks.COBBLESTONE.defaultBlockState();
                    level.setBlock(pos, state, 3);
                }
            }
        }
        
        // 修复信标周围
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos pos = beaconPos.offset(dx, -1, dz);
                if (!pos.equals(corePos)) {
                    Block block = level.getBlockState(pos).getBlock();
                    // Only AIR and CAVE_AIR count as missing in the center, so a replaceable block
                    // there is left in place, unlike in the outer ring.
                    if (block == Blocks.AIR || block == Blocks.CAVE_AIR) {
                        level.setBlock(pos, Blocks.IRON_BLOCK.defaultBlockState(), 3);
                    }
                }
            }
        }
    }
    
    /**
     * 检查核心和信标是否存在
     * @return true 如果两者都存在
     */
    public static boolean checkCoreAndBeaconExist(ServerLevel level, BlockPos beaconPos, BlockPos corePos) {
        // 检查信标
        if (!level.getBlockState(beaconPos).is(Blocks.BEACON)) {
            // The core is only checked once the beacon is found.
            return false;
        }
        
        // 检查核心
        if (!level.getBlockState(corePos).is(ModBlocks.WORLD_PURIFICATION_CORE.get())) {
            return false;
        }
        
        return true;
    }
    
    /**
     * 清空竞技场内所有孢子生物
     */
    public static void clearAllMobs(ServerLevel level, BlockPos center) {
        clearAllMobs(level, center, ARENA_RADIUS);
    }
    
    /**
     * 清空指定半径内所有孢子生物
     */
    public static void clearAllMobs(ServerLevel level, BlockPos center, int radius) {
        // AABB(center) covers the single block and inflate grows it by radius on every side, up
        // and down as well, so radius 5 gives an 11x11x11 cube.
        AABB area = new AABB(center).inflate(radius);
        List<LivingEntity> mobs = level.getEntitiesOfClass(LivingEntity.class, area, 
            entity -> SporeEntityHelper.isSporeEntity(entity) && !(entity instanceof Player));
        
        int count = mobs.size();
        for (LivingEntity mob : mobs) {
            // discard removes the entity outright instead of killing it.
            mob.discard();
        }
        
        if (count > 0) {
            SporeSRP.LOGGER.info("Cleared {} mobs from arena at {}", count, center);
        }
    }
    
    /**
     * 将世界边界内的生物群系恢复成平原
     */
    public static void purifyWorld(ServerLevel level) {
        WorldBorder border = level.getWorldBorder();
        // fillbiome only changes loaded chunks and refuses a box over its block limit, so the
        // border is clipped to the view distance around each player and filled one loaded chunk
        // column at a time, in boxes of 16 blocks per side.
        int reach = level.getServer().getPlayerList().getViewDistance() * 16;
        
        // 获取地图高度范围（最大高度不含在内）
        int minY = level.getMinBuildHeight();
        // The top build height is exclusive, hence the -1; for a range of -64 to 320 the loop
        // below issues 24 boxes, from -64..-49 up to 304..319.
        int maxY = level.getMaxBuildHeight() - 1;
        
        // Runs as the server with permission level 4 so fillbiome is allowed, and with output
        // suppressed so each command's feedback is not sent.
        CommandSourceStack source = 
            level.getServer().createCommandSourceStack()
                .withLevel(level)
                .withPermission(4)
                .withSuppressedOutput();
        for (Player player : level.players()) {
            BlockPos center = player.blockPosition();
            // Each player's square reaches view distance times 16 blocks each way and is clipped
            // to the border; a view distance of 10 gives 160 blocks.
            int minX = (int) Math.max(border.getMinX(), center.getX() - reach);
            int maxX = (int) Math.min(border.getMaxX(), center.getX() + reach);
            int minZ = (int) Math.max(border.getMinZ(), center.getZ() - reach);
            int maxZ = (int) Math.min(border.getMaxZ(), center.getZ() + reach);
            // Shifting right by 4 turns block X/Z into chunk coordinates and floors negatives, so
            // block -1 falls in chunk -1.
            for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
                for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                    // Unloaded chunks are skipped, tested at the chunk's corner at minY; chunks
                    // shared by several players' ranges are filled once per player.
                    if (!level.isLoaded(new BlockPos(cx << 4, minY, cz << 4))) continue;
                    for (int y = minY; y <= maxY; y += 16) {
                        // 使用命令将生物群系转化为平原
                        String cmd = String.format(
                            "fillbiome %d %d %d %d %d %d minecraft:plains",
                            Math.max(cx << 4, minX), y, Math.max(cz << 4, minZ),
                            Math.min((cx << 4) + 15, maxX), Math.min(y + 15, maxY), Math.min((cz << 4) + 15, maxZ)
                        );
                        // Each box is the chunk clipped to the player's range on X and Z and to
                        // maxY on top, so it spans at most 16x16x16 blocks.
                        level.getServer().getCommands().performPrefixedCommand(source, cmd);
                    }
                }
            }
        }
        
        SporeSRP.LOGGER.info("World purified: infected biomes removed");
    }
    
    /**
     * 冲击波粒子效果
     */
    public static void coreExplosion(ServerLevel level, BlockPos corePos) {
        // 生成大量粒子冲击波
        for (int i = 0; i < 100; i++) {
            // The 100 particles fall in a 20x20 square centered on the core and from the core's
            // center up to 20 blocks above it.
            double x = corePos.getX() + 0.5 + (Math.random() - 0.5) * 20;
            double y = corePos.getY() + 0.5 + Math.random() * 20;
            double z = corePos.getZ() + 0.5 + (Math.random() - 0.5) * 20;
            
            // A count of 1 with zero offset and speed puts each particle exactly at its random
            // point.
            level.sendParticles(ParticleTypes.END_ROD, 
                x, y, z, 1, 0, 0, 0, 0);
        }
        
        // 爆炸音效
        level.playSound(null, corePos, SoundEvents.GENERIC_EXPLODE.value(), 
            SoundSource.MASTER, 2.0f, 0.5f);
    }

    /**
     * 获取指定 X/Z 处的地表高度
     */
    private static int getSurfaceHeight(ServerLevel level, int x, int z) {
        // The Y of the query position is ignored; the heightmap picks the column by X and Z alone.
        return level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, 0, z)).getY() + 1;
    }
}
