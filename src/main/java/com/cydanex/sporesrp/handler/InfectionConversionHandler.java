/*
 * Turns a non-player, non-spore mob into a random spore entity when a spore-namespace attacker
 * hits it at low health or kills it. The pre-damage and death handlers both call tryConvert; the
 * damage path passes the health fraction before the hit, the death path passes 0. A successful
 * conversion discards the victim, spawns the new mob at its position and adds evolution points,
 * which can move the world to a new phase.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.phase.PhaseEffects;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.List;
import java.util.Random;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * 感染转化处理器
 * 监听实体承伤事件，根据当前血量百分比与进化阶段决定是否转化。
 * 转化后：结束受击（setNewDamage(0)），原怪死亡，生成新实体，并增加进化点。
 * 条件：当前血量百分比 <= 阶段 * conversionHpThresholdFactor
 * 概率：阶段 * conversionBaseFactor，上限 conversionMaxChance
 */
public class InfectionConversionHandler {
    private static final Random RANDOM = new Random();

    @SubscribeEvent
    public void onLivingDamagePre(LivingDamageEvent.Pre event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!Config.COMMON_SPEC.isLoaded()) return;
        if (!Config.COMMON.enableConversion.get()) return;

        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel serverLevel)) return;
        if (victim instanceof Player) return;

        // Read before this hit's damage is applied, so a mob with 6 of 20 health gives 0.3.
        double currentHpPercent = victim.getHealth() / victim.getMaxHealth();
        boolean success = tryConvert(victim, attacker, serverLevel, currentHpPercent);
        if (success) {
            // 感染成功：取消受击，原怪死亡，生成新实体
            victim.discard();
            // The hit is zeroed so the discarded victim takes no damage from it.
            event.getContainer().setNewDamage(0);
        }
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!Config.COMMON_SPEC.isLoaded()) return;
        if (!Config.COMMON.enableConversion.get()) return;

        LivingEntity victim = event.getEntity();
        if (victim instanceof Player) return;

        Entity source = event.getSource().getEntity();
        if (!(source instanceof LivingEntity attacker)) return;
        if (!(victim.level() instanceof ServerLevel serverLevel)) return;

        // A fraction of 0 passes any threshold of zero or above, so on death only the chance roll
        // and the pool decide.
        boolean success = tryConvert(victim, attacker, serverLevel, 0);
        if (success) {
            victim.discard();
        }
    }

    /**
     * 核心转化逻辑（供两个事件共用）
     * @param currentHpPercent 当前血量百分比（0~1），若传入 0 则假设已死亡（死亡判定条件满足）
     */
    public static boolean tryConvert(LivingEntity victim, LivingEntity attacker, ServerLevel serverLevel, double currentHpPercent) {
        // 攻击者必须是孢子生物
        ResourceLocation attackerId = BuiltInRegistries.ENTITY_TYPE.getKey(attacker.getType());
        if (attackerId == null || !"spore".equals(attackerId.getNamespace())) return false;

        // 受害者不能是孢子生物
        ResourceLocation victimId = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        if (victimId != null && "spore".equals(victimId.getNamespace())) return false;

        long currentTick = serverLevel.getServer().getTickCount();

        WorldEvolutionData data = WorldEvolutionData.get(serverLevel);
        int phase = data.getEvolutionPhase();

        // 条件：当前血量百分比 <= 阶段 * conversionHpThresholdFactor
        double thresholdPercent = Config.COMMON.conversionHpThresholdFactor.get() * phase;
        // With a factor of 0.1 and phase 3 the threshold is 0.3, so a victim at 0.35 of its health
        // is skipped.
        if (currentHpPercent > thresholdPercent) return false;

        // 转化概率：阶段 * conversionBaseFactor，上限 conversionMaxChance
        double conversionChance = Config.COMMON.conversionBaseFactor.get() * phase;
        double maxChance = Config.COMMON.conversionMaxChance.get();
        if (conversionChance > maxChance) conversionChance = maxChance;
        // nextDouble lies in [0, 1), so a chance of 0 (phase 0) never converts and a chance of 1
        // or more always does; factor 0.05 at phase 4 gives 0.2 before the cap.
        if (RANDOM.nextDouble() >= conversionChance) return false;

        // 根据原怪最大血量选择池
        double maxHp = victim.getMaxHealth();
        double smallMax = Config.COMMON.conversionSmallMaxHp.get();
        double mediumMax = Config.COMMON.conversionMediumMaxHp.get();
        double largeMax = Config.COMMON.conversionLargeMaxHp.get();

        List<? extends String> pool;
        // The bands are below small, below medium, up to and including large, and above it; with
        // limits 20, 50 and 150 a 20-health mob draws from the medium pool.
        if (maxHp < smallMax) {
            pool = SporeEntityHelper.getSmallPool();
        } else if (maxHp < mediumMax) {
            pool = SporeEntityHelper.getMediumPool();
        } else if (maxHp <= largeMax) {
            pool = SporeEntityHelper.getLargePool();
        } else {
            pool = SporeEntityHelper.getBossPool();
        }
        if (pool.isEmpty()) return false;

        List<? extends String> organoids = SporeEntityHelper.getOrganoids();
        int maxAttempts = Config.COMMON.conversionMaxAttempts.get();
        EntityType<?> spawnType = null;
        // Draws random entries, skipping organoids and unparsable or unregistered ids, for up to
        // maxAttempts tries. If maxAttempts is 0 or lower, no conversion happens.
        for (int i = 0; i < maxAttempts; i++) {
            String typeName = pool.get(RANDOM.nextInt(pool.size()));
            if (organoids.contains(typeName)) continue;
            ResourceLocation spawnKey = ResourceLocation.tryParse(typeName);
            if (spawnKey == null) continue;
            spawnType = BuiltInRegistries.ENTITY_TYPE.getOptional(spawnKey).orElse(null);
            if (spawnType != null) break;
        }
        if (spawnType == null) {
            SporeSRP.LOGGER.warn("Conversion failed: no valid entity found in pool after {} attempts", maxAttempts);
            return false;
        }

        // The cast assumes every pool entry names a living entity type; a null from create ends
        // the conversion without points.
        LivingEntity newMob = (LivingEntity) spawnType.create(serverLevel);
        if (newMob == null) return false;
        // Only the position is copied from the victim.
        newMob.setPos(victim.getX(), victim.getY(), victim.getZ());
        serverLevel.addFreshEntity(newMob);

        // 获得点数
        List<? extends Double> multipliers = Config.COMMON.phasePointMultipliers.get();
        // Multipliers are indexed by phase and phases past the list's end use 1.0; 40 max health,
        // killPointMultiplier 0.5 and multiplier 1.5 round to 30 points.
        double phaseMultiplier = (phase < multipliers.size()) ? multipliers.get(phase) : 1.0;
        double basePoints = victim.getMaxHealth() * Config.COMMON.killPointMultiplier.get();
        int points = (int) Math.round(basePoints * phaseMultiplier);
        int oldPhase = data.getEvolutionPhase();
        data.addEvolutionPoints(points, currentTick);
        int newPhase = data.getEvolutionPhase();
        // Phase effects fire only when these points moved the phase.
        if (newPhase != oldPhase) {
            PhaseEffects.onPhaseChange(oldPhase, newPhase, serverLevel);
        }
        return true;
    }
}
