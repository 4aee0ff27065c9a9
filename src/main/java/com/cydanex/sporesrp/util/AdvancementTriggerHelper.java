/*
 * Grants sporesrp advancements in response to game events, prefixing each id with the namespace
 * and passing it to AdvancementHelper for one player or for every player in a level. Per-player
 * kill, death and survival counts and a per-player record of one-shot grants live in static
 * in-memory maps keyed by UUID, alongside one global flag for infection spread; clear resets all
 * of them. Count-based grants fire when a counter hits an exact value, and one-shot grants are
 * guarded by hasTriggered and recorded with markTriggered. Obtaining the mind core also unlocks
 * the world purification core recipe.
 */
package com.cydanex.sporesrp.util;

import com.cydanex.sporesrp.SporeSRP;

import java.util.Collections;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * 进度触发系统：提供所有进度触发的便捷方法
 * 在程序触发进度前先验证
 */
public class AdvancementTriggerHelper {
    
    // ======= 全局进度标记 =======
    private static boolean infectionSpreadTriggered = false;
    
    // ======= 玩家击杀计数 =======
    private static final ConcurrentHashMap<UUID, KillCounter> killCounters = new ConcurrentHashMap<>();
    /**
     * Deaths per player; merge makes the first death start at 1.
     */
    private static final ConcurrentHashMap<UUID, Integer> deathCounters = new ConcurrentHashMap<>();
    /**
     * Ticks survived since the last death or since the player was first tracked; onDeath sets it
     * back to zero.
     */
    private static final ConcurrentHashMap<UUID, Long> survivalTicks = new ConcurrentHashMap<>();
    /**
     * One-shot ids per player, stored as a single comma-joined string, for example
     * "survive_day,survive_week".
     */
    private static final ConcurrentHashMap<UUID, String> triggeredOnce = new ConcurrentHashMap<>();
    
    /**
     * Counts are per player and per category; total rises on every kill, and a category rises only
     * when poolType matches it.
     */
    private static class KillCounter {
        int total = 0;
        int small = 0;
        int medium = 0;
        int large = 0;
        int boss = 0;
        int proto = 0;
    }
    
    // ======= 初始化：重置状态 =======
    public static void clear() {
        // Every counter, marker and the global flag are reset, so later calls grant the
        // advancements again from scratch.
        killCounters.clear();
        deathCounters.clear();
        survivalTicks.clear();
        triggeredOnce.clear();
        infectionSpreadTriggered = false;
    }
    
    // ======= 方法实现 =======
    
    private static KillCounter getCounter(ServerPlayer player) {
        return killCounters.computeIfAbsent(player.getUUID(), k -> new KillCounter());
    }
    
    private static void grant(ServerPlayer player, String id) {
        AdvancementHelper.grant(player, ResourceLocation.parse("sporesrp:" + id));
    }
    
    private static void grantToAll(ServerLevel level, String id) {
        AdvancementHelper.grantToAll(level, ResourceLocation.parse("sporesrp:" + id));
    }
    
    /**
     * 检查进度是否已经触发过
     */
    public static boolean hasTriggered(ServerPlayer player, String id) {
        // Checks whether the player's comma-joined id string contains the given id as text.
        return triggeredOnce.containsKey(player.getUUID()) && 
               triggeredOnce.get(player.getUUID()).contains(id);
    }
    
    /**
     * 标记进度已触发
     */
    private static void markTriggered(ServerPlayer player, String id) {
        // merge stores the id for a new player and appends ",id" for one already present.
        triggeredOnce.merge(player.getUUID(), id, (old, val) -> old + "," + val);
    }
    
    // ======= 生命周期进度 =======
    
    /**
     * 玩家击杀怪物时调用
     */
    public static void onKill(ServerPlayer player, String poolType) {
        if (player == null) return;
        KillCounter counter = getCounter(player);
        counter.total++;
        
        // 根据击杀次数触发进度
        switch (counter.total) {
            case 1 -> grant(player, "first_kill");
            case 10 -> grant(player, "kill_10");
            case 50 -> grant(player, "kill_50");
            case 100 -> grant(player, "kill_100");
        }
        
        // 按不同池子触发进度
        if ("small".equals(poolType)) {
            counter.small++;
            if (counter.small == 1) grant(player, "kill_small");
            if (counter.small == 10) grant(player, "kill_small_10");
        } else if ("medium".equals(poolType)) {
            counter.medium++;
            if (counter.medium == 1) grant(player, "kill_medium");
            if (counter.medium == 10) grant(player, "kill_medium_10");
        } else if ("large".equals(poolType)) {
            counter.large++;
            if (counter.large == 1) grant(player, "kill_large");
            if (counter.large == 10) grant(player, "kill_large_10");
        } else if ("boss".equals(poolType)) {
            counter.boss++;
            if (counter.boss == 1) grant(player, "kill_boss");
            if (counter.boss == 5) grant(player, "kill_boss_5");
        } else if ("proto".equals(poolType)) {
            counter.proto++;
            if (counter.proto == 1) grant(player, "kill_proto");
            if (counter.proto == 3) grant(player, "kill_proto_3");
        }
    }
    
    /**
     * 玩家死亡时调用
     */
    public static void onDeath(ServerPlayer player) {
        if (player == null) return;
        int count = deathCounters.merge(player.getUUID(), 1, Integer::sum);
        
        // The switch uses the count after this death, so the tenth death grants die_10.
        switch (count) {
            case 1 -> grant(player, "die_first");
            case 10 -> grant(player, "die_10");
            case 50 -> grant(player, "die_50");
        }
        
        // 重置存活时间计时
        survivalTicks.put(player.getUUID(), 0L);
    }
    
    /**
     * 累计自上次调用以来经过的存活刻数，并检查存活进度
     */
    public static void tickSurvival(ServerPlayer player, int passedTicks) {
        // Dead or dying players accumulate no survival time.
        if (player == null || player.isDeadOrDying()) return;
        
        UUID uuid = player.getUUID();
        // Adds the ticks that passed since the last call.
        long ticks = survivalTicks.merge(uuid, (long) passedTicks, Long::sum);
        
        // 24000 game ticks = 1 in-game day = 20 real minutes
        // Minecraft days are 24000 ticks in game time
        if (ticks >= 24000L && !hasTriggered(player, "survive_day")) {
            // hasTriggered limits each survival grant to one per player, even though the count
            // keeps growing past the threshold and resets on death. Example: called every 20
            // ticks, a player reaches 24000 after 1200 calls.
            grant(player, "survive_day");
            markTriggered(player, "survive_day");
        }
        // 一周 = 7天 = 168000 游戏刻；一个月 = 30天 = 720000 游戏刻
        if (ticks >= 168000L && !hasTriggered(player, "survive_week")) {
            grant(player, "survive_week");
            markTriggered(player, "survive_week");
        }
        if (ticks >= 720000L && !hasTriggered(player, "survive_month")) {
            grant(player, "survive_month");
            markTriggered(player, "survive_month");
        }
    }
    
    /**
     * 阶段变化时调用
     */
    public static void onPhaseChange(ServerLevel level, int phase) {
        // Only phases 1, 3, 6 and 10 map to an advancement; any other phase grants nothing.
        String id = switch (phase) {
            case 1 -> "phase_1";
            case 3 -> "phase_3";
            case 6 -> "phase_6";
            case 10 -> "phase_10";
            default -> null;
        };
        if (id != null) {
            grantToAll(level, id);
        }
    }
    
    /**
     * 遇到原型时调用
     */
    public static void onEncounterProto(ServerPlayer player) {
        // Granted once per player; later encounters are ignored until clear runs.
        if (player == null || hasTriggered(player, "encounter_proto")) return;
        grant(player, "encounter_proto");
        markTriggered(player, "encounter_proto");
    }
    
    /**
     * 遇到建筑师时调用
     */
    public static void onEncounterBuilder(ServerPlayer player) {
        if (player == null || hasTriggered(player, "encounter_builder")) return;
        grant(player, "encounter_builder");
        markTriggered(player, "encounter_builder");
    }
    
    /**
     * 感染扩散时调用（全服仅一次）
     */
    public static void onInfectionSpread(ServerLevel level) {
        // The flag is global, so this grants once in total until clear resets it, whichever level
        // calls it.
        if (level == null || infectionSpreadTriggered) return;
        infectionSpreadTriggered = true;
        grantToAll(level, "infection_spread");
    }
    
    /**
     * 睡眠失败时调用
     */
    public static void onSleepFail(ServerPlayer player) {
        if (player == null || hasTriggered(player, "sleep_fail")) return;
        grant(player, "sleep_fail");
        markTriggered(player, "sleep_fail");
    }
    
    // ======= 战斗进度 =======
    
    /**
     * 战斗开始时调用
     */
    public static void onBattleStart(ServerLevel level) {
        // Unlike the encounter methods, the battle and hivemind methods keep no record and call
        // the grant on every invocation.
        grantToAll(level, "battle_start");
    }
    
    /**
     * 战斗胜利时调用
     */
    public static void onBattleVictory(ServerLevel level, boolean isHard) {
        // battle_complete is granted on every victory, and battle_hard is added when isHard is
        // true.
        grantToAll(level, "battle_complete");
        if (isHard) {
            grantToAll(level, "battle_hard");
        }
    }
    
    /**
     * 战斗失败时调用
     */
    public static void onBattleDefeat(ServerLevel level) {
        grantToAll(level, "battle_fail");
    }
    
    // ======= 集群意识 =======
    
    public static void onHivemindBorn(ServerLevel level) {
        grantToAll(level, "hivemind_born");
    }
    
    public static void onHivemindAssault(ServerLevel level) {
        grantToAll(level, "hivemind_assault");
    }
    
    public static void onHivemindKill(ServerPlayer player) {
        if (player == null) return;
        grant(player, "hivemind_kill");
    }
    
    // ======= 核心合成 =======
    
    /**
     * 获得心智核心时调用
     */
    public static void onMindCoreObtain(ServerPlayer player) {
        if (player == null) return;

        grant(player, "mind_core_obtain");

        // 显式解锁世界净化核心合成配方
        ResourceLocation coreRecipeId = ResourceLocation.parse("sporesrp:world_purification_core");
        // Recipe lookup and award run inside a try, so a failure is only logged and the
        // advancement granted above still stands.
        try {
            // 通过配方管理器检索配方
            RecipeManager recipeManager = player.serverLevel().getRecipeManager();
            // byKey returns an empty Optional when no recipe has this id, which is logged as a
            // warning below.
            Optional<RecipeHolder<?>> recipeOpt = recipeManager.byKey(coreRecipeId);

            // 如果找到配方，授予它
            recipeOpt.ifPresent(recipe -> {
                player.awardRecipes(Collections.singletonList(recipe));
                SporeSRP.LOGGER.info("Unlocked recipe for {} for player {}", coreRecipeId, player.getName().getString());
            });

            if (recipeOpt.isEmpty()) {
                SporeSRP.LOGGER.warn("Recipe {} not found, cannot unlock", coreRecipeId);
            }
        } catch (Exception e) {
            SporeSRP.LOGGER.warn("Failed to unlock recipe for {}: {}", coreRecipeId, e.getMessage());
        }
    }
    
    /**
     * 获得核心时调用
     */
    public static void onCoreObtain(ServerPlayer player) {
        if (player == null) return;
        grant(player, "core_obtain");
    }
}
