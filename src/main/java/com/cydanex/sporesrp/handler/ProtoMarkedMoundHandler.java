/*
 * Keeps a configured number of spore:mound entities near each living spore:proto and repositions
 * them now and then. A mound is tied to its proto by a flag and the proto's UUID in its persistent
 * data. Protos join protoDataMap when they enter a level and leave it on death or when a periodic
 * sweep no longer finds them alive. Every other server tick, each tracked proto found in a level
 * gets two timed steps: one tops up the mounds counted around it, the other teleports each counted
 * mound to a random surface spot. A flagged mound that joins a level while its owner is not in the
 * map is discarded.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 原生体标记蘑菇机制处理器
 * 
 * 规则：
 * - 原生体周围保持配置数量的【标记蘑菇】（特殊的孢子蘑菇）
 * - 标记蘑菇定期移动到原生体周围最小与最大距离之间的随机位置
 * - 使用实体持久化数据标记来识别标记蘑菇
 * 
 * 工作流程：
 * 1. 按检查间隔确保原生体周围有足够数量的标记蘑菇
 * 2. 按移动间隔随机移动所有标记蘑菇
 */
public class ProtoMarkedMoundHandler {
    // 每个原生体的标记蘑菇缓存
    // Key: 原生体UUID, Value: 该原生体拥有的标记蘑菇数据
    public static final Map<UUID, ProtoData> protoDataMap = new ConcurrentHashMap<>();

    // 清理间隔（每5分钟一次）
    private static final long CLEANUP_INTERVAL = 6000;

    /**
     * 单个原生体的数据
     */
    private static class ProtoData {
        final UUID protoUuid;
        final Set<UUID> markedMounds = new HashSet<>(); // 标记蘑菇实体UUID集合
        /**
         * Both times are server tick counts that the tick handler compares against the configured
         * intervals.
         */
        long lastCheckTime; // 上次检查时间
        long lastMoveTime;  // 上次移动时间
        
        ProtoData(UUID protoUuid, long currentTick) {
            this.protoUuid = protoUuid;
            this.lastCheckTime = currentTick;
            this.lastMoveTime = currentTick;
        }
    }

    // ==================== 配置常量（引用 Config.COMMON）====================
    
    /**
     * 检查间隔（ticks）
     */
    private static int getCheckIntervalTicks() { return Config.COMMON.protoMarkedMoundCheckIntervalTicks.get(); }
    
    /**
     * 标记蘑菇移动间隔（ticks）
     */
    private static int getMoveIntervalTicks() { return Config.COMMON.protoMarkedMoundMoveIntervalTicks.get(); }
    
    /**
     * 目标标记蘑菇数量
     */
    private static int getTargetMarkedCount() { return Config.COMMON.protoMarkedMoundTargetCount.get(); }
    
    /**
     * 标记蘑菇移动距离范围（格）
     */
    private static int getMinDistance() { return Config.COMMON.protoMarkedMoundMinDistance.get(); }
    /**
     * Offsets are drawn per axis from min inclusive to max exclusive: with 4 and 8 each axis gets
     * 4 to 7 before a random sign. When min equals max, every offset is exactly min.
     */
    private static int getMaxDistance() { return Config.COMMON.protoMarkedMoundMaxDistance.get(); }
    
    // ==================== 结束配置常量 ====================

    // 功能开关
    private static boolean isEnabled() { return Config.COMMON.protoMarkedMoundEnabled.get(); }

    /**
     * 检查实体是否是原生体
     */
    private static boolean isProto(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && id.toString().equals("spore:proto");
    }

    /**
     * 检查实体是否是标记蘑菇
     */
    private static boolean isMarkedMound(LivingEntity entity) {
        CompoundTag persistentData = entity.getPersistentData();
        // A missing key reads as false, so entities without the flag are never treated as marked.
        return persistentData.contains("IsMarkedMound") && persistentData.getBoolean("IsMarkedMound");
    }

    /**
     * 获取标记蘑菇所属的原生体UUID
     */
    private static UUID getOwnerProtoUuid(LivingEntity entity) {
        CompoundTag persistentData = entity.getPersistentData();
        if (persistentData.contains("OwnerProtoUUID")) {
            try {
                // A stored string that does not parse becomes null, and null never matches an
                // owner in the filters.
                return UUID.fromString(persistentData.getString("OwnerProtoUUID"));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * 清理已不存在或已死亡的原生体数据
     */
    private void cleanStaleData(ServerLevel level) {
        Iterator<Map.Entry<UUID, ProtoData>> it = protoDataMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ProtoData> entry = it.next();
            UUID uuid = entry.getKey();
            
            // 查找是否存在对应的原生体
            boolean found = false;
            for (ServerLevel lv : level.getServer().getAllLevels()) {
                // The entry is kept if the UUID is alive in any level, not only the one passed in.
                LivingEntity e = (LivingEntity) lv.getEntity(uuid);
                if (e != null && e.isAlive()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                it.remove();
            }
        }
    }

    /**
     * 为蘑菇写入标记及所属原生体UUID
     */
    private static void markAsMarkedMound(LivingEntity mound, UUID ownerProtoUuid) {
        CompoundTag persistentData = mound.getPersistentData();
        persistentData.putBoolean("IsMarkedMound", true);
        // The UUID is stored as text and parsed back by getOwnerProtoUuid.
        persistentData.putString("OwnerProtoUUID", ownerProtoUuid.toString());
    }

    /**
     * 生成标记蘑菇（直接设置标记）
     */
    private static boolean spawnMarkedMound(ServerLevel level, BlockPos pos, UUID ownerProtoUuid) {
        // 按注册名获取蘑菇实体类型
        EntityType<?> moundType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:mound"));
        if (moundType == null) return false;

        LivingEntity mound = (LivingEntity) moundType.create(level);
        if (mound == null) return false;

        // The +0.5 offsets place the mound at the centre of the block column.
        mound.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);

        // 立即标记
        markAsMarkedMound(mound, ownerProtoUuid);

        // 添加到世界
        return level.addFreshEntity(mound);
    }

    /**
     * 统计指定范围内的标记蘑菇数量
     */
    private static int countMarkedMoundsAround(ServerLevel level, BlockPos center, int radius, UUID ownerUuid) {
        // The box spans the whole build height, so surface mounds count for a proto deep below.
        int height = level.getMaxBuildHeight() - level.getMinBuildHeight();
        // Horizontally the box is 2 × radius + 1 blocks wide; vertically it is grown by the full
        // world height, so it covers any Y.
        AABB aabb = new AABB(center).inflate(radius, height, radius);
        List<LivingEntity> markedMounds = level.getEntitiesOfClass(
                LivingEntity.class,
                aabb,
                e -> isMarkedMound(e) && ownerUuid.equals(getOwnerProtoUuid(e))
        );
        return markedMounds.size();
    }

    /**
     * 计算附近表面高度
     */
    private static int getSurfaceHeight(ServerLevel level, int x, int z) {
        // WORLD_SURFACE includes non-solid blocks such as leaves or plants; its y is the first free
        // block, so the mound stands on top of the surface block rather than inside it.
        return level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, 0, z)).getY();
    }

    /**
     * 确保原生体周围有足够的标记蘑菇
     */
    private static void ensureMarkedMoundCount(ServerLevel level, ProtoData data, BlockPos protoPos) {
        // Mounds are counted within the maximum distance horizontally, at any height, so any that
        // have wandered outside it are not counted and will be replaced.
        int currentCount = countMarkedMoundsAround(level, protoPos, getMaxDistance(), data.protoUuid);
        // Only mounds within max distance on X and Z are counted, so one that has drifted farther
        // away is replaced rather than recalled.
        int target = getTargetMarkedCount();

        if (currentCount >= target) return;

        // 需要补充的数量
        int needed = target - currentCount;
        int generated = 0;

        // Attempts are capped at ten per missing mound, so needing 3 allows at most 30 tries, and
        // the proto can end this round still short.
        for (int i = 0; i < needed * 10 && generated < needed; i++) {
            // 随机位置（在最小和最大距离之间）
            int dx = (int)(Math.random() * (getMaxDistance() - getMinDistance()) + getMinDistance());
            // Both axes get an offset of at least min, so spawn spots fall in four square patches
            // diagonal to the proto rather than a full ring.
            int dz = (int)(Math.random() * (getMaxDistance() - getMinDistance()) + getMinDistance());
            if (Math.random() < 0.5) dx = -dx;
            if (Math.random() < 0.5) dz = -dz;

            int x = protoPos.getX() + dx;
            int z = protoPos.getZ() + dz;
            int y = getSurfaceHeight(level, x, z);

            // A column whose surface sits at or below the world's lowest Y has no block to stand
            // on, so that try is used up without a spawn.
            if (y <= level.getMinBuildHeight()) continue;

            BlockPos spawnPos = new BlockPos(x, y, z);
            if (spawnMarkedMound(level, spawnPos, data.protoUuid)) {
                generated++;
            }
        }
    }

    /**
     * 移动标记蘑菇到新位置
     */
    private static void moveMarkedMound(ServerLevel level, LivingEntity mound, BlockPos newPos) {
        // The mound is moved by a direct position change: no pathing, so it crosses any terrain in
        // one step.
        mound.setPos(newPos.getX() + 0.5, newPos.getY(), newPos.getZ() + 0.5);
    }

    /**
     * 计算原生体周围的随机位置
     */
    private static BlockPos getRandomPositionAround(BlockPos center, int minDist, int maxDist) {
        int dx = (int)(Math.random() * (maxDist - minDist) + minDist);
        int dz = (int)(Math.random() * (maxDist - minDist) + minDist);
        if (Math.random() < 0.5) dx = -dx;
        if (Math.random() < 0.5) dz = -dz;

        int x = center.getX() + dx;
        int z = center.getZ() + dz;

        // The centre's Y is only a placeholder; the caller replaces it with the surface height of
        // the chosen column.
        return new BlockPos(x, center.getY(), z);
    }

    /**
     * 监听实体生成事件
     */
    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;

        if (!Config.COMMON_SPEC.isLoaded()) return;

        if (!isEnabled()) return;

        if (!(event.getLevel() instanceof ServerLevel level)) return;

        if (!(event.getEntity() instanceof LivingEntity entity)) return;

        // 处理原生体生成
        if (isProto(entity)) {
            UUID uuid = entity.getUUID();
            long currentTick = level.getServer().getTickCount();
            // Putting a new entry replaces any existing one for the same UUID, so a proto that
            // joins again starts with fresh check and move timers.
            protoDataMap.put(uuid, new ProtoData(uuid, currentTick));
            SporeSRP.LOGGER.debug("Proto {} added to marked mound system", uuid);
        }

        // 处理标记蘑菇生成
        if (isMarkedMound(entity)) {
            UUID ownerUuid = getOwnerProtoUuid(entity);
            // 如果所属原生体不存在，移除孤立的标记蘑菇
            if (ownerUuid != null && !protoDataMap.containsKey(ownerUuid)) {
                entity.discard();
                SporeSRP.LOGGER.debug("Orphaned marked mound removed");
            }
        }

    }

    /**
     * 监听实体死亡事件
     */
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;
        if (!isEnabled()) return;

        LivingEntity entity = event.getEntity();
        if (isProto(entity)) {
            // 清理数据
            protoDataMap.remove(entity.getUUID());
            SporeSRP.LOGGER.debug("Proto {} removed from marked mound system", entity.getUUID());
        }
    }

    /**
     * 服务器tick监听 - 更新标记蘑菇位置和确保数量
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;

        if (!isEnabled()) return;

        // 每2tick处理一次
        if (event.getServer().getTickCount() % 2 != 0) return;

        long currentTick = event.getServer().getTickCount();

        // Every proto is looked up in every level, but getEntity finds it only in its own loaded
        // level, so each proto is handled once per pass.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // 遍历所有原生体
            for (ProtoData data : protoDataMap.values()) {
                // 查找原生体
                LivingEntity proto = (LivingEntity) level.getEntity(data.protoUuid);
                if (proto == null || !proto.isAlive()) continue;

                BlockPos protoPos = proto.blockPosition();

                // === 按检查间隔检查标记蘑菇数量 ===
                if (currentTick - data.lastCheckTime >= getCheckIntervalTicks()) {
                    data.lastCheckTime = currentTick;
                    ensureMarkedMoundCount(level, data, protoPos);
                }

                // === 按移动间隔移动标记蘑菇 ===
                if (currentTick - data.lastMoveTime >= getMoveIntervalTicks()) {
                    data.lastMoveTime = currentTick;

                    // 查找范围内的所有标记蘑菇（整个建筑高度）
                    int height = level.getMaxBuildHeight() - level.getMinBuildHeight();
                    // This is the same box as the count, so mounds beyond max distance on X or Z
                    // are left where they are.
                    AABB area = new AABB(protoPos).inflate(getMaxDistance(), height, getMaxDistance());
                    List<LivingEntity> markedMounds = level.getEntitiesOfClass(
                            LivingEntity.class,
                            area,
                            e -> isMarkedMound(e) && data.protoUuid.equals(getOwnerProtoUuid(e))
                    );

                    // 移动每个标记蘑菇到新位置
                    for (LivingEntity mound : markedMounds) {
                        BlockPos newPos = getRandomPositionAround(protoPos, getMinDistance(), getMaxDistance());
                        int y = getSurfaceHeight(level, newPos.getX(), newPos.getZ());

                        // A column with no usable surface leaves that mound where it is until the
                        // next move round.
                        if (y <= level.getMinBuildHeight()) continue;

                        BlockPos finalPos = new BlockPos(newPos.getX(), y, newPos.getZ());
                        // Mounds are teleported to surface positions instead of walking there.
                        // Mounds outside the search box are never moved.
                        moveMarkedMound(level, mound, finalPos);
                    }
                }
            }

            // 定期清理过期数据
            if (currentTick % CLEANUP_INTERVAL == 0) {
                cleanStaleData(level);
            }
        }
    }
}
