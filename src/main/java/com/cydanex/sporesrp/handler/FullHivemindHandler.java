/*
 * Selects one proto entity as the server's only Full Hivemind once a level's evolution phase and
 * proto count reach the configured thresholds, strengthens it, and then advances it every server
 * tick through ground mining, a position lock, hollowing out a sphere, and repeated casing builds.
 * Per-entity progress lives in the shared MINING_DATA_MAP and is mirrored into the entity's
 * persistent NBT, so it can be rebuilt when the entity joins a level again. Conversions re-check
 * for a living hivemind inside CONVERSION_LOCK. Death clears the map entry and the recorded UUID
 * and drops a Mind Core.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.item.ModItems;
import com.cydanex.sporesrp.util.AdvancementTriggerHelper;
import com.cydanex.sporesrp.util.CasingBuilder;
import com.cydanex.sporesrp.util.SporeEntityCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The event methods are instance methods, so tickCounter belongs to the instance, while the map
 * and lock are static and shared with the static entry points such as convertToFullHivemind and
 * finishMiningAndBuildCasing.
 */
public class FullHivemindHandler {

    private static final UUID HEALTH_MOD_UUID = UUID.fromString("f2345678-9abc-def0-1234-56789abcdef0");
    private static final UUID ARMOR_MOD_UUID = UUID.fromString("f3456789-abcd-ef01-2345-6789abcdef01");
    private static final UUID FOLLOW_MOD_UUID = UUID.fromString("f456789a-bcde-f012-3456-789abcdef012");
    /**
     * Guards the check-then-transform sequence, so the tick pass and convertToFullHivemind cannot
     * both get past the "no living hivemind" test and create two.
     */
    private static final Object CONVERSION_LOCK = new Object();

    /**
     * Persistent NBT flag that isFullHivemind checks first; the name-based fallback writes it so
     * later checks find it directly.
     */
    private static final String HIVEMIND_TAG = "IsFullHivemind";
    private static final String MINING_DATA_TAG = "FullHivemindMiningData";

    /**
     * One ground layer every 40 ticks; a radius of 2 makes each layer a 5x5 square of 25 blocks.
     */
    private static final int GROUND_MINING_COOLDOWN = 40;
    private static final int GROUND_MINING_RADIUS = 2;
    /**
     * Ground mining ends once groundMiningY drops below this. For an entity standing at Y=64,
     * layers run from 63 down to -10, which is 74 layers, about 2960 ticks, unless a hard block
     * stops it earlier.
     */
    private static final int MAX_MINING_Y = -10;
    /**
     * Blocks whose destroy speed is above this, or negative (unbreakable), are left in place and
     * end the ground phase.
     */
    private static final float MAX_HARDNESS = 50.0F;
    private static final int SPHERE_RADIUS = 50;
    private static final int BLOCKS_PER_TICK = 50;
    /**
     * Ticks waited between sphere batches.
     */
    private static final int SPHERE_COOLDOWN_TICKS = 40;
    /**
     * Ticks between casing rebuilds once the sphere is done.
     */
    private static final int CASING_COOLDOWN_TICKS = 100;
    /**
     * Number of ticks between two conversion passes in onServerTick.
     */
    private static final int CONVERSION_CHECK_INTERVAL = 600;

    /**
     * Counts ticks since the last conversion pass and is reset to 0 each time it reaches
     * CONVERSION_CHECK_INTERVAL.
     */
    private int tickCounter = 0;

    /**
     * Keyed by entity UUID. Entries are dropped when no level holds the entity alive, on its
     * death, or by clearMiningData. ConcurrentHashMap lets processMining remove through its
     * iterator while event handlers put entries.
     */
    public static final Map<UUID, MiningData> MINING_DATA_MAP = new ConcurrentHashMap<>();

    /**
     * Mutable progress of one hivemind through the ground, sphere and casing phases, in that
     * order. sphereQueue and sphereCooldown are not persisted; the queue is regenerated on
     * restore.
     */
    public static class MiningData {
        public final UUID entityUuid;
        /**
         * Y of the next ground layer to mine; it is decremented after each layer.
         */
        public int groundMiningY;
        public int groundCooldown;
        public boolean groundMiningDone;
        public boolean sphereMiningStarted;
        public boolean sphereMiningDone;
        public List<BlockPos> sphereQueue;
        /**
         * Index of the next queue entry to process; it is saved, so a rebuilt queue resumes where
         * mining stopped.
         */
        public int sphereIndex;
        public int sphereCooldown;
        /**
         * Server tick of the last item sweep.
         */
        public long lastItemClearTick;
        public BlockPos lockedPosition;
        public boolean positionLocked;
        public int casingCooldown;
        /**
         * Starts at 4, but restoreFromNBT replaces it with the number of UUIDs it parsed.
         */
        public int watcherCount;
        public final Set<UUID> watcherUuids = ConcurrentHashMap.newKeySet();

        /**
         * Both cooldowns start at 0, so the first processMining tick mines a ground layer at once,
         * and the first casing build runs on the tick after the sphere finishes.
         */
        public MiningData(UUID uuid, int startY) {
            this.entityUuid = uuid;
            this.groundMiningY = startY;
            this.groundCooldown = 0;
            this.groundMiningDone = false;
            this.sphereMiningStarted = false;
            this.sphereMiningDone = false;
            this.sphereQueue = new ArrayList<>();
            this.sphereIndex = 0;
            this.sphereCooldown = 0;
            this.lastItemClearTick = 0;
            this.lockedPosition = null;
            this.positionLocked = false;
            this.casingCooldown = 0;
            this.watcherCount = 4;
        }
    }

    /**
     * Writes every persisted field under FH_ keys in the entity's persistent data. The locked
     * position is stored as a packed long and only when it is set. Watcher UUIDs are joined with
     * commas, and an empty set gives an empty string.
     */
    public static void saveMiningData(LivingEntity entity, MiningData data) {
        CompoundTag tag = entity.getPersistentData();
        tag.putBoolean("FH_GroundDone", data.groundMiningDone);
        tag.putInt("FH_GroundY", data.groundMiningY);
        tag.putInt("FH_GroundCooldown", data.groundCooldown);
        tag.putBoolean("FH_SphereDone", data.sphereMiningDone);
        tag.putBoolean("FH_SphereStarted", data.sphereMiningStarted);
        tag.putInt("FH_SphereIndex", data.sphereIndex);
        tag.putInt("FH_CasingCooldown", data.casingCooldown);
        if (data.lockedPosition != null) {
            tag.putLong("FH_LockedPos", data.lockedPosition.asLong());
        }
        tag.putBoolean("FH_PositionLocked", data.positionLocked);
        tag.putLong("FH_LastClear", data.lastItemClearTick);
        // UUID strings contain no commas, so this join round-trips through the split in
        // restoreFromNBT.
        String[] watcherStrings = data.watcherUuids.stream().map(UUID::toString).toArray(String[]::new);
        tag.putString("FH_WatcherList", String.join(",", watcherStrings));
        tag.putInt("FH_WatcherCount", data.watcherCount);
    }

    /**
     * Returns null when FH_GroundDone is absent, meaning nothing was ever saved for this entity.
     * Otherwise it rebuilds a MiningData whose sphereCooldown is 0.
     */
    private static MiningData restoreFromNBT(LivingEntity entity, UUID uuid) {
        CompoundTag tag = entity.getPersistentData();
        if (!tag.contains("FH_GroundDone")) return null;

        int startY = tag.getInt("FH_GroundY");
        MiningData data = new MiningData(uuid, startY);
        data.groundMiningDone = tag.getBoolean("FH_GroundDone");
        data.groundMiningY = tag.getInt("FH_GroundY");
        data.groundCooldown = tag.getInt("FH_GroundCooldown");
        data.sphereMiningDone = tag.getBoolean("FH_SphereDone");
        data.sphereMiningStarted = tag.getBoolean("FH_SphereStarted");
        data.sphereIndex = tag.getInt("FH_SphereIndex");
        data.casingCooldown = tag.getInt("FH_CasingCooldown");
        data.lastItemClearTick = tag.getLong("FH_LastClear");

        // positionLocked is restored only together with a stored position; without one it keeps
        // the constructor's false.
        if (tag.contains("FH_LockedPos")) {
            data.lockedPosition = BlockPos.of(tag.getLong("FH_LockedPos"));
            data.positionLocked = tag.getBoolean("FH_PositionLocked");
        }

        data.watcherCount = tag.getInt("FH_WatcherCount");
        data.watcherUuids.clear();
        if (tag.contains("FH_WatcherList")) {
            String listStr = tag.getString("FH_WatcherList");
            if (!listStr.isEmpty()) {
                // Empty or malformed entries are skipped, so one bad UUID does not discard the
                // rest.
                String[] parts = listStr.split(",");
                for (String part : parts) {
                    if (!part.isEmpty()) {
                        try {
                            data.watcherUuids.add(UUID.fromString(part));
                        } catch (IllegalArgumentException ignored) {}
                    }
                }
            }
        }
        // The count always follows the UUIDs that actually parsed, not the stored FH_WatcherCount.
        data.watcherCount = data.watcherUuids.size();

        // Rebuild the full sphere queue; the saved index, always into the full queue, skips the
        // blocks already processed
        if (data.sphereMiningStarted && (data.sphereQueue == null || data.sphereQueue.isEmpty())) {
            data.sphereQueue = generateSphereQueue(entity.blockPosition(), SPHERE_RADIUS);
        }

        return data;
    }

    /**
     * The order matters. The tag is set first, so isFullHivemind already reports true for the
     * watcher, skills and advancement calls that follow. Mining data is then registered in the map
     * and NBT before any tick can look it up.
     */
    private static void transformToFullHivemind(LivingEntity proto, ServerLevel level) {
        proto.setCustomName(Component.literal("§4§lFull Hivemind"));
        proto.setCustomNameVisible(true);

        CompoundTag tag = proto.getPersistentData();
        tag.putBoolean(HIVEMIND_TAG, true);

        applyFullHivemindAttributes(proto, level);

        // Resistance amplifier 4 (level V) lasts 12000 ticks, ten minutes at 20 ticks per second,
        // with visible particles.
        proto.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 12000, 4, false, true));

        BlockPos pos = proto.blockPosition();
        // Ground mining begins with the layer directly under the entity's feet.
        int startY = pos.getY() - 1;
        MiningData data = new MiningData(proto.getUUID(), startY);
        MINING_DATA_MAP.put(proto.getUUID(), data);
        saveMiningData(proto, data);

        Component message = Component.translatable("sporesrp.fullhivemind.spawn");
        level.getServer().getPlayerList().broadcastSystemMessage(message, false);

        FullHivemindWatcherHandler.spawnWatchers(level, pos, proto.getUUID());
        saveMiningData(proto, data);
        FullHivemindSkillsHandler.addHivemind(proto);

        AdvancementTriggerHelper.onHivemindBorn(level);
        SporeSRP.LOGGER.info("Proto {} transformed into Full Hivemind at {}", proto.getUUID(), pos);
    }

    /**
     * Safe to call again because each modifier is removed by its id before it is re-added, so
     * bonuses never stack. The health bonus is computed from the base value, not the current
     * maximum.
     */
    public static void applyFullHivemindAttributes(LivingEntity entity, ServerLevel level) {
        if (entity == null) return;

        double healthMultiplier = Config.COMMON.fullHivemindHealthMultiplier.get();
        int armorBonus = Config.COMMON.fullHivemindArmorBonus.get();

        ResourceLocation healthModId = ResourceLocation.parse("sporesrp:full_hivemind_health");
        ResourceLocation armorModId = ResourceLocation.parse("sporesrp:full_hivemind_armor");
        ResourceLocation followModId = ResourceLocation.parse("sporesrp:full_hivemind_follow");

        AttributeInstance healthAttr = entity.getAttribute(Attributes.MAX_HEALTH);
        if (healthAttr != null) {
            double baseHealth = healthAttr.getBaseValue();
            double newHealth = baseHealth * healthMultiplier;
            healthAttr.removeModifier(healthModId);
            // For example, base 100 with multiplier 3 adds +200 for a maximum of 300. A multiplier
            // of 1 adds nothing, but the entity is still healed to full below.
            if (Math.abs(newHealth - baseHealth) > 0.001) {
                healthAttr.addPermanentModifier(new AttributeModifier(healthModId, newHealth - baseHealth, AttributeModifier.Operation.ADD_VALUE));
            }
            entity.setHealth(entity.getMaxHealth());
        }

        AttributeInstance armorAttr = entity.getAttribute(Attributes.ARMOR);
        if (armorAttr != null) {
            armorAttr.removeModifier(armorModId);
            if (armorBonus != 0) {
                armorAttr.addPermanentModifier(new AttributeModifier(armorModId, armorBonus, AttributeModifier.Operation.ADD_VALUE));
            }
        }

        AttributeInstance followAttr = entity.getAttribute(Attributes.FOLLOW_RANGE);
        if (followAttr != null) {
            followAttr.removeModifier(followModId);
            // Follow range always gains a flat 256, whatever the config says.
            followAttr.addPermanentModifier(new AttributeModifier(followModId, 256.0, AttributeModifier.Operation.ADD_VALUE));
        }

        entity.refreshDimensions();
        SporeSRP.LOGGER.debug("Applied Full Hivemind attributes to {}", entity.getUUID());
    }

    /**
     * Returns true if the NBT flag is set. Otherwise it accepts a spore:proto whose custom name
     * matches exactly, and on the server side it backfills the flag.
     */
    public static boolean isFullHivemind(LivingEntity entity) {
        if (entity == null) return false;
        CompoundTag tag = entity.getPersistentData();
        if (tag.contains(HIVEMIND_TAG) && tag.getBoolean(HIVEMIND_TAG)) return true;
        Component name = entity.getCustomName();
        // Only a proto with the exact name the conversion gives counts; a name tag cannot carry its
        // colour codes, so renaming a mob makes no Full Hivemind.
        if (name != null && "spore:proto".equals(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())))) {
            String nameStr = name.getString();
            if (nameStr.equals("§4§lFull Hivemind")) {
                if (!entity.level().isClientSide) tag.putBoolean(HIVEMIND_TAG, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a null or dead entity, any type other than spore:proto, an entity that is
     * already a hivemind, or when a living hivemind exists in any level. On success the UUID is
     * recorded in this level's WorldEvolutionData.
     */
    public static boolean convertToFullHivemind(LivingEntity proto, ServerLevel level) {
        if (proto == null || !proto.isAlive()) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(proto.getType());
        if (id == null || !"spore:proto".equals(id.toString())) return false;
        if (isFullHivemind(proto)) return false;
        // A cheap check outside the lock; it is repeated inside the lock because another
        // conversion may finish in between.
        if (hasAnyAliveFullHivemind(level.getServer())) return false;

        WorldEvolutionData data = WorldEvolutionData.get(level);
        synchronized (CONVERSION_LOCK) {
            if (hasAnyAliveFullHivemind(level.getServer())) return false;
            transformToFullHivemind(proto, level);
            data.setFullHivemindUuid(proto.getUUID());
            SporeSRP.LOGGER.info("Command: Full Hivemind created from Proto {}", proto.getUUID());
            return true;
        }
    }

    /**
     * Checks each level's recorded UUID. Only an entity that level.getEntity finds, alive and
     * passing isFullHivemind, counts, so a recorded hivemind that is not currently loaded gives
     * false.
     */
    private static boolean hasAnyAliveFullHivemind(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            WorldEvolutionData data = WorldEvolutionData.get(level);
            if (data.hasFullHivemind()) {
                UUID uuid = data.getFullHivemindUuid();
                if (uuid != null) {
                    LivingEntity entity = (LivingEntity) level.getEntity(uuid);
                    if (entity != null && entity.isAlive() && isFullHivemind(entity)) return true;
                }
            }
        }
        return false;
    }

    /**
     * False both for UUIDs with no map entry and once the ground phase has finished.
     */
    public static boolean isGroundMining(UUID uuid) {
        MiningData data = MINING_DATA_MAP.get(uuid);
        return data != null && !data.groundMiningDone;
    }

    /**
     * Jumps straight to the final phase. All flags are set first, so even when the entity is not
     * alive in this level the phases read as done. When it is alive, the whole sphere (about 523
     * thousand positions at radius 50) is cleared in this single call and the casings are built
     * once.
     */
    public static void finishMiningAndBuildCasing(ServerLevel level, UUID uuid) {
        MiningData data = MINING_DATA_MAP.get(uuid);
        if (data == null) {
            SporeSRP.LOGGER.warn("No mining data found for entity {}", uuid);
            return;
        }

        data.groundMiningDone = true;
        data.sphereMiningDone = true;
        data.sphereMiningStarted = true;
        // Points the index past the end so the batch loop in processMining has nothing left to do;
        // it is set again after a fresh queue may have been generated.
        data.sphereIndex = data.sphereQueue != null ? data.sphereQueue.size() : 0;

        LivingEntity entity = (LivingEntity) level.getEntity(uuid);
        if (entity != null && entity.isAlive()) {
            if (data.sphereQueue == null || data.sphereQueue.isEmpty()) {
                data.sphereQueue = generateSphereQueue(entity.blockPosition(), SPHERE_RADIUS);
            }
            for (BlockPos pos : data.sphereQueue) {
                BlockState state = level.getBlockState(pos);
                if (!state.isAir() && state.getFluidState().isEmpty()) {
                    mineBlock(level, pos);
                }
            }
            data.sphereIndex = data.sphereQueue.size();
            // casingCooldown is not touched, so processMining keeps rebuilding on its own 100-tick
            // schedule.
            buildCasingsOnce(level, entity.blockPosition());
            SporeSRP.LOGGER.info("Forced casing build for Full Hivemind {}", uuid);
        }
    }

    /**
     * Makes the same three CasingBuilder calls as buildCasings: radii 16, 32 and 48, with last
     * arguments 1, 2 and 3.
     */
    private static void buildCasingsOnce(ServerLevel level, BlockPos center) {
        CasingBuilder.buildCasing(level, center, 16, 1);
        CasingBuilder.buildCasing(level, center, 32, 2);
        CasingBuilder.buildCasing(level, center, 48, 3);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;
        processMining(event);

        tickCounter++;
        if (tickCounter < CONVERSION_CHECK_INTERVAL) return;
        tickCounter = 0;

        MinecraftServer server = event.getServer();
        // Only one hivemind may exist server-wide, so any living one skips the whole pass.
        if (hasAnyAliveFullHivemind(server)) return;

        for (ServerLevel level : server.getAllLevels()) {
            WorldEvolutionData data = WorldEvolutionData.get(level);
            // A level whose data still reports a hivemind is skipped even when that entity was not
            // found alive.
            if (data.hasFullHivemind()) continue;
            int phase = data.getEvolutionPhase();
            int minProtoCount = Config.COMMON.fullHivemindMinProtoCount.get();
            int minPhase = Config.COMMON.fullHivemindMinPhase.get();
            if (phase < minPhase) continue;
            List<LivingEntity> protos = SporeEntityCache.getAliveProtos(level);
            if (protos.size() < minProtoCount) continue;
            if (hasAnyAliveFullHivemind(server)) break;
            synchronized (CONVERSION_LOCK) {
                if (!hasAnyAliveFullHivemind(server)) {
                    // Picks uniformly among the level's alive protos.
                    LivingEntity selected = protos.get(new Random().nextInt(protos.size()));
                    transformToFullHivemind(selected, level);
                    data.setFullHivemindUuid(selected.getUUID());
                    SporeSRP.LOGGER.info("Full Hivemind created from Proto {} at {}", selected.getUUID(), selected.blockPosition());
                    // After a conversion, the next level hits the alive check before the lock and
                    // ends the loop, so a pass creates at most one hivemind while the new one is
                    // found alive.
                    continue;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * For each entry, it finds the entity alive in any level, or drops the entry; an unloaded
     * hivemind's state then comes back from NBT through onEntityJoin. It then applies the lock and
     * the item sweep, and advances one phase step. The ground phase ends the tick's work for that
     * entity through continue.
     */
    private void processMining(ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        long currentTick = server.getTickCount();

        Iterator<Map.Entry<UUID, MiningData>> it = MINING_DATA_MAP.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, MiningData> entry = it.next();
            UUID uuid = entry.getKey();
            MiningData data = entry.getValue();

            LivingEntity entity = null;
            ServerLevel level = null;
            for (ServerLevel lv : server.getAllLevels()) {
                LivingEntity e = (LivingEntity) lv.getEntity(uuid);
                if (e != null && e.isAlive()) {
                    entity = e;
                    level = lv;
                    break;
                }
            }

            if (entity == null || level == null) {
                it.remove();
                SporeSRP.LOGGER.debug("Removed mining data for dead/missing entity {}", uuid);
                continue;
            }

            if (data == null) {
                data = restoreFromNBT(entity, uuid);
                if (data == null) continue;
                MINING_DATA_MAP.put(uuid, data);
                saveMiningData(entity, data);
                SporeSRP.LOGGER.info("Restored MiningData from NBT for Full Hivemind {}", uuid);
            }

            // Hard position lock
            if (data.positionLocked && data.lockedPosition != null) {
                // Centers the entity on the locked block and zeroes its motion. hurtMarked makes
                // the server send the velocity change to clients.
                entity.setPos(data.lockedPosition.getX() + 0.5, data.lockedPosition.getY(), data.lockedPosition.getZ() + 0.5);
                entity.setDeltaMovement(0.0, 0.0, 0.0);
                entity.hurtMarked = true;
            }

            // Item clear; a saved tick ahead of now is from an earlier session and starts over
            if (data.lastItemClearTick > currentTick) data.lastItemClearTick = currentTick;
            // A sweep every 1200 ticks, one minute at 20 ticks per second, removes dropped items
            // within 50 blocks.
            if (currentTick - data.lastItemClearTick >= 1200) {
                clearItems(level, entity.blockPosition(), 50);
                data.lastItemClearTick = currentTick;
            }

            // Ground mining
            if (!data.groundMiningDone) {
                data.groundCooldown--;
                if (data.groundCooldown <= 0) {
                    data.groundCooldown = GROUND_MINING_COOLDOWN;
                    // The Y comes from the data, while X and Z follow the entity's current
                    // position, which is not locked yet during this phase.
                    boolean hitHard = mineGroundLayer(level, entity.blockPosition(), data.groundMiningY);
                    data.groundMiningY--;
                    // Example: when the layer at -10 is mined, groundMiningY becomes -11 and the
                    // phase ends. A refused block ends it at once, even though the rest of that
                    // layer was still mined.
                    if (data.groundMiningY < MAX_MINING_Y || hitHard) {
                        data.groundMiningDone = true;
                        data.lockedPosition = entity.blockPosition();
                        data.positionLocked = true;
                        saveMiningData(entity, data);
                        SporeSRP.LOGGER.info("Full Hivemind {} ground mining finished at Y={}, locked at {}", uuid, data.groundMiningY + 1, data.lockedPosition);
                    }
                }
                // Ensures the sphere phase never starts on the same tick the ground phase ends.
                continue;
            }

            // Sphere mining
            if (!data.sphereMiningStarted) {
                // NoGravity is stored on the entity itself, not in MiningData. It is switched on
                // once, when this phase starts.
                entity.setNoGravity(true);
                data.sphereMiningStarted = true;
                // After a restore the queue is already rebuilt, and the saved index is kept. Only
                // a freshly generated queue resets the index to 0.
                if (data.sphereQueue == null || data.sphereQueue.isEmpty()) {
                    data.sphereQueue = generateSphereQueue(entity.blockPosition(), SPHERE_RADIUS);
                    data.sphereIndex = 0;
                }
                saveMiningData(entity, data);
                SporeSRP.LOGGER.info("Full Hivemind {} starting sphere mining with {} blocks", uuid, data.sphereQueue.size());
            }

            if (!data.sphereMiningDone) {
                // With a cooldown of 40, a batch runs every 41 ticks; continue also skips casing
                // building in between. About 523 thousand positions at 150 per batch makes roughly
                // 3,490 batches, about 143,000 ticks, or two hours at 20 ticks per second.
                if (data.sphereCooldown > 0) {
                    data.sphereCooldown--;
                    continue;
                }
                int end = Math.min(data.sphereIndex + 150, data.sphereQueue.size());
                for (int i = data.sphereIndex; i < end; i++) {
                    BlockPos pos = data.sphereQueue.get(i);
                    BlockState state = level.getBlockState(pos);
                    // Air and fluid positions are skipped here; mineBlock additionally refuses
                    // bedrock and blocks that are too hard.
                    if (!state.isAir() && state.getFluidState().isEmpty()) {
                        mineBlock(level, pos);
                    }
                }
                data.sphereIndex = end;
                // Saved after every batch, so a reload resumes from this index.
                saveMiningData(entity, data);
                data.sphereCooldown = SPHERE_COOLDOWN_TICKS;
                if (data.sphereIndex >= data.sphereQueue.size()) {
                    data.sphereMiningDone = true;
                    saveMiningData(entity, data);
                    SporeSRP.LOGGER.info("Full Hivemind {} sphere mining completed", uuid);
                }
            }

            // Casing building
            if (data.sphereMiningDone) {
                // Casings keep being rebuilt every 100 ticks for as long as the entity lives,
                // centered on its current, locked position.
                data.casingCooldown--;
                if (data.casingCooldown <= 0) {
                    data.casingCooldown = CASING_COOLDOWN_TICKS;
                    buildCasings(level, entity.blockPosition());
                    saveMiningData(entity, data);
                    SporeSRP.LOGGER.debug("Full Hivemind {} building casings at {}", uuid, entity.blockPosition());
                }
            }
        }
    }

    private static void buildCasings(ServerLevel level, BlockPos center) {
        CasingBuilder.buildCasing(level, center, 16, 1);
        CasingBuilder.buildCasing(level, center, 32, 2);
        CasingBuilder.buildCasing(level, center, 48, 3);
    }

    /**
     * Mines the 5x5 square at the given Y. It returns true if any block was refused, yet still
     * tries every other position in the layer.
     */
    private boolean mineGroundLayer(ServerLevel level, BlockPos center, int y) {
        boolean hitHard = false;
        for (int dx = -GROUND_MINING_RADIUS; dx <= GROUND_MINING_RADIUS; dx++) {
            for (int dz = -GROUND_MINING_RADIUS; dz <= GROUND_MINING_RADIUS; dz++) {
                BlockPos pos = new BlockPos(center.getX() + dx, y, center.getZ() + dz);
                if (!mineBlock(level, pos)) {
                    hitHard = true;
                }
            }
        }
        return hitHard;
    }

    /**
     * Returns true when the position is already air or was removed, and false for bedrock,
     * unbreakable blocks (negative destroy speed) or destroy speed above 50. Removal produces no
     * drops.
     */
    private static boolean mineBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return true;
        Block block = state.getBlock();
        if (block == Blocks.BEDROCK) return false;
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0 || hardness > MAX_HARDNESS) return false;
        level.removeBlock(pos, false);
        return true;
    }

    /**
     * Collects every offset whose squared distance is at most radius squared, so the boundary is
     * included. For radius 1 that gives 7 positions: the center and its 6 face neighbors.
     */
    public static List<BlockPos> generateSphereQueue(BlockPos center, int radius) {
        List<BlockPos> list = new ArrayList<>();
        int r2 = radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dy * dy + dz * dz <= r2) {
                        list.add(center.offset(dx, dy, dz));
                    }
                }
            }
        }
        // Nearest first, so the sphere is hollowed from the inside out. List.sort is stable, so
        // ties keep the dx, dy, dz loop order.
        list.sort(Comparator.comparingDouble(p -> p.distSqr(center)));
        return list;
    }

    @SubscribeEvent
    public void onFullHivemindDeath(LivingDeathEvent event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;
        LivingEntity entity = event.getEntity();
        if (!isFullHivemind(entity)) return;
        if (entity.level().isClientSide()) return;

        UUID uuid = entity.getUUID();
        MINING_DATA_MAP.remove(uuid);
        SporeSRP.LOGGER.debug("Removed MiningData for Full Hivemind {}", uuid);

        ServerLevel level = (ServerLevel) entity.level();
        WorldEvolutionData data = WorldEvolutionData.get(level);

        // Clears the record only when it names this entity, so the death of a hivemind that is no
        // longer recorded leaves the stored UUID alone.
        if (entity.getUUID().equals(data.getFullHivemindUuid())) {
            data.setFullHivemindUuid(null);
            SporeSRP.LOGGER.info("Full Hivemind {} died, UUID cleared", entity.getUUID());
        }

        ItemStack stack = new ItemStack(ModItems.MIND_CORE.get());
        ItemEntity itemEntity = new ItemEntity(level, entity.getX(), entity.getY(), entity.getZ(), stack);
        itemEntity.setGlowingTag(true);
        itemEntity.setNoGravity(true);
        itemEntity.setDeltaMovement(0, 0, 0);
        itemEntity.setPickUpDelay(20);
        level.addFreshEntity(itemEntity);

        // Only deaths whose causing entity is a server player trigger the kill advancement.
        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            AdvancementTriggerHelper.onHivemindKill(player);
        }

        SporeSRP.LOGGER.info("Full Hivemind dropped Mind Core at {}", entity.blockPosition());
    }

    /**
     * The box query is narrowed to a sphere measured from the block's corner coordinates. Every
     * matching item entity is discarded, whoever dropped it.
     */
    private void clearItems(ServerLevel level, BlockPos center, int radius) {
        AABB area = new AABB(center).inflate(radius);
        List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, area,
                e -> e.isAlive() && e.distanceToSqr(center.getX(), center.getY(), center.getZ()) <= radius * radius);
        if (!items.isEmpty()) {
            for (ItemEntity item : items) {
                item.discard();
            }
            SporeSRP.LOGGER.debug("Cleared {} item entities around {}", items.size(), center);
        }
    }

    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        if (!isFullHivemind(entity)) return;
        UUID uuid = entity.getUUID();
        if (!MINING_DATA_MAP.containsKey(uuid)) {
            MiningData data = restoreFromNBT(entity, uuid);
            if (data != null) {
                MINING_DATA_MAP.put(uuid, data);
                SporeSRP.LOGGER.info("Restored MiningData from NBT on entity join: {}", uuid);
            }
        }
    }

    /**
     * Empties the shared map; entries return from NBT as hivemind entities join a level again.
     */
    public static void clearMiningData() {
        MINING_DATA_MAP.clear();
    }
}
