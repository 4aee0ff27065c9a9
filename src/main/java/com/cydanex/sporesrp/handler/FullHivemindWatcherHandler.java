/*
 * Keeps a FullHivemind immune to damage while it still has watcher towers, using the per-hivemind
 * MiningData kept in FullHivemindHandler.MINING_DATA_MAP. spawnWatchers places the
 * "sporesrp:tower" template 128 blocks out along both horizontal axes. It then records every
 * nearby spore:mound whose custom name contains "watcher" as that hivemind's watchers and sets the
 * count to match. The count falls when a watcher's death event finds its UUID in an entry, and
 * when cleanup sees a loaded watcher that is dead. While the count is positive, each incoming hit
 * is zeroed and answered with Resistance and healing, and every 20 ticks the same buff and heal
 * are reapplied.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * FullHivemind 监视塔处理器
 * 实现监视塔死亡检测、伤害减免机制
 */
public class FullHivemindWatcherHandler {

    /**
     * Towers sit this far from the centre along +X, -X, +Z and -Z.
     */
    private static final int TOWER_DISTANCE = 128; // 监视塔与中心的距离
    private static final int EFFECT_INTERVAL = 20; // 效果应用间隔
    
    /**
     * Per-instance counter; with an interval of 20 the effects run about once per second.
     */
    private int tickCounter = 0;

    /**
     * 监听生物死亡事件 - 处理监视塔死亡
     */
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if(event.getEntity().level().isClientSide()) return;
        if (!Config.COMMON_SPEC.isLoaded()) return;
        
        LivingEntity entity = event.getEntity();
        if (!isWatcher(entity)) return;

        UUID watcherUuid = entity.getUUID();
        // 遍历所有 FullHivemind 的监视塔列表，移除该监视塔并 -1
        for (Map.Entry<UUID, FullHivemindHandler.MiningData> e : FullHivemindHandler.MINING_DATA_MAP.entrySet()) {
            FullHivemindHandler.MiningData data = e.getValue();
            // remove returns true only when the UUID was listed, so only the first hivemind
            // holding it is decremented, and the count is floored at 0.
            if (data.watcherUuids.remove(watcherUuid)) {
                data.watcherCount = Math.max(0, data.watcherCount - 1);
                SporeSRP.LOGGER.debug("Watcher {} died, count for {} reduced to {}", watcherUuid, e.getKey(), data.watcherCount);
                break;
            }
        }
    }

    /**
     * 监听实体伤害事件 - 监视塔存活时 FullHivemind 免疫伤害
     */
    @SubscribeEvent
    public void onLivingDamagePre(LivingDamageEvent.Pre event) {
        if(event.getEntity().level().isClientSide()) return;
        if (!Config.COMMON_SPEC.isLoaded()) return;

        LivingEntity target = event.getEntity();

        if (!FullHivemindHandler.isFullHivemind(target)) return;

        UUID hivemindUuid = target.getUUID();

        // 获取监视塔数量
        FullHivemindHandler.MiningData data = FullHivemindHandler.MINING_DATA_MAP.get(hivemindUuid);
        // A hivemind without a map entry takes damage normally.
        if (data == null) return;

        // 清理已死亡的监视塔
        ServerLevel sl = (ServerLevel) target.level();
        // Dead towers are pruned before the count is checked so they stop protecting, and the
        // result is saved back to the entity.
        cleanupDeadWatchers(data, sl);
        FullHivemindHandler.saveMiningData(target, data);

        // Protection depends on the stored count, not on the size of the UUID list.
        if (data.watcherCount > 0) {

            // 阻止伤害
            if (event.getContainer().getSource().getEntity() instanceof Player attacker) {
                // Shown in the action bar, and only when the damage's responsible entity is a
                // player.
                attacker.displayClientMessage(Component.translatable("sporesrp.fullhivemind.attack.prevented"), true);
            }

            // Any source of damage is reduced to zero while towers remain.
            event.getContainer().setNewDamage(0.0f);

            // Resistance amplifier 4 (level V) for 40 ticks, which in vanilla blocks all reducible
            // damage.
            target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 4, false, true));

            target.heal(4.0f);

        }
    }
    
    /**
     * Tick事件 - 定期应用监视塔效果
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;
        
        tickCounter++;
        if (tickCounter < EFFECT_INTERVAL) return;
        tickCounter = 0;

        // 遍历所有 FullHivemind 和它们的监视塔
        for (Map.Entry<UUID, FullHivemindHandler.MiningData> entry : FullHivemindHandler.MINING_DATA_MAP.entrySet()) {
            UUID hivemindUuid = entry.getKey();
            FullHivemindHandler.MiningData data = entry.getValue();

            // Entries with no watchers left are skipped before any entity lookup.
            if (data.watcherCount <= 0) continue;

            // 寻找 FullHivemind 实体
            LivingEntity hivemind = null;
            // The map records no dimension, so every level is searched for the hivemind.
            for (ServerLevel level : event.getServer().getAllLevels()) {
                LivingEntity e = (LivingEntity) level.getEntity(hivemindUuid);
                if (e != null && e.isAlive()) {
                    hivemind = e;
                    break;
                }
            }

            // An unloaded or dead hivemind leaves its entry untouched.
            if (hivemind == null) continue;

            ServerLevel sl = (ServerLevel) hivemind.level();

            // 清理死亡的监视塔
            cleanupDeadWatchers(data, sl);

            // 应用减伤和回血效果
            if (data.watcherCount > 0) {
                // A 40-tick effect renewed every 20 ticks stays active without gaps.
                hivemind.addEffect(new MobEffectInstance(
                        MobEffects.DAMAGE_RESISTANCE,
                        40,
                        4,
                        false,
                        true
                ));

                hivemind.heal(4.0f);
            }
        }
    }

    /**
     * 检查是否是监视塔（mound with watcher name）
     */
    private boolean isWatcher(LivingEntity entity) {
        // 检查实体类型是否为 spore:mound
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // The full ID must be exactly spore:mound.
        if (entityId == null || !("spore:mound".equals(entityId.toString()))) {
            return false;
        }

        // 检查名字是否包含 "watcher"
        if (!entity.hasCustomName()) {
            return false;
        }
        Component name = entity.getCustomName();
        // A case-sensitive substring match, so "watcher" anywhere in the custom name qualifies.
        return name != null && name.getString().contains("watcher");
    }

    /**
     * 清理已死亡的监视塔UUID
     */
    private void cleanupDeadWatchers(FullHivemindHandler.MiningData data, ServerLevel level) {
        if (data == null || level == null) return;
        
        Iterator<UUID> iterator = data.watcherUuids.iterator();
        int removed = 0;
        
        while (iterator.hasNext()) {
            UUID watcherUuid = iterator.next();
            // Only loaded entities are found; unloaded watchers stay listed and keep counting
            // toward protection.
            LivingEntity watcher = (LivingEntity) level.getEntity(watcherUuid);
            
            // 如果实体已加载且已死亡，移除
            if (watcher != null && !watcher.isAlive()) {
                iterator.remove();
                removed++;
            }
        }
        
        if (removed > 0) {
            // The count is lowered by the number removed rather than recomputed from the list.
            data.watcherCount = Math.max(0, data.watcherCount - removed);
            SporeSRP.LOGGER.debug("Cleanup removed {} dead watchers, remaining: {}", removed, data.watcherCount);
        }
    }
    
    /**
     * 静态方法：生成监视塔结构并更新计数
     */
    public static void spawnWatchers(ServerLevel level, BlockPos center, UUID hivemindUuid) {
        StructureTemplateManager manager = level.getStructureManager();
        ResourceLocation id = ResourceLocation.parse("sporesrp:tower");
        // A missing template logs a warning and returns before any tower or map update.
        StructureTemplate template = manager.get(id).orElse(null);
        
        if (template == null) {
            SporeSRP.LOGGER.warn("Failed to load tower structure, cannot spawn watchers.");
            return;
        }
        
        // Only X and Z of these points are used; Y is taken from the surface below.
        BlockPos[] towerPositions = {
                center.offset(TOWER_DISTANCE, 0, 0),
                center.offset(-TOWER_DISTANCE, 0, 0),
                center.offset(0, 0, TOWER_DISTANCE),
                center.offset(0, 0, -TOWER_DISTANCE)
        };
        
        // 在四个方位生成监视塔
        for (BlockPos pos : towerPositions) {
            // 获取地面高度
            int groundY = getSurfaceHeight(level, pos.getX(), pos.getZ());
            // A column with no surface gives one below the world floor, and no tower is placed there.
            if (groundY >= level.getMinBuildHeight()) {
                BlockPos towerPos = new BlockPos(pos.getX(), groundY, pos.getZ());
                StructurePlaceSettings settings = new StructurePlaceSettings();
                // Each tower's template origin is the top surface block found for its column.
                template.placeInWorld(level, towerPos, towerPos, settings, RandomSource.create(), 2);
            }
        }
        
        // 扫描新生成的监视塔并更新 watcherUuids
        EntityType<?> moundType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:mound"));
        if (moundType == null) return;
        
        // The unit box at the centre grows by 256 in every direction, enough to cover towers 128
        // out; any matching mound inside is recorded, whichever structure it came from.
        List<LivingEntity> watchers = level.getEntitiesOfClass(
            LivingEntity.class,
            new AABB(center).inflate(256),
            e -> (e.getType() == moundType) &&
                    e.hasCustomName() && e.getCustomName() != null && e.getCustomName().getString().contains("watcher")
        );
        
        // With no map entry for the hivemind, the towers are placed but nothing is recorded.
        FullHivemindHandler.MiningData data = FullHivemindHandler.MINING_DATA_MAP.get(hivemindUuid);
        if (data != null) {
            // The list is replaced, not merged, so earlier UUIDs are dropped.
            data.watcherUuids.clear();
            for (LivingEntity watcher : watchers) {
                data.watcherUuids.add(watcher.getUUID());
            }
            data.watcherCount = data.watcherUuids.size();

            // 保存更新到实体
            LivingEntity hivemind = (LivingEntity) level.getEntity(hivemindUuid);
            if (hivemind != null) {
                FullHivemindHandler.saveMiningData(hivemind, data);
            }


            SporeSRP.LOGGER.info("Initialized watcher count for {}: {}", hivemindUuid, data.watcherCount);
        }
        
        SporeSRP.LOGGER.info("Spawned watcher towers around {}", center);
    }
    
    /**
     * 获取指定位置的放置高度：world_surface 高度图的 y 减 1。
     */
    private static int getSurfaceHeight(ServerLevel level, int x, int z) {
        // Subtracting 1 gives the topmost block itself; for an empty column this lands one below
        // the world floor, which spawnWatchers skips.
        return level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, 0, z)).getY() -1;
    }
}
