/*
 * Grows an infected biome around proto and mound entities by queuing fillbiome commands that run a
 * few per tick. Entity-join events record protos, mounds, large pools, bosses and builders in
 * SporeEntityCache, and protos and mounds get an initial radius painted when spreading is allowed.
 * Every 40 server ticks the overworld's cached protos and mounds are checked; a radius grows by
 * whole elapsed intervals, after which the area is repainted. Painting is cut into 16-block cubes
 * held in a shared queue, which each server tick drains up to maxCommandsPerTick entries of, so a
 * large radius is filled over many ticks.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.util.SporeEntityCache;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class InfectedBiomeHandler {
    // 时间配置（动态获取）
    private static long getProtoIntervalTicks() {
        // Converts minutes to ticks at 60 seconds × 20 ticks, so 5 minutes gives 6000 ticks.
        return Config.COMMON.protoIncreaseIntervalMinutes.get() * 60 * 20L;
    }
    private static int getProtoInitialRadius() {
        return Config.COMMON.protoInitialRadius.get();
    }
    private static int getProtoRadiusIncrement() {
        return Config.COMMON.protoRadiusIncrement.get();
    }
    private static long getMoundIntervalTicks() {
        return Config.COMMON.moundIncreaseIntervalMinutes.get() * 60 * 20L;
    }
    private static int getMoundInitialRadius() {
        return Config.COMMON.moundInitialRadius.get();
    }
    private static int getMoundRadiusIncrement() {
        return Config.COMMON.moundRadiusIncrement.get();
    }
    private static int getMoundMaxRadius() {
        return Config.COMMON.moundMaxRadius.get();
    }
    private static int getVerticalHeight() {
        return Config.COMMON.biomeVerticalHeight.get();
    }
    private static int getMaxCommandsPerTick() {
        return Config.COMMON.maxCommandsPerTick.get();
    }

    private static boolean isProto(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Compares the full registry id, so only the exact spore:proto type matches.
        return id != null && "spore:proto".equals(id.toString());
    }

    private static boolean isMound(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && "spore:mound".equals(id.toString());
    }

    /**
     * Spreading needs the config switch on and either evolution phase 6 or higher or at least one
     * loaded, living proto cached for this level's dimension.
     */
    private static boolean shouldSpread(ServerLevel level) {
        if (!Config.COMMON.enableInfectedBiome.get()) return false;
        WorldEvolutionData data = WorldEvolutionData.get(level);
        if (data.getEvolutionPhase() >= 6) return true;
        ResourceKey<Level> dim = level.dimension();
        for (Map.Entry<UUID, SporeEntityCache.ProtoInfo> entry : SporeEntityCache.PROTO_CACHE.entrySet()) {
            SporeEntityCache.ProtoInfo info = entry.getValue();
            if (!info.dimension.equals(dim)) continue;
            // A null here means the proto is not loaded in this level; the cache entry is left
            // alone, here as in tickProto.
            LivingEntity entity = (LivingEntity) level.getEntity(entry.getKey());
            if (entity != null && entity.isAlive()) return true;
        }
        return false;
    }

    /**
     * Shared by all levels; scheduleFillBiome fills it and processCommandQueue drains it on the
     * server tick, so queued work outlives the call that scheduled it.
     */
    private static final Queue<Runnable> commandQueue = new ConcurrentLinkedQueue<>();

    /**
     * Splits the inclusive box into cubes of at most 16 blocks per side, one command each; x from
     * -20 to 20 gives the spans -20..-5, -4..11 and 12..20.
     */
    private static void scheduleFillBiome(ServerLevel level, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        int step = 16;
        for (int x = minX; x <= maxX; x += step) {
            int x1 = x, x2 = Math.min(x + step - 1, maxX);
            for (int z = minZ; z <= maxZ; z += step) {
                int z1 = z, z2 = Math.min(z + step - 1, maxZ);
                for (int y = minY; y <= maxY; y += step) {
                    int y1 = y, y2 = Math.min(y + step - 1, maxY);
                    // Each task captures its own bounds and level and runs later, when the queue
                    // is drained, as a permission-4 source with output suppressed.
                    commandQueue.add(() -> {
                        String cmd = String.format("fillbiome %d %d %d %d %d %d sporesrp:infected_biome",
                                x1, y1, z1, x2, y2, z2);
                        CommandSourceStack source = level.getServer().createCommandSourceStack().withLevel(level)
                                .withPermission(4).withSuppressedOutput();
                        level.getServer().getCommands().performPrefixedCommand(source, cmd);
                    });
                }
            }
        }
    }

    /**
     * The area is a square of side 2 × radius + 1 around the entity and verticalHeight blocks tall
     * centred on its Y; with Y 64 and height 32 that is Y 48 to 80.
     */
    private static void replaceBiomeAround(ServerLevel level, BlockPos center, int radius) {
        int minX = center.getX() - radius;
        int maxX = center.getX() + radius;
        int minZ = center.getZ() - radius;
        int maxZ = center.getZ() + radius;
        int centerY = center.getY();
        int halfHeight = getVerticalHeight() / 2;
        int minY = Math.max(level.getMinBuildHeight(), centerY - halfHeight);
        // The build-height maximum is exclusive, hence the minus one; both ends are clamped to the
        // level's limits.
        int maxY = Math.min(level.getMaxBuildHeight() - 1, centerY + halfHeight);

        scheduleFillBiome(level, minX, minY, minZ, maxX, maxY, maxZ);
        SporeSRP.LOGGER.info("Scheduled biome replacement for radius {} around {}", radius, center);
    }

    /**
     * Grows each loaded, living proto's radius in this level's dimension with no upper bound,
     * dropping dead entries from the cache as it goes.
     */
    private static void tickProto(ServerLevel level) {
        if (!shouldSpread(level)) return;
        long currentTick = level.getServer().getTickCount();
        long interval = getProtoIntervalTicks();
        int increment = getProtoRadiusIncrement();
        ResourceKey<Level> dim = level.dimension();
        Iterator<Map.Entry<UUID, SporeEntityCache.ProtoInfo>> it = SporeEntityCache.PROTO_CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, SporeEntityCache.ProtoInfo> entry = it.next();
            UUID uuid = entry.getKey();
            SporeEntityCache.ProtoInfo info = entry.getValue();
            if (!info.dimension.equals(dim)) continue;
            LivingEntity entity = (LivingEntity) level.getEntity(uuid);
            // An unloaded proto keeps its entry and grown radius; a dead one is dropped.
            if (entity == null) continue;
            if (!entity.isAlive()) {
                it.remove();
                continue;
            }
            BlockPos center = entity.blockPosition();
            if (currentTick - info.lastIncreaseTick >= interval) {
                // Counts whole intervals elapsed: with an interval of 6000 and 13000 ticks since
                // the last increase, steps is 2 and the radius grows by twice the increment.
                int steps = (int) ((currentTick - info.lastIncreaseTick) / interval);
                info.currentRadius += steps * increment;
                // The clock resets to now, so any remainder below one interval (1000 ticks in that
                // example) is dropped.
                info.lastIncreaseTick = currentTick;
                // Repaints the whole square at the new radius around the proto's current position,
                // including the part already converted.
                replaceBiomeAround(level, center, info.currentRadius);
                SporeSRP.LOGGER.debug("Proto radius increased to {} at {}", info.currentRadius, center);
            }
        }
    }

    /**
     * Like tickProto, but mound radii are capped at moundMaxRadius and restart when the mound
     * moves.
     */
    private static void tickMounds(ServerLevel level) {
        if (!shouldSpread(level)) return;
        long currentTick = level.getServer().getTickCount();
        long interval = getMoundIntervalTicks();
        int increment = getMoundRadiusIncrement();
        int maxRadius = getMoundMaxRadius();
        ResourceKey<Level> dim = level.dimension();
        Iterator<Map.Entry<UUID, SporeEntityCache.MoundInfo>> it = SporeEntityCache.MOUND_CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, SporeEntityCache.MoundInfo> entry = it.next();
            UUID uuid = entry.getKey();
            SporeEntityCache.MoundInfo info = entry.getValue();
            if (!info.dimension.equals(dim)) continue;
            LivingEntity entity = (LivingEntity) level.getEntity(uuid);
            // An unloaded mound keeps its entry and grown radius; a dead one is dropped.
            if (entity == null) continue;
            if (!entity.isAlive()) {
                it.remove();
                continue;
            }
            BlockPos center = entity.blockPosition();
            // A mound found away from its recorded centre restarts at the initial radius and timer
            // around the new position.
            if (!info.center.equals(center)) {
                info.center = center;
                info.currentRadius = getMoundInitialRadius();
                info.lastIncreaseTick = currentTick;
                replaceBiomeAround(level, center, info.currentRadius);
                continue;
            }
            // Growth stops once the radius has reached the maximum.
            if (currentTick - info.lastIncreaseTick >= interval && info.currentRadius < maxRadius) {
                int steps = (int) ((currentTick - info.lastIncreaseTick) / interval);
                // Clamps to the maximum: radius 14, increment 4, max 16 and one step give 16.
                int newRadius = Math.min(info.currentRadius + steps * increment, maxRadius);
                // With a zero increment the radius stays the same, so nothing is repainted and the
                // timer keeps running.
                if (newRadius != info.currentRadius) {
                    info.currentRadius = newRadius;
                    info.lastIncreaseTick = currentTick;
                    replaceBiomeAround(level, center, newRadius);
                    SporeSRP.LOGGER.debug("Mound radius increased to {} at {}", newRadius, center);
                }
            }
        }
    }

    /**
     * Caps the work per tick at maxCommandsPerTick commands; anything left waits for later ticks.
     */
    private static void processCommandQueue() {
        int max = getMaxCommandsPerTick();
        int executed = 0;
        while (!commandQueue.isEmpty() && executed < max) {
            try {
                // A command that throws has already been removed from the queue, is logged, and
                // does not count toward the per-tick cap.
                commandQueue.poll().run();
                executed++;
            } catch (Exception e) {
                SporeSRP.LOGGER.warn("Failed to execute fillbiome command", e);
            }
        }
    }

    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!Config.COMMON_SPEC.isLoaded()) return;

        if (event.getLevel() instanceof ServerLevel level) {
            if (!(event.getEntity() instanceof LivingEntity entity)) return;
            long currentTick = level.getServer().getTickCount();

            if (isProto(entity)) {
                // The proto is cached even when spreading is off, so tickProto can grow it once
                // spreading starts.
                SporeEntityCache.addProto(entity.getUUID(), level.dimension(), currentTick);
                if (shouldSpread(level)) {
                    replaceBiomeAround(level, entity.blockPosition(), Config.COMMON.protoInitialRadius.get());
                }
                SporeSRP.LOGGER.debug("Proto added to cache");
            } else if (isMound(entity)) {
                SporeEntityCache.addMound(entity.getUUID(), entity.blockPosition(), level.dimension(), currentTick);
                if (shouldSpread(level)) {
                    replaceBiomeAround(level, entity.blockPosition(), Config.COMMON.moundInitialRadius.get());
                }
                SporeSRP.LOGGER.debug("Mound added to cache");
            } else if (SporeEntityHelper.isLargePool(entity)) {
                SporeEntityCache.addLargePool(entity.getUUID(), level.dimension());
            } else if (SporeEntityHelper.isBoss(entity)) {
                SporeEntityCache.addBoss(entity.getUUID(), level.dimension());
            } else if (GastgaberBuilderHandler.isBuilder(entity)) {
                SporeEntityCache.addBuilder(entity.getUUID(), level.dimension());
            }
        }
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;
        LivingEntity entity = event.getEntity();
        if (isProto(entity)) {
            SporeEntityCache.removeProto(entity.getUUID());
        } else if (isMound(entity)) {
            SporeEntityCache.removeMound(entity.getUUID());
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;
        processCommandQueue();
        if (event.getServer().getTickCount() % 40 == 0) {
            ServerLevel overworld = event.getServer().overworld();
            tickProto(overworld);
            tickMounds(overworld);
        }
    }

    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;
        if (event.getLevel() instanceof ServerLevel level) {
            SporeEntityCache.initCache(level);
        }
    }
}
