/*
 * Keeps a level from 1 to 4 for each mound entity, keyed by UUID in an in-memory map and copied
 * into the entity's persistent data so it survives unloads and restarts. Join events fill the map
 * from that saved data, or overwrite the saved data from memory when an entry already exists, and
 * death events drop the entry. The post-tick handler raises levels once the configured interval
 * has passed. On each scan interval it also makes loaded mounds in dimensions with players spawn
 * support creatures when a player is in range, no non-organoid spore entity is near and the
 * cooldown has run out. Support settings per level are parsed lazily from config and cached until
 * reloadConfig clears them.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * 真菌墩子（Mound）等级系统
 * 等级1-4，随时间自动升级
 */
public class MoundLevelSystem {

    // NBT存储：Mound实体的NBT中存放的等级和最后升级时间
    private static final String NBT_KEY_LEVEL = "Sporesrp_Mound_Level";
    /**
     * Holds the server tick count at the time of the write, so after a restart it can lie ahead of
     * the new tick count; tryLevelUp resets such a value to now.
     */
    private static final String NBT_KEY_LAST_UPGRADE = "Sporesrp_Mound_LastUpgrade";

    // 内存缓存
    public static final ConcurrentHashMap<UUID, MoundData> moundDataMap = new ConcurrentHashMap<>();
    /**
     * Maps a mound UUID to the tick of its last support trigger; an entry is set only once a
     * player is found in range, and entries older than 360000 ticks are pruned every 6000 ticks.
     */
    private static final Map<UUID, Long> cooldownMap = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();

    // 配置缓存（延迟初始化）
    private static Map<Integer, SupportConfig> CONFIG_BY_LEVEL = null;

    /**
     * Both ticks start at the tick the entry is created, so a new mound waits one full scan
     * interval before its first support check, and a full level-up interval unless saved data
     * replaces lastLevelUpTick.
     */
    private static class MoundData {
        int level = 1;
        long lastLevelUpTick;       // 上次升级的游戏刻（用于升级间隔计算）
        long lastScanTick;          // 上次扫描的游戏刻（用于支援触发间隔）

        MoundData(long currentTick) {
            this.lastLevelUpTick = currentTick;
            this.lastScanTick = currentTick;
        }
    }

    /**
     * Parses one config line of eight colon-separated integers: level, range in blocks, min and
     * max small spawns, min and max medium spawns, cooldown in seconds and a scent flag. For
     * example 2:16:1:3:0:1:30:0 gives level 2, range 16, a 600-tick cooldown and creature spawns
     * instead of a scent. A wrong field count or a non-numeric field throws.
     */
    private static class SupportConfig {
        int level;
        int range;
        int minSmall;
        int maxSmall;
        int minMedium;
        int maxMedium;
        int cooldownTicks;
        boolean spawnScent; // true=生成scent, false=生成小怪物

        SupportConfig(String line) {
            String[] parts = line.split(":");
            if (parts.length != 8) {
                throw new IllegalArgumentException("Invalid support config: " + line);
            }
            this.level = Integer.parseInt(parts[0]);
            this.range = Integer.parseInt(parts[1]);
            this.minSmall = Integer.parseInt(parts[2]);
            this.maxSmall = Integer.parseInt(parts[3]);
            this.minMedium = Integer.parseInt(parts[4]);
            this.maxMedium = Integer.parseInt(parts[5]);
            // Seconds become ticks at 20 per second, so 30 turns into 600.
            this.cooldownTicks = Integer.parseInt(parts[6]) * 20;
            // Only the exact string 1 selects a scent; any other value selects small and medium
            // creatures.
            this.spawnScent = parts[7].equals("1");
        }
    }

    /**
     * Synchronized so only one caller builds the map. A bad line throws out of the loop and is
     * logged, and the levels parsed before it stay; the map is not rebuilt until reloadConfig.
     */
    private static synchronized Map<Integer, SupportConfig> getConfig() {
        if (CONFIG_BY_LEVEL == null) {
            CONFIG_BY_LEVEL = new HashMap<>();
            try {
                List<? extends String> configList = Config.COMMON.moundSupportConfigs.get();
                for (String line : configList) {
                    SupportConfig cfg = new SupportConfig(line);
                    // A later line with the same level replaces the earlier one.
                    CONFIG_BY_LEVEL.put(cfg.level, cfg);
                }
            } catch (Exception e) {
                SporeSRP.LOGGER.error("Failed to parse mound support config", e);
            }
        }
        return CONFIG_BY_LEVEL;
    }

    public static void reloadConfig() {
        CONFIG_BY_LEVEL = null;
    }

    // ==================== 工具方法 ====================

    /** 从 ServerLifecycleHooks 获取服务器（可能为 null） */
    private static MinecraftServer getServer() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    /** 获取当前游戏刻（不依赖世界引用） */
    private static long getCurrentTick() {
        MinecraftServer server = getServer();
        // Falls back to 0 when no server is running.
        return server != null ? server.getTickCount() : 0;
    }

    // ==================== NBT 等级持久化 ====================

    /** 将等级和升级时间写入 Mound 实体的 persistentData */
    public static void writeLevelToNBT(UUID uuid, int level) {
        MinecraftServer server = getServer();
        if (server == null) return;
        // Writes into the first living entity found with this UUID in any dimension; if none is
        // loaded, nothing is written and the level lives only in memory.
        for (ServerLevel searchLevel : server.getAllLevels()) {
            LivingEntity entity = (LivingEntity) searchLevel.getEntity(uuid);
            if (entity != null && entity.isAlive()) {
                CompoundTag tag = entity.getPersistentData();
                // Clamped to the range 1 to 4, so 7 is stored as 4 and 0 as 1.
                tag.putInt(NBT_KEY_LEVEL, Math.max(1, Math.min(level, 4)));
                tag.putLong(NBT_KEY_LAST_UPGRADE, getCurrentTick());
                return;
            }
        }
    }

    // ==================== 公共API ====================

    public static void addMound(UUID uuid, long currentTick) {
        // An existing entry is left untouched, so a repeated add never resets the level or the
        // timers.
        if (!moundDataMap.containsKey(uuid)) {
            moundDataMap.put(uuid, new MoundData(currentTick));
        }
    }

    public static void removeMound(UUID uuid) {
        moundDataMap.remove(uuid);
        // Clears the cooldown as well, so no cooldown entry outlives the mound's data.
        cooldownMap.remove(uuid);
    }

    /**
     * 获取墩子的当前等级（优先返回内存值）
     */
    public static int getLevel(UUID uuid) {
        MoundData data = moundDataMap.get(uuid);
        if (data != null) {
            return data.level;
        }
        // 内存中没有，尝试从 NBT 恢复
        MinecraftServer server = getServer();
        if (server == null) return 1;
        // On a memory miss, the first living loaded entity that has a saved level is read and
        // cached, so later calls hit memory; if no entity has that key or none is loaded, 1 is
        // returned and nothing is cached.
        for (ServerLevel level : server.getAllLevels()) {
            LivingEntity entity = (LivingEntity) level.getEntity(uuid);
            if (entity != null && entity.isAlive()) {
                CompoundTag tag = entity.getPersistentData();
                if (tag.contains(NBT_KEY_LEVEL)) {
                    int levelFromNbt = tag.getInt(NBT_KEY_LEVEL);
                    MoundData recovered = new MoundData(getCurrentTick());
                    recovered.level = Math.max(1, Math.min(levelFromNbt, 4));
                    if (tag.contains(NBT_KEY_LAST_UPGRADE)) {
                        // The saved tick may be ahead of the current count after a restart;
                        // tryLevelUp clamps it.
                        recovered.lastLevelUpTick = tag.getLong(NBT_KEY_LAST_UPGRADE);
                    }
                    moundDataMap.put(uuid, recovered);
                    return recovered.level;
                }
            }
        }
        return 1;
    }

    /**
     * 设置墩子的当前等级（同时更新内存和NBT）
     */
    public static void setLevel(UUID uuid, int newLevel) {
        newLevel = Math.max(1, Math.min(newLevel, 4));
        MoundData data = moundDataMap.get(uuid);
        // An unknown UUID gets a new entry whose timers start now.
        if (data == null) {
            data = new MoundData(getCurrentTick());
            moundDataMap.put(uuid, data);
        }
        data.level = newLevel;
        // 同时写入 NBT
        writeLevelToNBT(uuid, newLevel);
    }

    /**
     * 尝试升级墩子（由 onServerTick 调用）
     */
    public static boolean tryLevelUp(UUID uuid, long currentTick) {
        MoundData data = moundDataMap.get(uuid);
        if (data == null) return false;
        if (data.level >= 4) return false;
        // A saved level-up tick ahead of now is from an earlier session; the interval starts over.
        if (data.lastLevelUpTick > currentTick) data.lastLevelUpTick = currentTick;
        // For example, with an interval of 24000 and lastLevelUpTick 1000, the level rises at tick
        // 25000 or later. Each call raises it by at most one step, and the timer restarts from
        // that tick.
        if (currentTick - data.lastLevelUpTick >= Config.COMMON.moundLevelUpIntervalTicks.get()) {
            data.level++;
            data.lastLevelUpTick = currentTick;
            writeLevelToNBT(uuid, data.level);
            return true;
        }
        return false;
    }

    // ==================== 事件处理 ====================

    /** 判断实体是否是 Mound */
    private static boolean isMound(LivingEntity e) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        // Compares the full registry id, so only the mound type in the spore namespace matches.
        return id != null && "spore:mound".equals(id.toString());
    }

    /** 判断实体是否为非孢子实体 */
    private static boolean isNonSporeEntity(LivingEntity e) {
        // Players count as non-spore directly; other entities count as non-spore when their type
        // id is missing or outside the spore namespace.
        if (e instanceof Player) return true;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        return id == null || !"spore".equals(id.getNamespace());
    }

    /** 从实体池中随机生成实体（跳过 organoid，最多尝试10次） */
    private static void spawnEntity(ServerLevel level, BlockPos pos, List<? extends String> pool) {
        if (pool.isEmpty()) return;
        List<? extends String> organoids = SporeEntityHelper.getOrganoids();
        // Each of up to 10 attempts draws a random name. Organoid names, unparsable names,
        // unregistered types and failed creations each use up an attempt, so a pool made mostly of
        // organoids may spawn nothing.
        for (int attempt = 0; attempt < 10; attempt++) {
            String typeName = pool.get(RANDOM.nextInt(pool.size()));
            if (organoids.contains(typeName)) continue;
            ResourceLocation id = ResourceLocation.tryParse(typeName);
            if (id == null) continue;
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            if (type == null) continue;
            LivingEntity entity = (LivingEntity) type.create(level);
            if (entity == null) continue;
            // Centres the entity on the block in X and Z; Y is the bottom of the block.
            entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            level.addFreshEntity(entity);
            return;
        }
    }

    /** 在指定位置生成 Scent 实体 */
    private static void spawnScent(ServerLevel level, BlockPos pos) {
        EntityType<?> scentType = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse("spore:scent")).orElse(null);
        // Does nothing if the scent type is not registered.
        if (scentType == null) return;
        LivingEntity scent = (LivingEntity) scentType.create(level);
        if (scent == null) return;
        scent.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(scent);
    }

    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        // 仅在服务端处理
        if (event.getLevel().isClientSide()) return;
        // Does nothing until the common config is loaded, so early joins are not tracked.
        if (!Config.COMMON_SPEC.isLoaded()) return;
        if (!(event.getLevel() instanceof ServerLevel)) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;
        LivingEntity living = (LivingEntity) event.getEntity();
        if (!isMound(living)) return;

        UUID uuid = living.getUUID();
        CompoundTag tag = living.getPersistentData();

        // 如果内存中已有数据，不从 NBT 覆盖等级，而是用内存等级覆盖 NBT
        if (moundDataMap.containsKey(uuid)) {
            int memLevel = moundDataMap.get(uuid).level;
            // 写入 NBT 以保证持久化
            tag.putInt(NBT_KEY_LEVEL, Math.max(1, Math.min(memLevel, 4)));
            tag.putLong(NBT_KEY_LAST_UPGRADE, getCurrentTick());
            SporeSRP.LOGGER.debug("Mound {} loaded with memory level {} (overwrote NBT)", uuid, memLevel);
            return;
        }

        int level = tag.contains(NBT_KEY_LEVEL) ? tag.getInt(NBT_KEY_LEVEL) : 1;
        // With no saved data the mound starts at level 1, with its interval starting now.
        long lastUpgrade = tag.contains(NBT_KEY_LAST_UPGRADE) ? tag.getLong(NBT_KEY_LAST_UPGRADE) : getCurrentTick();
        MoundData data = new MoundData(getCurrentTick());
        data.level = Math.max(1, Math.min(level, 4));
        data.lastLevelUpTick = lastUpgrade;
        moundDataMap.put(uuid, data);
        SporeSRP.LOGGER.debug("Mound {} loaded from NBT with level {}", uuid, data.level);
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        // 仅在服务端处理
        if (event.getEntity().level().isClientSide()) return;
        if (!Config.COMMON_SPEC.isLoaded()) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;
        LivingEntity living = event.getEntity();
        if (!isMound(living)) return;
        // Removing the entry stops both level-ups and support for this mound; entries for mounds
        // that vanish in other ways are left to cleanStaleData.
        removeMound(living.getUUID());
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;

        // 主世界没有玩家时不处理
        ServerLevel overworld = event.getServer().overworld();
        // Returns before both level-ups and support when the overworld has no players, even if
        // players are in other dimensions.
        if (overworld.getPlayers(p -> true).isEmpty()) return;
        long currentTick = event.getServer().getTickCount();

        // 升级逻辑
        for (UUID uuid : moundDataMap.keySet()) {
            // Only loaded mounds level up, so the new level always reaches the entity's NBT; an
            // unloaded mound waits until it is loaded again.
            boolean loaded = false;
            // loaded becomes true if any dimension returns an entity for this UUID.
            for (ServerLevel l : event.getServer().getAllLevels()) loaded |= l.getEntity(uuid) != null;
            if (loaded && tryLevelUp(uuid, currentTick)) {
                // The entry exists here, so getLevel reads from memory.
                SporeSRP.LOGGER.debug("Mound {} upgraded to level {}", uuid, getLevel(uuid));
            }
        }

        // 支援逻辑：仅在有玩家时执行
        Map<Integer, SupportConfig> configs = getConfig();
        int scanInterval = Config.COMMON.moundScanIntervalTicks.get();

        // 收集所有有玩家的维度
        Set<ServerLevel> activeLevels = new HashSet<>();
        // A set, so a dimension holding several players is scanned only once.
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            activeLevels.add((ServerLevel) player.level());
        }
        if (activeLevels.isEmpty()) return;

        // 每5分钟（6000 ticks）清理一次冷却映射和过期 moundDataMap 条目
        if (currentTick % 6000 == 0) {
            cooldownMap.entrySet().removeIf(entry -> currentTick - entry.getValue() > 360000);
            cleanStaleData(overworld);
        }

        for (ServerLevel level : activeLevels) {
            // Every tracked mound is tried in each active dimension, but getEntity returns null
            // outside the mound's own dimension, so the mound is handled only where it is.
            for (UUID uuid : moundDataMap.keySet()) {
                MoundData data = moundDataMap.get(uuid);
                if (data == null) continue;

                LivingEntity mound = (LivingEntity) level.getEntity(uuid);
                if (mound == null || !mound.isAlive()) continue;

                if (currentTick - data.lastScanTick < scanInterval) continue;
                // The scan timer is reset before the config, cooldown and range checks, so a mound
                // is examined at most once per scan interval whether or not it triggers.
                data.lastScanTick = currentTick;

                int levelNum = getLevel(uuid);
                SupportConfig cfg = configs.get(levelNum);
                // A level with no config line never triggers support.
                if (cfg == null) continue;

                Long lastTrigger = cooldownMap.get(uuid);
                if (lastTrigger != null) {
                    // A mound still on cooldown is skipped; an expired entry is removed and is set
                    // again only if a player is found.
                    if (currentTick - lastTrigger < cfg.cooldownTicks) continue;
                    else cooldownMap.remove(uuid);
                }

                // 先扫描是否有玩家在范围内（优化：先检查玩家，避免昂贵的实体扫描）
                BlockPos center = mound.blockPosition();
                int range = cfg.range;
                boolean hasTarget = false;
                // Compares squared distances, so a range of 16 means a player within 16 blocks in
                // a straight line; the loop only asks whether any player matches.
                for (var p : level.getPlayers(p -> p.distanceToSqr(mound) <= range * range)) {
                    hasTarget = true;
                    break;
                }

                // 如果没有玩家在范围内，跳过后续所有检查
                if (!hasTarget) {
                    continue;
                }

                // 只有有玩家时才设置冷却时间和检查附近非器官实体
                cooldownMap.put(uuid, currentTick);

                // 检查附近是否有非器官的孢子实体
                boolean hasOtherFungus = false;
                // A cube reaching range blocks from the mound's block on every side, so it reaches
                // further at its corners than the player check.
                AABB checkBox = new AABB(center).inflate(range);
                List<LivingEntity> nearbyFungus = level.getEntitiesOfClass(LivingEntity.class, checkBox,
                    candidate -> candidate != mound && candidate.isAlive() &&
                        SporeEntityHelper.isSporeEntity(candidate));
                if (!nearbyFungus.isEmpty()) {
                    // 检查是否有非器官实体
                    List<? extends String> organoids = SporeEntityHelper.getOrganoids();
                    for (LivingEntity e : nearbyFungus) {
                        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
                        if (id == null) continue;
                        String name = id.toString();
                        // Any nearby spore entity whose type id is not in the organoid list blocks
                        // support; organoids alone do not.
                        if (!organoids.contains(name)) {
                            hasOtherFungus = true;
                            break;
                        }
                    }

                }
                if (hasOtherFungus) {
                    SporeSRP.LOGGER.debug("Mound {} (level {}) skipped support due to nearby non-organoid fungus", uuid, levelNum);
                    continue;
                }

                // 根据配置生成支援实体
                if (cfg.spawnScent) {
                    // 生成单个scent实体
                    spawnScent(level, center);
                } else {
                    // 生成小怪物和中怪物
                    for (int i = 0; i < cfg.maxSmall; i++) {
                        // The first minSmall slots always spawn, and later slots spawn with a 50%
                        // chance. For example, min 2 and max 4 give 2 to 4 attempts; min 0 makes
                        // every slot a chance.
                        if (i < cfg.minSmall || !RANDOM.nextBoolean()) {
                            spawnEntity(level, center, SporeEntityHelper.getSmallPool());
                        }
                    }
                    // Medium spawns follow the same rule as small ones: the first minMedium slots
                    // always spawn, and each later slot up to maxMedium spawns with a 50% chance.
                    // Each slot is one call to spawnEntity, which may still spawn nothing.
                    for (int i = 0; i < cfg.maxMedium; i++) {
                        if (i < cfg.minMedium || !RANDOM.nextBoolean()) {
                            spawnEntity(level, center, SporeEntityHelper.getMediumPool());
                        }
                    }
                }

                SporeSRP.LOGGER.debug("Mound {} (level {}) triggered support", uuid, levelNum);
            }
        }
    }

    /**
     * 清理过期数据（moundDataMap 和 cooldownMap）
     * 移除已死亡或不存在的墩子数据
     */
    public static void cleanStaleData(ServerLevel level) {
        // 遍历所有维度以查找实体
        MinecraftServer server = level.getServer();
        // The level argument is used only to reach the server.
        if (server == null) return;

        // Removes entries in place through the iterator. An entity that exists but is dead counts
        // as stale, and so does one that is not loaded; such a level then survives only in saved
        // data, which onEntityJoin reads back.
        Iterator<Map.Entry<UUID, MoundData>> it = moundDataMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, MoundData> entry = it.next();
            UUID uuid = entry.getKey();
            boolean found = false;
            // 遍历所有维度尝试找到实体
            for (ServerLevel searchLevel : server.getAllLevels()) {
                LivingEntity e = (LivingEntity) searchLevel.getEntity(uuid);
                if (e != null && e.isAlive()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // 实体不存在或死亡，清理
                it.remove();
                cooldownMap.remove(uuid);
            }
        }
    }

    /** 获取当前内存中的墩子数量（用于调试/监控） */
    public static int getMapSize() {
        // Counts every entry, including any not yet pruned.
        return moundDataMap.size();
    }
}
