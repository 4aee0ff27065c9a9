/*
 * Builds up an assault value for each level's FullHivemind and, once it reaches 100, spawns a wave
 * of spore mobs around one player. The value grows on server ticks every configured interval and
 * when a player kills a spore-namespace entity, weighted by the victim's infected level. Neither
 * source adds anything during cooldown or while the level's hivemind is missing or dead. The tick
 * handler works on every 10th tick, and the pass that first sees 100 only sets a triggered flag.
 * Later checks pick a target, launch an air wave (target Y above 75) or a ground wave, then zero
 * the value, clear the flag and start the cooldown. All state lives in the level's
 * WorldEvolutionData, and the command entry point applies the same reset.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.util.AdvancementTriggerHelper;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * FullHivemind 总攻击系统（空中 / 地面）
 * 总攻值达成 100 → 根据目标玩家高度触发一次空中或地面总攻击。
 * 总攻值随时间自动增长，并在玩家击杀孢子生物时按其等级累加配置的点数。
 */
public class FullHivemindAssaultHandler {

    // 总攻值上限
    private static final double MAX_ASSAULT_VALUE = 100.0;
    
    // 生成位置与高度控制
    private static final int ASSAULT_SPAWN_RADIUS_MIN = 30;
    /**
     * Together with the minimum, the horizontal spawn distance is drawn uniformly from 30 up to,
     * but not including, 50 blocks from the target's block position.
     */
    private static final int ASSAULT_SPAWN_RADIUS_MAX = 50;
    /**
     * Air mobs spawn at the target's block Y plus this offset plus 0..9, so 20 to 29 blocks above
     * the target.
     */
    private static final int AIR_ASSAULT_HEIGHT_OFFSET = 20; // 在目标上方 20 格起
    
    // Y坐标阈值：达成总攻时玩家y≤75→地面总攻，y>75→空中总攻
    private static final int Y_THRESHOLD = 75;

    /**
     * Counts server ticks for this handler instance so that the tick work runs once per 10 ticks;
     * configured intervals are therefore only honoured to 10-tick granularity.
     */
    private int tickCounter = 0;

    private static double getIncrementPerTick() { return Config.COMMON.assaultValueIncrementPerTick.get(); }
    private static int getIncrementInterval() { return Config.COMMON.assaultValueIncrementInterval.get(); }
    private static double getSmallKillPoints() { return Config.COMMON.assaultSmallPoolKillPoints.get(); }
    private static double getMediumKillPoints() { return Config.COMMON.assaultMediumPoolKillPoints.get(); }
    private static double getLargeKillPoints() { return Config.COMMON.assaultLargePoolKillPoints.get(); }
    private static double getBossKillPoints() { return Config.COMMON.assaultBossPoolKillPoints.get(); }
    private static int getTriggerCheckInterval() { return Config.COMMON.assaultTriggerCheckInterval.get(); }
    private static int getDistanceThreshold() { return Config.COMMON.assaultDistanceThreshold.get(); }
    /**
     * For example, a configured 300 seconds becomes 6000 ticks.
     */
    private static int getCooldownTicks() { return Config.COMMON.assaultCooldownSeconds.get() * 20; } // 冷却时间（tick）
    
    /**
     * Any entity type registered under the "spore" namespace counts, whatever its path.
     */
    private static boolean isSporeEntity(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && "spore".equals(id.getNamespace());
    }

    private static int getInfectedLevel(LivingEntity e) {
        return SporeEntityHelper.getInfectedLevel(e);
    }

    /**
     * Returns null when no UUID is stored, when the entity isn't found in this level, or when it
     * is dead; the cast assumes the stored UUID belongs to a living entity.
     */
    private static LivingEntity getFullHivemind(ServerLevel level) {
        WorldEvolutionData data = WorldEvolutionData.get(level);
        UUID uuid = data.getFullHivemindUuid();
        if (uuid == null) return null;
        LivingEntity e = (LivingEntity) level.getEntity(uuid);
        if (e != null && e.isAlive()) return e;
        return null;
    }

    // 统计玩家对孢子生物的击杀，累加总攻值
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if(event.getEntity().level().isClientSide()) return;
        if (!Config.COMMON_SPEC.isLoaded()) return;
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;

        LivingEntity victim = event.getEntity();
        if (!isSporeEntity(victim)) return;
        if (!(event.getSource().getEntity() instanceof Player)) return;
        LivingEntity hivemind = getFullHivemind(level);
        // Kills only count while this level's hivemind is alive.
        if (hivemind == null) return;

        WorldEvolutionData data = WorldEvolutionData.get(level);
        // 冷却期内不增加总攻值，也不触发总攻
        if (data.isAssaultOnCooldown(level.getServer().getTickCount())) {
            return;
        }
        // The level selects the kill points: 0 small, 1 medium, 2 large, 3 boss; any other level
        // returns without adding anything.
        int lvl = getInfectedLevel(victim);
        double add = 0.0;
        switch (lvl) {
            case 0 -> add = getSmallKillPoints();
            case 1 -> add = getMediumKillPoints();
            case 2 -> add = getLargeKillPoints();
            case 3 -> add = getBossKillPoints();
            default -> { return; } // 未知等级不计点
        }
        // A configured value of zero or less disables points for that tier.
        if (add <= 0.0) return;
        // Nothing caps the sum here; a kill at 95 worth 10 leaves 105, and the tick handler treats
        // anything at or above 100 as full.
        data.addAssaultValue(add);
        // 若达到100，状态由 Tick 统一处理
    }

    // 持续检测：点数达100→进入"待触发"。进入待触发后不再增长，检查目标并触发地面或空中总攻
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;
        
        tickCounter++;
        if (tickCounter < 10) return;
        tickCounter = 0;

        // Each dimension keeps its own data and hivemind, so each is processed independently.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            LivingEntity hivemind = getFullHivemind(level);
            if (hivemind == null) continue;

            WorldEvolutionData data = WorldEvolutionData.get(level);
            long currentTick = level.getServer().getTickCount();
            // Ticks saved in an earlier session, whose tick count ran higher, start over: the
            // increment timer from now, the cooldown as a full one from now.
            if (data.getLastAssaultIncrementTick() > currentTick) data.setLastAssaultIncrementTick(currentTick);
            // Example: with a 6000-tick cooldown, a stored end of 50000 and a current tick of
            // 1000, the end becomes 7000; ends no further out than a full cooldown are kept.
            if (data.getAssaultCooldownEndTick() > currentTick + getCooldownTicks()) data.setAssaultCooldownEndTick(currentTick + getCooldownTicks());

            // 冷却期内不增长、不触发，直接跳过
            if (data.isAssaultOnCooldown(currentTick)) {
                continue;
            }

            // 按配置的间隔增量（仅未达到100时增长；达到后不再增长）
            long lastTick = data.getLastAssaultIncrementTick();
            // A stored tick of 0 means no increment has happened, so the first pass adds at once;
            // otherwise, with interval 200, a last tick of 1000 next adds at 1200 or later.
            boolean shouldIncrement = lastTick == 0 || (currentTick - lastTick) >= getIncrementInterval();
            
            if (shouldIncrement && data.getAssaultValue() < MAX_ASSAULT_VALUE) {
                // The increment can overshoot, e.g. 99.5 plus 2 gives 101.5.
                data.addAssaultValue(getIncrementPerTick());
                data.setLastAssaultIncrementTick(currentTick);
            }
            
            // 检查总攻值是否达到最大（达到100后停止增长）
            if (data.getAssaultValue() < MAX_ASSAULT_VALUE) {
                continue; // 未达到最大值，继续积累
            }
            
            // 已达到100，设置状态为"总攻待触发"
            if (!data.isAssaultTriggered()) {
                // Only the flag is set on this pass, so the target search first runs on a later
                // pass, once the trigger check interval has passed.
                data.setAssaultTriggered(true);
                // 这里不立即触发，等待下次检查
                continue;
            }
            
            // 总攻待触发状态：按配置的间隔检查目标
            long lastCheckTick = data.getLastAssaultIncrementTick();
            // Once the value is full no increments happen, so the increment timestamp serves as
            // the check timer; with an interval of 100 and a stamp of 5000, the next search runs
            // at 5100 or later.
            boolean shouldCheck = (currentTick - lastCheckTick) >= getTriggerCheckInterval();
            
            if (!shouldCheck) {
                continue;
            }
            // The stamp is renewed before searching, so a search that finds nobody waits a full
            // interval before the next one.
            data.setLastAssaultIncrementTick(currentTick);

            // 检查所有玩家，根据距离选择目标
            BlockPos hivemindPos = hivemind.blockPosition();
            // Stays null when every player is creative, spectator or closer than the threshold;
            // then the value and flag are left as they are, and the search repeats after the next
            // interval.
            ServerPlayer selectedTarget = null;

            for (ServerPlayer player : level.getPlayers(p -> true)) {
                // 跳过创造模式和旁观模式的玩家
                if (player.isCreative() || player.isSpectator()) continue;

                // Squared distance is compared with the squared threshold (e.g. 64 gives 4096);
                // the first qualifying player in list order wins, not the farthest.
                double distance = player.distanceToSqr(hivemind);

                // 选择距离不小于阈值的第一个玩家作为目标
                if (distance >= getDistanceThreshold() * getDistanceThreshold()) {
                    selectedTarget = player;
                    break;
                }
            }
            
            // 发射攻击（根据目标Y坐标选择）
            if (selectedTarget != null) {
                double targetY = selectedTarget.getY(); // 对浮点坐标使用getY()
                
                // A target at exactly Y 75 gets the ground assault.
                if (targetY > Y_THRESHOLD) {
                    // 目标在高空（y>75）→ 空中总攻
                    triggerAirAssault(level, selectedTarget);
                } else {
                    // 目标在地面（y≤75）→ 地面总攻
                    triggerGroundAssault(level, selectedTarget);
                }
                
                // 清零并设置冷却
                data.setAssaultValue(0.0);
                data.setAssaultTriggered(false);
                // The cooldown counts from this tick; both the kill handler and this loop skip the
                // level until it ends.
                data.setAssaultCooldownEndTick(currentTick + getCooldownTicks());
            }
        }
    }
    
    /**
     * 空中总攻：spore:busser、spore:scavenger、spore:gargoyle 各 1~2 只
     */
    private static void triggerAirAssault(ServerLevel level, ServerPlayer target) {
        String[] airMobs = {"spore:busser", "spore:scavenger", "spore:gargoyle"};
        Random rand = new Random();
        // The count is drawn once, so each of the three types gets the same number: 3 or 6 mobs in
        // total.
        int countPer = 1 + rand.nextInt(2); // 1..2 only
        for (String mobId : airMobs) {
            for (int i = 0; i < countPer; i++) {
                spawnAssaultMob(level, target, mobId, true);
            }
        }
        // The message and advancement follow whether or not each individual spawn succeeded.
        target.sendSystemMessage(Component.translatable("sporesrp.assault.air.trigger"));
        // 触发成就：FullHivemind 发起任何总攻（地面或空中）
        AdvancementTriggerHelper.onHivemindAssault(level);
    }

    /**
     * 地面总攻：按 Small*4 + Medium*3 + Large*1
     */
    private static void triggerGroundAssault(ServerLevel level, ServerPlayer target) {
        // 获取可用的生物池，排除 Organoids
        List<? extends String> organoids = SporeEntityHelper.getOrganoids();
        // Organoid IDs are removed from every pool before drawing.
        List<String> smallPool = SporeEntityHelper.getSmallPool().stream()
            .filter(m -> !organoids.contains(m))
            .collect(Collectors.toList());
        List<String> mediumPool = SporeEntityHelper.getMediumPool().stream()
            .filter(m -> !organoids.contains(m))
            .collect(Collectors.toList());
        List<String> largePool = SporeEntityHelper.getLargePool().stream()
            .filter(m -> !organoids.contains(m))
            .collect(Collectors.toList());
        
        // 如果过滤后池子为空，使用原池子
        if (smallPool.isEmpty()) smallPool = new ArrayList<>(SporeEntityHelper.getSmallPool());
        // A pool emptied by filtering falls back to the unfiltered list; if that is empty too,
        // nextInt(0) below throws, so each pool must hold at least one entry.
        if (mediumPool.isEmpty()) mediumPool = new ArrayList<>(SporeEntityHelper.getMediumPool());
        if (largePool.isEmpty()) largePool = new ArrayList<>(SporeEntityHelper.getLargePool());
        
        Random rand = new Random();
        
        // 4 只来自 small_pool（可重复），可互相共存
        for (int i = 0; i < 4; i++) {
            // Draws are uniform with replacement, so the same type can appear several times; the
            // wave totals 8 mobs.
            String mobId = smallPool.get(rand.nextInt(smallPool.size()));
            spawnAssaultMob(level, target, mobId, false);
        }
        
        // 3 只来自 medium_pool（可重复），可互相共存
        for (int i = 0; i < 3; i++) {
            String mobId = mediumPool.get(rand.nextInt(mediumPool.size()));
            spawnAssaultMob(level, target, mobId, false);
        }
        
        // 1 只来自 large_pool
        String mobId = largePool.get(rand.nextInt(largePool.size()));
        spawnAssaultMob(level, target, mobId, false);

        // 触发成就：FullHivemind 发起任何总攻（地面或空中）
        AdvancementTriggerHelper.onHivemindAssault(level);

        target.sendSystemMessage(Component.translatable("sporesrp.assault.ground.trigger"));
    }

    
    /**
     * 在目标玩家周围生成攻击生物，使其发光并以玩家为目标
     */
    private static boolean spawnAssaultMob(ServerLevel level, ServerPlayer target, String mobId, boolean isAirAssault) {
        BlockPos targetPos = target.blockPosition();
        Random rand = new Random();
        
        // 随机方向和距离
        double angle = rand.nextDouble() * 2 * Math.PI;
        // Example: angle 0 and distance 40 around a target at x 100 give x 140 with z unchanged;
        // the int casts below truncate toward zero.
        double distance = ASSAULT_SPAWN_RADIUS_MIN + rand.nextDouble() * (ASSAULT_SPAWN_RADIUS_MAX - ASSAULT_SPAWN_RADIUS_MIN);

        int spawnX = (int) (targetPos.getX() + Math.cos(angle) * distance);
        int spawnZ = (int) (targetPos.getZ() + Math.sin(angle) * distance);
        int spawnY;

        // Air spawns ignore terrain entirely, so they may land inside blocks.
        if (isAirAssault) {
            // 飞行生物：在目标上方固定高度
            spawnY = targetPos.getY() + AIR_ASSAULT_HEIGHT_OFFSET + rand.nextInt(10);
        } else {
            // 地面生物：跟随地形
            spawnY = getSurfaceHeight(level, spawnX, spawnZ);
            // The heightmap gives the world floor for an empty column, in which case the target's
            // Y is used.
            if (spawnY <= level.getMinBuildHeight()) {
                spawnY = targetPos.getY(); // 兜底
            }
        }

        // 按注册名创建生物
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(mobId)).orElse(null);
        // An unregistered ID spawns nothing and returns false.
        if (entityType == null) return false;

        // The cast assumes the registered type creates a living entity.
        LivingEntity mob = (LivingEntity) entityType.create(level);
        if (mob == null) return false;

        // Adding 0.5 centres the mob on the chosen block column.
        mob.setPos(spawnX + 0.5, spawnY, spawnZ + 0.5);

        // 设置发光效果（让目标玩家始终能看到生物）
        mob.addEffect(new MobEffectInstance(
            MobEffects.GLOWING,
            Integer.MAX_VALUE,
            0,
            false,  // ambient
            false   // visible
        ));
        
        // 如果是Mob，设置目标
        if (mob instanceof Mob) {
            ((Mob) mob).setTarget(target);
        }
        
        level.addFreshEntity(mob);
        return true;
    }

    /**
     * Unlike the watcher handler's helper, nothing is subtracted, so ground mobs are placed in the
     * first free block.
     */
    private static int getSurfaceHeight(ServerLevel level, int x, int z) {
        // The heightmap gives the first free block above the surface, or the world floor for an
        // empty column.
        return level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE,
                new BlockPos(x, 0, z)).getY();
    }

    // 命令触发：启动一次指定类型的总攻（air/ground），并按常规进入冷却
    public static boolean startAssaultCommand(ServerLevel level, ServerPlayer target, String type) {
        // Commands bypass the assault value and the cooldown check, but still need a living
        // hivemind in this level.
        if (target == null) return false;
        LivingEntity hivemind = getFullHivemind(level);
        if (hivemind == null) return false;

        // Any type other than "ground" (case-insensitive), including null, launches the air
        // assault.
        if ("ground".equalsIgnoreCase(type)) {
            triggerGroundAssault(level, target);
        } else {
            triggerAirAssault(level, target);
        }

        // 触发一次总攻后按常规进入冷却
        WorldEvolutionData data = WorldEvolutionData.get(level);
        data.setAssaultValue(0.0);
        data.setAssaultTriggered(false);
        data.setAssaultCooldownEndTick(level.getServer().getTickCount() + getCooldownTicks());
        // Returns true once the wave has been launched, even if some spawns failed.
        return true;
    }

    // 提供给命令输出使用的简单状态获取（当前只提供轻量信息）
    public static boolean isAssaultActive(ServerLevel level) {
        // 轻量实现：始终返回 false
        return false;
    }

    public static int getAssaultMobCount(ServerLevel level) {
        // 轻量实现：始终返回0
        return 0;
    }

    public static String getAssaultType(ServerLevel level) {
        return "";
    }

}
