/*
 * Gives each spore:proto one reprieve from a lethal hit while enough large-pool units or any boss
 * from SporeEntityHelper's lists are within the configured box around it. The damage handler
 * checks the registry name, the lethal amount and the triggered set, then scans nearby entities.
 * If the condition holds, it records the proto, zeroes the damage and calls the recall targets to
 * it. It then knocks back non-spore entities, plays the sound, restores a share of health, grants
 * resistance and tells every player. A server-tick pass drops triggered UUIDs whose entity can no
 * longer be found alive, and resetTriggers clears them all.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 原生体濒死复活机制处理器
 * <p>
 * 当原生体（spore:proto）受到致命伤害时：
 * 1. 检测周围是否有大金池单位或BOSS生物
 * 2. 如果条件满足：取消本次伤害，召回检测范围内的大金池和BOSS生物到原生体身边
 * 3. 推开周围的非孢子生物
 * 4. 播放音效，按最大生命值的比例恢复原生体生命值
 * 5. 赋予原生体抗性效果
 * </p>
 *
 * 每个原生体只触发一次，避免重复触发。
 * 配置项：所有参数可通过配置文件自定义，包括开关、检测范围、生命值恢复比例、推开半径等
 */
public class ProtoDeathResurrectionHandler {

    // 记录已经触发复活的原生体UUID，避免重复触发
    private static final ConcurrentHashMap<UUID, Boolean> triggeredProtos = new ConcurrentHashMap<>();

    private static boolean isEnabled() {
        return Config.COMMON.protoResurrectionEnabled.get();
    }

    private static int getCheckRadius() {
        return Config.COMMON.protoResurrectionCheckRadius.get();
    }

    private static int getLargePoolThreshold() {
        return Config.COMMON.protoResurrectionLargePoolThreshold.get();
    }

    private static float getHealthPercent() {
        return Config.COMMON.protoResurrectionHealthPercent.get().floatValue();
    }

    private static int getResistanceDuration() {
        // The config value is in seconds and effects count ticks at 20 per second, so a setting of
        // 10 becomes 200 ticks.
        return Config.COMMON.protoResurrectionResistanceDuration.get() * 20;
    }

    private static int getResistanceAmplifier() {
        return Config.COMMON.protoResurrectionResistanceAmplifier.get();
    }

    private static double getMoveSpeedMultiplier() {
        return Config.COMMON.protoResurrectionMoveSpeedMultiplier.get();
    }

    private static double getPushRadius() {
        return Config.COMMON.protoResurrectionPushRadius.get();
    }

    private static double getPushStrength() {
        return Config.COMMON.protoResurrectionPushStrength.get();
    }

    private static String getSoundId() {
        return Config.COMMON.protoResurrectionSoundId.get();
    }


    /**
     * 监听生物受到伤害事件
     * 拦截即将死亡的原生体，触发复活机制
     */
    @SubscribeEvent
    public void onLivingDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity entity = event.getEntity();

        // 只在服务端处理
        if (entity.level().isClientSide()) return;

        // 检查配置是否已加载
        if (!Config.COMMON_SPEC.isLoaded()) return;

        // 检查是否启用
        if (!isEnabled()) return;

        // 检查是否是原生体
        ResourceLocation regName = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (regName == null || !"spore:proto".equals(regName.toString())) {
            return;
        }

        // 检查是否会死亡
        // 通过 Pre 事件获取当前生命值和预计伤害
        float currentHealth = entity.getHealth();
        // Equal damage also counts as lethal: with 5 health and 5 damage the check below does not
        // return, since the hit would leave 0 health.
        float damage = event.getContainer().getNewDamage();
        
        // 如果伤害小于当前生命值，不会死亡
        if (damage < currentHealth) {
            return;
        }

        // 检查是否已经触发过复活机制
        UUID protoUuid = entity.getUUID();
        // The UUID stays in the set until resetTriggers or the tick cleanup removes it, so a proto
        // revives once while it remains tracked.
        if (triggeredProtos.containsKey(protoUuid)) {
            return; // 已经触发过，不再重复触发
        }

        // 检查周围是否有大金池单位或BOSS
        BlockPos protoPos = entity.blockPosition();
        double protoX = entity.getX();
        double protoY = entity.getY();
        double protoZ = entity.getZ();
        
        // 需要转换为ServerLevel以使用getEntitiesOfClass
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        
        // 获取检查半径内的所有生物
        int checkRadius = getCheckRadius();

        // The box is the proto's block cube grown by the radius on every axis, so a radius of 16
        // scans 33 blocks along each axis.
        AABB checkBox = new AABB(protoPos).inflate(checkRadius);
        List<LivingEntity> nearbyEntities = level.getEntitiesOfClass(LivingEntity.class, checkBox,
            e -> e != entity && e.isAlive());

        // 统计大金池单位和BOSS的数量
        long largePoolCount = 0;
        boolean hasBoss = false;

        List<? extends String> largePoolList = SporeEntityHelper.getLargePool();
        List<? extends String> bossPoolList = SporeEntityHelper.getBossPool();

        // 创建召回目标列表
        List<LivingEntity> targetsToRecall = new ArrayList<>();

        for (LivingEntity nearby : nearbyEntities) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(nearby.getType());
            if (id == null) continue;

            String name = id.toString();
            // A type in both lists counts as large-pool and as boss, but it is added to the recall
            // list only once.
            boolean isLargePool = largePoolList.contains(name);
            boolean isBoss = bossPoolList.contains(name);
            
            if (isLargePool || isBoss) {
                targetsToRecall.add(nearby);
                
                if (isLargePool) largePoolCount++;
                if (isBoss) hasBoss = true;
            }
        }

        // 检查条件：大金池单位数量>=设定值 或 BOSS存在
        boolean shouldTrigger = largePoolCount >= getLargePoolThreshold() || hasBoss;

        if (!shouldTrigger) {
            // The set is not yet written here, so a later lethal hit checks the surroundings
            // again.
            SporeSRP.LOGGER.debug("Proto {} conditions not met: largePool={}, hasBoss={}",
                protoUuid, largePoolCount, hasBoss);
            return;
        }

        // 标记已触发
        triggeredProtos.put(protoUuid, true);

        // 取消原本的伤害，防止原生体死亡
        event.getContainer().setNewDamage(0);

        // 召回所有大金池和BOSS到原生体附近，并启动追踪移动
        double speedMultiplier = getMoveSpeedMultiplier();
        for (LivingEntity recallTarget : targetsToRecall) {
            // 如果目标是Mob，尝试让其导航到原生体位置
            if (recallTarget instanceof Mob mob) {
                // Only a path toward the proto's position at this moment is started; nothing
                // follows it up if the proto moves or the path fails.
                mob.getNavigation().moveTo(protoX, protoY, protoZ, speedMultiplier);
            } else {
                // 非Mob生物直接传送（例如其他实体）
                recallTarget.teleportTo(protoX, protoY, protoZ);
            }
        }

        // 推开范围内所有非孢子生物
        double pushRadius = getPushRadius();
        double pushStrength = getPushStrength();
        AABB pushBox = new AABB(protoPos).inflate(pushRadius);
        List<LivingEntity> pushTargets = level.getEntitiesOfClass(LivingEntity.class, pushBox,
                e -> e != entity && e.isAlive());
        for (LivingEntity target : pushTargets) {
            if (!SporeEntityHelper.isSporeEntity(target)) {
                // 计算从原生体到目标的方向向量
                double dx = target.getX() - protoX;
                double dz = target.getZ() - protoZ;
                // Only horizontal distance is used, so the push ignores height; the 0.1 cutoff
                // keeps the division below from blowing up.
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist < 0.1) continue; // 太近时跳过
                // 归一化方向
                dx /= dist;
                dz /= dist;
                // 给予击退速度（水平方向 + 向上），水平速度为推力的1.5倍
                double horizontalSpeed = pushStrength * 1.5;
                // With a push strength of 2, the horizontal speed is 3.0 and the upward speed is
                // 0.6 + 0.4 = 1.0.
                double verticalSpeed = 0.6 + pushStrength * 0.2;
                target.setDeltaMovement(dx * horizontalSpeed, verticalSpeed, dz * horizontalSpeed);
                // The velocity is set directly on the server, and this flag makes it send the new
                // motion to clients.
                target.hurtMarked = true; // 标记需要同步移动数据
                SporeSRP.LOGGER.debug("Pushed non-fungal entity {} away from Proto (dist={}, speed={})",
                        BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()),
                        String.format("%.1f", dist),
                        String.format("%.1f", horizontalSpeed));
            }
        }

        // 播放强力召唤音效
        String soundIdStr = getSoundId();
        if (soundIdStr != null && !soundIdStr.trim().isEmpty()) {
            ResourceLocation soundLoc = ResourceLocation.tryParse(soundIdStr.trim());
            if (soundLoc != null) {
                SoundEvent soundEvent = BuiltInRegistries.SOUND_EVENT.get(soundLoc);
                if (soundEvent != null) {
                    // A null player means no one is left out of hearing it; the volume of 4
                    // carries it farther than a normal sound, and the pitch of 0.8 lowers it.
                    level.playSound(null, protoX, protoY, protoZ, soundEvent, SoundSource.HOSTILE, 4.0F, 0.8F);
                }
            }
        }

        // 按最大生命值的比例恢复原生体生命值
        float maxHealth = entity.getMaxHealth();
        // With 200 max health and a percent of 0.5, the proto comes back at 100; setHealth clamps
        // the result to between 0 and max health.
        float newHealth = maxHealth * getHealthPercent();
        entity.setHealth(newHealth);

        // 给予原生体抗性效果
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, getResistanceDuration(), getResistanceAmplifier(), false, true));

        // 发送消息给玩家
        Component message = Component.translatable("sporesrp.proto.resurrection.message");
        // The message goes to every player on the server, in any dimension and at any distance.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            player.sendSystemMessage(message);
        }

        // The boss figure is logged as 1 or 0 from hasBoss, not as a count of bosses.
        SporeSRP.LOGGER.info("Proto {} triggered resurrection! Recalling {} largePool, {} boss entities, pushed {} non-fungal entities",
            protoUuid, largePoolCount, hasBoss ? 1 : 0, pushTargets.size());
    }

    /**
     * 重置所有触发状态
     */
    public static void resetTriggers() {
        // Once cleared, every proto, including one that already revived, can trigger again.
        triggeredProtos.clear();
        SporeSRP.LOGGER.info("Proto death resurrection triggers reset");
    }

    /**
     * 获取已触发复活的原生体数量
     */
    public static int getTriggeredCount() {
        return triggeredProtos.size();
    }

    // 每5分钟（6000 tick）清理一次无效的原生体记录
    private static final int CLEANUP_INTERVAL = 6000;
    /**
     * Instance state, so the count belongs to the one registered handler instance.
     */
    private int cleanupTimer = 0;

    /**
     * 定期清理无效的原生体记录
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;
        cleanupTimer++;
        // 6000 ticks is about five minutes at 20 ticks per second.
        if (cleanupTimer >= CLEANUP_INTERVAL) {
            cleanupTimer = 0;

            // 清理triggeredProtos中不存在的实体（已死亡或已卸载）
            Iterator<Map.Entry<UUID, Boolean>> it = triggeredProtos.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Boolean> entry = it.next();
                UUID uuid = entry.getKey();
                boolean alive = false;
                for (ServerLevel lv : event.getServer().getAllLevels()) {
                    // getEntity sees only loaded entities, so a proto in an unloaded chunk looks
                    // gone; its entry is removed and it may revive again later.
                    var e = lv.getEntity(uuid);
                    if (e instanceof LivingEntity && e.isAlive()) {
                        alive = true;
                        break;
                    }
                }
                if (!alive) {
                    it.remove();
                    SporeSRP.LOGGER.debug("Cleaned up triggeredProto entry for dead entity {}", uuid);
                }
            }
        }
    }
}
