/*
 * Spawns spore:mound entities near living spore mobs that stand close to players, on a fixed tick
 * interval while anyone is online. Per level it gathers candidate mobs within moundSpawnRadius of
 * any player, shuffles them, and rolls a phase-scaled chance for each. A candidate with a mound
 * already within that radius is skipped; otherwise up to 10 random spots near it are tried, until
 * the per-level cap is reached.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 孢子珊瑚生成系统
 * 每隔 moundSpawnIntervalTicks 刻尝试生成；
 * 每个维度每次最多生成 moundSpawnMaxPerTick 个；
 * 仅对离玩家 moundSpawnRadius 格内的孢子怪物生效；
 * 生成概率：moundSpawnBaseChance + 每阶段 moundSpawnPhaseBonus，上限50%。
 */
public class MoundHandler {
    private static final Random RANDOM = new Random();
    /**
     * Counts server ticks since the last attempt; with an interval of 200 spawning runs on every
     * 200th tick.
     */
    private static int tickCounter = 0;

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;
        if (!Config.COMMON.enableMoundSystem.get()) return;

        tickCounter++;
        if (tickCounter < Config.COMMON.moundSpawnIntervalTicks.get()) return;
        tickCounter = 0;

        // 无玩家时不运行
        if (event.getServer().getPlayerList().getPlayerCount() == 0) return;

        trySpawnMounds(event.getServer().getAllLevels());
    }

    private void trySpawnMounds(Iterable<ServerLevel> levels) {
        int maxPerLevel = Config.COMMON.moundSpawnMaxPerTick.get();
        if (maxPerLevel <= 0) return;
        int radius = Config.COMMON.moundSpawnRadius.get();
        double baseChance = Config.COMMON.moundSpawnBaseChance.get();

        for (ServerLevel level : levels) {
            List<ServerPlayer> players = level.getPlayers(pl -> true);
            if (players.isEmpty()) continue;

            // A set, so a mob near several players is a candidate only once.
            Set<LivingEntity> candidates = new HashSet<>();
            for (ServerPlayer player : players) {
                AABB playerBox = player.getBoundingBox().inflate(radius);
                List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class, playerBox,
                        e -> e.isAlive() && SporeEntityHelper.isSporeEntity(e));
                candidates.addAll(nearby);
            }
            if (candidates.isEmpty()) continue;

            List<LivingEntity> shuffled = new ArrayList<>(candidates);
            // Shuffling keeps the per-level cap from favouring the same mobs each round.
            Collections.shuffle(shuffled, RANDOM);

            int spawned = 0;
            for (LivingEntity entity : shuffled) {
                if (spawned >= maxPerLevel) break;

                WorldEvolutionData data = WorldEvolutionData.get(level);
                int phase = data.getEvolutionPhase();
                // At phase 0 or below no mound spawns.
                if (phase <= 0) continue;

                // 概率：基础概率 + 阶段加成 * 阶段数
                double chance = baseChance + Config.COMMON.moundSpawnPhaseBonus.get() * phase;
                // Base 0.05, bonus 0.1 and phase 5 give 0.55, cut to 0.5.
                if (chance > 0.5) chance = 0.5; // 硬上限50%
                if (RANDOM.nextDouble() > chance) continue;

                // 检查范围内是否已存在孢子珊瑚（防重叠）
                boolean hasMound = false;
                // The overlap check uses the same radius as the player search, centred on the
                // candidate.
                AABB box = entity.getBoundingBox().inflate(radius);
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, e -> true)) {
                    ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
                    if (id != null && "spore:mound".equals(id.toString())) {
                        hasMound = true;
                        break;
                    }
                }
                if (hasMound) continue;

                // 尝试生成
                for (int attempt = 0; attempt < 10; attempt++) {
                    // Offsets span -radius to radius horizontally and -2 to 2 vertically; radius 8
                    // gives nextInt(17) - 8.
                    int dx = RANDOM.nextInt(radius * 2 + 1) - radius;
                    int dz = RANDOM.nextInt(radius * 2 + 1) - radius;
                    int dy = RANDOM.nextInt(5) - 2;
                    BlockPos spawnPos = entity.blockPosition().offset(dx, dy, dz);
                    // Unloaded positions are skipped before any block lookup; the spot then needs
                    // a solid block below and air itself.
                    if (!level.isLoaded(spawnPos)) continue;
                    if (!level.getBlockState(spawnPos.below()).isSolid()) continue;
                    if (!level.getBlockState(spawnPos).isAir()) continue;

                    EntityType<?> moundType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:mound"));
                    if (moundType == null) continue;
                    Entity mound = moundType.create(level);
                    if (mound == null) continue;
                    mound.setPos(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
                    level.addFreshEntity(mound);
                    // Each candidate spawns at most one mound, and each spawn counts toward the
                    // per-level cap.
                    spawned++;
                    break;
                }
            }
        }
    }
}
