/*
 * Holds the changing state of one final battle: whether it is running, which BattlePhase it is in
 * and how many ticks of that phase have passed, the spawn total, the beacon and purification core
 * positions, a no-player countdown and the music playback flags. Callers drive it through setters
 * and tickPhaseTimer, and getPhaseProgress, getRemainingNoPlayerSeconds and isNoPlayerTimeout are
 * computed from those same fields. serializeNBT and deserializeNBT round-trip every field except
 * the ServerLevel reference, so setLevel has to be called again after loading.
 */
package com.cydanex.sporesrp.battle;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * 决战数据
 * 存储当前决战的状态信息
 */
public class BattleData {
    
    /** 决战是否进行中 */
    private boolean active = false;
    
    /** 当前阶段 */
    private BattlePhase currentPhase = BattlePhase.PHASE_1;
    
    /** 当前阶段已持续的 tick 数 */
    private int phaseTimer = 0;
    
    /** 计时是否暂停 */
    private boolean timerPaused = false;
    
    /** 决战期间已生成的生物总数 */
    private int totalSpawned = 0;
    
    /** 信标位置 */
    private BlockPos beaconPos;
    
    /** 保护区位置（净化仪式方块） */
    private BlockPos corePos;
    
    /** 决战开始时间（游戏 tick） */
    private long startTime = 0;
    
    /** 月相 */
    private int moonPhase = 0;
    
    /** 服务器世界引用 */
    private ServerLevel level;
    
    /** 上次检查的整分钟 */
    private int lastMinute = -1;
    
    /** 无玩家计时器（秒） */
    private int noPlayerTimer = 0;
    
    /** 是否正在无玩家计时中 */
    private boolean noPlayerTimerActive = false;
    
    /** 无玩家超时时间（秒） - 30秒 */
    private static final int NO_PLAYER_TIMEOUT_SECONDS = 30;
    
    /** 战歌过渡自动播放是否正在进行 */
    private boolean musicIntroPlaying = false;
    
    /** 战歌过渡自动播放开始时间（游戏tick） */
    private long musicStartTick = 0;
    
    // ==================== Getters and Setters ====================
    
    public boolean isActive() {
        return active;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    public BattlePhase getCurrentPhase() {
        return currentPhase;
    }
    
    public void setCurrentPhase(BattlePhase phase) {
        this.currentPhase = phase;
    }
    
    public int getPhaseTimer() {
        return phaseTimer;
    }
    
    public void setPhaseTimer(int ticks) {
        this.phaseTimer = ticks;
    }
    
    public void tickPhaseTimer() {
        if (!timerPaused && active) {
            // Each call adds 20 ticks, one second's worth, and does nothing while the timer is
            // paused or the battle is inactive; a caller that invokes it once per second keeps
            // phaseTimer in game ticks.
            this.phaseTimer += 20;
        }
    }
    
    public boolean isTimerPaused() {
        return timerPaused;
    }
    
    public void setTimerPaused(boolean paused) {
        this.timerPaused = paused;
    }
    
    public int getTotalSpawned() {
        return totalSpawned;
    }
    
    public void setTotalSpawned(int count) {
        this.totalSpawned = count;
    }
    
    public void addSpawned(int count) {
        this.totalSpawned += count;
    }
    
    public BlockPos getBeaconPos() {
        return beaconPos;
    }
    
    public void setBeaconPos(BlockPos pos) {
        this.beaconPos = pos;
    }
    
    public BlockPos getCorePos() {
        return corePos;
    }
    
    public void setCorePos(BlockPos pos) {
        this.corePos = pos;
    }
    
    public long getStartTime() {
        return startTime;
    }
    
    public void setStartTime(long time) {
        this.startTime = time;
    }
    
    public int getMoonPhase() {
        return moonPhase;
    }
    
    public void setMoonPhase(int phase) {
        this.moonPhase = phase;
    }
    
    public ServerLevel getLevel() {
        return level;
    }
    
    public void setLevel(ServerLevel level) {
        this.level = level;
    }
    
    public int getLastMinute() {
        return lastMinute;
    }
    
    public void setLastMinute(int lastMinute) {
        this.lastMinute = lastMinute;
    }

    public int getNoPlayerTimer() {
        return noPlayerTimer;
    }

    public void setNoPlayerTimer(int seconds) {
        this.noPlayerTimer = seconds;
    }

    public void resetNoPlayerTimer() {
        // Only the count is cleared and the active flag is left as it is, so a running countdown
        // starts again from zero.
        this.noPlayerTimer = 0;
    }

    public boolean isNoPlayerTimerActive() {
        return noPlayerTimerActive;
    }

    public void setNoPlayerTimerActive(boolean active) {
        this.noPlayerTimerActive = active;
    }

    public static int getNoPlayerTimeoutSeconds() {
        return NO_PLAYER_TIMEOUT_SECONDS;
    }
    
    // ==================== 战歌过渡自动播放 ====================
    
    public boolean isMusicIntroPlaying() {
        return musicIntroPlaying;
    }
    
    public void setMusicIntroPlaying(boolean playing) {
        this.musicIntroPlaying = playing;
    }
    
    public long getMusicStartTick() {
        return musicStartTick;
    }
    
    public void setMusicStartTick(long tick) {
        this.musicStartTick = tick;
    }

    // ==================== 便捷方法 ====================
    
    /**
     * 获取当前阶段的进度（0.0 - 1.0）
     */
    public float getPhaseProgress() {
        // COMPLETED has a duration of 0, so it is answered here before the division below could
        // divide by zero.
        if (currentPhase.isCompleted()) {
            return 1.0f;
        }
        int duration = currentPhase.getDurationTicks();
        // The ratio is capped at 1 because phaseTimer can run past the duration; for PHASE_3 (5760
        // ticks) a timer of 2880 gives 0.5, and a timer of 6000 gives 1.0.
        return Math.min(1.0f, (float) phaseTimer / duration);
    }
    
    /**
     * 获取剩余无玩家时间（秒）
     */
    public int getRemainingNoPlayerSeconds() {
        // Clamped at zero so an overrun count never reports negative time; with the 30-second
        // limit a count of 12 leaves 18, and a count of 35 leaves 0.
        return Math.max(0, NO_PLAYER_TIMEOUT_SECONDS - noPlayerTimer);
    }
    
    /**
     * 是否已超时
     */
    public boolean isNoPlayerTimeout() {
        // The count alone is not enough, the countdown must also be flagged active, so a count
        // left over after setNoPlayerTimerActive(false) never reports a timeout.
        return noPlayerTimerActive && noPlayerTimer >= NO_PLAYER_TIMEOUT_SECONDS;
    }
    
    // ==================== NBT 序列化 ====================
    
    /**
     * 序列化到 NBT
     */
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("active", active);
        // The phase is saved by its ordinal, so reordering or inserting BattlePhase constants
        // changes which phase saved battles load as.
        tag.putInt("phase", currentPhase.ordinal());
        tag.putInt("phaseTimer", phaseTimer);
        tag.putBoolean("timerPaused", timerPaused);
        tag.putInt("totalSpawned", totalSpawned);
        // Positions are packed into one long and written only when set; on load a missing key
        // leaves the field null.
        if (beaconPos != null) {
            tag.putLong("beaconPos", beaconPos.asLong());
        }
        if (corePos != null) {
            tag.putLong("corePos", corePos.asLong());
        }
        tag.putLong("startTime", startTime);
        tag.putInt("moonPhase", moonPhase);
        tag.putInt("lastMinute", lastMinute);
        tag.putInt("noPlayerTimer", noPlayerTimer);
        tag.putBoolean("noPlayerTimerActive", noPlayerTimerActive);
        tag.putBoolean("musicIntroPlaying", musicIntroPlaying);
        tag.putLong("musicStartTick", musicStartTick);
        return tag;
    }
    
    /**
     * 从 NBT 反序列化
     */
    public static BattleData deserializeNBT(CompoundTag tag) {
        // The level is not part of the tag and stays null on the returned object until setLevel is
        // called.
        BattleData data = new BattleData();
        data.active = tag.getBoolean("active");
        // The stored ordinal must be a valid index into BattlePhase.values(), 0 to 4; any other
        // value throws.
        data.currentPhase = BattlePhase.values()[tag.getInt("phase")];
        data.phaseTimer = tag.getInt("phaseTimer");
        data.timerPaused = tag.getBoolean("timerPaused");
        data.totalSpawned = tag.getInt("totalSpawned");
        if (tag.contains("beaconPos")) {
            data.beaconPos = BlockPos.of(tag.getLong("beaconPos"));
        }
        if (tag.contains("corePos")) {
            data.corePos = BlockPos.of(tag.getLong("corePos"));
        }
        data.startTime = tag.getLong("startTime");
        data.moonPhase = tag.getInt("moonPhase");
        // CompoundTag getters return 0 or false for missing keys, so a tag without lastMinute
        // loads as 0 rather than the field's initial -1.
        data.lastMinute = tag.getInt("lastMinute");
        data.noPlayerTimer = tag.getInt("noPlayerTimer");
        data.noPlayerTimerActive = tag.getBoolean("noPlayerTimerActive");
        data.musicIntroPlaying = tag.getBoolean("musicIntroPlaying");
        data.musicStartTick = tag.getLong("musicStartTick");
        return data;
    }
}
