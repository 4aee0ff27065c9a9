/*
 * Gives entities of type "spore:proto" five timed abilities that run on the server tick. Join
 * events give each proto a cooldown record keyed by UUID and add delusioners and reconstructors to
 * per-dimension UUID sets; death events remove them. On every even server tick, each level checks
 * each recorded proto that is alive in it. Skills 2 and 5 run every time, and skills 1, 3 and 4
 * run only while the proto has a mob target. Each skill checks its cooldown against the server
 * tick count and the nearby large pools, bosses or tracked entities before it moves mounds or
 * spawns entities. A periodic cleanup drops records whose entities are gone.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.util.SporeEntityCache;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class ProtoSkillsHandler {
    /**
     * Each cooldown field holds the server tick at which that skill last fired, not the ticks
     * left. The constructor sets every field to the join tick, so each skill first becomes usable
     * one full cooldown after the proto joins. lastCheckTime throttles only skill 2's scan.
     */
    private static class ProtoSkillData {
        final UUID protoUuid;
        long skill1Cooldown;
        long skill2Cooldown;
        long skill3Cooldown;
        long skill4Cooldown;
        long skill5Cooldown;
        long lastCheckTime;

        ProtoSkillData(UUID protoUuid, long currentTick) {
            this.protoUuid = protoUuid;
            this.skill1Cooldown = currentTick;
            this.skill2Cooldown = currentTick;
            this.skill3Cooldown = currentTick;
            this.skill4Cooldown = currentTick;
            this.skill5Cooldown = currentTick;
            this.lastCheckTime = currentTick;
        }
    }

    /**
     * Static, so all handler instances share it, and it is keyed by proto UUID across every
     * dimension. The per-dimension sets below hold only delusioner and reconstructor UUIDs.
     */
    public static final Map<UUID, ProtoSkillData> skillDataMap = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Set<UUID>> DELUSIONER_CACHE = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Set<UUID>> RECONSTRUCTOR_CACHE = new ConcurrentHashMap<>();
    /**
     * This is measured in server ticks. Because 6000 is even, the even-tick gate in onServerTick
     * never hides a multiple of it, so cleanup runs every 6000 ticks.
     */
    private static final long CLEANUP_INTERVAL = 6000L;

    /**
     * computeIfAbsent creates an empty set on first lookup, so even a read-only range check adds a
     * dimension key. The death handler and cleanup remove keys whose sets are empty.
     */
    private static Set<UUID> getDelusionerSet(ServerLevel level) {
        return DELUSIONER_CACHE.computeIfAbsent(level.dimension(), k -> ConcurrentHashMap.newKeySet());
    }
    
    private static Set<UUID> getReconstructorSet(ServerLevel level) {
        return RECONSTRUCTOR_CACHE.computeIfAbsent(level.dimension(), k -> ConcurrentHashMap.newKeySet());
    }
    
    /**
     * Config values are read on every call rather than cached here, so a changed setting applies
     * at the next check.
     */
    private static boolean isEnabled() {
        return Config.COMMON.protoSkillsEnabled.get();
    }

    private static int getSkill1CooldownTicks() {
        return Config.COMMON.protoSkill1CooldownTicks.get();
    }

    private static int getSkill1MoveMinDist() {
        return Config.COMMON.protoSkill1MoveMinDist.get();
    }

    private static int getSkill1MoveMaxDist() {
        return Config.COMMON.protoSkill1MoveMaxDist.get();
    }

    private static int getSkill2CheckIntervalTicks() {
        return Config.COMMON.protoSkill2CheckIntervalTicks.get();
    }

    private static int getSkill2CooldownTicks() {
        return Config.COMMON.protoSkill2CooldownTicks.get();
    }

    private static int getSkill2SpawnRange() {
        return Config.COMMON.protoSkill2SpawnRange.get();
    }

    private static int getLargePoolThreshold() {
        return Config.COMMON.protoSkillLargePoolThreshold.get();
    }

    private static int getSkill3CooldownTicks() {
        return Config.COMMON.protoSkill3CooldownTicks.get();
    }

    private static int getSkill3SpawnCountMin() {
        return Config.COMMON.protoSkill3SpawnCountMin.get();
    }

    private static int getSkill3SpawnCountMax() {
        return Config.COMMON.protoSkill3SpawnCountMax.get();
    }

    private static int getSkill4CooldownTicks() {
        return Config.COMMON.protoSkill4CooldownTicks.get();
    }

    private static int getSkill4SpawnRange() {
        return Config.COMMON.protoSkill4SpawnRange.get();
    }

    private static int getSkill4CheckRange() {
        return Config.COMMON.protoSkill4CheckRange.get();
    }

    private static int getSkill5CooldownTicks() {
        return Config.COMMON.protoSkill5CooldownTicks.get();
    }

    private static int getSkill5SpawnRange() {
        return Config.COMMON.protoSkill5SpawnRange.get();
    }

    private static int getSkill5BossCheckRange() {
        return Config.COMMON.protoSkill5BossCheckRange.get();
    }

    private static int getSkill5SpawnCount() {
        return Config.COMMON.protoSkill5SpawnCount.get();
    }

    /**
     * Matches by the full registry id string. The null check only guards the key lookup.
     */
    private static boolean isProto(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && id.toString().equals("spore:proto");
    }

    private static boolean isMound(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && id.toString().equals("spore:mound");
    }

    /**
     * A proto is excluded even if its id appears in the configured large-pool list.
     */
    private static boolean isLargePoolEntity(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (id == null) return false;
        // proto 不是大池
        if (id.toString().equals("spore:proto")) return false;
        List<? extends String> largePool = SporeEntityHelper.getLargePool();
        return largePool.contains(id.toString());
    }

    private static boolean isDelusioner(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && id.toString().equals("spore:delusioner");
    }

    private static boolean isBoss(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (id == null) return false;
        List<? extends String> bossPool = SporeEntityHelper.getBossPool();
        return bossPool.contains(id.toString());
    }

    private static boolean isReconstructor(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && id.toString().equals("spore:reconstructor");
    }

    /**
     * Only a Mob has a target, so any other living entity yields null and never triggers skills 1,
     * 3 or 4.
     */
    private static LivingEntity getTarget(LivingEntity proto) {
        if (proto instanceof Mob mob) {
            return mob.getTarget();
        }
        return null;
    }

    /**
     * The cast assumes the type builds a LivingEntity. The entity is centered on the block
     * horizontally and placed at the block's own y, so it stands on the block below.
     */
    private static void spawnEntity(ServerLevel level, BlockPos pos, EntityType<?> type) {
        if (type == null) return;
        LivingEntity entity = (LivingEntity) type.create(level);
        if (entity == null) return;
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(entity);
    }

    /**
     * Spawns by running a summon command from a permission-4 source at the position, with its
     * output suppressed. Locale.ROOT keeps '.' as the decimal separator, so the command parses the
     * same in any default locale.
     */
    private static void spawnBiomassLump(ServerLevel level, BlockPos pos) {
        String command = String.format(Locale.ROOT, "summon spore:verva %.1f %.1f %.1f", 
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        CommandSourceStack source = new CommandSourceStack(
                CommandSource.NULL, 
                new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5), 
                Vec2.ZERO, 
                level, 4, "", 
                Component.literal(""), 
                level.getServer(), null
        ).withSuppressedOutput();
        level.getServer().getCommands().performPrefixedCommand(source, command);
    }

    private static void spawnDelusioner(ServerLevel level, BlockPos pos) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:delusioner"));
        spawnEntity(level, pos, type);
    }

    private static void spawnReconstructor(ServerLevel level, BlockPos pos) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:reconstructor"));
        spawnEntity(level, pos, type);
    }

    /**
     * Each axis gets its own offset in [minDist, maxDist) with a random sign, so both |dx| and
     * |dz| are at least minDist. For example, with 10 and 32, Math.random()*22+10 lies in [10,32)
     * and truncates to 10..31. y is copied from the center unchanged.
     */
    private static BlockPos getRandomPosAround(BlockPos center, int minDist, int maxDist) {
        int dx = (int) (Math.random() * (maxDist - minDist) + minDist);
        int dz = (int) (Math.random() * (maxDist - minDist) + minDist);
        if (Math.random() < 0.5) dx = -dx;
        if (Math.random() < 0.5) dz = -dz;
        return new BlockPos(center.getX() + dx, center.getY(), center.getZ() + dz);
    }

    private static int getSurfaceHeight(ServerLevel level, int x, int z) {
        // The heightmap gives the first free block above the top surface. A y at or below the
        // minimum build height is what the callers treat as a column with nothing to stand on.
        return level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, 0, z)).getY();
    }

    /**
     * Distance is measured in 3D to the block's corner coordinates, not its center. Range 128
     * gives radiusSq 16384. Null and dead entries are skipped rather than counted.
     */
    private static long countInRange(ServerLevel level, List<LivingEntity> entities, BlockPos center, int range) {
        int radiusSq = range * range;
        long count = 0;
        for (LivingEntity entity : entities) {
            if (entity == null || !entity.isAlive()) continue;
            if (entity.distanceToSqr(center.getX(), center.getY(), center.getZ()) <= radiusSq) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same test as countInRange, but it returns at the first match.
     */
    private static boolean existsInRange(ServerLevel level, List<LivingEntity> entities, BlockPos center, int range) {
        int radiusSq = range * range;
        for (LivingEntity entity : entities) {
            if (entity == null || !entity.isAlive()) continue;
            if (entity.distanceToSqr(center.getX(), center.getY(), center.getZ()) <= radiusSq) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Resolves each UUID through level.getEntity. Any UUID not found there, or belonging to a dead
     * entity, is removed from the set, so every count also prunes the cache.
     */
    private static long countInRange(ServerLevel level, Set<UUID> cache, BlockPos center, int range) {
        int radiusSq = range * range;
        long count = 0;
        Iterator<UUID> it = cache.iterator();
        while (it.hasNext()) {
            UUID uuid = it.next();
            LivingEntity entity = (LivingEntity) level.getEntity(uuid);
            if (entity == null || !entity.isAlive()) {
                it.remove();
                continue;
            }
            if (entity.distanceToSqr(center.getX(), center.getY(), center.getZ()) <= radiusSq) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Like the set-based count, it prunes stale UUIDs as it goes, but only up to the first match.
     * Entries after that are left for a later scan.
     */
    private static boolean existsInRange(ServerLevel level, Set<UUID> cache, BlockPos center, int range) {
        int radiusSq = range * range;
        Iterator<UUID> it = cache.iterator();
        while (it.hasNext()) {
            UUID uuid = it.next();
            LivingEntity entity = (LivingEntity) level.getEntity(uuid);
            if (entity == null || !entity.isAlive()) {
                it.remove();
                continue;
            }
            if (entity.distanceToSqr(center.getX(), center.getY(), center.getZ()) <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    private static void applySkill1(ServerLevel level, LivingEntity proto, LivingEntity target, ProtoSkillData data) {
        long currentTick = level.getServer().getTickCount();
        // Elapsed ticks since the last use are compared to the cooldown. For example, with a last
        // use at tick 1000 and a cooldown of 200, the skill stays blocked until tick 1200.
        if (currentTick - data.skill1Cooldown < getSkill1CooldownTicks()) return;
        
        BlockPos targetPos = target.blockPosition();
        // new AABB(BlockPos) covers one block, so inflate(15) gives a 31-block-wide box around the
        // target's block.
        AABB range = new AABB(targetPos).inflate(15);
        
        List<LivingEntity> mounds = level.getEntitiesOfClass(
            LivingEntity.class,
            range,
            e -> {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
                // Excluding the proto itself matters only if a mound is ever the proto. Mounds
                // whose custom name contains "watcher" are never moved.
                if (id == null || !"spore:mound".equals(id.toString()) || e == proto) return false;
                if (e.hasCustomName()) {
                    Component name = e.getCustomName();
                    if (name != null && name.getString().contains("watcher")) return false;
                }
                return true;
            }
        );
        
        // The cooldown is not set when no mound is found, so the skill retries on the next even
        // tick.
        if (mounds.isEmpty()) return;
        
        for (LivingEntity mound : mounds) {
            // Each mound draws its own random spot around the target. A mound whose column has no
            // surface above the minimum build height stays where it is, but the cooldown is still
            // spent.
            BlockPos newPos = getRandomPosAround(targetPos, getSkill1MoveMinDist(), getSkill1MoveMaxDist());
            int y = getSurfaceHeight(level, newPos.getX(), newPos.getZ());
            if (y > level.getMinBuildHeight()) {
                mound.setPos(newPos.getX() + 0.5, y, newPos.getZ() + 0.5);
            }
        }
        data.skill1Cooldown = currentTick;
        SporeSRP.LOGGER.debug("Proto used skill1: moved {} mounds", mounds.size());
    }

    private static void applySkill2(ServerLevel level, LivingEntity proto, ProtoSkillData data) {
        long currentTick = level.getServer().getTickCount();
        // lastCheckTime is updated before the later gates, so a failed pool check or an active
        // cooldown still waits a full check interval before trying again.
        if (currentTick - data.lastCheckTime < getSkill2CheckIntervalTicks()) return;
        data.lastCheckTime = currentTick;
        
        BlockPos protoPos = proto.blockPosition();
        int range = getSkill2SpawnRange();
        
        long largeCount = countInRange(level, SporeEntityCache.getAliveLargePools(level), protoPos, 128);
        // Lumps are summoned only while large pools within 128 blocks of the proto are below the
        // threshold. Skill 4 uses the opposite condition.
        if (largeCount >= getLargePoolThreshold()) return;
        
        if (currentTick - data.skill2Cooldown < getSkill2CooldownTicks()) return;
        
        // The minimum offset of 10 keeps each lump at least 10 blocks off the proto on both axes.
        BlockPos spawnPos = getRandomPosAround(protoPos, 10, range);
        int y = getSurfaceHeight(level, spawnPos.getX(), spawnPos.getZ());
        // The cooldown is spent only when a surface was found, so a column with no surface lets
        // the next check try another spot.
        if (y > level.getMinBuildHeight()) {
            spawnBiomassLump(level, new BlockPos(spawnPos.getX(), y, spawnPos.getZ()));
            data.skill2Cooldown = currentTick;
            SporeSRP.LOGGER.debug("Proto {} used skill2: summoned biomass lump", proto.getUUID());
        }
    }

    private static void applySkill3(ServerLevel level, LivingEntity proto, LivingEntity target, ProtoSkillData data) {
        long currentTick = level.getServer().getTickCount();
        if (currentTick - data.skill3Cooldown < getSkill3CooldownTicks()) return;
        
        BlockPos protoPos = proto.blockPosition();
        BlockPos targetPos = target.blockPosition();
        int range = 32;
        
        // 检查 target 周围是否有大池
        boolean hasLarge = existsInRange(level, SporeEntityCache.getAliveLargePools(level), targetPos, range);
        // A single large pool within 32 blocks of the target is enough to cancel the skill.
        if (hasLarge) return;
        
        // 检查 proto 周围大池数量是否超过阈值
        long largeCount = countInRange(level, SporeEntityCache.getAliveLargePools(level), protoPos, 128);
        if (largeCount >= getLargePoolThreshold()) return;
        
        // 随机决定生成数量
        int count = getSkill3SpawnCountMin() + (int) (Math.random() * (getSkill3SpawnCountMax() - getSkill3SpawnCountMin() + 1));
        
        // 在 proto 周围也召唤 count 个生物质块
        for (int i = 0; i < count; i++) {
            BlockPos spawnPos = getRandomPosAround(protoPos, 10, 32);
            int y = getSurfaceHeight(level, spawnPos.getX(), spawnPos.getZ());
            // Columns with no surface are skipped without a retry, so fewer than count lumps may
            // appear on each side.
            if (y > level.getMinBuildHeight()) {
                spawnBiomassLump(level, new BlockPos(spawnPos.getX(), y, spawnPos.getZ()));
            }
        }
        
        // 在 target 周围召唤 count 个生物质块
        for (int i = 0; i < count; i++) {
            BlockPos spawnPos = getRandomPosAround(targetPos, 10, 32);
            int y = getSurfaceHeight(level, spawnPos.getX(), spawnPos.getZ());
            if (y > level.getMinBuildHeight()) {
                spawnBiomassLump(level, new BlockPos(spawnPos.getX(), y, spawnPos.getZ()));
            }
        }
        
        // 设置 skill3 冷却
        data.skill3Cooldown = currentTick;
        // The logged figure is count*2 even when some spawns were skipped.
        SporeSRP.LOGGER.debug("Proto {} used skill3: spawned {} biomass lumps around proto and target", proto.getUUID(), count * 2);
    }

    private static void applySkill4(ServerLevel level, LivingEntity proto, LivingEntity target, ProtoSkillData data) {
        long currentTick = level.getServer().getTickCount();
        if (currentTick - data.skill4Cooldown < getSkill4CooldownTicks()) return;
        
        BlockPos targetPos = target.blockPosition();
        // Checks only delusioners tracked for this dimension. Looking up the set also prunes any
        // that are gone.
        boolean hasDelusioner = existsInRange(level, getDelusionerSet(level), targetPos, getSkill4CheckRange());
        if (hasDelusioner) return;
        
        long largeCount = countInRange(level, SporeEntityCache.getAliveLargePools(level), proto.blockPosition(), 128);
        // Requires the large-pool count near the proto to be at or above the threshold, the
        // reverse of skills 2 and 3.
        if (largeCount < getLargePoolThreshold()) return;
        
        // Places one delusioner 5 to just under the configured range from the target on each axis.
        // The cooldown is set only after a surface is found.
        BlockPos spawnPos = getRandomPosAround(targetPos, 5, getSkill4SpawnRange());
        int y = getSurfaceHeight(level, spawnPos.getX(), spawnPos.getZ());
        if (y > level.getMinBuildHeight()) {
            spawnDelusioner(level, new BlockPos(spawnPos.getX(), y, spawnPos.getZ()));
            data.skill4Cooldown = currentTick;
            SporeSRP.LOGGER.debug("Proto {} used skill4: spawned delusioner", proto.getUUID());
        }
    }

    private static void applySkill5(ServerLevel level, LivingEntity proto, ProtoSkillData data) {
        long currentTick = level.getServer().getTickCount();
        if (currentTick - data.skill5Cooldown < getSkill5CooldownTicks()) return;
        
        BlockPos center = proto.blockPosition();
        
        boolean hasBoss = existsInRange(level, SporeEntityCache.getAliveBosses(level), center, getSkill5BossCheckRange());
        if (hasBoss) return;
        
        // 检查是否已存在 reconstructor
        boolean hasReconstructor = existsInRange(level, getReconstructorSet(level), center, 16);
        if (hasReconstructor) return;

        // 执行表面扫描并生成单位
        int count = getSkill5SpawnCount();
        int maxRadius = getSkill5SpawnRange();
        
        // scanForSurface depends only on block states, which spawning entities does not change, so
        // within one run every reconstructor lands on the same first valid block. A null result
        // stops the loop early, and the cooldown is set anyway.
        for (int i = 0; i < count; i++) {
            BlockPos spawnPos = scanForSurface(level, center, maxRadius);
            if (spawnPos == null) {
                SporeSRP.LOGGER.debug("Proto skill5: no valid surface within {} blocks", maxRadius);
                break;
            }
            spawnReconstructor(level, spawnPos);
        }
        
        data.skill5Cooldown = currentTick;
        SporeSRP.LOGGER.debug("Proto used skill5: attempted to spawn reconstructors");
    }

    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        // Config.COMMON_SPEC.isLoaded() is checked before isEnabled() so config values are not
        // read before the spec is loaded.
        if (event.getLevel().isClientSide()) return;
        if (!Config.COMMON_SPEC.isLoaded()) return;
        if (!isEnabled()) return;
        if (!(event.getLevel() instanceof ServerLevel)) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;
        
        LivingEntity entity = (LivingEntity) event.getEntity();
        
        if (isProto(entity)) {
            UUID uuid = entity.getUUID();
            long currentTick = entity.level().getServer().getTickCount();
            // put replaces any existing record, so a proto that joins again, for example after its
            // chunk reloads, starts with all cooldowns reset to the current tick.
            skillDataMap.put(uuid, new ProtoSkillData(uuid, currentTick));
            SporeSRP.LOGGER.debug("Proto {} added to skill system", uuid);
        } else if (isDelusioner(entity)) {
            getDelusionerSet((ServerLevel) event.getLevel()).add(entity.getUUID());
        } else if (isReconstructor(entity)) {
            getReconstructorSet((ServerLevel) event.getLevel()).add(entity.getUUID());
        }
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        // The client-side return comes first, so the later casts to ServerLevel hold. While the
        // feature is disabled, deaths are ignored, and stale UUIDs are pruned later by range scans
        // and cleanup.
        if (event.getEntity().level().isClientSide()) return;
        if (!Config.COMMON_SPEC.isLoaded()) return;
        if (!isEnabled()) return;
        
        LivingEntity entity = event.getEntity();
        
        if (isProto(entity)) {
            skillDataMap.remove(entity.getUUID());
            SporeSRP.LOGGER.debug("Proto {} removed from skill system", entity.getUUID());
        } else if (isDelusioner(entity)) {
            ServerLevel level = (ServerLevel) entity.level();
            Set<UUID> set = getDelusionerSet(level);
            set.remove(entity.getUUID());
            // Dropping the dimension key once its set is empty keeps the map from holding empty
            // sets. The next lookup recreates the key.
            if (set.isEmpty()) {
                DELUSIONER_CACHE.remove(level.dimension());
            }
        } else if (isReconstructor(entity)) {
            ServerLevel level = (ServerLevel) entity.level();
            Set<UUID> set = getReconstructorSet(level);
            set.remove(entity.getUUID());
            if (set.isEmpty()) {
                RECONSTRUCTOR_CACHE.remove(level.dimension());
            }
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;
        if (!isEnabled()) return;
        // Skills are evaluated only on even ticks, so cooldowns and check intervals are
        // effectively rounded up to a multiple of 2 ticks.
        if (event.getServer().getTickCount() % 2 != 0) return;
        
        long currentTick = event.getServer().getTickCount();
        
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // Every record is tried in every level. A proto loaded in another dimension resolves
            // to null here, so each proto acts once per evaluated tick, in its own level.
            for (ProtoSkillData data : skillDataMap.values()) {
                LivingEntity proto = (LivingEntity) level.getEntity(data.protoUuid);
                if (proto == null || !proto.isAlive()) continue;
                
                LivingEntity target = getTarget(proto);
                
                // Skill 2 runs before the target-based skills and does not need a target.
                applySkill2(level, proto, data);
                
                if (target != null) {
                    applySkill1(level, proto, target, data);
                    applySkill3(level, proto, target, data);
                    applySkill4(level, proto, target, data);
                }
                
                applySkill5(level, proto, data);
            }
            
            // Cleanup is called once per level. Each call rescans the whole proto map, but the
            // delusioner and reconstructor sets only for that level.
            if (currentTick % CLEANUP_INTERVAL == 0) {
                cleanLocalCache(level);
            }
        }
    }

    /**
     * Walks cube shells of growing Chebyshev radius around the center and tests only cells on the
     * shell's surface, so the center is never tested. At radius 1 there are 27-1=26 cells, and at
     * radius 2 there are 125-27=98. The first valid cell at the smallest radius wins, with the
     * loop order favouring negative dx, then dy, then dz. It returns null if no shell up to
     * maxRadius has a valid cell.
     */
    public static BlockPos scanForSurface(ServerLevel level, BlockPos center, int maxRadius) {
        for (int radius = 1; radius <= maxRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (Math.abs(dx) == radius || Math.abs(dy) == radius || Math.abs(dz) == radius) {
                            BlockPos checkPos = center.offset(dx, dy, dz);
                            if (isValidSpawnSurface(level, checkPos)) {
                                return checkPos;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A valid spot needs a two-block-tall gap, where the block and the one above are air or
     * replaceable, with a solid block underneath.
     */
    public static boolean isValidSpawnSurface(ServerLevel level, BlockPos pos) {
        if (!level.getBlockState(pos).isAir() && !level.getBlockState(pos).canBeReplaced()) return false;
        if (!level.getBlockState(pos.above()).isAir() && !level.getBlockState(pos.above()).canBeReplaced()) return false;
        if (!level.getBlockState(pos.below()).isSolid()) return false;
        return true;
    }
    
    /**
     * Proto records are dropped unless their entity is found alive in some level. A proto in an
     * unloaded chunk therefore loses its record until it rejoins with fresh cooldowns.
     */
    private void cleanLocalCache(ServerLevel level) {
        Iterator<Map.Entry<UUID, ProtoSkillData>> skillIt = skillDataMap.entrySet().iterator();
        while (skillIt.hasNext()) {
            Map.Entry<UUID, ProtoSkillData> entry = skillIt.next();
            UUID uuid = entry.getKey();
            boolean found = false;
            for (ServerLevel lv : level.getServer().getAllLevels()) {
                LivingEntity e = (LivingEntity) lv.getEntity(uuid);
                if (e != null && e.isAlive()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                skillIt.remove();
            }
        }
        
        // get is used instead of getDelusionerSet so cleanup never creates an empty set for a
        // dimension that has none.
        Set<UUID> delusionerSet = DELUSIONER_CACHE.get(level.dimension());
        if (delusionerSet != null) {
            Iterator<UUID> it = delusionerSet.iterator();
            while (it.hasNext()) {
                LivingEntity e = (LivingEntity) level.getEntity(it.next());
                if (e == null || !e.isAlive()) it.remove();
            }
            if (delusionerSet.isEmpty()) {
                DELUSIONER_CACHE.remove(level.dimension());
            }
        }
        
        // The reconstructor set is pruned the same way, and its key is removed once the set is
        // empty.
        Set<UUID> reconstructorSet = RECONSTRUCTOR_CACHE.get(level.dimension());
        if (reconstructorSet != null) {
            Iterator<UUID> it = reconstructorSet.iterator();
            while (it.hasNext()) {
                LivingEntity e = (LivingEntity) level.getEntity(it.next());
                if (e == null || !e.isAlive()) it.remove();
            }
            if (reconstructorSet.isEmpty()) {
                RECONSTRUCTOR_CACHE.remove(level.dimension());
            }
        }
    }
}
