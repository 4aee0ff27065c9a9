/*
 * Keeps registries of spore entities of five kinds, keyed by UUID and tagged with the dimension
 * each was recorded in, and publishes per-dimension snapshots of the ones still alive. Entries
 * come from the add methods or from initCache, which scans the loaded entities of a level. Every
 * 40 server ticks, and only while players are online, onServerTick prunes each registry for every
 * level and replaces that level's snapshot lists, which the getters read. Protos and mounds also
 * carry a radius and a last-increase tick held in public mutable fields. clearCache empties both
 * the registries and the snapshots.
 */
package com.cydanex.sporesrp.util;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.handler.GastgaberBuilderHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Tabla de búsqueda de entidades de esporas con caché pre-filtrado y listas
 * inmutables.
 */
public class SporeEntityCache {

    /**
     * Public registries that hold every recorded entity across all dimensions; onServerTick is the
     * only place shown here that prunes them.
     */
    public static final Map<UUID, ProtoInfo> PROTO_CACHE = new ConcurrentHashMap<>();
    public static final Map<UUID, MoundInfo> MOUND_CACHE = new ConcurrentHashMap<>();
    public static final Map<UUID, LargePoolInfo> LARGE_POOL_CACHE = new ConcurrentHashMap<>();
    public static final Map<UUID, BossInfo> BOSS_CACHE = new ConcurrentHashMap<>();
    public static final Map<UUID, BuilderInfo> BUILDER_CACHE = new ConcurrentHashMap<>();

    /**
     * Snapshots keyed by dimension, each fully built and wrapped before being stored, so a reader
     * never sees a half-filled list; they are replaced whole on each refresh.
     */
    private static final Map<ResourceKey<Level>, List<LivingEntity>> ALIVE_PROTOS = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, List<LivingEntity>> ALIVE_MOUNDS = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, List<LivingEntity>> ALIVE_LARGE_POOLS = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, List<LivingEntity>> ALIVE_BOSSES = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, List<LivingEntity>> ALIVE_BUILDERS = new ConcurrentHashMap<>();

    /**
     * Measured in server ticks, so at the normal 20 ticks per second the snapshots refresh about
     * every 2 seconds.
     */
    private static final int UPDATE_INTERVAL = 40;
    /**
     * Touched only by onServerTick.
     */
    private static int tickCounter = 0;

    /**
     * Only dimension is final; currentRadius and lastIncreaseTick are public and can be changed by
     * callers.
     */
    public static class ProtoInfo {
        public final ResourceKey<Level> dimension;
        public int currentRadius;
        public long lastIncreaseTick;

        public ProtoInfo(ResourceKey<Level> dim, long currentTick) {
            this.dimension = dim;
            // The config value is read once, when the entry is built, so a later config change
            // does not alter the radius of existing entries.
            this.currentRadius = Config.COMMON.protoInitialRadius.get();
            this.lastIncreaseTick = currentTick;
        }
    }

    /**
     * center is taken when the entry is created; addMound does not refresh it for an entry that
     * already exists.
     */
    public static class MoundInfo {
        public final ResourceKey<Level> dimension;
        public BlockPos center;
        public int currentRadius;
        public long lastIncreaseTick;

        public MoundInfo(BlockPos center, ResourceKey<Level> dim, long currentTick) {
            this.center = center;
            this.dimension = dim;
            this.currentRadius = Config.COMMON.moundInitialRadius.get();
            this.lastIncreaseTick = currentTick;
        }
    }

    /**
     * Records only the dimension, so the type works purely as a membership marker for the
     * per-dimension filter.
     */
    public static class LargePoolInfo {
        public final ResourceKey<Level> dimension;

        public LargePoolInfo(ResourceKey<Level> dim) {
            this.dimension = dim;
        }
    }

    public static class BossInfo {
        public final ResourceKey<Level> dimension;

        public BossInfo(ResourceKey<Level> dim) {
            this.dimension = dim;
        }
    }

    public static class BuilderInfo {
        public final ResourceKey<Level> dimension;

        public BuilderInfo(ResourceKey<Level> dim) {
            this.dimension = dim;
        }
    }

    // =====================================================================
    // eventos
    // =====================================================================

    /**
     * Cada 40 ticks elimina de la caché principal las entidades muertas o
     * ausentes (protoesporas y montículos ausentes se conservan) y guarda las
     * vivas en listas por dimensión para búsqueda rápida.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Counts calls and resumes the work only on the 40th: calls 1 through 39 return early, the
        // 40th resets the counter to 0 and continues.
        tickCounter++;
        if (tickCounter < UPDATE_INTERVAL)
            return;
        tickCounter = 0;

        // The counter is reset before this check, so with no players whole intervals are skipped
        // and the snapshots keep their last contents.
        if (event.getServer().getPlayerList().getPlayerCount() == 0)
            return;

        // Each registry entry is visited in the pass of every level but acted on only in the pass
        // whose dimension matches its own.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            ResourceKey<Level> dim = level.dimension();

            // 1. Filtrar Protoesporas
            List<LivingEntity> protos = new ArrayList<>();
            // Prunes and collects in one pass: entries from other dimensions are kept untouched,
            // entries whose entity is not alive are removed, and the rest go into the snapshot.
            PROTO_CACHE.entrySet().removeIf(entry -> {
                if (!entry.getValue().dimension.equals(dim))
                    return false;
                // getEntity returns null for unloaded entities; a proto or mound in an unloaded
                // chunk keeps its entry and grown radius until it returns.
                LivingEntity entity = (LivingEntity) level.getEntity(entry.getKey());
                if (entity == null)
                    return false;
                // A loaded but dead entity is dropped from the registry for good.
                if (!entity.isAlive()) {
                    return true;
                }
                protos.add(entity);
                return false;
            });
            // Stored even when empty, so a dimension with no live protos reads as an empty list
            // rather than falling back to the getter default.
            ALIVE_PROTOS.put(dim, Collections.unmodifiableList(protos));

            // 2. Filtrar Montículos
            List<LivingEntity> mounds = new ArrayList<>();
            // Same rules as protos: entries whose entity is not loaded are kept, and dead ones are
            // removed.
            MOUND_CACHE.entrySet().removeIf(entry -> {
                if (!entry.getValue().dimension.equals(dim))
                    return false;
                LivingEntity entity = (LivingEntity) level.getEntity(entry.getKey());
                if (entity == null)
                    return false;
                if (!entity.isAlive()) {
                    return true;
                }
                mounds.add(entity);
                return false;
            });
            ALIVE_MOUNDS.put(dim, Collections.unmodifiableList(mounds));

            // 3. Filtrar Piscinas Grandes
            List<LivingEntity> largePools = new ArrayList<>();
            LARGE_POOL_CACHE.entrySet().removeIf(entry -> {
                if (!entry.getValue().dimension.equals(dim))
                    return false;
                LivingEntity entity = (LivingEntity) level.getEntity(entry.getKey());
                // Unlike protos and mounds, an unloaded large pool loses its entry and reappears
                // only through addLargePool or initCache.
                if (entity == null || !entity.isAlive()) {
                    return true;
                }
                largePools.add(entity);
                return false;
            });
            ALIVE_LARGE_POOLS.put(dim, Collections.unmodifiableList(largePools));

            // 4. Filtrar Jefes
            List<LivingEntity> bosses = new ArrayList<>();
            BOSS_CACHE.entrySet().removeIf(entry -> {
                if (!entry.getValue().dimension.equals(dim))
                    return false;
                LivingEntity entity = (LivingEntity) level.getEntity(entry.getKey());
                if (entity == null || !entity.isAlive()) {
                    return true;
                }
                bosses.add(entity);
                return false;
            });
            ALIVE_BOSSES.put(dim, Collections.unmodifiableList(bosses));

            // 5. Filtrar Constructores
            List<LivingEntity> builders = new ArrayList<>();
            BUILDER_CACHE.entrySet().removeIf(entry -> {
                if (!entry.getValue().dimension.equals(dim))
                    return false;
                LivingEntity entity = (LivingEntity) level.getEntity(entry.getKey());
                // An entity that no longer passes GastgaberBuilderHandler.isBuilder is dropped at
                // the next refresh even while alive.
                if (entity == null || !entity.isAlive() || !GastgaberBuilderHandler.isBuilder(entity)) {
                    return true;
                }
                builders.add(entity);
                return false;
            });
            ALIVE_BUILDERS.put(dim, Collections.unmodifiableList(builders));
        }
    }

    /**
     * Returns the last snapshot, or an empty list before the first refresh of this dimension or
     * after clearCache; it may hold entities that died since then.
     */
    public static List<LivingEntity> getAliveProtos(ServerLevel level) {
        return ALIVE_PROTOS.getOrDefault(level.dimension(), Collections.emptyList());
    }

    public static List<LivingEntity> getAliveMounds(ServerLevel level) {
        return ALIVE_MOUNDS.getOrDefault(level.dimension(), Collections.emptyList());
    }

    public static List<LivingEntity> getAliveLargePools(ServerLevel level) {
        return ALIVE_LARGE_POOLS.getOrDefault(level.dimension(), Collections.emptyList());
    }

    public static List<LivingEntity> getAliveBosses(ServerLevel level) {
        return ALIVE_BOSSES.getOrDefault(level.dimension(), Collections.emptyList());
    }

    public static List<LivingEntity> getAliveBuilders(ServerLevel level) {
        return ALIVE_BUILDERS.getOrDefault(level.dimension(), Collections.emptyList());
    }

    /**
     * Counts the snapshot, not the registry: protos that are unloaded or in other dimensions are
     * left out, unlike in getProtoCacheSize.
     */
    public static int getAliveProtoCount(ServerLevel level) {
        return getAliveProtos(level).size();
    }

    public static int getAliveMoundCount(ServerLevel level) {
        return getAliveMounds(level).size();
    }

    public static int getAliveLargePoolCount(ServerLevel level) {
        return getAliveLargePools(level).size();
    }

    public static int getAliveBossCount(ServerLevel level) {
        return getAliveBosses(level).size();
    }

    public static int getAliveBuilderCount(ServerLevel level) {
        return getAliveBuilders(level).size();
    }

    public static boolean hasAliveProto(ServerLevel level) {
        return !getAliveProtos(level).isEmpty();
    }

    // =====================================================================
    // agregar / eliminar por UUID
    // =====================================================================

    public static void addProto(UUID uuid, ResourceKey<Level> dim, long currentTick) {
        // An entry of the same dimension is kept, so a proto loaded again keeps its grown radius;
        // a last-increase tick from an earlier session (ahead of now) starts over.
        ProtoInfo info = PROTO_CACHE.get(uuid);
        // A re-add from another dimension replaces the entry and resets the radius to the
        // configured initial value. For a same-dimension entry with lastIncreaseTick 5000, a
        // currentTick of 1200 sets it to 1200, while a currentTick of 6000 leaves it at 5000.
        if (info == null || !info.dimension.equals(dim)) PROTO_CACHE.put(uuid, new ProtoInfo(dim, currentTick));
        else info.lastIncreaseTick = Math.min(info.lastIncreaseTick, currentTick);
    }

    public static void addMound(UUID uuid, BlockPos center, ResourceKey<Level> dim, long currentTick) {
        MoundInfo info = MOUND_CACHE.get(uuid);
        // For an existing entry in the same dimension, the center passed in is ignored and the
        // first recorded center stays.
        if (info == null || !info.dimension.equals(dim)) MOUND_CACHE.put(uuid, new MoundInfo(center, dim, currentTick));
        else info.lastIncreaseTick = Math.min(info.lastIncreaseTick, currentTick);
    }

    public static void addLargePool(UUID uuid, ResourceKey<Level> dim) {
        // Overwrites any existing entry, and these entries carry no state that could be lost.
        LARGE_POOL_CACHE.put(uuid, new LargePoolInfo(dim));
    }

    public static void addBoss(UUID uuid, ResourceKey<Level> dim) {
        BOSS_CACHE.put(uuid, new BossInfo(dim));
    }

    public static void addBuilder(UUID uuid, ResourceKey<Level> dim) {
        BUILDER_CACHE.put(uuid, new BuilderInfo(dim));
    }

    public static void removeProto(UUID uuid) {
        PROTO_CACHE.remove(uuid);
    }

    public static void removeMound(UUID uuid) {
        MOUND_CACHE.remove(uuid);
    }

    public static void removeLargePool(UUID uuid) {
        LARGE_POOL_CACHE.remove(uuid);
    }

    public static void removeBoss(UUID uuid) {
        BOSS_CACHE.remove(uuid);
    }

    public static void removeBuilder(UUID uuid) {
        BUILDER_CACHE.remove(uuid);
    }

    /**
     * Removes the UUID from all five registries, since initCache can place one entity in several
     * of them, for example a proto that is also in the boss pool.
     */
    public static void removeEntity(UUID uuid) {
        PROTO_CACHE.remove(uuid);
        MOUND_CACHE.remove(uuid);
        LARGE_POOL_CACHE.remove(uuid);
        BOSS_CACHE.remove(uuid);
        BUILDER_CACHE.remove(uuid);
    }

    /**
     * Only entries for UUIDs not already present are created, so existing radii and ticks are left
     * untouched. The logged counts cover new entries only, and the snapshots stay unchanged until
     * the next refresh.
     */
    public static void initCache(ServerLevel level) {
        ResourceKey<Level> dim = level.dimension();
        long currentTick = level.getServer().getTickCount();
        // The box spans the world border horizontally and the full build height;
        // getEntitiesOfClass returns only entities in loaded chunks.
        var full = new AABB(
                level.getWorldBorder().getMinX(), level.getMinBuildHeight(), level.getWorldBorder().getMinZ(),
                level.getWorldBorder().getMaxX(), level.getMaxBuildHeight(), level.getWorldBorder().getMaxZ());
        List<LivingEntity> allEntities = level.getEntitiesOfClass(LivingEntity.class, full, e -> true);

        int protoAdded = 0, moundAdded = 0;
        int largePoolAdded = 0, bossAdded = 0, builderAdded = 0;
        for (LivingEntity entity : allEntities) {
            UUID uuid = entity.getUUID();
            // Proto and mound are exclusive of each other, but the three checks that follow are
            // independent, so one entity can enter several registries.
            if (isProto(entity)) {
                if (!PROTO_CACHE.containsKey(uuid)) {
                    PROTO_CACHE.put(uuid, new ProtoInfo(dim, currentTick));
                    protoAdded++;
                }
            } else if (isMound(entity)) {
                if (!MOUND_CACHE.containsKey(uuid)) {
                    MOUND_CACHE.put(uuid, new MoundInfo(entity.blockPosition(), dim, currentTick));
                    moundAdded++;
                }
            }
            if (SporeEntityHelper.isLargePool(entity) && !isProto(entity)) {
                if (!LARGE_POOL_CACHE.containsKey(uuid)) {
                    LARGE_POOL_CACHE.put(uuid, new LargePoolInfo(dim));
                    largePoolAdded++;
                }
            }
            if (SporeEntityHelper.isBoss(entity)) {
                if (!BOSS_CACHE.containsKey(uuid)) {
                    BOSS_CACHE.put(uuid, new BossInfo(dim));
                    bossAdded++;
                }
            }
            if (GastgaberBuilderHandler.isBuilder(entity)) {
                if (!BUILDER_CACHE.containsKey(uuid)) {
                    BUILDER_CACHE.put(uuid, new BuilderInfo(dim));
                    builderAdded++;
                }
            }
        }
        SporeSRP.LOGGER.info("Cache init scan in {}: added {} Proto, {} Mound, {} LargePool, {} Boss, {} Builder",
                dim.location(), protoAdded, moundAdded, largePoolAdded, bossAdded, builderAdded);
    }

    /**
     * Matches the exact registry id, so other entity types in the spore namespace do not qualify.
     */
    private static boolean isProto(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && "spore:proto".equals(id.toString());
    }

    private static boolean isMound(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && "spore:mound".equals(id.toString());
    }

    /**
     * After this the getters return empty lists until the next refresh rebuilds the snapshots from
     * registries that are now empty.
     */
    public static void clearCache() {
        PROTO_CACHE.clear();
        MOUND_CACHE.clear();
        LARGE_POOL_CACHE.clear();
        BOSS_CACHE.clear();
        BUILDER_CACHE.clear();
        ALIVE_PROTOS.clear();
        ALIVE_MOUNDS.clear();
        ALIVE_LARGE_POOLS.clear();
        ALIVE_BOSSES.clear();
        ALIVE_BUILDERS.clear();
    }

    /**
     * Counts entries of all dimensions, including unloaded protos that the snapshots leave out.
     */
    public static int getProtoCacheSize() {
        return PROTO_CACHE.size();
    }

    public static int getMoundCacheSize() {
        return MOUND_CACHE.size();
    }

    public static int getLargePoolCacheSize() {
        return LARGE_POOL_CACHE.size();
    }

    public static int getBossCacheSize() {
        return BOSS_CACHE.size();
    }

    public static int getBuilderCacheSize() {
        return BUILDER_CACHE.size();
    }
}
