/*
 * Grants evolution points every INTERVAL_TICKS (1200) server ticks, counting only ticks on which
 * the config is loaded. For each level it adds a fixed amount per living proto and a level-scaled
 * amount per living mound. It then scales the total by the current phase multiplier, rounds it,
 * adds it to that level's evolution data and syncs clients.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.util.SporeEntityCache;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class EvolutionPeriodicHandler {

    /**
     * The counter belongs to the handler instance, not the class, and does not advance while the
     * config is not loaded.
     */
    private int tickCounter = 0;
    private static final int INTERVAL_TICKS = 1200;

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;

        tickCounter++;
        if (tickCounter < INTERVAL_TICKS) return;
        tickCounter = 0;

        for (ServerLevel level : event.getServer().getAllLevels()) {
            List<LivingEntity> protos = SporeEntityCache.getAliveProtos(level);
            List<LivingEntity> mounds = SporeEntityCache.getAliveMounds(level);

            long protoCount = protos.size();
            double moundPointsAccumulator = 0.0;

            List<? extends Double> multipliers = Config.COMMON.moundLevelPointMultipliers.get();
            double baseMoundPoints = Config.COMMON.moundPeriodicPoints.get();

            for (LivingEntity mound : mounds) {
                int levelNum = MoundLevelSystem.getLevel(mound.getUUID());
                // Mound levels are clamped to 1..4 and used as a 1-based index into
                // moundLevelPointMultipliers, with 1.0 when the list is shorter.
                if (levelNum < 1) levelNum = 1;
                if (levelNum > 4) levelNum = 4;

                double multiplier = (levelNum <= multipliers.size()) ? multipliers.get(levelNum - 1) : 1.0;
                double points = baseMoundPoints * multiplier;
                moundPointsAccumulator += points;
            }

            // Example: 2 protos at protoPeriodicPoints 5 plus one level-3 mound at base 4 with
            // multiplier 1.5 give 10 + 6 = 16, which a phase multiplier of 2 doubles to 32. A
            // level with no protos and no positive mound total is neither updated nor synced.
            if (protoCount > 0 || moundPointsAccumulator > 0) {
                long currentTick = event.getServer().getTickCount();
                WorldEvolutionData data = WorldEvolutionData.get(level);
                double totalPointsDouble = protoCount * Config.COMMON.protoPeriodicPoints.get() + moundPointsAccumulator;
                int phase = data.getEvolutionPhase();
                List<? extends Double> phaseMultipliers = Config.COMMON.phasePointMultipliers.get();
                double phaseMultiplier = (phase < phaseMultipliers.size()) ? phaseMultipliers.get(phase) : 1.0;
                totalPointsDouble *= phaseMultiplier;
                int totalPoints = (int) Math.round(totalPointsDouble);
                data.addEvolutionPoints(totalPoints, currentTick);
                data.syncToClients(level);
                SporeSRP.LOGGER.debug("Periodic evolution: +{} points (proto={}, moundPointsSum={}, phaseMult={})",
                        totalPoints, protoCount, moundPointsAccumulator, phaseMultiplier);
            }
        }
    }
}
