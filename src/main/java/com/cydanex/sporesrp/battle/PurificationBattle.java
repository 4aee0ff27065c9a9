/*
 * Runs the world purification battle: one active battle at a time, keyed by dimension and beacon
 * position, driven by a server tick handler that acts once every 20 ticks. startBattle records a
 * BattleData, builds the arena and starts intro music. Each handled tick repairs the arena, checks
 * the core and beacon, counts down the intro, replays the loop track, runs a no-player timeout,
 * advances phases and spawns waves. endBattle removes the entry and stops music, then runs either
 * the victory path (purify the world, clear spore entities, explode the core) or the defeat path.
 * Debug commands use the same path, falling back to the battle nearest the world spawn.
 */
package com.cydanex.sporesrp.battle;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.block.ModBlocks;
import com.cydanex.sporesrp.data.DifficultyManager;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.util.AdvancementTriggerHelper;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * 世界净化战斗主控制器
 */
public class PurificationBattle {

    /**
     * Lazily created by getInstance; the tick handler and the debug commands share this one
     * instance, so they share both maps.
     */
    private static PurificationBattle INSTANCE;

    /**
     * Live battles by dimension and beacon position; endBattle removes an entry, so a stored entry
     * is normally active.
     */
    private final Map<DimensionPos, BattleData> activeBattles = new ConcurrentHashMap<>();
    /**
     * Server tick at which the loop track is replayed next for each battle; added when the intro
     * ends and removed in endBattle.
     */
    private final Map<DimensionPos, Long> musicLoopTickMap = new ConcurrentHashMap<>();
    /**
     * Counts calls to onServerTick, not server ticks, so the main loop runs on every 20th call.
     */
    private int tickCounter = 0;

    /**
     * Spawn ring around the beacon: each monster is placed 20 to 40 blocks away horizontally, both
     * ends included.
     */
    private static final int SPAWN_MIN_DIST = 20;
    private static final int SPAWN_MAX_DIST = 40;

    // 音乐配置
    private static final String MUSIC_INTRO = "spore:insolence_intro";
    private static final String MUSIC_LOOP = "spore:insolence";
    /**
     * At 20 ticks per second, 240 ticks is the 12 seconds logged in playIntroMusic; the intro
     * countdown and the switch to the loop track both use it.
     */
    private static final int INTRO_DURATION_TICKS = 240;  // 12秒

    // 备用实体池
    private static final List<String> FALLBACK_POOL_PHASE1 = Arrays.asList(
            "spore:inf_human", "spore:inf_villager", "spore:knight", "spore:busser"
    );
    /**
     * The fallback lists are used only when the helper pools for a phase, minus organoids, come
     * out empty.
     */
    private static final List<String> FALLBACK_POOL_PHASE2 = Arrays.asList(
            "spore:inquisitor", "spore:brot"
    );
    private static final List<String> FALLBACK_POOL_PHASE3 = Arrays.asList(
            "spore:knight", "spore:busser", "spore:inquisitor", "spore:brot"
    );
    private static final List<String> FALLBACK_POOL_PHASE4 = Arrays.asList(
            "spore:sieger", "spore:howitzer"
    );

    // ActionBar 范围（64格）
    private static final int ACTION_BAR_RANGE = 64;

    /**
     * Map key: equals and hashCode cover both fields, so a new instance built from the same
     * dimension and position finds the stored battle.
     */
    public static class DimensionPos {
        public final ResourceKey<Level> dimension;
        public final BlockPos pos;

        public DimensionPos(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DimensionPos that = (DimensionPos) o;
            return Objects.equals(dimension, that.dimension) && Objects.equals(pos, that.pos);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dimension, pos);
        }
    }

    private PurificationBattle() {}

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static PurificationBattle getInstance() {
        if (INSTANCE == null) INSTANCE = new PurificationBattle();
        return INSTANCE;
    }

    // ========== 工具方法 ==========

    /**
     * 向64格范围内的玩家发送 ActionBar 信息
     */
    private void sendActionBar(ServerLevel level, Component message, BlockPos center) {
        // A null level or center sends nothing.
        if (level == null || center == null) return;
        // Compares squared distances to avoid a square root: 64 * 64 = 4096, measured from the
        // block's center.
        double rangeSq = (double) ACTION_BAR_RANGE * ACTION_BAR_RANGE;
        Vec3 centerVec = Vec3.atCenterOf(center);
        // Only players in this level are checked, so players in other dimensions never get the
        // message.
        for (ServerPlayer player : level.getPlayers(p -> p.distanceToSqr(centerVec) <= rangeSq)) {
            player.displayClientMessage(message, true);  // true = ActionBar
        }
    }

    /**
     * 播放音乐（全局，所有玩家都能听到）
     */
    private void playMusic(ServerLevel level, String soundId, float volume, float pitch) {
        // Blank or null IDs are skipped, so no command with an empty sound argument is run.
        if (soundId == null || soundId.trim().isEmpty()) {
            SporeSRP.LOGGER.debug("Music ID is empty, skipping");
            return;
        }
        // 使用 playsound 命令，category = music，目标 = @a（全局）
        String command = String.format(Locale.ROOT, "playsound %s music @a ~ ~ ~ %f %f 1", soundId, volume, pitch);
        // The command uses Locale.ROOT so volume and pitch format with a dot, e.g. "1.000000". The
        // trailing 1 is playsound's minimum volume, so players outside the normal audible range
        // still hear the track at full volume. The server source has permission level 4 and
        // suppressed output, so no feedback appears in chat.
        CommandSourceStack source = level.getServer().createCommandSourceStack()
                .withPermission(4)
                .withSuppressedOutput();
        level.getServer().getCommands().performPrefixedCommand(source, command);
        SporeSRP.LOGGER.info("Playing music: {}", soundId);
    }

    /**
     * 停止所有音乐（全局）
     */
    private void stopMusic(ServerLevel level) {
        // Stops only the music sound category, for every player on the server, because @a is
        // resolved from the server source.
        String command = "stopsound @a music";
        CommandSourceStack source = level.getServer().createCommandSourceStack()
                .withPermission(4)
                .withSuppressedOutput();
        level.getServer().getCommands().performPrefixedCommand(source, command);
        SporeSRP.LOGGER.info("Music stopped");
    }

    /** 播放导入音乐 */
    private void playIntroMusic(ServerLevel level, BattleData data) {
        // Stops any current music first so the intro does not overlap a previous track.
        stopMusic(level);
        playMusic(level, MUSIC_INTRO, 1.0f, 1.0f);
        data.setMusicIntroPlaying(true);
        // The start tick is the base from which the tick loop measures the 240-tick intro.
        data.setMusicStartTick(level.getServer().getTickCount());
        SporeSRP.LOGGER.info("Intro music started: {} ({} seconds)", MUSIC_INTRO, 12);
    }

    /** 切换到循环音乐 */
    private void switchToLoopMusic(ServerLevel level, BattleData data) {
        // Does nothing unless the intro flag is set, so repeated calls never restart the loop
        // track.
        if (!data.isMusicIntroPlaying()) return;
        stopMusic(level);
        playMusic(level, MUSIC_LOOP, 1.0f, 1.0f);
        data.setMusicIntroPlaying(false);
        SporeSRP.LOGGER.info("Switched to loop music: {}", MUSIC_LOOP);
    }

    // ========== 调试命令方法 ==========

    public boolean forceStartBattle(ServerLevel level, ServerPlayer player, int phase) {
        // The beacon goes at the player's feet and the core three blocks above it; if that spot is
        // not air, the core goes five above without checking that block.
        BlockPos center = player.blockPosition();
        BlockPos beaconPos = center;
        BlockPos corePos = center.above(3);

        if (!level.getBlockState(corePos).isAir()) {
            corePos = center.above(5);
        }

        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(beaconPos, Blocks.BEACON.defaultBlockState(), 3);
        level.setBlock(corePos, ModBlocks.WORLD_PURIFICATION_CORE.get().defaultBlockState(), 3);

        // Fills the 3x3 layer under the beacon with iron, leaving blocks that are not air as they
        // are.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos pos = beaconPos.offset(dx, -1, dz);
                if (level.getBlockState(pos).isAir()) {
                    level.setBlock(pos, Blocks.IRON_BLOCK.defaultBlockState(), 3);
                }
            }
        }

        // Goes through the normal start path, so it still fails if any battle is already active.
        return startBattle(level, beaconPos, corePos, phase);
    }

    /**
     * Tries the given position first. If nothing active is there, or the position is null, it ends
     * the active battle in this dimension nearest the world spawn. Either way the battle counts as
     * a defeat.
     */
    public boolean forceEndBattle(ServerLevel level, BlockPos beaconPos) {
        if (beaconPos != null) {
            DimensionPos key = new DimensionPos(level.dimension(), beaconPos);
            BattleData data = activeBattles.get(key);
            if (data != null && data.isActive()) {
                endBattle(level, beaconPos, false);
                return true;
            }
        }

        // Uses the level's shared spawn as the reference point, not the caller's position.
        Map.Entry<DimensionPos, BattleData> nearest = findNearestBattle(level, level.getSharedSpawnPos());
        if (nearest != null) {
            DimensionPos key = nearest.getKey();
            endBattle(level, key.pos, false);
            SporeSRP.LOGGER.info("Force ended battle at {} in {}", key.pos, level.dimension());
            return true;
        }

        return false;
    }

    /**
     * Finds the battle the same way as forceEndBattle, then jumps to phase 1 to 4. Any other index
     * returns false with no change. It clears mobs within 200 blocks and resets the phase counters
     * so waves start again from the new phase's first minute.
     */
    public boolean forceSetPhase(ServerLevel level, BlockPos beaconPos, int phaseIndex) {
        BattleData data = null;
        BlockPos actualPos = null;

        if (beaconPos != null) {
            DimensionPos key = new DimensionPos(level.dimension(), beaconPos);
            data = activeBattles.get(key);
            if (data != null && data.isActive()) actualPos = beaconPos;
        }

        if (data == null || !data.isActive()) {
            Map.Entry<DimensionPos, BattleData> nearest = findNearestBattle(level, level.getSharedSpawnPos());
            if (nearest != null) {
                data = nearest.getValue();
                actualPos = nearest.getKey().pos;
            }
        }

        if (data == null || !data.isActive()) return false;

        BattlePhase targetPhase;
        switch (phaseIndex) {
            case 1: targetPhase = BattlePhase.PHASE_1; break;
            case 2: targetPhase = BattlePhase.PHASE_2; break;
            case 3: targetPhase = BattlePhase.PHASE_3; break;
            case 4: targetPhase = BattlePhase.PHASE_4; break;
            default: return false;
        }
        BattleSceneManager.clearAllMobs(level, actualPos, 200);
        data.setCurrentPhase(targetPhase);
        data.setPhaseTimer(0);
        // -1 lets spawnWave fire for minute 0 once the phase timer is above zero.
        data.setLastMinute(-1);
        data.setTotalSpawned(0);

        // Sent both to chat for everyone and to the action bar for players near the battle.
        Component msg = Component.translatable("sporesrp.battle.debug.phase_set", targetPhase.getDisplayName());
        level.getServer().getPlayerList().broadcastSystemMessage(msg, false);

        // 广播给 64 格范围内的玩家
        BlockPos centerForBar = (actualPos != null) ? actualPos : level.getSharedSpawnPos();
        sendActionBar(level, msg, centerForBar);

        SporeSRP.LOGGER.info("Force set phase to {} at {}", targetPhase.getTranslationKey(), actualPos);
        return true;
    }

    // ========== 战斗开始/结束/状态 ==========

    public boolean startBattle(ServerLevel level, BlockPos beaconPos, BlockPos corePos) {
        return startBattle(level, beaconPos, corePos, 1);
    }

    /**
     * Refuses when this key already exists or when any battle is active anywhere, so at most one
     * battle runs across all dimensions. A startPhase outside 1 to 4 starts at phase 1, unlike
     * forceSetPhase, which rejects it.
     */
    public boolean startBattle(ServerLevel level, BlockPos beaconPos, BlockPos corePos, int startPhase) {
        DimensionPos key = new DimensionPos(level.dimension(), beaconPos);
        if (activeBattles.containsKey(key)) return false;
        for (BattleData data : activeBattles.values()) {
            if (data.isActive()) return false;
        }

        BattleData data = new BattleData();
        data.setActive(true);
        data.setBeaconPos(beaconPos);
        data.setCorePos(corePos);
        // The level is stored so the tick handler can reach it without being told the dimension.
        data.setLevel(level);
        // Start time uses the server tick count, the same clock as the music timing.
        data.setStartTime(level.getServer().getTickCount());
        data.setTimerPaused(false);
        data.setLastMinute(-1);
        data.setNoPlayerTimerActive(false);
        data.setNoPlayerTimer(0);

        BattlePhase phase;
        switch (startPhase) {
            case 1: phase = BattlePhase.PHASE_1; break;
            case 2: phase = BattlePhase.PHASE_2; break;
            case 3: phase = BattlePhase.PHASE_3; break;
            case 4: phase = BattlePhase.PHASE_4; break;
            default: phase = BattlePhase.PHASE_1;
        }
        data.setCurrentPhase(phase);

        // The battle is registered before the arena is built and the intro starts, so the next
        // handled tick already sees it.
        activeBattles.put(key, data);

        BattleSceneManager.generateArena(level, beaconPos, corePos);

        // 广播
        Component msg = Component.translatable("sporesrp.battle.start");
        level.getServer().getPlayerList().broadcastSystemMessage(msg, false);
        sendActionBar(level, msg, beaconPos);

        // 播放导入音乐
        playIntroMusic(level, data);
        AdvancementTriggerHelper.onBattleStart(level);

        SporeSRP.LOGGER.info("World Purification Battle started at {} in {}", beaconPos, level.dimension());
        return true;
    }

    /**
     * The entry is removed first, so a second call for the same battle returns early and never
     * runs the outcome twice.
     */
    public void endBattle(ServerLevel level, BlockPos beaconPos, boolean victory) {
        DimensionPos key = new DimensionPos(level.dimension(), beaconPos);
        BattleData data = activeBattles.remove(key);
        if (data == null) return;

        data.setActive(false);
        // Dropping the loop entry keeps the tick loop from replaying music for a finished battle.
        musicLoopTickMap.remove(key);

        // 停止当前音乐
        stopMusic(level);

        // Exactly one outcome runs, after the music has stopped.
        if (victory) onVictory(level, data);
        else onDefeat(level, data);
    }

    /**
     * Returns the stored data or null; unlike isBattleActive it does not check the active flag.
     */
    public BattleData getBattle(ServerLevel level, BlockPos beaconPos) {
        DimensionPos key = new DimensionPos(level.dimension(), beaconPos);
        return activeBattles.get(key);
    }

    public boolean isBattleActive(ServerLevel level, BlockPos beaconPos) {
        DimensionPos key = new DimensionPos(level.dimension(), beaconPos);
        BattleData data = activeBattles.get(key);
        return data != null && data.isActive();
    }

    /**
     * Scans every dimension; startBattle uses the same check to keep battles one at a time.
     */
    public boolean isAnyBattleActive() {
        for (BattleData data : activeBattles.values()) {
            if (data.isActive()) return true;
        }
        return false;
    }

    /**
     * Returns the map's live values view, not a copy, so it follows later starts and ends.
     */
    public Collection<BattleData> getAllActiveBattles() {
        return activeBattles.values();
    }

    // ========== 胜利/失败处理 ==========

    private void onVictory(ServerLevel level, BattleData data) {
        // Order matters here. Mobs near the beacon are cleared and the world purified, then the
        // evolution data is set to purified at phase 0 and synced, the core block is removed, and
        // all spore entities are discarded before the announcement and the explosion at the core
        // position.
        BattleSceneManager.clearAllMobs(level, data.getBeaconPos(), 200);
        BattleSceneManager.purifyWorld(level);

        WorldEvolutionData evolutionData = WorldEvolutionData.get(level);
        long currentTick = level.getServer().getTickCount();
        evolutionData.setPurified(true);
        // The current server tick is passed along with phase 0 to the evolution data.
        evolutionData.forceSetPhase(0, currentTick);
        evolutionData.syncToClients(level);

        level.setBlock(data.getCorePos(), Blocks.AIR.defaultBlockState(), 3);

        // 清理所有 spore 命名空间实体
        clearAllSporeEntities(level);

        Component msg = Component.translatable("sporesrp.battle.victory");
        level.getServer().getPlayerList().broadcastSystemMessage(msg, false);
        sendActionBar(level, msg, data.getBeaconPos());

        BattleSceneManager.coreExplosion(level, data.getCorePos());

        // 检测是否为困难模式
        boolean isHard = false;
        // Only HARD and NIGHTMARE count as a hard victory for the advancement trigger; other
        // difficulties pass false.
        WorldEvolutionData evo = WorldEvolutionData.get(level);
        DifficultyManager.Difficulty diff = evo.getDifficulty();
        if (diff == DifficultyManager.Difficulty.HARD || diff == DifficultyManager.Difficulty.NIGHTMARE) {
            isHard = true;
        }
        AdvancementTriggerHelper.onBattleVictory(level, isHard);

        SporeSRP.LOGGER.info("World Purification Battle VICTORY - Purified flag set to true");
    }

    /**
     * 清理世界边界内所有 spore 命名空间的实体
     */
    private void clearAllSporeEntities(ServerLevel level) {
        // The box spans the world border in X and Z and the full build height, so every loaded
        // living entity in the level is tested, not only those near the arena.
        AABB worldBox = new AABB(
                level.getWorldBorder().getMinX(),
                level.getMinBuildHeight(),
                level.getWorldBorder().getMinZ(),
                level.getWorldBorder().getMaxX(),
                level.getMaxBuildHeight(),
                level.getWorldBorder().getMaxZ()
        );

        List<LivingEntity> allSpore = level.getEntitiesOfClass(LivingEntity.class, worldBox, entity -> {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            // Matches on the registry namespace of the entity type, so any living entity
            // registered under "spore" is removed, whatever its class.
            return id != null && "spore".equals(id.getNamespace());
        });

        // The count is read before discarding, so the log shows how many were removed.
        int count = allSpore.size();
        for (LivingEntity e : allSpore) {
            e.discard();
        }
        SporeSRP.LOGGER.info("Cleared {} spore entities from world", count);
    }

    /**
     * No world state is changed on defeat; only mobs within 200 blocks of the beacon are cleared
     * before the announcement.
     */
    private void onDefeat(ServerLevel level, BattleData data) {
        data.setActive(false);
        BattleSceneManager.clearAllMobs(level, data.getBeaconPos(), 200);
        Component msg = Component.translatable("sporesrp.battle.defeat");
        level.getServer().getPlayerList().broadcastSystemMessage(msg, false);
        sendActionBar(level, msg, data.getBeaconPos());
        AdvancementTriggerHelper.onBattleDefeat(level);
        SporeSRP.LOGGER.info("World Purification Battle DEFEAT at {}", data.getBeaconPos());
    }

    // ========== 玩家检测 ==========

    private boolean hasPlayerInArena(ServerLevel level, BlockPos center) {
        // The radius comes from config, e.g. 50 gives 2500 as the squared limit.
        int radius = Config.COMMON.playerCheckRadius.get();
        int radiusSq = radius * radius;
        for (ServerPlayer player : level.getPlayers(p -> true)) {
            // Spectators do not keep the battle going.
            if (player.isSpectator()) continue;
            // Distance is measured to the beacon's block corner coordinates, not its center.
            double distSq = player.distanceToSqr(center.getX(), center.getY(), center.getZ());
            if (distSq <= radiusSq) return true;
        }
        return false;
    }

    // ========== 主循环 ==========

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Does nothing until the common config is loaded, since later steps read config values.
        if (!Config.COMMON_SPEC.isLoaded()) return;

        tickCounter++;
        // Everything below runs once per 20 calls, about once a second at normal speed, so
        // per-pass counters such as the no-player timer rise by one per second.
        if (tickCounter % 20 != 0) return;

        // Read once for this pass and used for the loop music timing.
        long currentTick = event.getServer().getTickCount();

        for (Map.Entry<DimensionPos, BattleData> entry : activeBattles.entrySet()) {
            DimensionPos key = entry.getKey();
            BattleData data = entry.getValue();
            if (!data.isActive()) continue;

            ServerLevel level = data.getLevel();
            if (level == null) continue;

            BlockPos beaconPos = data.getBeaconPos();
            BlockPos corePos = data.getCorePos();

            // Repair runs before the existence check on every pass.
            BattleSceneManager.repairArena(level, beaconPos, corePos);

            // Losing the core or the beacon ends the battle at once as a defeat.
            if (!BattleSceneManager.checkCoreAndBeaconExist(level, beaconPos, corePos)) {
                Component msg = Component.translatable("sporesrp.battle.core_or_beacon_destroyed");
                level.getServer().getPlayerList().broadcastSystemMessage(msg, false);
                sendActionBar(level, msg, beaconPos);
                endBattle(level, beaconPos, false);
                continue;
            }

            // 导入音乐阶段
            if (data.isMusicIntroPlaying()) {
                long elapsedTicks = level.getServer().getTickCount() - data.getMusicStartTick();
                int remainingTicks = (int)(INTRO_DURATION_TICKS - elapsedTicks);

                if (remainingTicks > 0) {
                    // Rounds up to whole seconds: 221 ticks left gives (221 + 19) / 20 = 12, while
                    // 220 gives 11.
                    int remainingSeconds = (remainingTicks + 19) / 20;
                    Component msg = Component.translatable("sporesrp.battle.preparation", remainingSeconds);
                    sendActionBar(level, msg, beaconPos);
                } else {
                    Component msg = Component.translatable("sporesrp.battle.preparation.ready");
                    sendActionBar(level, msg, beaconPos);
                }

                // Passes are 20 ticks apart, so the switch happens on the first pass at or after
                // 240 elapsed ticks. The loop is then scheduled to replay 4800 ticks (4 minutes)
                // later.
                if (elapsedTicks >= INTRO_DURATION_TICKS) {
                    switchToLoopMusic(level, data);
                    musicLoopTickMap.put(key, level.getServer().getTickCount() + 4800L);
                }
                continue;
            }

            // 循环音乐播放
            if (!data.isMusicIntroPlaying()) {
                Long nextLoopTick = musicLoopTickMap.get(key);
                if (nextLoopTick != null && currentTick >= nextLoopTick) {
                    playMusic(level, MUSIC_LOOP, 1.0f, 1.0f);
                    musicLoopTickMap.put(key, currentTick + 4800L);
                }
            }

            // 玩家存在性检测
            boolean hasPlayer = hasPlayerInArena(level, beaconPos);

            // With nobody in range the pass stops after the timeout bookkeeping, so the phase
            // timer and spawning are frozen until a player returns.
            if (!hasPlayer) {
                // The first empty pass starts the timer from 0 and announces the timeout once.
                if (!data.isNoPlayerTimerActive()) {
                    data.setNoPlayerTimerActive(true);
                    data.setNoPlayerTimer(0);
                    data.setTimerPaused(true);
                    Component msg = Component.translatable("sporesrp.battle.no_player_start", BattleData.getNoPlayerTimeoutSeconds());
                    level.getServer().getPlayerList().broadcastSystemMessage(msg, false);
                    sendActionBar(level, msg, beaconPos);
                    SporeSRP.LOGGER.info("No player timer started, {} seconds remaining", BattleData.getNoPlayerTimeoutSeconds());
                }

                data.setNoPlayerTimer(data.getNoPlayerTimer() + 1);
                int remaining = data.getRemainingNoPlayerSeconds();
                // Between those, the remaining time appears on the action bar only on multiples of
                // 5 seconds.
                if (remaining > 0 && remaining % 5 == 0) {
                    Component msg = Component.translatable("sporesrp.battle.no_player_remaining", remaining);
                    sendActionBar(level, msg, beaconPos);
                }

                // When the timeout is reached the battle ends as a defeat.
                if (data.isNoPlayerTimeout()) {
                    Component msg = Component.translatable("sporesrp.battle.no_player_timeout");
                    level.getServer().getPlayerList().broadcastSystemMessage(msg, false);
                    sendActionBar(level, msg, beaconPos);
                    endBattle(level, beaconPos, false);
                }
                continue;
            }

            // A returning player resets the no-player timer and clears the pause, then the battle
            // carries on in the same pass.
            if (data.isNoPlayerTimerActive()) {
                data.setNoPlayerTimerActive(false);
                data.resetNoPlayerTimer();
                data.setTimerPaused(false);
                Component msg = Component.translatable("sporesrp.battle.no_player_reset");
                level.getServer().getPlayerList().broadcastSystemMessage(msg, false);
                sendActionBar(level, msg, beaconPos);
                SporeSRP.LOGGER.info("No player timer reset");
            }

            // 恢复暂停的计时
            if (data.isTimerPaused()) {
                data.setTimerPaused(false);
                Component msg = Component.translatable("sporesrp.battle.timer_resume");
                level.getServer().getPlayerList().broadcastSystemMessage(msg, false);
                sendActionBar(level, msg, beaconPos);
            }

            // 记录当前月相（不影响计时）
            int currentMoonPhase = (int)(level.getDayTime() / 24000L) % 8;
            if (currentMoonPhase != data.getMoonPhase()) {
                data.setMoonPhase(currentMoonPhase);
            }

            data.tickPhaseTimer();

            // The HUD update is skipped if the battle was ended earlier in this pass.
            if (data.isActive()) {
                sendBattleStatus(level, data, beaconPos);
            }

            BattlePhase current = data.getCurrentPhase();
            int duration = current.getDurationTicks();
            // When the timer reaches the phase length, mobs near the beacon are cleared and the
            // next phase starts with its counters reset. If the next phase is the completed state,
            // the battle ends in victory and the handler returns without visiting any other
            // battles this tick.
            if (data.getPhaseTimer() >= duration && !current.isCompleted()) {
                BattleSceneManager.clearAllMobs(level, beaconPos, 200);
                BattlePhase nextPhase = current.next();
                data.setCurrentPhase(nextPhase);
                data.setPhaseTimer(0);
                data.setLastMinute(-1);
                data.setTotalSpawned(0);
                if (nextPhase.isCompleted()) {
                    endBattle(level, beaconPos, true);
                    return;
                }
                Component msg = Component.translatable("sporesrp.battle.phase", nextPhase.getDisplayName());
                level.getServer().getPlayerList().broadcastSystemMessage(msg, false);
                sendActionBar(level, msg, beaconPos);
            }

            // Runs after any phase change, so a new phase gets no wave until its timer passes zero
            // on a later pass.
            spawnWave(level, data, beaconPos);
        }
    }

    /**
     * Spawns at most one wave per phase minute. The minute is phaseTimer / 1200, and a wave fires
     * only when that minute is greater than the last one and the timer is above zero.
     */
    private void spawnWave(ServerLevel level, BattleData data, BlockPos center) {
        BattlePhase phase = data.getCurrentPhase();
        if (phase.isCompleted()) return;

        int currentMinute = data.getPhaseTimer() / 1200;
        int lastMinute = data.getLastMinute();
        if (currentMinute > lastMinute && data.getPhaseTimer() > 0) {
            data.setLastMinute(currentMinute);
            BattleDifficulty difficulty = new BattleDifficulty(level, center);
            int baseSpawns = 4 + difficulty.getExtraSpawnsPerMinute();
            // The size grows with the minute and is capped at 30. With 2 extra spawns per minute
            // in minute 3, the base is 4 + 2 = 6, and the count is 6 + 2 * 3 = 12.
            int count = Math.min(baseSpawns + difficulty.getExtraSpawnsPerMinute() * currentMinute, 30);

            SporeSRP.LOGGER.info("Spawning wave {}: {} monsters for phase {}",
                    currentMinute, count, phase.name());

            spawnMonsters(level, center, phase, count);
            // The full requested count is added to the total, even if some spawns are skipped.
            data.addSpawned(count);
        }
    }

    /**
     * For each monster it picks a random point on the 20 to 40 block ring, finds standing room
     * near the beacon's height, spawns a random type from the phase pool, and points it at the
     * nearest player.
     */
    private void spawnMonsters(ServerLevel level, BlockPos center, BattlePhase phase, int count) {
        List<String> pool = getPoolForPhase(phase);
        if (pool.isEmpty()) {
            SporeSRP.LOGGER.warn("Monster pool is empty for phase {}, no monsters spawned!", phase.name());
            return;
        }
        SporeSRP.LOGGER.info("Spawning {} monsters for phase {} from pool (size {})",
                count, phase.name(), pool.size());
        // A new unseeded Random on each call, so placement and type choice differ between waves.
        Random rand = new Random();

        for (int i = 0; i < count; i++) {
            double angle = rand.nextDouble() * 2 * Math.PI;
            // nextInt(21) gives 0 to 20, so the distance is 20 to 40.
            int distance = SPAWN_MIN_DIST + rand.nextInt(SPAWN_MAX_DIST - SPAWN_MIN_DIST + 1);
            int x = center.getX() + (int)(Math.cos(angle) * distance);
            int z = center.getZ() + (int)(Math.sin(angle) * distance);
            // Starts one block above the beacon's Y.
            int y = center.getY() + 1;

            boolean found = false;
            // First scans downward from center.Y + 1 to center.Y - 9 for a spot with solid ground
            // below, air at the spot and nothing solid above.
            for (int offset = 0; offset >= -10; offset--) {
                BlockPos checkPos = new BlockPos(x, y + offset, z);
                if (level.getBlockState(checkPos.below()).isSolid() &&
                        level.getBlockState(checkPos).isAir() &&
                        !level.getBlockState(checkPos.above()).isSolid()) {
                    y += offset;
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Only if nothing was found, scans upward from center.Y + 2 to center.Y + 6 with
                // the same test.
                for (int offset = 1; offset <= 5; offset++) {
                    BlockPos checkPos = new BlockPos(x, y + offset, z);
                    if (level.getBlockState(checkPos.below()).isSolid() &&
                            level.getBlockState(checkPos).isAir() &&
                            !level.getBlockState(checkPos.above()).isSolid()) {
                        y += offset;
                        found = true;
                        break;
                    }
                }
            }

            // Spots with no valid standing room, or at or below the minimum build height, are
            // skipped without retrying, so a wave can come out smaller than its count.
            if (!found || y <= level.getMinBuildHeight()) {
                SporeSRP.LOGGER.warn("Failed to find valid spawn position at ({}, {}, {}), skipping", x, y, z);
                continue;
            }

            final BlockPos spawnPos = new BlockPos(x, y, z);

            String entityName = pool.get(rand.nextInt(pool.size()));
            // Names not in the entity registry are skipped one by one instead of stopping the
            // wave.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(entityName)).orElse(null);
            if (type == null) {
                SporeSRP.LOGGER.warn("Entity type '{}' not found, skipping", entityName);
                continue;
            }

            LivingEntity entity = (LivingEntity) type.create(level);
            if (entity != null) {
                // Places the entity at the center of the block, standing on it.
                entity.setPos(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
                entity.refreshDimensions();
                level.addFreshEntity(entity);

                if (entity instanceof Mob mob) {
                    // Targets only players within 80 blocks of the new mob, 6400 squared, and
                    // picks the nearest non-spectator.
                    final double targetRangeSq = 80.0 * 80.0;
                    Player target = null;
                    double nearestDistSq = Double.MAX_VALUE;
                    for (ServerPlayer player : level.getPlayers(p -> true)) {
                        if (player.isSpectator()) continue;
                        double distSq = player.distanceToSqr(entity);
                        if (distSq < nearestDistSq && distSq <= targetRangeSq) {
                            nearestDistSq = distSq;
                            target = player;
                        }
                    }
                    if (target != null) {
                        mob.setTarget(target);
                        mob.getNavigation().moveTo(target, 1.5);
                        // Persistence is set only for mobs that got a target, so they are not
                        // despawned while chasing.
                        mob.setPersistenceRequired();
                        mob.setAggressive(true);
                    } else {
                        // Without a player in range, the mob walks toward the beacon at speed 1.2.
                        mob.getNavigation().moveTo(center.getX(), center.getY(), center.getZ(), 1.2);
                    }
                }
            }
        }
    }

    /**
     * Builds the pool from copies of the helper lists for the phase, then removes every organoid.
     * If the result is empty, the fixed fallback list for that phase is used.
     */
    private List<String> getPoolForPhase(BattlePhase phase) {
        List<String> organoids = new ArrayList<>(SporeEntityHelper.getOrganoids());
        List<String> pool = new ArrayList<>();

        switch (phase) {
            case PHASE_1:
                pool.addAll(SporeEntityHelper.getSmallPool());
                pool.addAll(SporeEntityHelper.getMediumPool());
                break;
            case PHASE_2:
                pool.addAll(SporeEntityHelper.getLargePool());
                pool.addAll(SporeEntityHelper.getBossPool());
                break;
            case PHASE_3:
                pool.addAll(SporeEntityHelper.getMediumPool());
                pool.addAll(SporeEntityHelper.getLargePool());
                break;
            case PHASE_4:
                pool.addAll(SporeEntityHelper.getBossPool());
                pool.addAll(SporeEntityHelper.getLargePool());
                break;
            default:
                // A phase outside 1 to 4, such as the completed state, returns an empty pool,
                // which spawnMonsters reports and skips.
                return pool;
        }

        // removeAll drops every copy of each organoid name, including names added twice by
        // overlapping pools.
        pool.removeAll(organoids);

        if (pool.isEmpty()) {
            SporeSRP.LOGGER.warn("Pool is empty for phase {}, using fallback pool", phase.name());
            switch (phase) {
                case PHASE_1: pool.addAll(FALLBACK_POOL_PHASE1); break;
                case PHASE_2: pool.addAll(FALLBACK_POOL_PHASE2); break;
                case PHASE_3: pool.addAll(FALLBACK_POOL_PHASE3); break;
                case PHASE_4: pool.addAll(FALLBACK_POOL_PHASE4); break;
                default: pool.addAll(FALLBACK_POOL_PHASE1); break;
            }
        }

        return pool;
    }

    // ========== ActionBar 状态广播 ==========

    private void sendBattleStatus(ServerLevel level, BattleData data, BlockPos center) {
        // Shows either the intro countdown or the phase status; a completed phase shows nothing.
        if (level == null || data == null) return;

        // 导入音乐阶段
        if (data.isMusicIntroPlaying()) {
            long elapsed = level.getServer().getTickCount() - data.getMusicStartTick();
            int remainingTicks = (int)(INTRO_DURATION_TICKS - elapsed);
            if (remainingTicks > 0) {
                int seconds = (remainingTicks + 19) / 20;
                Component msg = Component.translatable("sporesrp.battle.hud.preparation", seconds);
                sendActionBar(level, msg, center);
            } else {
                Component msg = Component.translatable("sporesrp.battle.hud.preparation.ready");
                sendActionBar(level, msg, center);
            }
            return;
        }

        BattlePhase phase = data.getCurrentPhase();
        if (phase.isCompleted()) return;

        // Times are whole seconds from the phase timer divided by 20. With 300 seconds total and
        // 90 elapsed, 210 remain, shown as "03:30" of "05:00" at 30 percent.
        int totalTime = phase.getDurationTicks() / 20;
        int currentTime = data.getPhaseTimer() / 20;
        int remaining = Math.max(0, totalTime - currentTime);

        String timeStr = String.format("%02d:%02d", remaining / 60, remaining % 60);
        String totalStr = String.format("%02d:%02d", totalTime / 60, totalTime % 60);

        Component phaseName = phase.getDisplayName();
        int phaseNum = phase.ordinal() + 1;
        // The percentage is truncated, so 89.9 shows as 89.
        float progress = (float) currentTime / totalTime;
        int percent = (int)(progress * 100);

        // While the no-player timer runs, the status adds the seconds left before the timeout.
        if (data.isNoPlayerTimerActive()) {
            int remainingNoPlayer = data.getRemainingNoPlayerSeconds();
            Component msg = Component.translatable("sporesrp.battle.hud.status_no_player",
                    remainingNoPlayer, phaseNum, phaseName, percent + "%", timeStr, totalStr);
            sendActionBar(level, msg, center);
        } else {
            Component msg = Component.translatable("sporesrp.battle.hud.status",
                    phaseNum, phaseName, percent + "%", timeStr, totalStr);
            sendActionBar(level, msg, center);
        }
    }

    // ========== 清理 ==========

    public void clearBattles() {
        activeBattles.clear();
        musicLoopTickMap.clear();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                stopMusic(level);
            }
        }
    }

    /**
     * Returns the active battle in the given level's dimension closest to the given position, or
     * null if there is none. Callers here pass the world spawn.
     */
    private Map.Entry<DimensionPos, BattleData> findNearestBattle(ServerLevel level, BlockPos playerPos) {
        Map.Entry<DimensionPos, BattleData> nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        for (Map.Entry<DimensionPos, BattleData> entry : activeBattles.entrySet()) {
            DimensionPos key = entry.getKey();
            BattleData data = entry.getValue();
            if (!data.isActive()) continue;
            if (!key.dimension.equals(level.dimension())) continue;
            double distSq = key.pos.distSqr(playerPos);
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                nearest = entry;
            }
        }
        return nearest;
    }
}
