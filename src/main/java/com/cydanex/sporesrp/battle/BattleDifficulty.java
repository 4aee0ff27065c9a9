/*
 * Computes a battle difficulty and an extra spawn rate from the players near a center block, the
 * keepInventory rule and the world's difficulty multiplier. Every input is read once in the
 * constructor, so a new instance is needed to see later changes, and each getter builds on the one
 * before it.
 */
package com.cydanex.sporesrp.battle;

import com.cydanex.sporesrp.data.WorldEvolutionData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;

/**
 * 决战难度修正系统
 * 根据附近玩家数量和模式计算难度修正
 */
public class BattleDifficulty {
    
    private final ServerLevel level;
    private final BlockPos center;
    private final int playerCount;
    private final boolean keepInventory;
    private final int evolutionPhase;
    private final double difficultyMultiplier;
    
    public BattleDifficulty(ServerLevel level, BlockPos center) {
        this.level = level;
        this.center = center;
        // 统计中心 16 格范围内的玩家
        this.playerCount = level.getPlayers(p -> p.distanceToSqr(center.getX(), center.getY(), center.getZ()) <= 256.0).size();
        this.keepInventory = level.getServer().getWorldData().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY);
        this.evolutionPhase = WorldEvolutionData.get(level).getEvolutionPhase();
        this.difficultyMultiplier = WorldEvolutionData.get(level).getDifficulty().getMultiplier();
    }
    
    /**
     * 获取基础难度修正（至少为1）
     * 根据附近玩家数量（每4人增加1点）
     */
    public int getBaseDifficulty() {
        // Integer division by 4 with a floor of 1: 0 to 7 players give 1, 8 to 11 give 2; players
        // count when within a squared distance of 256 of the center block's corner.
        return Math.max(1, playerCount / 4);
    }
    
    /**
     * 应用模式修正
     * @return 修正后的难度
     */
    public int getModifiedDifficulty() {
        int base = getBaseDifficulty();
        
        // 开启物品不掉落时难度+2
        int modifier = 0;
        if (keepInventory) {
            modifier = 2;
        }
        
        return Math.max(1, base + modifier);
    }
    
    /**
     * 应用难度等级系数（最终难度修正）
     * @return 最终难度修正值
     */
    public int getFinalDifficulty() {
        // The product is truncated: 3 with a multiplier of 1.5 gives 4, and no floor of 1 applies
        // here.
        int modified = getModifiedDifficulty();
        // 应用难度等级倍率
        return (int)(modified * difficultyMultiplier);
    }
    
    /**
     * 获取决战期间额外生成数量（每分钟，已应用难度系数）
     */
    public int getExtraSpawnsPerMinute() {
        // 基础每分钟0.5只，乘以难度，加上1（向下取整）
        final int difficulty = getFinalDifficulty();
        // Difficulty 1 gives 1, 4 gives 3, 5 gives 3 (3.5 truncated).
        return (int)(0.5 * difficulty + 1.0);
    }

    public int getPlayerCount() {
        return playerCount;
    }

    public int getEvolutionPhase() {
        return evolutionPhase;
    }
    
    public double getDifficultyMultiplier() {
        return difficultyMultiplier;
    }
}
