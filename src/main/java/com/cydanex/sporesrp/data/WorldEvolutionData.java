/*
 * Keeps one world-wide record of evolution points, phase, difficulty, purified flag, the full
 * Hivemind's id and assault state as saved data in the overworld's data storage, so every level
 * reads the same instance through get. Points change through setEvolutionPoints,
 * addEvolutionPoints or forceSetPhase. updatePhase then raises the phase one step at a time, and
 * each step that is not already in unlockedPhases waits for a configured cooldown. A server tick
 * handler runs updatePhase and, when the phase moves, triggers PhaseEffects and sends a packet to
 * all players. The upgrade cooldown is saved as remaining seconds and turned back into a server
 * tick the first time get runs after loading.
 */
package com.cydanex.sporesrp.data;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.network.SyncEvolutionDataPacket;
import com.cydanex.sporesrp.phase.PhaseEffects;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * 世界演化数据 - 全局演化进度、难度、phase 与 Assault 状态记录
 */
@EventBusSubscriber(modid = "sporesrp")
public class WorldEvolutionData extends SavedData {

    /**
     * Key under which the record is stored in the overworld's data storage; changing it would stop
     * existing saves from being found.
     */
    private static final String DATA_NAME = "sporesrp_world_data";

    private int evolutionPoints = 0;
    private int evolutionPhase = 0;
    /**
     * Server tick, compared with getTickCount, before which a not-yet-unlocked phase may not be
     * entered; 0 means there is no wait.
     */
    private long nextUpgradeAvailableTick = 0L;

    /**
     * Saved by ordinal and read back with fromOrdinal, so reordering the enum constants would
     * remap the difficulty of existing saves.
     */
    private DifficultyManager.Difficulty difficulty = DifficultyManager.Difficulty.SIMPLE;

    // 已解锁的阶段（用于跳级后的回溯：跳级解锁的阶段可回 TP，不计冷却时间）
    private final Set<Integer> unlockedPhases = new HashSet<>();

    // 存档加载时的冷却剩余秒数，待 server 就绪后转为 nextUpgradeAvailableTick
    private int pendingCooldownRemaining = -1;

    // 净化世界：为 true 时点数恒为 0、等级恒为 0，不可再经常规演进
    private boolean purified = false;

    // 完全体 Hivemind 的 UUID；空表示当前无完全体
    private String fullHivemindUuid = "";

    // Assault 系统：0~100
    private double assaultValue = 0.0;
    // 上次 Assault 值增加的时间戳
    private long lastAssaultIncrementTick = 0L;
    // 是否已触发
    private boolean assaultTriggered = false;
    // 冷却结束时刻
    private long assaultCooldownEndTick = 0L;

    public int getEvolutionPoints() {
        return evolutionPoints;
    }

    public int getEvolutionPhase() {
        return evolutionPhase;
    }

    public long getNextUpgradeAvailableTick() {
        return nextUpgradeAvailableTick;
    }

    public DifficultyManager.Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(DifficultyManager.Difficulty difficulty) {
        this.difficulty = difficulty;
        setDirty();
    }

    public boolean isPurified() {
        return purified;
    }

    /**
     * 设置净化世界状态。净化时点数/等级重置为 0 且不可再经常规演进；取消净化仅恢复可演进，点数保持 0。
     */
    public void setPurified(boolean purified) {
        this.purified = purified;
        // Resetting unlockedPhases to just phase 0 means that, after purification is lifted, every
        // higher phase must be earned again through its cooldown.
        if (purified) {
            evolutionPoints = 0;
            evolutionPhase = 0;
            nextUpgradeAvailableTick = 0;
            unlockedPhases.clear();
            unlockedPhases.add(0);
        }
        setDirty();
    }

    public UUID getFullHivemindUuid() {
        // Both an empty string and a stored value that does not parse as a UUID come back as null.
        if (fullHivemindUuid.isEmpty()) return null;
        try {
            return UUID.fromString(fullHivemindUuid);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setFullHivemindUuid(UUID uuid) {
        // Null is kept as an empty string, so save always has a string to write.
        this.fullHivemindUuid = uuid != null ? uuid.toString() : "";
        setDirty();
    }

    public boolean hasFullHivemind() {
        return !fullHivemindUuid.isEmpty();
    }

    /** Assault 值 0~100 */
    public double getAssaultValue() {
        return assaultValue;
    }

    public void setAssaultValue(double value) {
        double max = 100.0;
        // Clamps into 0..100, e.g. 95 + 10 gives 100 and 3 - 5 gives 0.
        this.assaultValue = Math.max(0, Math.min(value, max));
        setDirty();
    }

    public void addAssaultValue(double delta) {
        setAssaultValue(this.assaultValue + delta);
    }

    public long getLastAssaultIncrementTick() {
        return lastAssaultIncrementTick;
    }

    public void setLastAssaultIncrementTick(long tick) {
        this.lastAssaultIncrementTick = tick;
        setDirty();
    }

    public boolean isAssaultTriggered() {
        return assaultTriggered;
    }

    public void setAssaultTriggered(boolean triggered) {
        this.assaultTriggered = triggered;
        setDirty();
    }

    public long getAssaultCooldownEndTick() {
        return assaultCooldownEndTick;
    }

    public void setAssaultCooldownEndTick(long tick) {
        this.assaultCooldownEndTick = tick;
        setDirty();
    }

    /** 当前是否在 Assault 冷却中 */
    public boolean isAssaultOnCooldown(long currentTick) {
        // Strict comparison, so the cooldown is over at the end tick itself; the default end tick
        // of 0 means no cooldown for any non-negative tick.
        return currentTick < assaultCooldownEndTick;
    }

    /**
     * 设置绝对演化点数并更新 phase
     */
    public void setEvolutionPoints(int points, long currentTick) {
        // In a purified world the requested value is ignored and points and phase are pinned to 0.
        if (purified) {
            this.evolutionPoints = 0;
            this.evolutionPhase = 0;
            setDirty();
            return;
        }
        // Negative totals clamp to 0, e.g. 30 points plus -50 gives 0, which lets updatePhase drop
        // the phase.
        this.evolutionPoints = Math.max(0, points);
        setDirty();
        updatePhase(currentTick);
    }

    /**
     * 增加演化点数并更新 phase
     */
    public void addEvolutionPoints(int amount, long currentTick) {
        // Returns before setEvolutionPoints, so adding in a purified world does not even mark the
        // data dirty.
        if (purified) return;
        setEvolutionPoints(evolutionPoints + amount, currentTick);
    }

    /**
     * 直接设置 phase（点数设为该阶段阈值）
     * 跳级时：标记该阶段已解锁，后续回到此阶段可立即 TP、不扣冷却
     */
    public void forceSetPhase(int targetPhase, long currentTick) {
        // In a purified world only phase 0 is accepted; it resets the same fields as
        // setPurified(true).
        if (purified && targetPhase != 0) {
            SporeSRP.LOGGER.warn("Purified world: forceSetPhase to {} rejected (only 0 allowed)", targetPhase);
            return;
        }
        if (purified && targetPhase == 0) {
            this.evolutionPoints = 0;
            this.evolutionPhase = 0;
            this.nextUpgradeAvailableTick = 0;
            this.unlockedPhases.clear();
            this.unlockedPhases.add(0);
            setDirty();
            SporeSRP.LOGGER.info("Purified world: phase reset to 0");
            return;
        }
        List<? extends Integer> thresholds = Config.COMMON.phaseThresholds.get();
        int maxPhase = Config.COMMON.getMaxPhase();
        // A target outside 0..maxPhase is ignored without a log message.
        if (targetPhase < 0 || targetPhase > maxPhase) return;

        int requiredPoints = thresholds.get(targetPhase);
        // Points are set to exactly the threshold, so a later updatePhase computes this same phase
        // instead of moving it.
        evolutionPoints = requiredPoints;
        // Clearing the cooldown lets the next not-yet-unlocked phase open as soon as the points
        // allow.
        nextUpgradeAvailableTick = 0L;
        evolutionPhase = targetPhase;

        // 跳级：标记该阶段及以下均已解锁，后续回到此阶段可立即 TP、不扣冷却
        for (int i = 0; i <= targetPhase; i++) {
            // Marking every phase up to the target lets updatePhase climb back through them
            // without cooldowns after a drop.
            unlockedPhases.add(i);
        }
        setDirty();

        SporeSRP.LOGGER.info("Force set phase to {} (points: {})", targetPhase, requiredPoints);
    }

    /**
     * 根据当前点数逐级升级并启动冷却（每升一级自动启动该阶段的冷却）。
     * 已解锁阶段可直接跳转，不受时间限制；仅首次解锁阶段需满足配置的冷却。
     */
    private void updatePhase(long currentTick) {
        if (purified) {
            evolutionPhase = 0;
            setDirty();
            return;
        }
        List<? extends Integer> thresholds = Config.COMMON.phaseThresholds.get();
        int maxPhase = Config.COMMON.getMaxPhase();
        int theoreticalPhase = 0;
        // Scans from the highest threshold down and takes the first one met; with thresholds [0,
        // 100, 300], 150 points fail index 2 and match index 1, giving phase 1.
        for (int i = thresholds.size() - 1; i >= 0; i--) {
            if (evolutionPoints >= thresholds.get(i)) {
                theoreticalPhase = i;
                break;
            }
        }
        // phase 不超过当前最大等级
        if (theoreticalPhase > maxPhase) {
            theoreticalPhase = maxPhase;
        }

        // A drop is applied in one step, whatever phases are unlocked.
        if (theoreticalPhase < evolutionPhase) {
            evolutionPhase = theoreticalPhase;
            // 降级时重置冷却，以便升回时再经历完整冷却
            nextUpgradeAvailableTick = 0L;
            setDirty();
            return;
        }

        // Already-unlocked phases are passed one per iteration within this call; at the first
        // phase not yet unlocked it advances only if the cooldown has passed, then stops, so at
        // most one new phase opens per call.
        while (theoreticalPhase > evolutionPhase) {
            int next = evolutionPhase + 1;
            if (next > maxPhase) break;

            // 已解锁的阶段可立即 TP，不受冷却限制
            if (unlockedPhases.contains(next)) {
                evolutionPhase = next;
                setDirty();
                continue;
            }

            // 首次解锁阶段：需经冷却
            if (currentTick >= nextUpgradeAvailableTick) {
                List<? extends Integer> cooldowns = Config.COMMON.phaseUpgradeCooldownSeconds.get();
                // The cooldown comes from the phase being left, and a list too short for it gives
                // 0; leaving phase 1 with [60, 120] gives 120 seconds, i.e. 2400 ticks.
                int cooldownSeconds = evolutionPhase < cooldowns.size() ? cooldowns.get(evolutionPhase) : 0;
                // 各阶段冷却时长（从配置读取，单位：秒；转为 tick，20 tick = 1 秒）
                long cooldownTicks = cooldownSeconds * 20L;
                // The new cooldown starts now and gates the next new phase, not this one.
                nextUpgradeAvailableTick = currentTick + cooldownTicks;
                evolutionPhase = next;
                unlockedPhases.add(next);
                setDirty();
            }
            break;
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("evolutionPoints", evolutionPoints);
        tag.putInt("evolutionPhase", evolutionPhase);
        tag.putLong("nextUpgradeTick", nextUpgradeAvailableTick);
        // Difficulty is written as its ordinal, matching fromOrdinal in load.
        tag.putInt("difficulty", difficulty.ordinal());
        tag.putString("fullHivemindUuid", fullHivemindUuid);
        tag.putDouble("assaultValue", assaultValue);
        tag.putLong("lastAssaultIncrementTick", lastAssaultIncrementTick);
        tag.putBoolean("assaultTriggered", assaultTriggered);
        tag.putLong("assaultCooldownEndTick", assaultCooldownEndTick);
        tag.putBoolean("purified", purified);
        // The set is written as an int array because CompoundTag has no set type.
        int[] unlockedArray = unlockedPhases.stream().mapToInt(Integer::intValue).toArray();
        tag.putIntArray("unlockedPhases", unlockedArray);
        // 存冷却剩余秒数（向上取整），读档后转为当前世界的 tick，避免服务器重启/世界 tick 从 0 开始导致冷却被无限推迟
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a running server no cooldownRemaining is written, and load then keeps the raw
        // nextUpgradeTick.
        if (server != null) {
            long now = server.getTickCount();
            int remaining = 0;
            if (nextUpgradeAvailableTick > now) {
                long diffTicks = nextUpgradeAvailableTick - now;
                // Rounds up so a partial second is kept, e.g. 21 ticks left becomes 2 seconds.
                remaining = (int) Math.ceil(diffTicks / 20.0);
            }
            tag.putInt("cooldownRemaining", remaining);
        }
        return tag;
    }

    public static WorldEvolutionData load(CompoundTag tag, HolderLookup.Provider registries) {
        WorldEvolutionData data = new WorldEvolutionData();
        // Keys absent from the tag read back as 0, empty string or false, the same values a fresh
        // instance starts with.
        data.evolutionPoints = tag.getInt("evolutionPoints");
        data.evolutionPhase = tag.getInt("evolutionPhase");
        data.nextUpgradeAvailableTick = tag.getLong("nextUpgradeTick");
        data.difficulty = DifficultyManager.Difficulty.fromOrdinal(tag.getInt("difficulty"));
        data.fullHivemindUuid = tag.getString("fullHivemindUuid");
        data.assaultValue = tag.getDouble("assaultValue");
        data.lastAssaultIncrementTick = tag.getLong("lastAssaultIncrementTick");
        data.assaultTriggered = tag.getBoolean("assaultTriggered");
        data.assaultCooldownEndTick = tag.getLong("assaultCooldownEndTick");
        data.purified = tag.getBoolean("purified");
        // 净化世界：读档时强制为 0 演化
        if (data.purified) {
            data.evolutionPoints = 0;
            data.evolutionPhase = 0;
            data.nextUpgradeAvailableTick = 0;
            data.unlockedPhases.clear();
            data.unlockedPhases.add(0);
        }
        // 加载已解锁阶段
        int[] unlockedArray = tag.getIntArray("unlockedPhases");
        // The set is rebuilt here from the saved array, replacing the reset made in the purified
        // block above.
        data.unlockedPhases.clear();
        for (int p : unlockedArray) {
            data.unlockedPhases.add(p);
        }
        // 阶段 0 始终视为已解锁
        data.unlockedPhases.add(0);
        // 冷却：加载时暂存秒数，待获得 level 后转为 tick（在 get() 中应用）
        if (tag.contains("cooldownRemaining")) {
            // A zero or absent value leaves pendingCooldownRemaining at -1, so get keeps the
            // nextUpgradeTick read from the tag.
            int remaining = tag.getInt("cooldownRemaining");
            if (remaining > 0) {
                data.pendingCooldownRemaining = remaining;
            }
        }
        return data;
    }

    public static WorldEvolutionData get(ServerLevel level) {
        // Always uses the overworld's storage, so every dimension shares one instance.
        ServerLevel overworld = level.getServer().overworld();
        // Builds a fresh instance with the constructor when no save exists, otherwise uses load;
        // the null data fixer type skips data fixing.
        WorldEvolutionData data = overworld.getDataStorage().computeIfAbsent(
                new Factory<>(WorldEvolutionData::new, (tag, reg) -> load(tag, reg), null),
                DATA_NAME
        );
        // 应用存档加载时的冷却秒数：转为当前 server tick 后的 nextUpgradeAvailableTick，并立即写脏避免被覆盖
        if (data.pendingCooldownRemaining > 0) {
            // Rebases on the current server tick, e.g. 30 seconds pending at tick 5000 gives tick
            // 5600.
            long now = level.getServer().getTickCount();
            data.nextUpgradeAvailableTick = now + data.pendingCooldownRemaining * 20L;
            // Reset to -1 so the conversion happens only on the first call after loading.
            data.pendingCooldownRemaining = -1;
            data.setDirty();
        }
        // phase 的自动升级只在 onServerTick 中进行，以便其检测到变化并触发阶段效果与同步
        return data;
    }

    public WorldEvolutionData() {
        this.unlockedPhases.add(0); // 初始阶段本就 0，视为已解锁
    }

    /**
     * 服务端：将当前数据同步给所有玩家（演化界面需显示最新数据）
     */
    public void syncToClients(ServerLevel level) {
        // Packets are only sent from the server side.
        if (level.isClientSide()) return;
        int cooldownSeconds = getCooldownSeconds(level);
        int currentThr = getCurrentThreshold();
        int nextThr = getNextThreshold();
        SyncEvolutionDataPacket packet = new SyncEvolutionDataPacket(
                evolutionPoints, evolutionPhase, difficulty.name(), cooldownSeconds, currentThr, nextThr
        );
        PacketDistributor.sendToAllPlayers(packet);
    }

    /**
     * 服务端：仅向指定玩家同步（如玩家上线时下发当前数据）
     */
    public void syncToPlayer(ServerPlayer player) {
        // The player's level is used only to read the server tick count for the cooldown.
        int cooldownSeconds = getCooldownSeconds(player.serverLevel());
        int currentThr = getCurrentThreshold();
        int nextThr = getNextThreshold();
        SyncEvolutionDataPacket packet = new SyncEvolutionDataPacket(
                evolutionPoints, evolutionPhase, difficulty.name(), cooldownSeconds, currentThr, nextThr
        );
        PacketDistributor.sendToPlayer(player, packet);
    }

    private int getCooldownSeconds(ServerLevel level) {
        int maxPhase = Config.COMMON.getMaxPhase();
        // -1 tells the client there is no further phase to wait for.
        if (evolutionPhase >= maxPhase) return -1;
        long now = level.getServer().getTickCount();
        long nextTick = nextUpgradeAvailableTick;
        if (now >= nextTick) return 0;
        long diffTicks = nextTick - now;
        // Ceiling division, so 21 ticks left show as 2 seconds rather than 1.
        return (int) ((diffTicks + 19L) / 20L);
    }

    private int getCurrentThreshold() {
        List<? extends Integer> thresholds = Config.COMMON.phaseThresholds.get();
        // A phase beyond the threshold list reports a threshold of 0.
        if (evolutionPhase >= thresholds.size()) return 0;
        return thresholds.get(evolutionPhase);
    }

    private int getNextThreshold() {
        List<? extends Integer> thresholds = Config.COMMON.phaseThresholds.get();
        int maxPhase = Config.COMMON.getMaxPhase();
        // At the maximum phase -1 is sent in place of a next threshold.
        if (evolutionPhase >= maxPhase) return -1;
        return thresholds.get(evolutionPhase + 1);
    }

    /**
     * 服务端每 tick 更新各世界 phase（冷却结束后自动升级）
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips ticks before the common config is loaded, since updatePhase and get's callers read
        // config values.
        if (!Config.COMMON_SPEC.isLoaded()) return;
        // All levels share one instance, so once the first level applies a change, later levels in
        // the same tick see no difference and do not repeat effects or sync.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            WorldEvolutionData data = WorldEvolutionData.get(level);
            long currentTick = level.getServer().getTickCount();
            // The phase read before updatePhase is compared with the phase after it to detect a
            // change, which alone triggers effects and the client sync.
            int oldPhase = data.getEvolutionPhase();
            data.updatePhase(currentTick);
            int newPhase = data.getEvolutionPhase();
            if (newPhase != oldPhase) {
                PhaseEffects.onPhaseChange(oldPhase, newPhase, level);
                data.syncToClients(level);
            }
        }
    }
}
