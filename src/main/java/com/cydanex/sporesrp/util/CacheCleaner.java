package com.cydanex.sporesrp.util;

import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.handler.FullHivemindHandler;
import com.cydanex.sporesrp.handler.FullHivemindSkillsHandler;
import com.cydanex.sporesrp.handler.MoundLevelSystem;
import com.cydanex.sporesrp.handler.ProtoMarkedMoundHandler;
import com.cydanex.sporesrp.handler.ProtoSkillsHandler;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class CacheCleaner {

    /**
     * 12000 ticks at the normal 20 ticks per second is one pass every ten minutes.
     */
    private static final int CLEANUP_INTERVAL = 12000;
    private int tickCounter = 0;

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        tickCounter++;
        if (tickCounter < CLEANUP_INTERVAL) return;

        // The counter resets even when lag skips the pass, so a skipped pass waits another full
        // interval.
        tickCounter = 0;
        MinecraftServer server = event.getServer();

        long[] tickTimes = server.getTickTimesNanos();
        if (tickTimes.length > 0) {
            // Tick times are stored in nanoseconds; convert the average to milliseconds
            double avgTickTime = Arrays.stream(tickTimes).average().orElse(50.0) / 1000000.0;
            // Average above 80 ms means fewer than the normal 20 ticks per second; cleanup then
            // waits to avoid adding load.
            if (avgTickTime > 80.0) {
                SporeSRP.LOGGER.debug("Server lag detected ({}ms), skipping cache cleanup.", avgTickTime);
                return;
            }
        }

        SporeSRP.LOGGER.info("Starting global cache cleanup to prevent OOM...");
        int totalRemoved = 0;

        // A key is dropped only when no level holds a live entity for it, so entries of other
        // dimensions stay.
        totalRemoved += cleanMap(SporeEntityCache.PROTO_CACHE, server);
        totalRemoved += cleanMap(SporeEntityCache.MOUND_CACHE, server);
        totalRemoved += cleanMap(FullHivemindHandler.MINING_DATA_MAP, server);
        totalRemoved += cleanMap(ProtoMarkedMoundHandler.protoDataMap, server);
        totalRemoved += cleanMap(MoundLevelSystem.moundDataMap, server);
        totalRemoved += cleanMap(FullHivemindSkillsHandler.skillDataMap, server);
        totalRemoved += cleanMap(ProtoSkillsHandler.skillDataMap, server);
        totalRemoved += cleanMap(SporeEntityCache.BUILDER_CACHE, server);

        SporeSRP.LOGGER.info("Cache cleanup finished. Removed {} stale entries.", totalRemoved);
    }

    private int cleanMap(Map<UUID, ?> map, MinecraftServer server) {
        // A one-element array lets the lambda increment the count, since captured locals must be
        // effectively final.
        int[] removed = {0};
        map.entrySet().removeIf(entry -> {
            for (ServerLevel level : server.getAllLevels()) {
                LivingEntity entity = (LivingEntity) level.getEntity(entry.getKey());
                if (entity != null && entity.isAlive()) return false;
            }
            removed[0]++;
            return true;
        });
        return removed[0];
    }
}
