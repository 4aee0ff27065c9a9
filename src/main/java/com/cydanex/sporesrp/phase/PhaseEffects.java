/*
 * Reacts to changes in the world's evolution phase. It broadcasts the upgrade messages, rescales
 * the attributes of loaded spore entities, keeps the overworld at night from phase 6 when
 * configured, blocks sleeping from phase 6 and scales projectile damage from spore attackers. A
 * change arrives either through onPhaseChange or through onServerTick, which polls every level at
 * most once every 10 ticks. Both paths write the same static fields, cachedPhase,
 * eternalNightEnabled and the last messages, which are shared by all levels of the server.
 * Attribute bonuses are ADD_VALUE modifiers with fixed ids, computed from the entity type's
 * default base values and scaled by the world difficulty multiplier.
 */
package com.cydanex.sporesrp.phase;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.util.AdvancementTriggerHelper;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.List;

import net.minecraft.core.Holder;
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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class PhaseEffects {

    // ===== 只用于阶段升级属性叠加的修饰符 id（常量）=====
    private static final ResourceLocation HEALTH_MOD_ID = ResourceLocation.fromNamespaceAndPath("sporesrp", "phase_health");
    private static final ResourceLocation ATTACK_MOD_ID = ResourceLocation.fromNamespaceAndPath("sporesrp", "phase_attack");
    private static final ResourceLocation SPEED_MOD_ID = ResourceLocation.fromNamespaceAndPath("sporesrp", "phase_speed");
    private static final ResourceLocation ARMOR_MOD_ID = ResourceLocation.fromNamespaceAndPath("sporesrp", "phase_armor");
    private static final ResourceLocation KNOCKBACK_MOD_ID = ResourceLocation.fromNamespaceAndPath("sporesrp", "phase_knockback");

    /**
     * Set only when the config flag is on and the phase is 6 or more, and cleared when the phase
     * drops below 6. With the flag off at phase 6 or more, it keeps whatever value it already had.
     */
    private static boolean eternalNightEnabled = false;
    /**
     * Times are in ticks within a 24000-tick day: 18000 is midnight, and 13000..23000 is the
     * window treated as night.
     */
    private static final long MIDNIGHT_TIME = 18000L;
    private static final long NIGHT_START = 13000L;
    private static final long NIGHT_END = 23000L;

    // ===== 缓存当前阶段 =====
    private static int cachedPhase = -1;  // 初始值 -1 表示未初始化
    private static final long PHASE_CHECK_INTERVAL = 10L;  // 每0.5秒检查一次阶段变化
    /**
     * Server tick of the last phase poll. Starting at 0 means the first poll happens once the tick
     * count reaches 10. It also gates the eternal-night check in onServerTick.
     */
    private static long lastPhaseCheckTick = 0;

    // 记录最后一次阶段变化的消息
    private static Component lastUpgradeMessage = null;
    /**
     * Hold the most recent pair of broadcast messages and are overwritten on every detected
     * change.
     */
    private static Component lastAtmosphereMessage = null;

    // ===== 阶段变化响应 =====
    public static void onPhaseChange(int oldPhase, int newPhase, ServerLevel level) {
        // 更新缓存的阶段
        cachedPhase = newPhase;

        // 构建并广播阶段变化消息
        Component upgradeMsg = Component.translatable("sporesrp.phase.upgrade", oldPhase, newPhase);
        // The key is built by appending the phase number, so phase 3 gives "sporesrp.phase.3".
        Component atmosphere = Component.translatable("sporesrp.phase." + newPhase);

        lastUpgradeMessage = upgradeMsg;
        lastAtmosphereMessage = atmosphere;

        // Passing false sends the messages to chat rather than the action bar.
        level.getServer().getPlayerList().broadcastSystemMessage(upgradeMsg, false);
        level.getServer().getPlayerList().broadcastSystemMessage(atmosphere, false);

        // Rescales spore entities only in the level passed in, not in every level.
        refreshAllInfectedAttributes(level);

        // 阶段6后永夜处理
        if (Config.COMMON.eternalNightAfterPhase6.get() && newPhase >= 6) {
            eternalNightEnabled = true;
            setEternalNight(level.getServer());
        } else if (newPhase < 6) {
            eternalNightEnabled = false;
        }

        // 进化提升到阶段6时触发感染扩散进度
        if (newPhase >= 6 && oldPhase < 6) {
            // Fires only when crossing from below 6 to 6 or above: 5 -> 7 fires, but 6 -> 7 does
            // not.
            AdvancementTriggerHelper.onInfectionSpread(level);
        }

        // 触发阶段变化进度
        AdvancementTriggerHelper.onPhaseChange(level, newPhase);

        // 构造函数自行发布到 NeoForge.EVENT_BUS，只发布一次
        new PhaseChangeEvent(oldPhase, newPhase, level);
    }

    // ===== 服务器 tick 事件（每 tick 调用，需要限频） =====
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {

        // 永夜持续检查（新会话的首次阶段检查之前，旧世界的永夜状态不作数）
        if (eternalNightEnabled && event.getServer().getTickCount() >= lastPhaseCheckTick) {
            // Example: a new session starts at tick 0 while lastPhaseCheckTick still holds 5000
            // from the old one. The stale flag is ignored until the poll below resets the counter
            // and recomputes the flag.
            setEternalNight(event.getServer());
        }

        // -------- 主动检查进化阶段变化 --------
        // 限频：每0.5秒检查一次
        long currentTick = event.getServer().getTickCount();
        // Compares against the server tick counter, so the phase is polled at most once every 10
        // ticks. A counter below the last check means a new server session: the cached phase
        // belongs to the old world and is recorded again.
        if (currentTick < lastPhaseCheckTick) {
            // After this reset the loop below only records the phase of the first level it reads,
            // so a session restart never broadcasts a change.
            cachedPhase = -1;
        } else if (currentTick - lastPhaseCheckTick < PHASE_CHECK_INTERVAL) {
            return;
        }
        // Updated before the levels are read, so the next poll is at least 10 ticks away even if a
        // change is found.
        lastPhaseCheckTick = currentTick;

        // 检查所有世界的当前阶段，与缓存值比较
        for (ServerLevel level : event.getServer().getAllLevels()) {
            WorldEvolutionData data = WorldEvolutionData.get(level);
            int currentPhase = data.getEvolutionPhase();
            // 首次检查只记录当前阶段（并恢复永夜状态），不视为变化
            if (cachedPhase == -1) {
                // cachedPhase is a single value for all levels. The first level visited sets it,
                // and any later level with a different phase counts as a change.
                cachedPhase = currentPhase;
                // Restores the night state from the saved phase, because the static flag does not
                // survive a restart.
                eternalNightEnabled = Config.COMMON.eternalNightAfterPhase6.get() && currentPhase >= 6;
            }

            if (currentPhase != cachedPhase) {
                int oldPhase = cachedPhase;
                cachedPhase = currentPhase;

                Component upgradeMsg = Component.translatable("sporesrp.phase.upgrade", oldPhase, currentPhase);
                Component atmosphere = Component.translatable("sporesrp.phase." + currentPhase);

                lastUpgradeMessage = upgradeMsg;
                lastAtmosphereMessage = atmosphere;

                // 广播消息
                event.getServer().getPlayerList().broadcastSystemMessage(upgradeMsg, false);
                event.getServer().getPlayerList().broadcastSystemMessage(atmosphere, false);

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
                // Only the first level whose phase differs is handled per poll; the others are
                // compared again 10 ticks later.
                break;  // 找到一个变化即可
            }
        }
    }

    private static void setEternalNight(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        // Nothing is changed if there is no overworld.
        if (overworld == null) return;
        long dayTime = overworld.getDayTime();
        // Example: a dayTime of 50000 gives a timeOfDay of 2000, which is below 13000, so the time
        // becomes 50000 - 2000 + 18000 = 66000.
        long timeOfDay = dayTime % 24000L;
        // Time is only reset when the time of day falls outside 13000..23000, so night still
        // advances naturally and is pulled back to 18000 of the same day once it passes 23000;
        // the day count is kept.
        if (timeOfDay < NIGHT_START || timeOfDay > NIGHT_END) {
            overworld.setDayTime(dayTime - timeOfDay + MIDNIGHT_TIME);
        }
    }

    // 公开方法：刷新所有孢子实体属性
    public static void refreshAllInfectedAttributes(ServerLevel level) {
        WorldEvolutionData data = WorldEvolutionData.get(level);
        int phase = data.getEvolutionPhase();
        double diffMultiplier = data.getDifficulty().getMultiplier();
        // Each config list is indexed directly by the phase number, so each list needs an entry
        // for every phase that can occur.
        double healthMult = Config.COMMON.healthMultipliers.get().get(phase);
        double attackMult = Config.COMMON.attackMultipliers.get().get(phase);
        double speedBonus = Config.COMMON.speedBonuses.get().get(phase);
        int armorBonus = Config.COMMON.armorBonuses.get().get(phase);
        double knockbackResist = Config.COMMON.knockbackResist.get().get(phase);

        int sporeCount = 0;
        // 遍历已加载实体
        for (Entity entity : level.getEntities().getAll()) {
            if (entity instanceof LivingEntity living) {
                if (SporeEntityHelper.isSporeEntity(living)) {
                    sporeCount++;
                    // Passing true keeps each entity's current health fraction instead of healing
                    // it to full.
                    applyAttributesDirect(living, healthMult, attackMult, speedBonus, armorBonus, knockbackResist, diffMultiplier, true);
                }
            }
        }
        // The warning only reports the count; the refresh has already run for every entity.
        if (sporeCount > 500) {
            SporeSRP.LOGGER.warn("Refreshed attributes for {} spore entities in {}, may cause lag!",
                    sporeCount, level.dimension().location());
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
        // Passing false sets a new entity to the full scaled health.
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
        EntityType<? extends LivingEntity> type = (EntityType<? extends LivingEntity>) entity.getType();
        // Types with no default attribute supplier are skipped entirely and get no modifiers.
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        if (supplier == null) return;

        // 安全获取基础属性值
        double baseHealth = getBaseValueSafe(supplier, Attributes.MAX_HEALTH, 20.0);
        double baseAttack = getBaseValueSafe(supplier, Attributes.ATTACK_DAMAGE, 0.0);
        double baseSpeed = getBaseValueSafe(supplier, Attributes.MOVEMENT_SPEED, 0.0);
        int baseArmor = (int) getBaseValueSafe(supplier, Attributes.ARMOR, 0.0);
        double baseKnockback = getBaseValueSafe(supplier, Attributes.KNOCKBACK_RESISTANCE, 0.0);

        // 计算最终属性值（基础值 + 加成部分 * 难度系数）
        double finalHealth = baseHealth + (baseHealth * (healthMult - 1.0) * diffMultiplier);
        double finalAttack = baseAttack + (baseAttack * (attackMult - 1.0) * diffMultiplier);
        // Speed, armor and knockback bonuses are flat additions. Example: 0.25 + 0.05*2 = 0.35.
        double finalSpeed = baseSpeed + (speedBonus * diffMultiplier);
        // The cast truncates: 2 + 3*1.5 = 6.5 gives 6 armor.
        int finalArmor = (int) (baseArmor + (armorBonus * diffMultiplier));
        double finalKnockback = baseKnockback + (knockbackResist * diffMultiplier);

        // 生命值特殊处理
        AttributeInstance healthAttr = entity.getAttribute(Attributes.MAX_HEALTH);
        if (healthAttr != null) {
            // Read before the modifier changes, so the percentage reflects the old maximum,
            // including any other modifiers.
            double oldMax = entity.getMaxHealth();
            double oldHealth = entity.getHealth();

            // Removing the modifier by its fixed id first keeps repeated refreshes from stacking
            // bonuses.
            healthAttr.removeModifier(HEALTH_MOD_ID);
            // 加成值 = 最终值 - 基础值
            double healthDiff = finalHealth - baseHealth;
            // The modifier holds only the difference from the type's default, 20 in the example
            // above, whatever other modifiers the entity carries.
            healthAttr.addPermanentModifier(new AttributeModifier(HEALTH_MOD_ID,
                    healthDiff, AttributeModifier.Operation.ADD_VALUE));

            if (preserveHealthPercent) {
                if (oldMax > 0) {
                    double percent = oldHealth / oldMax;
                    // Example: 10 health out of an old maximum of 20 is 0.5, so with a final
                    // health of 40 the entity ends at 20. The min caps it at finalHealth.
                    double newHealth = finalHealth * percent;
                    entity.setHealth((float) Math.min(newHealth, finalHealth));
                } else {
                    // A non-positive old maximum cannot give a fraction, so the entity is filled
                    // to the new value.
                    entity.setHealth((float) finalHealth);
                }
            } else {
                entity.setHealth((float) finalHealth);
            }
        }

        // 攻击伤害
        AttributeInstance attackAttr = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackAttr != null) {
            attackAttr.removeModifier(ATTACK_MOD_ID);
            // As with health, each bonus below is the final value minus the type default,
            // replacing the previous modifier with the same id.
            double attackDiff = finalAttack - baseAttack;
            attackAttr.addPermanentModifier(new AttributeModifier(ATTACK_MOD_ID,
                    attackDiff, AttributeModifier.Operation.ADD_VALUE));
        }

        // 移动速度
        AttributeInstance speedAttr = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) {
            speedAttr.removeModifier(SPEED_MOD_ID);
            double speedDiff = finalSpeed - baseSpeed;
            speedAttr.addPermanentModifier(new AttributeModifier(SPEED_MOD_ID,
                    speedDiff, AttributeModifier.Operation.ADD_VALUE));
        }

        // 盔甲值
        AttributeInstance armorAttr = entity.getAttribute(Attributes.ARMOR);
        if (armorAttr != null) {
            armorAttr.removeModifier(ARMOR_MOD_ID);
            int armorDiff = finalArmor - baseArmor;
            armorAttr.addPermanentModifier(new AttributeModifier(ARMOR_MOD_ID,
                    armorDiff, AttributeModifier.Operation.ADD_VALUE));
        }

        // 击退抗性
        AttributeInstance knockbackAttr = entity.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (knockbackAttr != null) {
            knockbackAttr.removeModifier(KNOCKBACK_MOD_ID);
            double knockbackDiff = finalKnockback - baseKnockback;
            knockbackAttr.addPermanentModifier(new AttributeModifier(KNOCKBACK_MOD_ID,
                    knockbackDiff, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * 安全获取属性基础值
     */
    private static double getBaseValueSafe(AttributeSupplier supplier, Holder<Attribute> attribute, double fallback) {
        try {
            // Any exception returns the fallback instead of aborting the whole attribute update.
            return supplier.getBaseValue(attribute);
        } catch (Exception e) {
            // 如果失败，返回默认值
            return fallback;
        }
    }

    private static boolean isSporeEntity(LivingEntity entity) {
        ResourceLocation regName = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Matches on the registry namespace "spore" only; this is the test used for projectile
        // damage below.
        return regName != null && "spore".equals(regName.getNamespace());
    }

    // ===== 睡眠阻止 =====
    @SubscribeEvent
    public static void onPlayerSleep(CanPlayerSleepEvent event) {
        Player player = event.getEntity();
        // Runs on the server only, where the level can be cast to ServerLevel.
        if (player.level().isClientSide) return;
        ServerLevel level = (ServerLevel) player.level();
        int phase = WorldEvolutionData.get(level).getEvolutionPhase();
        // Sleep is blocked from phase 6 regardless of the eternal-night config flag.
        if (phase >= 6) {
            event.setProblem(Player.BedSleepingProblem.OTHER_PROBLEM);
            // Passing true shows the text on the action bar rather than in chat.
            player.displayClientMessage(Component.translatable("sporesrp.sleep.prevent"), true);
            if (player instanceof ServerPlayer serverPlayer) {
                AdvancementTriggerHelper.onSleepFail(serverPlayer);
            }
        }
    }

    // ===== 远程攻击（弹射物）根据阶段增伤 =====
    @SubscribeEvent
    public static void onLivingHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;

        DamageSource source = event.getSource();
        Entity directEntity = source.getDirectEntity();
        // Only projectile hits are scaled here; melee damage already comes from the attack
        // modifier.
        if (!(directEntity instanceof Projectile)) return;

        Entity owner = source.getEntity();
        // The attacker is the projectile's owner, so an unowned projectile leaves the damage
        // unchanged.
        if (!(owner instanceof LivingEntity)) return;
        LivingEntity attacker = (LivingEntity) owner;
        if (!isSporeEntity(attacker)) return;

        if (!(attacker.level() instanceof ServerLevel)) return;
        ServerLevel level = (ServerLevel) attacker.level();
        WorldEvolutionData data = WorldEvolutionData.get(level);
        int phase = data.getEvolutionPhase();

        List<? extends Double> multipliers = Config.COMMON.attackMultipliers.get();
        // A phase beyond the list's end uses 1.0, which leaves the damage unchanged.
        double phaseMultiplier = phase < multipliers.size() ? multipliers.get(phase) : 1.0;
        double diffMultiplier = data.getDifficulty().getMultiplier();
        // Uses the same bonus scaling as attack damage. Example: a multiplier of 1.5 with a
        // difficulty of 2 gives 2.0, so a 6-damage arrow deals 12.
        double finalMultiplier = 1.0 + (phaseMultiplier - 1.0) * diffMultiplier;
        float newAmount = event.getAmount() * (float) finalMultiplier;
        event.setAmount(newAmount);
    }

}
