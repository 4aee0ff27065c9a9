/*
 * Gives entities of type spore:proto that FullHivemindHandler.isFullHivemind accepts five timed
 * abilities: moving mounds near their target, two ways of summoning verva, spawning a delusioner,
 * and spawning reconstructors. Join and death events keep a per-UUID cooldown record in the public
 * skillDataMap, and per-dimension UUID sets of delusioners and reconstructors. addHivemind
 * registers a hivemind that was converted in place. On every fourth server tick, the tick handler
 * walks every level and every record and finds the living entity. It runs skill 2, then skills 1,
 * 3 and 4 only when the entity has a mob target, then skill 5. Stale UUIDs are pruned by the
 * set-based range helpers during skill checks and by a cleanup that runs when a processed tick's
 * count is a multiple of 6000.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.util.SpawnPositionHelper;
import com.cydanex.sporesrp.util.SporeEntityCache;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 全蜂巢技能处理器 - 实现 Full Hivemind 的 5 个技能
 */
public class FullHivemindSkillsHandler {

    // ==================== 全蜂巢专属独立缓存（出生/死亡时维护）====================
    // Delusioner 缓存: 维度 -> UUID Set（每次出生/死亡时自动维护）
    private static final Map<ResourceKey<Level>, Set<UUID>> DELUSIONER_CACHE = new ConcurrentHashMap<>();
    // Reconstructor 缓存: 维度 -> UUID Set（每次出生/死亡时自动维护）
    private static final Map<ResourceKey<Level>, Set<UUID>> RECONSTRUCTOR_CACHE = new ConcurrentHashMap<>();

    // 快速访问方法
    private static Set<UUID> getDelusionerSet(ServerLevel level) {
        // Returns the live set for the dimension, creating an empty concurrent set on first use,
        // so callers add and remove UUIDs on the cache itself. A read-only caller such as skill 4
        // can leave an empty set behind, which the periodic cleanup or a later death in that
        // dimension removes.
        return DELUSIONER_CACHE.computeIfAbsent(level.dimension(), k -> ConcurrentHashMap.newKeySet());
    }

    private static Set<UUID> getReconstructorSet(ServerLevel level) {
        // Same lazy creation as the delusioner set, keyed by dimension so each level's
        // reconstructors are only checked against that level.
        return RECONSTRUCTOR_CACHE.computeIfAbsent(level.dimension(), k -> ConcurrentHashMap.newKeySet());
    }

    // ==================== 全蜂巢专属数据 ====================
    // 存储每个全蜂巢的技能冷卻时间 (UUID -> 技能数据)
    public static final Map<UUID, FullHivemindSkillData> skillDataMap = new ConcurrentHashMap<>();

    /**
     * Counts Post server ticks since the last skill pass and is reset to 0 once it reaches
     * SKILL_INTERVAL, so skills run on every fourth tick. Unlike the caches and skillDataMap it is
     * an instance field, so each registered handler instance keeps its own count.
     */
    private int tickCounter = 0;
    private static final int SKILL_INTERVAL = 4; // 每4 tick 执行一次技能检测

    // 缓存清理间隔（5分钟 = 5 * 60 * 20 = 6000 ticks）
    private static final long CLEANUP_INTERVAL = 6000;

    /**
     * 全蜂巢技能冷卻数据
     */
    private static class FullHivemindSkillData {
        final UUID hivemindUuid;
        /**
         * Each cooldown field holds the server tick at which that skill last fired, not the time
         * remaining; the skill may fire again once currentTick minus this value reaches its
         * configured cooldown. Starting at the registration tick makes every skill wait one full
         * cooldown first: registered at tick 1000 with a 600-tick cooldown, the earliest use is
         * tick 1600.
         */
        long skill1Cooldown;  // 当前技能1的冷卻时间
        long skill2Cooldown;  // 当前技能2的冷卻时间
        long skill3Cooldown;  // 当前技能3的冷卻时间
        long skill4Cooldown;  // 当前技能4的冷卻时间
        long skill5Cooldown;  // 当前技能5的冷卻时间
        /**
         * Used only by skill 2, to throttle its large-pool count separately from its spawn
         * cooldown.
         */
        long lastCheckTime;   // 上一次检测缓存的时间（用于节流）

        FullHivemindSkillData(UUID uuid, long currentTick) {
            this.hivemindUuid = uuid;
            this.skill1Cooldown = currentTick;
            this.skill2Cooldown = currentTick;
            this.skill3Cooldown = currentTick;
            this.skill4Cooldown = currentTick;
            this.skill5Cooldown = currentTick;
            this.lastCheckTime = currentTick;
        }
    }

    // ==================== 配置 ====================
    private static int getSkill1Cooldown() {
        // Config values are read on every call rather than stored, so each skill check uses the
        // current setting.
        return Config.COMMON.fullHivemindSkill1Cooldown.get();
    }

    private static int getSkill1MoveMinDist() { return Config.COMMON.fullHivemindSkill1MoveMinDist.get(); }
    private static int getSkill1MoveMaxDist() { return Config.COMMON.fullHivemindSkill1MoveMaxDist.get(); }

    private static int getSkill2CheckInterval() {
        return Config.COMMON.fullHivemindSkill2CheckInterval.get();
    }

    private static int getSkill2Cooldown() {
        return Config.COMMON.fullHivemindSkill2Cooldown.get();
    }

    private static int getSkill2SpawnRange() { return Config.COMMON.fullHivemindSkill2SpawnRange.get(); }
    private static int getLargePoolThreshold() { return Config.COMMON.fullHivemindSkillLargePoolThreshold.get(); }

    private static int getSkill3Cooldown() {
        return Config.COMMON.fullHivemindSkill3Cooldown.get();
    }

    private static int getSkill3SpawnCountMin() { return Config.COMMON.fullHivemindSkill3SpawnCountMin.get(); }
    private static int getSkill3SpawnCountMax() { return Config.COMMON.fullHivemindSkill3SpawnCountMax.get(); }

    private static int getSkill4Cooldown() {
        return Config.COMMON.fullHivemindSkill4Cooldown.get();
    }

    private static int getSkill4SpawnRange() { return Config.COMMON.fullHivemindSkill4SpawnRange.get(); }
    private static int getSkill4CheckRange() { return Config.COMMON.fullHivemindSkill4CheckRange.get(); }

    private static int getSkill5Cooldown() {
        return Config.COMMON.fullHivemindSkill5Cooldown.get();
    }

    private static int getSkill5SpawnRange() { return Config.COMMON.fullHivemindSkill5SpawnRange.get(); }
    private static int getSkill5BossCheckRange() { return Config.COMMON.fullHivemindSkill5BossCheckRange.get(); }


    private static int getSkill5SpawnCount() { return Config.COMMON.fullHivemindSkill5SpawnCount.get(); }

    // ==================== 工具方法 ====================

    /**
     * 检查实体是否为全蜂巢
     */
    private static boolean isFullHivemind(LivingEntity entity) {
        if (entity == null) return false;

        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // The type id is compared as the full namespace:path string, and any other type is
        // rejected before the FullHivemindHandler check.
        if (id == null || !"spore:proto".equals(id.toString())) {
            return false;
        }

        return FullHivemindHandler.isFullHivemind(entity);
    }

    /**
     * 检查实体是否为大池生物
     */
    private static boolean isLargePoolEntity(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (id == null) return false;

        // 排除proto
        if (id.toString().equals("spore:proto")) {
            return false;
        }

        List<? extends String> largePool = SporeEntityHelper.getLargePool();
        return largePool.contains(id.toString());
    }

    /**
     * 检查实体是否为Delusioner
     */
    private static boolean isDelusioner(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && "spore:delusioner".equals(id.toString());
    }

    /**
     * 检查实体是否为Boss
     */
    private static boolean isBoss(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (id == null) return false;

        List<? extends String> bossPool = SporeEntityHelper.getBossPool();
        return bossPool.contains(id.toString());
    }

    /**
     * 检查实体是否为Reconstructor
     */
    private static boolean isReconstructor(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && "spore:reconstructor".equals(id.toString());
    }

    /**
     * 获取实体的当前目标
     */
    private static LivingEntity getTarget(LivingEntity entity) {
        // Non-mob entities yield null, which makes the tick handler skip skills 1, 3 and 4 for
        // them.
        if (entity instanceof Mob mob) {
            return mob.getTarget();
        }
        return null;
    }

    // ==================== 缓存管理（只在专属缓存中操作）====================

    /**
     * 实体出生时更新专属缓存
     */
    private void updateCacheOnJoin(LivingEntity entity, ServerLevel level) {
        // The two checks are independent and the sets ignore duplicates, so an entity that joins
        // again, for example after its chunk reloads, is stored once per dimension.
        if (isDelusioner(entity)) {
            getDelusionerSet(level).add(entity.getUUID());
        }
        if (isReconstructor(entity)) {
            getReconstructorSet(level).add(entity.getUUID());
        }
    }

    /**
     * 实体死亡时从专属缓存中移除
     */
    private void updateCacheOnDeath(LivingEntity entity, ServerLevel level) {
        if (isDelusioner(entity)) {
            Set<UUID> set = getDelusionerSet(level);
            set.remove(entity.getUUID());
            // Removing an emptied set keeps the map free of dimensions with nothing to track;
            // getDelusionerSet recreates one on demand.
            if (set.isEmpty()) {
                DELUSIONER_CACHE.remove(level.dimension());
            }
        }
        if (isReconstructor(entity)) {
            Set<UUID> set = getReconstructorSet(level);
            set.remove(entity.getUUID());
            if (set.isEmpty()) {
                RECONSTRUCTOR_CACHE.remove(level.dimension());
            }
        }
    }

    /**
     * 清理无效的全蜂巢数据（实体不存在时）
     */
    private void cleanStaleCache(ServerLevel level) {
        // 清理无效的全蜂巢数据
        Iterator<Map.Entry<UUID, FullHivemindSkillData>> it = skillDataMap.entrySet().iterator();
        // Called once per level on a cleanup tick, yet each call scans the whole skillDataMap and
        // searches every level for the UUID. A hivemind alive in any dimension therefore keeps its
        // record, and a record is dropped only when no level holds a living entity with that UUID,
        // which also covers unloaded hiveminds that never died.
        while (it.hasNext()) {
            Map.Entry<UUID, FullHivemindSkillData> entry = it.next();
            UUID uuid = entry.getKey();

            boolean found = false;
            for (ServerLevel lv : level.getServer().getAllLevels()) {
                LivingEntity entity = (LivingEntity) lv.getEntity(uuid);
                if (entity != null && entity.isAlive()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                it.remove();
            }
        }

        // 清理 Delusioner 缓存
        Set<UUID> delusionerSet = DELUSIONER_CACHE.get(level.dimension());
        // Uses get rather than the computeIfAbsent accessor, so cleanup does not create sets for
        // dimensions that never had one.
        if (delusionerSet != null) {
            cleanCacheSet(delusionerSet, level);
            // An emptied set is removed, as in updateCacheOnDeath.
            if (delusionerSet.isEmpty()) {
                DELUSIONER_CACHE.remove(level.dimension());
            }
        }

        // 清理 Reconstructor 缓存
        Set<UUID> reconstructorSet = RECONSTRUCTOR_CACHE.get(level.dimension());
        if (reconstructorSet != null) {
            cleanCacheSet(reconstructorSet, level);
            if (reconstructorSet.isEmpty()) {
                RECONSTRUCTOR_CACHE.remove(level.dimension());
            }
        }
    }

    /**
     * 清理缓存集合中无效的 UUID
     */
    private void cleanCacheSet(Set<UUID> cache, ServerLevel level) {
        // Removes UUIDs that this level cannot resolve or whose entity is dead, which includes
        // entities that moved to another dimension or were unloaded; the concurrent key set's
        // iterator supports remove.
        Iterator<UUID> it = cache.iterator();
        while (it.hasNext()) {
            UUID uuid = it.next();
            LivingEntity entity = (LivingEntity) level.getEntity(uuid);
            if (entity == null || !entity.isAlive()) {
                it.remove();
            }
        }
    }

    // ==================== 技能生成 ====================

    /**
     * 生成单个实体
     */
    private static void spawnEntity(ServerLevel level, BlockPos pos, EntityType<?> type) {
        if (type == null) return;

        LivingEntity entity = (LivingEntity) type.create(level);
        if (entity == null) return;

        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(entity);
    }

    /**
     * 生成 Verva（单个）
     */
    private static void spawnVerva(ServerLevel level, BlockPos pos) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:verva"));
        if (type == null) return;

        LivingEntity entity = (LivingEntity) type.create(level);
        if (entity == null) return;

        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(entity);
    }

    /**
     * 生成 Delusioner
     */
    private static void spawnDelusioner(ServerLevel level, BlockPos pos) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:delusioner"));
        if (type == null) return;

        LivingEntity entity = (LivingEntity) type.create(level);
        if (entity == null) return;

        // Adding 0.5 centers the entity in the block column; Y is the block's bottom face.
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Adding the entity fires the join event, so updateCacheOnJoin records the new delusioner
        // in the dimension set without a separate call here.
        level.addFreshEntity(entity);
    }

    /**
     * 生成 Reconstructor
     */
    private static void spawnReconstructor(ServerLevel level, BlockPos pos) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:reconstructor"));
        if (type == null) return;

        LivingEntity entity = (LivingEntity) type.create(level);
        if (entity == null) return;

        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // As with delusioners, the join event puts the new reconstructor into the reconstructor
        // set.
        level.addFreshEntity(entity);
    }

    // ==================== 技能工具方法 ====================

    /**
     * 获取随机位置（用于技能1移动菌丘）
     */
    private static BlockPos getRandomPosAround(BlockPos center, int minDist, int maxDist) {
        // Each axis offset is truncated to an int in [minDist, maxDist), so min 5 and max 15 give
        // 5 to 14, and then each sign is flipped with even odds. The point therefore lies in a
        // square ring around the center, not a circle. Y is copied from the center, but skill 1
        // replaces it with the surface height.
        int dx = (int) (Math.random() * (maxDist - minDist) + minDist);
        int dz = (int) (Math.random() * (maxDist - minDist) + minDist);

        if (Math.random() < 0.5) dx = -dx;
        if (Math.random() < 0.5) dz = -dz;

        return new BlockPos(center.getX() + dx, center.getY(), center.getZ() + dz);
    }

    /**
     * 获取地表Y坐标
     */
    private static int getSurfaceHeight(ServerLevel level, int x, int z) {
        // WORLD_SURFACE gives the Y just above the highest non-air block in the column, so the 0
        // passed as Y has no effect; an empty column yields the world's minimum build height.
        return level.getHeightmapPos(
                Heightmap.Types.WORLD_SURFACE,
                new BlockPos(x, 0, z)
        ).getY();
    }

    /**
     * 统计指定范围内 Set 缓存的实体数量（自动清理死亡实体）
     */
    private static long countInRange(ServerLevel level, Set<UUID> cache, BlockPos center, int range) {
        // Comparing squared distances avoids a square root. Distances are measured to the block's
        // corner coordinates, not its center, so range 160 compares against 25600.
        int radiusSq = range * range;
        long count = 0;

        // Unlike the list overload, this mutates the shared dimension set: each UUID this level
        // cannot resolve, or whose entity is dead, is pruned while counting.
        Iterator<UUID> it = cache.iterator();
        while (it.hasNext()) {
            UUID uuid = it.next();
            LivingEntity entity = (LivingEntity) level.getEntity(uuid);
            if (entity == null || !entity.isAlive()) {
                it.remove();
                continue;
            }

            if (entity.distanceToSqr(center.getX(), center.getY(), center.getZ()) <= radiusSq) {
                count++;
            }
        }

        return count;
    }

    /**
     * 检查指定范围内是否存在 Set 缓存的实体（自动清理死亡实体）
     */
    private static boolean existsInRange(ServerLevel level, Set<UUID> cache, BlockPos center, int range) {
        int radiusSq = range * range;

        // Stops at the first entity in range, so dead entries after that point stay until a later
        // full pass or the cleanup removes them.
        Iterator<UUID> it = cache.iterator();
        while (it.hasNext()) {
            UUID uuid = it.next();
            LivingEntity entity = (LivingEntity) level.getEntity(uuid);
            if (entity == null || !entity.isAlive()) {
                it.remove();
                continue;
            }

            if (entity.distanceToSqr(center.getX(), center.getY(), center.getZ()) <= radiusSq) {
                return true;  // 找到了就立即返回
            }
        }
        return false;
    }

    /**
     * 统计指定范围内 List 中的实体数量
     */
    private static long countInRange(ServerLevel level, List<LivingEntity> entities, BlockPos center, int range) {
        // Read-only counterpart of the set version: null and dead entries are skipped rather than
        // removed, so the caller's list is left as it was.
        int radiusSq = range * range;
        long count = 0;

        for (LivingEntity entity : entities) {
            if (entity == null || !entity.isAlive()) continue;

            if (entity.distanceToSqr(center.getX(), center.getY(), center.getZ()) <= radiusSq) {
                count++;
            }
        }

        return count;
    }

    /**
     * 检查指定范围内是否存在 List 中的实体
     */
    private static boolean existsInRange(ServerLevel level, List<LivingEntity> entities, BlockPos center, int range) {
        int radiusSq = range * range;

        // Returns on the first live entity within range; an empty list gives false.
        for (LivingEntity entity : entities) {
            if (entity == null || !entity.isAlive()) continue;

            if (entity.distanceToSqr(center.getX(), center.getY(), center.getZ()) <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    // ==================== 技能1: 移动菌丘 ====================
    private static void applySkill1(ServerLevel level, LivingEntity hivemind,
                                    LivingEntity target, FullHivemindSkillData data) {
        long currentTick = level.getServer().getTickCount();
        // Cooldown gate: nothing is searched or spent until the configured number of ticks has
        // passed since the last use.
        if (currentTick - data.skill1Cooldown < getSkill1Cooldown()) {
            return;
        }

        BlockPos targetPos = target.blockPosition();
        // The AABB of a BlockPos is its one-block box; inflating it by 30 on every side gives a
        // 61-block cube centered on the target's block.
        AABB range = new AABB(targetPos).inflate(30.0);

        List<LivingEntity> mounds = level.getEntitiesOfClass(
                LivingEntity.class,
                range,
                e -> {
                    ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
                    // Only spore:mound entities are picked, and a mound whose custom name contains
                    // the lowercase text watcher is left in place, because the match is
                    // case-sensitive.
                    if (id == null || !"spore:mound".equals(id.toString())) return false;
                    if (e == hivemind) return false;
                    if (e.hasCustomName()) {
                        Component name = e.getCustomName();
                        if (name != null && name.getString().contains("watcher")) {
                            return false;
                        }
                    }
                    return true;
                }
        );

        // Returning before the cooldown update means a target with no mounds nearby is checked
        // again on the next pass.
        if (mounds.isEmpty()) return;

        for (LivingEntity mound : mounds) {
            // Every mound draws its own offset, so the mounds scatter instead of landing on one
            // point.
            BlockPos newPos = getRandomPosAround(targetPos, getSkill1MoveMinDist(), getSkill1MoveMaxDist());
            int y = getSurfaceHeight(level, newPos.getX(), newPos.getZ());
            // A column whose heightmap reports the minimum build height holds no blocks. A mound
            // drawn to such a column stays where it is, yet the cooldown is still spent below.
            if (y > level.getMinBuildHeight()) {
                mound.setPos(newPos.getX() + 0.5, y, newPos.getZ() + 0.5);
            }
        }

        data.skill1Cooldown = currentTick;
        SporeSRP.LOGGER.debug("Full Hivemind used skill1: moved {} mounds", mounds.size());
    }

    // ==================== 技能2: 生成Verva（使用缓存）====================
    private static void applySkill2(ServerLevel level, LivingEntity hivemind, FullHivemindSkillData data) {
        long currentTick = level.getServer().getTickCount();

        // 节流：缓存检测间隔可配置
        if (currentTick - data.lastCheckTime < getSkill2CheckInterval()) {
            return;
        }
        // The check time is stored before the count and threshold tests, so even a pass that
        // spawns nothing waits a full interval before the next count. With an interval of 100
        // ticks and passes every 4 ticks, about one pass in 25 gets past this point.
        data.lastCheckTime = currentTick;

        // The large-pool count around the hivemind uses a fixed 160-block radius, and reaching the
        // configured threshold stops the spawn, so verva are only summoned while few large-pool
        // entities are nearby.
        BlockPos pos = hivemind.blockPosition();

        // 使用 SporeEntityCache 获取附近大池生物数量
        long largeCount = countInRange(level, SporeEntityCache.getAliveLargePools(level), pos, 160);  // 10区块

        // 如果数量达到阈值，跳过
        if (largeCount >= getLargePoolThreshold()) {
            return;
        }

        // 未达到阈值，检查冷却
        if (currentTick - data.skill2Cooldown < getSkill2Cooldown()) {
            // The cooldown is tested after the count, so the count runs on every throttled check
            // even while skill 2 is cooling down.
            return;
        }

        // 寻找生成位置
        int minDist = 10;
        // The spawn distance passed to SpawnPositionHelper is 10 blocks up to the configured
        // range, measured from the hivemind.
        int maxDist = getSkill2SpawnRange();
        BlockPos spawnPos = SpawnPositionHelper.findSpawnPos(level, hivemind, minDist, maxDist);

        // Only a successful summon starts the cooldown; when no position is found, the skill tries
        // again after the next check interval.
        if (spawnPos != null) {
            summonEntityByCommand(level, "spore:verva", spawnPos);
            data.skill2Cooldown = currentTick;
            SporeSRP.LOGGER.debug("Full Hivemind used skill2: spawned verva at {}", spawnPos);
        } else {
            SporeSRP.LOGGER.debug("Full Hivemind skill2 failed: no valid spawn position");
        }
    }

    // ==================== 技能3: 在全蜂巢和目标周围生成Verva（使用缓存）====================
    private static void applySkill3(ServerLevel level, LivingEntity hivemind,
                                    LivingEntity target, FullHivemindSkillData data) {
        long currentTick = level.getServer().getTickCount();
        if (currentTick - data.skill3Cooldown < getSkill3Cooldown()) {
            return;
        }

        // Two gates come before spawning. Any live large-pool entity within 32 blocks of the
        // target cancels the skill, and then the 160-block count around the hivemind must stay
        // below the threshold, as in skill 2.
        BlockPos targetPos = target.blockPosition();

        // 使用 SporeEntityCache 检查目标周围是否存在大池生物
        boolean hasLarge = existsInRange(level, SporeEntityCache.getAliveLargePools(level), targetPos, 32);  // 2区块
        if (hasLarge) {
            return;
        }

        // 使用 SporeEntityCache 获取全蜂巢周围大池生物数量
        long largeCount = countInRange(level, SporeEntityCache.getAliveLargePools(level), hivemind.blockPosition(), 160);  // 10区块

        if (largeCount >= getLargePoolThreshold()) {
            return;
        }

        // 计算生成数量
        int count = getSkill3SpawnCountMin() + (int) (Math.random() * (getSkill3SpawnCountMax() - getSkill3SpawnCountMin() + 1));

        // 在全蜂巢周围生成 count 个 Verva
        for (int i = 0; i < count; i++) {
            // The count is min plus floor(random × (max − min + 1)), an inclusive range, so min 2
            // and max 4 give 2, 3 or 4. Up to that many verva are summoned 10 to 32 blocks from
            // the hivemind, then as many around the target; a missing position skips that one
            // verva without retrying.
            BlockPos spawnPos = SpawnPositionHelper.findSpawnPos(level, hivemind, 10.0, 32.0);
            if (spawnPos != null) {
                summonEntityByCommand(level, "spore:verva", spawnPos);
            }
        }

        // 在目标周围生成 count 个 Verva
        for (int i = 0; i < count; i++) {
            BlockPos spawnPos = SpawnPositionHelper.findSpawnPos(level, target, 10.0, 32.0);
            if (spawnPos != null) {
                summonEntityByCommand(level, "spore:verva", spawnPos);
            }
        }

        // The cooldown is spent after both loops, even if every position search failed and nothing
        // was summoned.
        data.skill3Cooldown = currentTick;
        SporeSRP.LOGGER.debug("Full Hivemind used skill3: attempted to spawn vervas");
    }

    // ==================== 技能4: 生成Delusioner（使用缓存）====================
    private static void applySkill4(ServerLevel level, LivingEntity hivemind,
                                    LivingEntity target, FullHivemindSkillData data) {
        long currentTick = level.getServer().getTickCount();
        if (currentTick - data.skill4Cooldown < getSkill4Cooldown()) {
            return;
        }

        // Skill 4 is the reverse of skills 2 and 3: it proceeds only when the large-pool count
        // around the hivemind has reached the threshold. It also needs no tracked delusioner
        // within the configured check range of the target.
        BlockPos targetPos = target.blockPosition();

        // 使用 DELUSIONER_CACHE 检查附近是否有 Delusioner
        boolean hasDelusioner = existsInRange(level, getDelusionerSet(level), targetPos, getSkill4CheckRange());
        // This lookup goes through getDelusionerSet, so it creates an empty set for the dimension
        // if none existed and prunes dead UUIDs as it scans.
        if (hasDelusioner) {
            return;
        }

        long largeCount = countInRange(level, SporeEntityCache.getAliveLargePools(level), hivemind.blockPosition(), 160);
        if (largeCount < getLargePoolThreshold()) {
            return;
        }

        // The delusioner is placed between 5 blocks and the configured spawn range from the
        // target, not from the hivemind; only a found position spends the cooldown.
        BlockPos spawnPos = SpawnPositionHelper.findSpawnPos(level, target, 5.0, getSkill4SpawnRange());

        if (spawnPos != null) {
            spawnDelusioner(level, spawnPos);
            data.skill4Cooldown = currentTick;
            SporeSRP.LOGGER.debug("Full Hivemind used skill4: spawned delusioner at {}", spawnPos);
        } else {
            SporeSRP.LOGGER.debug("Full Hivemind skill4 failed: no valid spawn position");
        }
    }

    // ==================== 技能5: 生成Reconstructor（带挖地检测 + 缓存优化）====================
    private static void applySkill5(ServerLevel level, LivingEntity hivemind, FullHivemindSkillData data) {
        // 检查全蜂巢是否在挖地
        if (FullHivemindHandler.isGroundMining(hivemind.getUUID())) {
            // 全蜂巢正在挖地，技能5不触发
            return;
        }

        // The ground-mining check comes before the cooldown test, so mining blocks the skill
        // without touching its cooldown.
        long currentTick = level.getServer().getTickCount();
        if (currentTick - data.skill5Cooldown < getSkill5Cooldown()) {
            return;
        }

        BlockPos center = hivemind.blockPosition();

        // 检查范围内是否存在Boss
        boolean hasBoss = existsInRange(level, SporeEntityCache.getAliveBosses(level), center, getSkill5BossCheckRange());
        // Any tracked boss within the configured range, or any reconstructor within a fixed 16
        // blocks of the hivemind, cancels the skill before the cooldown is spent.
        if (hasBoss) {
            return;
        }

        // 检查范围内是否有Reconstructor
        boolean hasReconstructor = existsInRange(level, getReconstructorSet(level), center, 16);
        if (hasReconstructor) {
            return;
        }

        int count = getSkill5SpawnCount();
        int maxRadius = getSkill5SpawnRange(); // 配置的最大搜索半径

        // 生成 count 个 Reconstructor
        for (int i = 0; i < count; i++) {
            // scanForSurface is deterministic and spawning an entity changes no blocks, so each
            // iteration finds the same spot and all reconstructors appear together there. A null
            // result means no spot exists within maxRadius and ends the loop.
            BlockPos spawnPos = scanForSurface(level, center, maxRadius);
            if (spawnPos == null) {
                // 超出范围未找到，终止后续生成
                SporeSRP.LOGGER.debug("Full Hivemind skill5: no valid surface within {} blocks", maxRadius);
                break;
            }
            spawnReconstructor(level, spawnPos);
        }

        // The cooldown is spent even when the scan found no surface and nothing spawned.
        data.skill5Cooldown = currentTick;
        SporeSRP.LOGGER.debug("Full Hivemind used skill5: attempted to spawn reconstructors");
    }

    // ==================== 事件监听 ====================

    /**
     * 监听实体进入世界事件
     */
    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        // 配置未加载时跳过
        if (!Config.COMMON_SPEC.isLoaded()) {return;}
        // 仅跳过客户端渲染世界，服务端逻辑在 level.isClientSide=false 的天体/维度上正常执行
        if (event.getLevel().isClientSide) {return;}
        // Only living entities matter to either cache or to the skill records.
        if (!(event.getEntity() instanceof LivingEntity)) {
            return;
        }

        LivingEntity entity = (LivingEntity) event.getEntity();
        // Every living entity passes through updateCacheOnJoin, which itself filters to
        // delusioners and reconstructors.
        if (event.getLevel() instanceof ServerLevel level) {
            // 更新缓存
            updateCacheOnJoin(entity, level);

            // 如果是全蜂巢，添加到技能系统
            if (isFullHivemind(entity)) {
                UUID uuid = entity.getUUID();
                long currentTick = entity.level().getServer().getTickCount();
                // put replaces any existing record, so a hivemind that joins again, for example
                // after its chunk reloads or it changes dimension, restarts all five cooldowns
                // from this tick.
                skillDataMap.put(uuid, new FullHivemindSkillData(uuid, currentTick));
                SporeSRP.LOGGER.debug("Full Hivemind {} added to skill system", uuid);
            }
        }
    }

    /**
     * 原地转化的全蜂巢不会重新进入世界，转化时由此加入技能系统
     */
    public static void addHivemind(LivingEntity hivemind) {
        // Same reset as the join path: an existing record for this UUID is overwritten. The entity
        // must be in a server level, since its server supplies the starting tick.
        skillDataMap.put(hivemind.getUUID(), new FullHivemindSkillData(hivemind.getUUID(), hivemind.level().getServer().getTickCount()));
    }

    /**
     * 监听生物死亡事件
     */
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        // Only deaths clear entries here; entities removed without dying stay until
        // cleanStaleCache or the set-based range helpers prune them.
        if (event.getEntity().level().isClientSide()) {return;}
        // 配置未加载时跳过
        if (!Config.COMMON_SPEC.isLoaded()) {return;}
        LivingEntity entity = event.getEntity();
        // 检查实体是否在服务端世界中
        if (entity.level() instanceof ServerLevel level) {

            // 从缓存中移除
            updateCacheOnDeath(entity, level);

            // 如果是全蜂巢，从技能系统中移除
            if (isFullHivemind(entity)) {
                skillDataMap.remove(entity.getUUID());
                SporeSRP.LOGGER.debug("Full Hivemind {} removed from skill system", entity.getUUID());
            }
        }
    }

    /**
     * 监听服务器 tick 事件
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // 配置未加载时跳过
        if (!Config.COMMON_SPEC.isLoaded()) {return;}
        tickCounter++;
        // With SKILL_INTERVAL at 4, three ticks out of four do nothing beyond the counter.
        if (tickCounter < SKILL_INTERVAL) {return;}
        tickCounter = 0;

        // The tick count is read once and shared by the cleanup test for every level; each skill
        // reads it again for itself.
        long currentTick = event.getServer().getTickCount();

        // 遍历所有维度
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // 遍历所有已记录的全蜂巢
            for (FullHivemindSkillData data : skillDataMap.values()) {
                // 获取全蜂巢实体
                LivingEntity hivemind = (LivingEntity) level.getEntity(data.hivemindUuid);
                // Each record is looked up in every level, and only the level holding the living
                // entity gets past this. Each hivemind is thus processed once per pass, and
                // records of unloaded hiveminds are skipped.
                if (hivemind == null || !hivemind.isAlive()) {
                    continue;
                }

                // 获取全蜂巢的攻击目标
                LivingEntity target = getTarget(hivemind);

                // 应用技能
                applySkill2(level, hivemind, data);  // 不需要目标

                // Skills 1, 3 and 4 need a target and run in this order with separate cooldowns,
                // so several can fire in the same pass.
                if (target != null) {
                    applySkill1(level, hivemind, target, data);
                    applySkill3(level, hivemind, target, data);
                    applySkill4(level, hivemind, target, data);
                }

                applySkill5(level, hivemind, data);  // 不需要目标
            }

            // 定期清理缓存（每5分钟）
            if (currentTick % CLEANUP_INTERVAL == 0) {
                // The cleanup test is only made on ticks that reach this loop, so it runs when a
                // processed tick's count is a multiple of 6000, and then once per level.
                cleanStaleCache(level);
            }
        }
    }

    /**
     * 通过命令生成实体
     */
    private static void summonEntityByCommand(ServerLevel level, String entityId, BlockPos pos) {
        double x = pos.getX() + 0.5;
        double y = pos.getY();
        double z = pos.getZ() + 0.5;

        // Locale.ROOT keeps a period as the decimal separator whatever the server locale, so the
        // command parses. Coordinates are written with two decimals: block 10, 64, -3 becomes
        // 10.50 64.00 -2.50.
        String command = String.format(Locale.ROOT, "summon %s %.2f %.2f %.2f", entityId, x, y, z);

        // Permission level 4 lets the summon command run whatever the server's operator settings
        // are. Suppressed output keeps every summon from being echoed to the console or to
        // operators. The source is moved to the hivemind's level.
        CommandSourceStack source = level.getServer()
                .createCommandSourceStack()
                .withLevel(level)
                .withPermission(4)
                .withSuppressedOutput();

        // performPrefixedCommand accepts the command with or without a leading slash.
        level.getServer().getCommands().performPrefixedCommand(source, command);
    }

    /**
     * 由近及远扫描空心立方体，找到第一个有效表面位置
     * @param level 服务器世界
     * @param center 附近实体位置（中心）
     * @param maxRadius 最大搜索半径
     * @return 有效位置，若无则返回null（超出范围）
     */
    private static BlockPos scanForSurface(ServerLevel level, BlockPos center, int maxRadius) {
        // 从半径1开始逐层向外搜索
        for (int radius = 1; radius <= maxRadius; radius++) {
            // 遍历空心立方体的六个面
            for (int dx = -radius; dx <= radius; dx++) {
                // A shell of radius r covers (2r+1)³ − (2r−1)³ positions, so 26 for r = 1 and 98
                // for r = 2. The triple loop visits the whole cube, and the test below keeps only
                // shell cells.
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // 只检查空心部分（不是内层）
                        if (Math.abs(dx) == radius || Math.abs(dy) == radius || Math.abs(dz) == radius) {
                            // Shells grow by the largest axis offset, so the first hit lies in the
                            // nearest shell, found in order of lowest dx, then dy, then dz, not
                            // the nearest by straight-line distance. With no hit, the search
                            // checks (2R+1)³ − 1 positions, which is 35,936 for R = 16.
                            BlockPos checkPos = center.offset(dx, dy, dz);

                            // 检查是否为有效生成位置
                            if (isValidSpawnSurface(level, checkPos)) {
                                return checkPos; // 找到最近的有效位置，立即返回
                            }
                        }
                    }
                }
            }
        }
        // 超出范围未找到，返回null
        return null;
    }

    /**
     * 检查是否为有效生成位置
     */
    private static boolean isValidSpawnSurface(ServerLevel level, BlockPos pos) {
        // pos 是 air（或可替换的方块）
        if (!level.getBlockState(pos).isAir() && !level.getBlockState(pos).canBeReplaced()) {
            // The position and the block above must both be air or replaceable, giving two blocks
            // of headroom, and the block below must be solid.
            return false;
        }
        // 上方是 air（或可替换的方块）
        if (!level.getBlockState(pos.above()).isAir() && !level.getBlockState(pos.above()).canBeReplaced()) {
            return false;
        }
        // 下方是固体
        return level.getBlockState(pos.below()).isSolid();
    }

    // ==================== API 方法 ====================

    /**
     * 获取当前追踪的全蜂巢数量
     */
    public static int getSkillDataMapSize() {
        // Counts every record, including hiveminds that are unloaded but not yet removed by
        // cleanup.
        return skillDataMap.size();
    }
}
