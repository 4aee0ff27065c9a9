/*
 * Applies three custom enchantment effects on the server and fires encounter advancements.
 * onLivingDamagePre handles damage whose source entity is living. It triggers the encounter hooks
 * when a player damages spore:proto or spore:gastgaber, adds flat bonus damage against spore
 * entities for FUNGAL_BANE, and applies frostbite for FROST_ASPECT. onProjectileImpact makes the
 * same encounter check for projectile entity hits and applies frostbite when FROST_SHOT is found
 * in either of the shooter's hands. Both handlers read levels through getEnchantmentLevel and
 * share applyFrostEffect, which resolves the spore:frostbite effect lazily and caches it in a
 * static field.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.enchantment.ModEnchantments;
import com.cydanex.sporesrp.util.AdvancementTriggerHelper;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * 自定义附魔效果处理器。
 * <p>
 * 实现以下自定义附魔的逻辑：
 * <ul>
 *   <li>【真菌克手】：对感染生物额外造成伤害</li>
 *   <li>【冷冻附加】：近战命中时施加 Frostbite 效果</li>
 *   <li>【冰息】：弓箭命中时施加 Frostbite 效果</li>
 * </ul>
 * <p>
 * 同时监听攻击和弹射物命中事件，实现遭遇成就的触发。
 */
public class EnchantmentHandler {
    private static Registry<Enchantment> ENCHANTMENT_REGISTRY;
    private static MobEffect frostbiteEffect; // 延迟获取

    static {
        // 从内置注册表中查找附魔注册表
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(Registries.ENCHANTMENT.location());
        if (registry == null) {
            SporeSRP.LOGGER.error("Enchantment registry not found!");
            ENCHANTMENT_REGISTRY = null;
        } else {
            @SuppressWarnings("unchecked")
            Registry<Enchantment> casted = (Registry<Enchantment>) registry;
            ENCHANTMENT_REGISTRY = casted;
        }
        frostbiteEffect = null;
    }



    /**
     * 获取冰冻效果实例（首次使用时获取并缓存）
     */
    private static MobEffect getFrostbiteEffect() {
        // A failed lookup leaves the cache null, so the lookup and its warning repeat on every
        // later call until the effect resolves.
        if (frostbiteEffect == null) {
            frostbiteEffect = BuiltInRegistries.MOB_EFFECT.get(ResourceLocation.parse("spore:frostbite"));
            if (frostbiteEffect == null) {
                SporeSRP.LOGGER.warn("spore:frostbite effect not found!");
            }
        }
        return frostbiteEffect;
    }

    /**
     * 获取指定物品上某附魔的等级（0 表示无）。
     *
     * @param stack 物品栈
     * @param key   附魔资源键
     * @return 附魔等级，无则返回 0
     */
    private static int getEnchantmentLevel(ItemStack stack, ResourceKey<Enchantment> key) {
        // An empty stack returns 0 before any component is read.
        if (stack.isEmpty()) {
            return 0;
        }

        // 获取物品上的所有附魔
        ItemEnchantments enchantments = stack.getOrDefault(
                DataComponents.ENCHANTMENTS,
                ItemEnchantments.EMPTY
        );

        // enchantments.entrySet() 的类型是 Set<Object2IntMap.Entry<Holder<Enchantment>>>
        // 其中键是 Holder<Enchantment>，值是等级
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet()) {
            Holder<Enchantment> holder = entry.getKey();  // 直接获取键（Holder）
            // Matching is by registry key, not by Holder identity, and a holder with no key is
            // skipped. Only the ENCHANTMENTS component is read, so enchantments stored on a book
            // return 0.
            ResourceKey<Enchantment> enchantmentKey = holder.getKey();

            if (enchantmentKey != null && enchantmentKey.equals(key)) {
                // Returns the level of the first matching entry.
                return entry.getIntValue();
            }
        }

        return 0;
    }

    // ===================== 事件处理器 =====================

    /**
     * 攻击预处理：用于真菌克手（增伤）、冷冻附加及遭遇成就。
     */
    @SubscribeEvent
    public void onLivingDamagePre(LivingDamageEvent.Pre event) {
        // 客户端跳过
        if (event.getEntity().level().isClientSide()) {
            return;
        }

        // 检查配置是否已加载
        if (!Config.COMMON_SPEC.isLoaded()) {
            // 配置未加载，跳过主要处理，避免使用默认值
            return;
        }

        LivingEntity target = event.getEntity();

        // For projectile damage the source entity is the shooter, so the item in an archer's main
        // hand is checked here too. Damage with no living source, such as falling, stops here.
        if (!(event.getContainer().getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }

        // ===== 成就触发：玩家攻击遭遇实体 =====
        if (attacker instanceof ServerPlayer player) {
            // Entity types are compared by their full id string, and each match calls its own
            // advancement hook.
            ResourceLocation targetId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
            if (targetId != null) {
                if ("spore:proto".equals(targetId.toString())) {
                    AdvancementTriggerHelper.onEncounterProto(player);
                }
                if ("spore:gastgaber".equals(targetId.toString())) {
                    AdvancementTriggerHelper.onEncounterBuilder(player);
                }
            }
        }
        // =====================================

        ItemStack weapon = attacker.getMainHandItem();

        // 真菌克手：对感染生物额外增伤
        if (SporeEntityHelper.isSporeEntity(target)) {
            int baneLevel = getEnchantmentLevel(weapon, ModEnchantments.FUNGAL_BANE);
            if (baneLevel > 0) {
                float extraDamage = 2.5f * baneLevel; // 每级 2.5 点额外伤害
                // The bonus is added to the current new damage, so changes made earlier to that
                // amount are kept. For example, level 3 on a 7-damage hit gives 7 + 7.5 = 14.5.
                event.getContainer().setNewDamage(event.getContainer().getNewDamage() + extraDamage);
            }
        }

        // 冷冻附加：攻击时施加 Frostbite（amp = (level+1)/2 - 1，I、II 级为 amp=0）
        int frostLevel = getEnchantmentLevel(weapon, ModEnchantments.FROST_ASPECT);
        // Frost applies to any living target, spore or not, when the main-hand item has the
        // enchantment.
        if (frostLevel > 0) {
            applyFrostEffect(target, frostLevel);
        }
    }

    /**
     * 弹射物命中：用于冰息（弓箭附冰）。
     */
    @SubscribeEvent
    public void onProjectileImpact(ProjectileImpactEvent event) {

        // 检查配置是否已加载
        if (!Config.COMMON_SPEC.isLoaded()) {
            // 配置未加载，跳过主要处理，避免使用默认值
            return;
        }

        if (event.getProjectile().level().isClientSide) {
            return;
        }

        Projectile projectile = event.getProjectile();

        // A projectile without a living owner gets neither the advancement nor frost.
        if (!(projectile.getOwner() instanceof LivingEntity shooter)) {
            return;
        }

        // ===== 成就触发：玩家弓箭直接命中遭遇实体 =====
        HitResult hitResult = event.getRayTraceResult();
        // Only a direct hit on a living entity counts for the encounter check; a block hit skips
        // it.
        if (shooter instanceof ServerPlayer player) {
            if (hitResult instanceof EntityHitResult entityHit) {
                if (entityHit.getEntity() instanceof LivingEntity target) {
                    ResourceLocation targetId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
                    if (targetId != null) {
                        if ("spore:proto".equals(targetId.toString())) {
                            AdvancementTriggerHelper.onEncounterProto(player);
                        }
                        if ("spore:gastgaber".equals(targetId.toString())) {
                            AdvancementTriggerHelper.onEncounterBuilder(player);
                        }
                    }
                }
            }
        }
        // ===============================================

        // 冰息：弓箭附冰
        ItemStack bow = shooter.getMainHandItem();
        // Levels come from what the shooter holds when the projectile lands. The main hand is
        // checked first and the off hand only when the main hand has no FROST_SHOT. Any Projectile
        // qualifies, not just arrows.
        int level = getEnchantmentLevel(bow, ModEnchantments.FROST_SHOT);
        if (level <= 0) {
            bow = shooter.getOffhandItem();
            level = getEnchantmentLevel(bow, ModEnchantments.FROST_SHOT);
            if (level <= 0) {
                return;
            }
        }

        // A block hit reaches this point with a level but applies nothing.
        if (hitResult instanceof EntityHitResult entityHit) {
            if (entityHit.getEntity() instanceof LivingEntity target) {
                applyFrostEffect(target, level);
            }
        }
    }

    // ===================== 辅助方法 =====================

    /**
     * 对目标施加冰冻效果。
     *
     * @param target 目标生物
     * @param level  附魔等级
     */
    private static void applyFrostEffect(LivingEntity target, int level) {
        MobEffect effect = getFrostbiteEffect();
        // When the effect cannot be resolved, frost is skipped without a further message, since
        // getFrostbiteEffect has already logged the warning.
        if (effect == null) {
            return;
        }

        // 持续时间 = (4 + 2*level) * 20 tick，2 级为 8 秒
        int duration = (4 + 2 * level) * 20;
        // 计算药水等级：每两级附魔提升 1 级药水
        int amplifier = (level + 1) / 2 - 1;
        // Callers only pass levels above 0, for which the formula gives 0 or more, so the clamp
        // matters only for other inputs. Level 3 gives amplifier 1 and (4 + 6) * 20 = 200 ticks,
        // or 10 seconds.
        if (amplifier < 0) amplifier = 0; // 安全处理

        // wrapAsHolder supplies the registry holder that the constructor takes. The final two
        // arguments mark the effect as not ambient and with visible particles.
        target.addEffect(new MobEffectInstance(
                BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect),
                duration,
                amplifier,
                false,
                true
        ));
    }
}
