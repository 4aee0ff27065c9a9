/*
 * Turns deaths into changes to the world's evolution points. onSporeKill rewards a kill of a
 * non-spore victim by an entity in the spore namespace, scaled by the victim's max health and the
 * current phase, and calls PhaseEffects.onPhaseChange if the points move the phase. onSporeDeath
 * handles spore-namespace victims killed by a player. It fires the kill advancement with the
 * victim's pool name and subtracts a configured penalty chosen by entity type or infected level.
 * Both listen to the same death event, but their namespace checks on the victim are exclusive, so
 * any one death is handled by at most one of them.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.phase.PhaseEffects;
import com.cydanex.sporesrp.util.AdvancementTriggerHelper;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public class EvolutionEvents {

    @SubscribeEvent
    public void onSporeKill(LivingDeathEvent event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;

        Entity source = event.getSource().getEntity();
        if (!(source instanceof LivingEntity killer)) return;

        ResourceLocation killerId = BuiltInRegistries.ENTITY_TYPE.getKey(killer.getType());
        // Killers with no type id, or whose id is outside the spore namespace, earn nothing.
        if (killerId == null || !"spore".equals(killerId.getNamespace())) return;

        LivingEntity victim = event.getEntity();
        ResourceLocation victimId = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        // Spore-namespace victims are left to onSporeDeath. A victim with no id still earns
        // points.
        if (victimId != null && "spore".equals(victimId.getNamespace())) return;

        if (victim.level() instanceof ServerLevel serverLevel) {
            long currentTick = serverLevel.getServer().getTickCount();
            WorldEvolutionData data = WorldEvolutionData.get(serverLevel);
            int phase = data.getEvolutionPhase();

            // Example: a victim with 20 max health, killPointMultiplier 0.5 and a phase multiplier
            // of 1.5 gives round(20 * 0.5 * 1.5) = 15 points. A phase past the end of the
            // multiplier list uses 1.0.
            double basePoints = victim.getMaxHealth() * Config.COMMON.killPointMultiplier.get();
            //应用阶段乘数
            List<? extends Double> multipliers = Config.COMMON.phasePointMultipliers.get();
            double phaseMultiplier = (phase < multipliers.size()) ? multipliers.get(phase) : 1.0;
            int points = (int) Math.round(basePoints * phaseMultiplier);
            //记录本次增加前的阶段
            int oldPhase = data.getEvolutionPhase();
            data.addEvolutionPoints(points, currentTick);
            // Clients are synced after every kill, before any phase effects run.
            data.syncToClients(serverLevel);
            //在本次增加后判断是否突破下一个节点
            int newPhase = data.getEvolutionPhase();
            // The phase is compared after addEvolutionPoints, so a kill that moves the phase calls
            // onPhaseChange once with both the old and the new value.
            if (newPhase != oldPhase) {
                PhaseEffects.onPhaseChange(oldPhase, newPhase, serverLevel);
            }
        }
    }

    @SubscribeEvent
    public void onSporeDeath(LivingDeathEvent event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;

        LivingEntity victim = event.getEntity();
        ResourceLocation victimId = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        if (victimId == null || !"spore".equals(victimId.getNamespace())) return;

        if (victim.level() instanceof ServerLevel serverLevel) {
            // 仅玩家击杀时触发成就并扣除演化点数
            if (event.getSource().getEntity() instanceof ServerPlayer player) {
                // ===== 成就触发：玩家击杀孢子实体 =====
                String poolType = getPoolType(victim);
                AdvancementTriggerHelper.onKill(player, poolType);
                // =====================================

                long currentTick = serverLevel.getServer().getTickCount();
                WorldEvolutionData data = WorldEvolutionData.get(serverLevel);
                int phase = data.getEvolutionPhase();
                double penaltyDouble = 0.0;

                String entityKey = victimId.toString();
                if ("spore:proto".equals(entityKey)) {
                    double basePenalty = Config.COMMON.protoDeathPenalty.get();
                    double phaseMultiplier = 1.0;
                    // From phase 6 the proto penalty grows by 20% per phase. At phase 7 the
                    // multiplier is 1.4, so a base of 10 becomes 14, or 70 for a full-hivemind
                    // proto with the fivefold factor.
                    if (phase >= 6) {
                        phaseMultiplier = 1.0 + (phase - 5) * 0.2;
                    }

                    if (FullHivemindHandler.isFullHivemind(victim)) {
                        penaltyDouble = basePenalty * phaseMultiplier * 5.0;
                    } else {
                        penaltyDouble = basePenalty * phaseMultiplier;
                    }
                } else if ("spore:mound".equals(entityKey)) {
                    penaltyDouble = Config.COMMON.moundDeathPenalty.get();
                } else {
                    // Other spore entities are priced by infected level 0 to 3; any other level
                    // gives no penalty.
                    int level = SporeEntityHelper.getInfectedLevel(victim);
                    switch (level) {
                        case 0: penaltyDouble = Config.COMMON.smallDeathPenalty.get(); break;
                        case 1: penaltyDouble = Config.COMMON.mediumDeathPenalty.get(); break;
                        case 2: penaltyDouble = Config.COMMON.largeDeathPenalty.get(); break;
                        case 3: penaltyDouble = Config.COMMON.bossDeathPenalty.get(); break;
                        default: penaltyDouble = 0.0;
                    }
                }

                // Only an exact 0.0 is skipped. A value such as 0.4 still rounds to 0 and calls
                // addEvolutionPoints with 0.
                if (penaltyDouble != 0.0) {
                    int penalty = (int) Math.round(penaltyDouble);
                    data.addEvolutionPoints(-penalty, currentTick);
                    data.syncToClients(serverLevel);
                    SporeSRP.LOGGER.debug("Spore death penalty: -{} points for {}", penalty, entityKey);
                }
            }
        }
    }

    /**
     * 根据实体ID获取所属的感染池名称
     */
    private String getPoolType(LivingEntity entity) {
        // After proto, the pools are checked in the order small, medium, large, boss, and the
        // first that contains the full id string wins. An id found in none of them gives
        // "unknown".
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (id == null) return "unknown";
        String name = id.toString();
        if ("spore:proto".equals(name)) return "proto";
        if (SporeEntityHelper.getSmallPool().contains(name)) return "small";
        if (SporeEntityHelper.getMediumPool().contains(name)) return "medium";
        if (SporeEntityHelper.getLargePool().contains(name)) return "large";
        if (SporeEntityHelper.getBossPool().contains(name)) return "boss";
        return "unknown";
    }
}
