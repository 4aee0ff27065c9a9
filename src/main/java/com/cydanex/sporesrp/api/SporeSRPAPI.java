package com.cydanex.sporesrp.api;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.data.DifficultyManager;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.handler.FullHivemindHandler;
import com.cydanex.sporesrp.handler.GastgaberBuilderHandler;
import com.cydanex.sporesrp.handler.MoundLevelSystem;
import com.cydanex.sporesrp.phase.PhaseEffects;
import com.cydanex.sporesrp.util.SporeEntityCache;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * SporeSRP API
 * 
 * 提供给外部模组使用的公开 API 接口
 * 
 * 使用示例:
 * <pre>
 * // 获取当前进化点
 * int points = SporeSRPAPI.getEvolutionPoints(level);
 * 
 * // 添加进化点
 * SporeSRPAPI.addEvolutionPoints(level, 100);
 * 
 * // 检查是否是孢子实体
 * if (SporeSRPAPI.isSporeEntity(entity)) {
 *     // ...
 * }
 * </pre>
 * 
 * @see WorldEvolutionData
 * @see SporeEntityHelper
 */
public final class SporeSRPAPI {
    
    private SporeSRPAPI() {
        // 防止实例化
    }
    
    // ==================== 世界进化系统 ====================
    
    /**
     * 获取当前世界进化点数
     * @param level 服务器世界
     * @return 当前进化点数
     */
    public static int getEvolutionPoints(ServerLevel level) {
        if (level == null) return 0;
        // Every getter returns a neutral default for a null level (0, SIMPLE, false, null or an
        // empty list) instead of throwing, so callers may pass a level without checking it first.
        return WorldEvolutionData.get(level).getEvolutionPoints();
    }
    
    /**
     * 获取当前进化阶段
     * @param level 服务器世界
     * @return 当前阶段 (0开始)
     */
    public static int getEvolutionPhase(ServerLevel level) {
        if (level == null) return 0;
        return WorldEvolutionData.get(level).getEvolutionPhase();
    }
    
    /**
     * 添加进化点数
     * @param level 服务器世界
     * @param amount 要添加的点数
     * @return 添加后的总点数
     */
    public static int addEvolutionPoints(ServerLevel level, int amount) {
        // Mutating methods return -1 on a null level, a value no real point total is expected to
        // take, so callers can tell "no world" apart from a result.
        if (level == null) return -1;
        WorldEvolutionData data = WorldEvolutionData.get(level);
        // 获取当前tick作为时间戳
        long currentTick = level.getServer().getTickCount();
        // The server tick is passed along with the change so the data records when the points
        // moved; without it no time could be stored.
        data.addEvolutionPoints(amount, currentTick);
        // Clients only see the new value after this sync; skipping it leaves their display stale
        // until some other sync.
        data.syncToClients(level);
        // Reads back the stored total instead of returning old value plus amount, so whatever rule
        // addEvolutionPoints applies to the sum is what the caller sees.
        return data.getEvolutionPoints();
    }
    
    /**
     * 设置进化点数
     * @param level 服务器世界
     * @param points 新的进化点数
     * @return 设置后的点数
     */
    public static int setEvolutionPoints(ServerLevel level, int points) {
        if (level == null) return -1;
        WorldEvolutionData data = WorldEvolutionData.get(level);
        // 获取当前tick作为时间戳
        long currentTick = level.getServer().getTickCount();
        data.setEvolutionPoints(points, currentTick);
        data.syncToClients(level);
        // Returns what the data actually holds, which may differ from the requested points if
        // setEvolutionPoints adjusts the value.
        return data.getEvolutionPoints();
    }
    
    /**
     * 设置进化阶段（强制设置，无视点数要求）
     * @param level 服务器世界
     * @param phase 目标阶段
     * @return 设置是否成功
     */
    public static boolean setEvolutionPhase(ServerLevel level, int phase) {
        if (level == null) return false;
        int maxPhase = Config.COMMON.getMaxPhase();
        // Phases run from 0 to the configured maximum inclusive; anything outside is refused
        // before any data is touched, so a rejected call changes nothing.
        if (phase < 0 || phase > maxPhase) {
            return false;
        }
        WorldEvolutionData data = WorldEvolutionData.get(level);
        // 获取当前tick作为时间戳
        long currentTick = level.getServer().getTickCount();
        // Sets the phase directly without checking the point thresholds, unlike normal
        // progression.
        data.forceSetPhase(phase, currentTick);
        data.syncToClients(level);
        return true;
    }
    
    // ==================== 难度系统 ====================
    
    /**
     * 获取当前难度等级
     * @param level 服务器世界
     * @return 难度等级
     */
    public static DifficultyManager.Difficulty getDifficulty(ServerLevel level) {
        if (level == null) return DifficultyManager.Difficulty.SIMPLE;
        return WorldEvolutionData.get(level).getDifficulty();
    }
    
    /**
     * 设置难度等级
     * @param level 服务器世界
     * @param difficulty 目标难度等级
     * @return 设置是否成功
     */
    public static boolean setDifficulty(ServerLevel level, DifficultyManager.Difficulty difficulty) {
        if (level == null || difficulty == null) return false;
        WorldEvolutionData data = WorldEvolutionData.get(level);
        // Returns true when the difficulty is already the target, skipping the sync and the
        // attribute refresh; "true" means the target holds, not that something changed.
        if (data.getDifficulty() == difficulty) return true;  // 已经是目标难度
        
        data.setDifficulty(difficulty);
        data.syncToClients(level);
        
        // 重新计算所有已感染生物的属性
        PhaseEffects.refreshAllInfectedAttributes(level);
        
        return true;
    }
    
    // ==================== 世界净化 ====================
    
    /**
     * 世界是否已净化
     * @param level 服务器世界
     * @return 是否已净化
     */
    public static boolean isWorldPurified(ServerLevel level) {
        if (level == null) return false;
        return WorldEvolutionData.get(level).isPurified();
    }
    
    // ==================== 实体检测 ====================
    
    /**
     * 检查实体是否是孢子世界的实体
     * @param entity 生物实体
     * @return 是否是孢子实体
     */
    public static boolean isSporeEntity(LivingEntity entity) {
        if (entity == null) return false;
        return SporeEntityHelper.isSporeEntity(entity);
    }
    
    /**
     * 获取实体的感染等级
     * @param entity 生物实体
     * @return 感染等级，实体为 null 时返回 0
     */
    public static int getInfectedLevel(LivingEntity entity) {
        if (entity == null) return 0;
        return SporeEntityHelper.getInfectedLevel(entity);
    }
    
    /**
     * 检查是否是全集群意识
     * @param entity 生物实体
     * @return 是否是全集群意识实体
     */
    public static boolean isFullHivemind(LivingEntity entity) {
        if (entity == null) return false;
        return FullHivemindHandler.isFullHivemind(entity);
    }
    
    /**
     * 获取全集群意识的 UUID
     * @param level 服务器世界
     * @return 全集群意识 UUID，可能为 null
     */
    @Nullable
    public static UUID getFullHivemindUUID(ServerLevel level) {
        if (level == null) return null;
        return WorldEvolutionData.get(level).getFullHivemindUuid();
    }
    
    // ==================== 蚁巢等级 ====================
    
    /**
     * 获取蚁巢的等级
     * @param mound 蚁巢实体
     * @return 巢穴等级 (1-4)
     */
    public static int getMoundLevel(LivingEntity mound) {
        // A null mound reports level 1, the lowest valid level, not 0.
        if (mound == null) return 1;
        return MoundLevelSystem.getLevel(mound.getUUID());
    }
    
    /**
     * 设置蚁巢等级
     * @param mound 蚁巢实体
     * @param level 目标等级 (1-4)
     * @return 设置是否成功
     */
    public static boolean setMoundLevel(LivingEntity mound, int level) {
        if (mound == null) return false;
        // Only levels 1 to 4 are accepted; other values return false and leave the stored level
        // alone.
        if (level < 1 || level > 4) return false;
        // The in-memory level is set first, so it changes even on a client-side entity where the
        // NBT write below is skipped.
        MoundLevelSystem.setLevel(mound.getUUID(), level);
        // 写入 NBT
        if (mound.level() instanceof ServerLevel serverLevel) {
            MoundLevelSystem.writeLevelToNBT(mound.getUUID(), level);
        }
        return true;
    }
    
    // ==================== 建造者 ====================
    
    /**
     * 检查实体是否是建造者
     * @param entity 生物实体
     * @return 是否是建造者
     */
    public static boolean isBuilder(LivingEntity entity) {
        if (entity == null) return false;
        return GastgaberBuilderHandler.isBuilder(entity);
    }
    
    /**
     * 标记实体为建造者
     * @param entity 生物实体
     * @return 标记是否成功
     */
    public static boolean markAsBuilder(LivingEntity entity) {
        if (entity == null) return false;
        // Only spore entities can become builders; other entities are refused without calling the
        // handler.
        if (!isSporeEntity(entity)) return false;
        GastgaberBuilderHandler.markAsBuilder(entity);
        // 建造者 tick 只处理缓存中的实体，已在世界中的实体需在此加入缓存
        SporeEntityCache.addBuilder(entity.getUUID(), entity.level().dimension());
        return true;
    }
    
    // ==================== 实体缓存查询 ====================
    
    /**
     * 获取世界中所有存活的原虫
     * @param level 服务器世界
     * @return 原虫实体列表
     */
    public static List<LivingEntity> getAliveProtos(ServerLevel level) {
        if (level == null) return List.of();
        return SporeEntityCache.getAliveProtos(level);
    }
    
    /**
     * 获取世界中所有存活的蚁巢
     * @param level 服务器世界
     * @return 蚁巢实体列表
     */
    public static List<LivingEntity> getAliveMounds(ServerLevel level) {
        if (level == null) return List.of();
        return SporeEntityCache.getAliveMounds(level);
    }
    
    /**
     * 获取世界中所有存活的大型孵化池
     * @param level 服务器世界
     * @return 大型孵化池列表
     */
    public static List<LivingEntity> getAliveLargePools(ServerLevel level) {
        if (level == null) return List.of();
        return SporeEntityCache.getAliveLargePools(level);
    }
    
    /**
     * 获取世界中所有存活的首领
     * @param level 服务器世界
     * @return 首领实体列表
     */
    public static List<LivingEntity> getAliveBosses(ServerLevel level) {
        if (level == null) return List.of();
        return SporeEntityCache.getAliveBosses(level);
    }
    
    /**
     * 获取世界中所有存活的建造者
     * @param level 服务器世界
     * @return 建造者列表
     */
    public static List<LivingEntity> getAliveBuilders(ServerLevel level) {
        if (level == null) return List.of();
        return SporeEntityCache.getAliveBuilders(level);
    }
    
    // ==================== 阶段信息 ====================
    
    /**
     * 获取最大阶段数
     * @return 最大阶段数
     */
    public static int getMaxPhase() {
        return Config.COMMON.getMaxPhase();
    }
    
    /**
     * 获取指定阶段所需的进化点数
     * @param phase 阶段编号
     * @return 所需进化点数，无效阶段返回 -1
     */
    public static int getPhaseThreshold(int phase) {
        // Thresholds are indexed by phase number, so phase n needs thresholds.get(n); an index
        // past the list end returns -1.
        java.util.List<? extends Integer> thresholds = Config.COMMON.phaseThresholds.get();
        if (phase < 0 || phase >= thresholds.size()) {
            return -1;
        }
        return thresholds.get(phase);
    }
}
