/*
 * Runs a timed biome reset around block positions: startPurification records a position per
 * dimension, and every server tick onServerTick counts each record down and queues fillbiome
 * commands that turn a box around the position into minecraft:plains, once every CLEAR_INTERVAL
 * ticks until DURATION_TICKS have passed. Queued commands are drained first in each tick, at most
 * MAX_COMMANDS_PER_TICK of them, and only then do the timers advance, so work queued in one tick
 * starts running on the next. ACTIVE_CDUS and COMMAND_QUEUE are static and shared by every caller.
 * stopPurification drops a record early and removes a dimension's map once it is empty.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 合流中心（CDU）净化事件处理器。
 * <p>
 * 管理所有激活的 CDU 方块，每 5 秒（100 tick）在其周围区域分块排队执行 fillbiome 命令，
 * 将生物群系替换为 minecraft:plains。
 * CDU 激活后持续 60 秒，随后自动停止。
 */
public class CDUCommandHandler {
    /** CDU 激活持续时间（tick） */
    private static final int DURATION_TICKS = 1200;
    /** 两次清除命令之间的间隔（tick） */
    private static final int CLEAR_INTERVAL = 100;
    /** 每 tick 最多执行的命令数，防止卡顿 */
    private static final int MAX_COMMANDS_PER_TICK = 20;

    /**
     * Countdown for one position. With cooldown starting at 0, the first tick leaves
     * totalRemaining at 1199 and triggers a clear. Clears then fire every 100 ticks, at 1199,
     * 1099, … 99 remaining, 12 in all, and the record expires when totalRemaining reaches 0.
     */
    private static class PurificationData {
        int totalRemaining = DURATION_TICKS;
        int cooldown = 0;

        void tick() {
            if (totalRemaining > 0) {
                totalRemaining--;
                // The cooldown only moves while time remains, so a record whose time has run out
                // stays frozen.
                if (cooldown > 0) cooldown--;
            }
        }

        boolean shouldClear() {
            return totalRemaining > 0 && cooldown == 0;
        }

        void resetCooldown() {
            cooldown = CLEAR_INTERVAL;
        }

        boolean isExpired() {
            return totalRemaining <= 0;
        }
    }

    // 激活的 CDU：Map<维度 → Map<方块位置 → PurificationData>>
    private static final Map<ResourceKey<Level>, Map<BlockPos, PurificationData>> ACTIVE_CDUS = new ConcurrentHashMap<>();

    private static final ConcurrentLinkedQueue<Runnable> COMMAND_QUEUE = new ConcurrentLinkedQueue<>();

    /**
     * Creates the dimension's map on first use. stopPurification reads with ACTIVE_CDUS.get
     * instead, so a stop never creates an empty map.
     */
    private static Map<BlockPos, PurificationData> getDimensionMap(ResourceKey<Level> dimension) {
        return ACTIVE_CDUS.computeIfAbsent(dimension, k -> new ConcurrentHashMap<>());
    }

    // ========== 入队命令逻辑 ==========
    private static void submitClearCommand(ServerLevel level, BlockPos pos) {
        // The box spans 21 blocks on X and Z (10 each side of the position) and up to 31 on Y,
        // clamped to the level's build height.
        int radius = 10;
        int halfHeight = 15;

        int minX = pos.getX() - radius;
        int maxX = pos.getX() + radius;
        int minZ = pos.getZ() - radius;
        int maxZ = pos.getZ() + radius;
        int minY = Math.max(level.getMinBuildHeight(), pos.getY() - halfHeight);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, pos.getY() + halfHeight);

        // Splits the box into pieces of at most 16 blocks per axis. For a block at (0, 64, 0), X
        // and Z each split into -10..5 and 6..10, and Y into 49..64 and 65..79, which gives 8
        // queued commands per clear.
        final int step = 16;

        for (int x = minX; x <= maxX; x += step) {
            final int x1 = x;
            final int x2 = Math.min(x + step - 1, maxX);
            for (int z = minZ; z <= maxZ; z += step) {
                final int z1 = z;
                final int z2 = Math.min(z + step - 1, maxZ);
                for (int y = minY; y <= maxY; y += step) {
                    final int y1 = y;
                    final int y2 = Math.min(y + step - 1, maxY);
                    // Each lambda captures its level and bounds and runs only when the queue is
                    // drained. It uses permission level 4 and suppressed output, so the command
                    // sends no feedback.
                    COMMAND_QUEUE.add(() -> {
                        String cmd = String.format("fillbiome %d %d %d %d %d %d minecraft:plains",
                                x1, y1, z1, x2, y2, z2);
                        CommandSourceStack source = level.getServer().createCommandSourceStack()
                                .withLevel(level)
                                .withPermission(4)
                                .withSuppressedOutput();
                        level.getServer().getCommands().performPrefixedCommand(source, cmd);
                    });
                }
            }
        }
    }

    // ========== 公共 API ==========
    public static void startPurification(ServerLevel level, BlockPos pos) {
        ResourceKey<Level> dim = level.dimension();
        Map<BlockPos, PurificationData> map = getDimensionMap(dim);
        PurificationData data = map.get(pos);
        if (data == null) {
            data = new PurificationData();
            // The caller's position may be mutable, so the stored key is an immutable copy. Later
            // changes to the caller's object then cannot shift the map entry.
            map.put(pos.immutable(), data);
        } else {
            // 若已存在，重置剩余时间和冷却，重新开始净化
            data.totalRemaining = DURATION_TICKS;
            // A cooldown of 0 makes the very next tick queue a clear.
            data.cooldown = 0;
        }
        SporeSRP.LOGGER.debug("CDU purification started/reset at {} in {}", pos, dim);
    }

    public static void stopPurification(ServerLevel level, BlockPos pos) {
        ResourceKey<Level> dim = level.dimension();
        Map<BlockPos, PurificationData> map = ACTIVE_CDUS.get(dim);
        if (map != null) {
            map.remove(pos.immutable());
            // Removing empty dimension maps keeps onServerTick from walking dimensions that have
            // nothing active.
            if (map.isEmpty()) ACTIVE_CDUS.remove(dim);
        }
        SporeSRP.LOGGER.debug("CDU purification stopped at {} in {}", pos, dim);
    }

    // ========== 每 tick 处理 ==========
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // 检查配置是否已加载
        if (!Config.COMMON_SPEC.isLoaded()) {
            return; // 配置未加载，跳过本 tick 的处理
        }

        // 取出有限数量的命令执行（避免卡顿）
        int executed = 0;
        // A command that throws is logged and dropped, because poll has already removed it. It
        // does not count toward the per-tick cap.
        while (!COMMAND_QUEUE.isEmpty() && executed < MAX_COMMANDS_PER_TICK) {
            try {
                COMMAND_QUEUE.poll().run();
                executed++;
            } catch (Exception e) {
                SporeSRP.LOGGER.warn("Failed to execute CDU fillbiome command", e);
            }
        }

        // Both map levels are ConcurrentHashMaps, whose iterators allow remove during this walk.
        Iterator<Map.Entry<ResourceKey<Level>, Map<BlockPos, PurificationData>>> dimIt = ACTIVE_CDUS.entrySet().iterator();
        while (dimIt.hasNext()) {
            Map.Entry<ResourceKey<Level>, Map<BlockPos, PurificationData>> dimEntry = dimIt.next();
            ResourceKey<Level> dimKey = dimEntry.getKey();
            Map<BlockPos, PurificationData> map = dimEntry.getValue();

            ServerLevel level = event.getServer().getLevel(dimKey);
            // If the dimension's level is not available, its records are skipped, so their timers
            // pause instead of running down.
            if (level == null) continue;

            Iterator<Map.Entry<BlockPos, PurificationData>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<BlockPos, PurificationData> entry = it.next();
                BlockPos pos = entry.getKey();
                PurificationData data = entry.getValue();

                data.tick();

                // An expired record is removed before shouldClear is checked, so no clear is
                // queued on the tick that reaches 0.
                if (data.isExpired()) {
                    it.remove();
                    SporeSRP.LOGGER.debug("CDU purification expired at {} in {}", pos, dimKey);
                    continue;
                }

                if (data.shouldClear()) {
                    submitClearCommand(level, pos);
                    data.resetCooldown();
                    SporeSRP.LOGGER.debug("CDU clear executed at {} in {}", pos, dimKey);
                }
            }

            if (map.isEmpty()) {
                dimIt.remove();
            }
        }
    }
}
