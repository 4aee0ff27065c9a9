package com.cydanex.sporesrp.phase;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.util.AdvancementTriggerHelper;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PhaseEffects {

    // ===== 只用于阶段升级属性叠加的 UUID（常量）=====
    private static final UUID HEALTH_MOD_UUID = UUID.fromString("a1b2c3d4-5e6f-7a8b-9c0d-1e2f3a4b5c6d");
    private static final UUID ATTACK_MOD_UUID = UUID.fromString("b2c3d4e5-6f7a-8b9c-0d1e-2f3a4b5c6d7e");
    private static final UUID SPEED_MOD_UUID = UUID.fromString("c3d4e5f6-7a8b-9c0d-1e2f-3a4b5c6d7e8f");
    private static final UUID ARMOR_MOD_UUID = UUID.fromString("d4e5f6a7-8b9c-0d1e-2f3a-4b5c6d7e8f9a");
    private static final UUID KNOCKBACK_MOD_UUID = UUID.fromString("e5f6a7b8-9c0d-1e2f-3a4b-5c6d7e8f9a0b");

    /**
     * Static, so the flag is not persisted and resets to false whenever the class is loaded fresh.
     */
    private static boolean eternalNightEnabled = false;
    private static final long MIDNIGHT_TIME = 18000L;
    private static final long NIGHT_START = 13000L;
    private static final long NIGHT_END = 23000L;

    // ===== 缓存当前阶段 =====
    private static int cachedPhase = -1;  // 初始值 -1 表示未初始化
    private static final long PHASE_CHECK_INTERVAL = 10L;  // 每0.5秒检查一次阶段变化
    private static long lastPhaseCheckTick = 0;

    // 记录最后一次阶段变化的消息
    private static Component lastUpgradeMessage = null;
    private static Component lastAtmosphereMessage = null;

    // ===== 阶段变化响应 =====
    public static void onPhaseChange(int oldPhase, int newPhase, ServerLevel level) {
        // 更新缓存的阶段
        cachedPhase = newPhase;

        // 构建并广播阶段变化消息
        Component upgradeMsg = Component.m_237110_("sporesrp.phase.upgrade", oldPhase, newPhase);
        Component atmosphere = Component.m_237115_("sporesrp.phase." + newPhase);

        lastUpgradeMessage = upgradeMsg;
        lastAtmosphereMessage = atmosphere;

        level.m_7654_().m_6846_().m_240416_(upgradeMsg, false);
        level.m_7654_().m_6846_().m_240416_(atmosphere, false);

        refreshAllInfectedAttributes(level);

        // 阶段6后永夜处理
        if (Config.COMMON.eternalNightAfterPhase6.get() && newPhase >= 6) {
            eternalNightEnabled = true;
            setEternalNight(level.m_7654_());
        } else if (newPhase < 6) {
            eternalNightEnabled = false;
        }

        // 进化提升到阶段6时触发感染扩散进度
        if (newPhase >= 6 && oldPhase < 6) {
            AdvancementTriggerHelper.onInfectionSpread(level);
        }

        // 触发阶段变化进度
        AdvancementTriggerHelper.onPhaseChange(level, newPhase);

        MinecraftForge.EVENT_BUS.post(new PhaseChangeEvent(oldPhase, newPhase, level));
    }

    // ===== 服务器 tick 事件（每 tick 调用，需要限频） =====
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase so the work happens once per server tick, not twice.
        if (event.phase != TickEvent.Phase.END) return;

        // 永夜持续检查
        if (eternalNightEnabled) {
            setEternalNight(event.getServer());
        }

        // -------- 主动检查进化阶段变化 --------
        // 限频：每0.5秒检查一次
        long currentTick = event.getServer().m_129921_();
        // Compares against the server tick counter, so the phase is polled at most once every 10
        // ticks.
        if (currentTick - lastPhaseCheckTick < PHASE_CHECK_INTERVAL) {
            return;
        }
        lastPhaseCheckTick = currentTick;

        // 检查所有世界的当前阶段，与缓存值比较
        for (ServerLevel level : event.getServer().m_129785_()) {
            WorldEvolutionData data = WorldEvolutionData.get(level);
            int currentPhase = data.getEvolutionPhase();

            // One cached phase is compared against every world, so worlds with different phases
            // would keep triggering changes; the loop stops at the first mismatch to limit it to
            // one change per poll.
            if (currentPhase != cachedPhase) {
                int oldPhase = cachedPhase;
                cachedPhase = currentPhase;

                Component upgradeMsg = Component.m_237110_("sporesrp.phase.upgrade", oldPhase, currentPhase);
                Component atmosphere = Component.m_237115_("sporesrp.phase." + currentPhase);

                lastUpgradeMessage = upgradeMsg;
                lastAtmosphereMessage = atmosphere;

                // 广播消息
                event.getServer().m_6846_().m_240416_(upgradeMsg, false);
                event.getServer().m_6846_().m_240416_(atmosphere, false);

                // 刷新所有感染实体属性
                refreshAllInfectedAttributes(level);

                // 永夜逻辑
                if (Config.COMMON.eternalNightAfterPhase6.get() && currentPhase >= 6) {
                    eternalNightEnabled = true;
                    setEternalNight(event.getServer());
                } else if (currentPhase < 6) {
                    eternalNightEnabled = false;
                }

                SporeSRP.LOGGER.info("Phase change detected by active check: {} -> {}", oldPhase, currentPhase);
                break;  // 找到一个变化即可
            }
        }
    }

    private static void setEternalNight(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        if (overworld == null) return;
        long dayTime = overworld.m_46468_();
        // Time is only reset when it falls outside 13000..23000, so night still advances naturally
        // and is pulled back to 18000 once it passes 23000.
        if (dayTime < NIGHT_START || dayTime > NIGHT_END) {
            overworld.m_8615_(MIDNIGHT_TIME);
        }
    }

    // 公开方法：刷新所有孢子实体属性
    public static void refreshAllInfectedAttributes(ServerLevel level) {
        WorldEvolutionData data = WorldEvolutionData.get(level);
        int phase = data.getEvolutionPhase();
        double diffMultiplier = data.getDifficulty().getMultiplier();
        // The phase indexes each config list directly, so each list must have an entry for every
        // reachable phase or this throws.
        double healthMult = Config.COMMON.healthMultipliers.get().get(phase);
        double attackMult = Config.COMMON.attackMultipliers.get().get(phase);
        double speedBonus = Config.COMMON.speedBonuses.get().get(phase);
        int armorBonus = Config.COMMON.armorBonuses.get().get(phase);
        double knockbackResist = Config.COMMON.knockbackResist.get().get(phase);

        int sporeCount = 0;
        // 遍历已加载实体
        for (Entity entity : level.m_142646_().m_142273_()) {
            if (entity instanceof LivingEntity living) {
                if (SporeEntityHelper.isSporeEntity(living)) {
                    sporeCount++;
                    applyAttributesDirect(living, healthMult, attackMult, speedBonus, armorBonus, knockbackResist, diffMultiplier, true);
                }
            }
        }
        // Only a warning; all entities are still refreshed in one pass.
        if (sporeCount > 500) {
            SporeSRP.LOGGER.warn("Refreshed attributes for {} spore entities in {}, may cause lag!",
                    sporeCount, level.m_46472_().m_135782_());
        }
    }

    // 公开方法：应用属性到新生成的实体（不保留百分比）
    public static void applyAttributesToNewEntity(LivingEntity entity, ServerLevel level) {
        WorldEvolutionData data = WorldEvolutionData.get(level);
        int phase = data.getEvolutionPhase();
        double diffMultiplier = data.getDifficulty().getMultiplier();
        double healthMult = Config.COMMON.healthMultipliers.get().get(phase);
        double attackMult = Config.COMMON.attackMultipliers.get().get(phase);
        double speedBonus = Config.COMMON.speedBonuses.get().get(phase);
        int armorBonus = Config.COMMON.armorBonuses.get().get(phase);
        double knockbackResist = Config.COMMON.knockbackResist.get().get(phase);
        applyAttributesDirect(entity, healthMult, attackMult, speedBonus, armorBonus, knockbackResist, diffMultiplier, false);
    }

    /**
     * 核心属性应用方法，相对原版基础值进行加成
     *
     * @param preserveHealthPercent true=保留当前生命百分比，false=直接满血
     */
    private static void applyAttributesDirect(LivingEntity entity, double healthMult, double attackMult,
                                              double speedBonus, int armorBonus, double knockbackResist,
                                              double diffMultiplier, boolean preserveHealthPercent) {
        // 获取实体类型的基础属性值（原版默认值）
        EntityType<? extends LivingEntity> type = (EntityType<? extends LivingEntity>) entity.m_6095_();
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        // Types without registered default attributes are left untouched.
        if (supplier == null) return;

        // 安全获取基础属性值
        double baseHealth = getBaseValueSafe(supplier, Attributes.f_22276_, 20.0);
        double baseAttack = getBaseValueSafe(supplier, Attributes.f_22281_, 0.0);
        double baseSpeed = getBaseValueSafe(supplier, Attributes.f_22279_, 0.0);
        int baseArmor = (int) getBaseValueSafe(supplier, Attributes.f_22284_, 0.0);
        double baseKnockback = getBaseValueSafe(supplier, Attributes.f_22278_, 0.0);

        // 计算最终属性值（基础值 + 加成部分 * 难度系数）
        double finalHealth = baseHealth + (baseHealth * (healthMult - 1.0) * diffMultiplier);
        double finalAttack = baseAttack + (baseAttack * (attackMult - 1.0) * diffMultiplier);
        double finalSpeed = baseSpeed + (speedBonus * diffMultiplier);
        // Truncated toward zero, e.g. 2 + 3 × 1.5 = 6.5 becomes 6.
        int finalArmor = (int) (baseArmor + (armorBonus * diffMultiplier));
        double finalKnockback = baseKnockback + (knockbackResist * diffMultiplier);

        // 生命值特殊处理
        AttributeInstance healthAttr = entity.m_21051_(Attributes.f_22276_);
        if (healthAttr != null) {
            // Read before the modifier changes so the old health fraction can be kept.
            double oldMax = entity.m_21233_();
            double oldHealth = entity.m_21223_();

            // Removing the modifier by its fixed UUID first keeps repeated refreshes from stacking
            // bonuses.
            healthAttr.m_22120_(HEALTH_MOD_UUID);
            // 加成值 = 最终值 - 基础值
            double healthDiff = finalHealth - baseHealth;
            healthAttr.m_22125_(new AttributeModifier(HEALTH_MOD_UUID, "sporesrp_health_boost",
                    healthDiff, AttributeModifier.Operation.ADDITION));

            if (preserveHealthPercent) {
                // A zero max would divide by zero, so the entity is set to full health instead.
                if (oldMax > 0) {
                    // Keeps the fraction, e.g. 10 of 20 health with a new max of 40 becomes 20.
                    double percent = oldHealth / oldMax;
                    double newHealth = finalHealth * percent;
                    entity.m_21153_((float) Math.min(newHealth, finalHealth));
                } else {
                    entity.m_21153_((float) finalHealth);
                }
            } else {
                entity.m_21153_((float) finalHealth);
            }
        }

        // 攻击伤害
        AttributeInstance attackAttr = entity.m_21051_(Attributes.f_22281_);
        if (attackAttr != null) {
            attackAttr.m_22120_(ATTACK_MOD_UUID);
            double attackDiff = finalAttack - baseAttack;
            attackAttr.m_22125_(new AttributeModifier(ATTACK_MOD_UUID, "sporesrp_attack_boost",
                    attackDiff, AttributeModifier.Operation.ADDITION));
        }

        // 移动速度
        AttributeInstance speedAttr = entity.m_21051_(Attributes.f_22279_);
        if (speedAttr != null) {
            speedAttr.m_22120_(SPEED_MOD_UUID);
            double speedDiff = finalSpeed - baseSpeed;
            speedAttr.m_22125_(new AttributeModifier(SPEED_MOD_UUID, "sporesrp_speed_boost",
                    speedDiff, AttributeModifier.Operation.ADDITION));
        }

        // 盔甲值
        AttributeInstance armorAttr = entity.m_21051_(Attributes.f_22284_);
        if (armorAttr != null) {
            armorAttr.m_22120_(ARMOR_MOD_UUID);
            int armorDiff = finalArmor - baseArmor;
            armorAttr.m_22125_(new AttributeModifier(ARMOR_MOD_UUID, "sporesrp_armor_boost",
                    armorDiff, AttributeModifier.Operation.ADDITION));
        }

        // 击退抗性
        AttributeInstance knockbackAttr = entity.m_21051_(Attributes.f_22278_);
        if (knockbackAttr != null) {
            knockbackAttr.m_22120_(KNOCKBACK_MOD_UUID);
            double knockbackDiff = finalKnockback - baseKnockback;
            knockbackAttr.m_22125_(new AttributeModifier(KNOCKBACK_MOD_UUID, "sporesrp_knockback_boost",
                    knockbackDiff, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * 安全获取属性基础值
     */
    private static double getBaseValueSafe(AttributeSupplier supplier, Attribute attribute, double fallback) {
        try {
            return supplier.m_22253_(attribute);
        } catch (Exception e) {
            // 如果失败，返回默认值
            return fallback;
        }
    }

    /**
     * Checks the registry namespace directly and is used only by the projectile damage handler,
     * unlike the shared helper used for refresh.
     */
    private static boolean isSporeEntity(LivingEntity entity) {
        ResourceLocation regName = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return regName != null && "spore".equals(regName.m_135827_());
    }

    // ===== 睡眠阻止 =====
    @SubscribeEvent
    public static void onPlayerSleep(PlayerSleepInBedEvent event) {
        Player player = event.getEntity();
        // Client-side sleep attempts are ignored; the block and message are applied on the server
        // only.
        if (player.m_9236_().f_46443_) return;
        ServerLevel level = (ServerLevel) player.m_9236_();
        int phase = WorldEvolutionData.get(level).getEvolutionPhase();
        if (phase >= 6) {
            event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
            player.m_5661_(Component.m_237115_("sporesrp.sleep.prevent"), true);
            if (player instanceof ServerPlayer serverPlayer) {
                AdvancementTriggerHelper.onSleepFail(serverPlayer);
            }
        }
    }

    // ===== 远程攻击（弹射物）根据阶段增伤 =====
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;

        DamageSource source = event.getSource();
        Entity directEntity = source.m_7640_();
        // Only projectile hits are scaled; melee damage already comes from the attack-damage
        // modifier.
        if (!(directEntity instanceof Projectile)) return;

        Entity owner = source.m_7639_();
        if (!(owner instanceof LivingEntity)) return;
        LivingEntity attacker = (LivingEntity) owner;
        if (!isSporeEntity(attacker)) return;

        if (!(attacker.m_9236_() instanceof ServerLevel)) return;
        ServerLevel level = (ServerLevel) attacker.m_9236_();
        WorldEvolutionData data = WorldEvolutionData.get(level);
        int phase = data.getEvolutionPhase();

        List<? extends Double> multipliers = Config.COMMON.attackMultipliers.get();
        // Unlike the attribute paths, a phase past the end of the list falls back to no bonus
        // instead of throwing.
        double phaseMultiplier = phase < multipliers.size() ? multipliers.get(phase) : 1.0;
        double diffMultiplier = data.getDifficulty().getMultiplier();
        // Same difficulty scaling as attributes, e.g. multiplier 1.5 and difficulty 2 give 2.0,
        // doubling the projectile damage.
        double finalMultiplier = 1.0 + (phaseMultiplier - 1.0) * diffMultiplier;
        float newAmount = event.getAmount() * (float) finalMultiplier;
        event.setAmount(newAmount);
    }

}
