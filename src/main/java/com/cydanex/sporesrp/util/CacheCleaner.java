package com.cydanex.sporesrp.util;

import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.handler.FullHivemindHandler;
import com.cydanex.sporesrp.handler.FullHivemindSkillsHandler;
import com.cydanex.sporesrp.handler.GastgaberBuilderHandler;
import com.cydanex.sporesrp.handler.MoundLevelSystem;
import com.cydanex.sporesrp.handler.ProtoMarkedMoundHandler;
import com.cydanex.sporesrp.handler.ProtoSkillsHandler;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class CacheCleaner {

    /**
     * 12000 ticks at the normal 20 ticks per second is one pass every ten minutes.
     */
    private static final int CLEANUP_INTERVAL = 12000;
    private int tickCounter = 0;

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Each server tick fires two phases, so only END is counted to advance the counter once
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;

        tickCounter++;
        if (tickCounter < CLEANUP_INTERVAL) return;

        // The counter resets even when lag skips the pass, so a skipped pass waits another full
        // interval.
        tickCounter = 0;
        MinecraftServer server = event.getServer();

        long[] tickTimes = server.f_129748_;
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

        // Every map is filtered once per level, and a key is dropped as soon as one level's lookup
        // finds no entity or a failing m_6084_ check.
        for (ServerLevel level : server.m_129785_()) {
            totalRemoved += cleanMap(SporeEntityCache.PROTO_CACHE, level);
            totalRemoved += cleanMap(SporeEntityCache.MOUND_CACHE, level);
            totalRemoved += cleanMap(FullHivemindHandler.MINING_DATA_MAP, level);
            totalRemoved += cleanMap(ProtoMarkedMoundHandler.protoDataMap, level);
            totalRemoved += cleanMap(MoundLevelSystem.moundDataMap, level);
            totalRemoved += cleanMap(FullHivemindSkillsHandler.skillDataMap, level);
            totalRemoved += cleanMap(ProtoSkillsHandler.skillDataMap, level);

            totalRemoved += cleanBuilderCache(level);
        }

        SporeSRP.LOGGER.info("Cache cleanup finished. Removed {} stale entries.", totalRemoved);
    }

    private int cleanMap(Map<UUID, ?> map, ServerLevel level) {
        // A one-element array lets the lambda increment the count, since captured locals must be
        // effectively final.
        int[] removed = {0};
        map.entrySet().removeIf(entry -> {
            LivingEntity entity = (LivingEntity) level.m_8791_(entry.getKey());
            boolean stale = entity == null || !entity.m_6084_();
            if (stale) {
                removed[0]++;
            }
            return stale;
        });
        return removed[0];
    }

    private int cleanBuilderCache(ServerLevel level) {
        int removed = 0;
        String dimKey = level.m_46472_().m_135782_().toString();
        Set<UUID> builderSet = GastgaberBuilderHandler.builderCache.get(dimKey);

        if (builderSet == null) return 0;

        int sizeBefore = builderSet.size();
        builderSet.removeIf(uuid -> {
            LivingEntity entity = (LivingEntity) level.m_8791_(uuid);
            return entity == null || !entity.m_6084_();
        });

        removed = sizeBefore - builderSet.size();

        // The empty set is dropped so dimension keys with no builders do not stay in the map.
        if (builderSet.isEmpty()) {
            GastgaberBuilderHandler.builderCache.remove(dimKey);
        }
        return removed;
    }
}
