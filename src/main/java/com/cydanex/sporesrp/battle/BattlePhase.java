/*
 * Lists the four timed battle phases and a final COMPLETED phase, each with a translation key and
 * a length in ticks at 20 per second, so 7200 is six minutes and 1920 is 1.6 minutes; next() walks
 * them in declaration order.
 */
package com.cydanex.sporesrp.battle;

import net.minecraft.network.chat.Component;

/**
 * 决战阶段枚举
 * 定义4个阶段及其持续时间
 */
public enum BattlePhase {
    
    // 第一阶段：持续6分钟（7200 ticks）
    PHASE_1("sporesrp.battle.phase.1", 7200),
    
    // 第二阶段：持续6分钟（7200 ticks）
    PHASE_2("sporesrp.battle.phase.2", 7200),
    
    // 第三阶段：持续4.8分钟（5760 ticks）
    PHASE_3("sporesrp.battle.phase.3", 5760),
    
    // 第四阶段：持续1.6分钟（1920 ticks）
    PHASE_4("sporesrp.battle.phase.4", 1920),
    
    // 完成：所有阶段结束
    COMPLETED("sporesrp.battle.phase.completed", 0);
    
    private final String translationKey;
    private final int durationTicks;
    
    BattlePhase(String translationKey, int durationTicks) {
        this.translationKey = translationKey;
        this.durationTicks = durationTicks;
    }
    
    public String getTranslationKey() {
        return translationKey;
    }
    
    public int getDurationTicks() {
        return durationTicks;
    }
    
    /**
     * 获取当前阶段的进度显示名称
     */
    public Component getDisplayName() {
        return Component.translatable(translationKey);
    }
    
    /**
     * 获取当前阶段的进度显示名称字符串
     */
    public String getDisplayNameString() {
        return getDisplayName().getString();
    }
    
    /**
     * 获取下一个阶段
     */
    public BattlePhase next() {
        BattlePhase[] values = values();
        int nextOrdinal = this.ordinal() + 1;
        // The length-1 bound treats the last constant as the end: PHASE_4 (ordinal 3) yields 4,
        // which maps to COMPLETED, and COMPLETED also returns itself, so COMPLETED has to stay
        // declared last.
        if (nextOrdinal >= values.length - 1) {
            return COMPLETED;
        }
        return values[nextOrdinal];
    }
    
    /**
     * 是否已完成所有阶段
     */
    public boolean isCompleted() {
        return this == COMPLETED;
    }

    /**
     * 获取阶段编号（1-4）
     */
    public int getPhaseNumber() {
        // Taken from the ordinal, so COMPLETED reports 5.
        return this.ordinal() + 1;
    }
}
