/*
 * Lowers damage taken by Spore mod entities on the server, based on how often each entity has been
 * hit by each damage category. Before the damage applies, the hit is classified and the entity's
 * adaptation attachment gains a fixed increment for that category. The stored total is then capped
 * by a ceiling that grows linearly with the world evolution phase, between per-infection-level
 * config values. Nothing happens when the config is not loaded or adaptation is disabled, and
 * frostbitten entities neither gain adaptation nor get any reduction.
 */
package com.cydanex.sporesrp.adaptation;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public class AdaptationEvents {
    
    @SubscribeEvent
    public void onLivingDamagePre(LivingDamageEvent.Pre event) {
        if (event.getEntity().level().isClientSide) return;
        
        // 检查配置是否已加载
        if (!Config.COMMON_SPEC.isLoaded()) return;
        if (!Config.COMMON.enableAdaptation.get()) return;
        
        // 使用 SporeEntityHelper 判断是否为 Spore Mod 实体
        LivingEntity entity = event.getEntity();
        if (!SporeEntityHelper.isSporeEntity(entity)) {
            return;
        }
        
        // 检查是否拥有 Frostbite 效果（冰冻效果个体不获得伤害减免）
        ResourceLocation frostbiteId = ResourceLocation.parse("spore:frostbite");
        var frostbiteEffect = BuiltInRegistries.MOB_EFFECT.get(frostbiteId);
        // If the effect is not registered the lookup gives null and the check is skipped; the
        // early return comes before the increment, so hits taken while frostbitten build no
        // adaptation.
        if (frostbiteEffect != null && entity.hasEffect(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(frostbiteEffect))) {
            return;
        }
        
        if (!(entity.level() instanceof ServerLevel serverLevel)) return;

        // 获取当前演化阶段
        WorldEvolutionData data = WorldEvolutionData.get(serverLevel);
        int phase = data.getEvolutionPhase();
        int maxPhase = Config.COMMON.getMaxPhase();
        
        // 防止除零错误
        if (maxPhase <= 0) return;
        
        // 获取感染等级
        int level = SporeEntityHelper.getInfectedLevel(entity);
        
        // 获取该级别的配置值
        double baseImmunity = Config.COMMON.baseImmunity.get().get(level);
        // The infection level is used as the index into both per-level config lists. Example: base
        // 0.1 and final 0.6 at phase 2 of 4 give a ceiling of 0.1 + 0.5 * 2 / 4 = 0.35.
        double finalMax = Config.COMMON.finalMaxReduction.get().get(level);
        
        // 计算当前阶段的理论最大抗性
        // 线性插值: base + (max - base) * phase / maxPhase
        float maxReduction = (float) (baseImmunity + (finalMax - baseImmunity) * phase / maxPhase);

        DamageSource source = event.getContainer().getSource();
        String damageType = classifyDamage(source);
        if (damageType == null) return;

        IAdaptation adaptation = entity.getData(Adaptations.ADAPTATION);
        if (adaptation == null) return;

        // 累计该类型的抗性 (被攻击一次，对应类型的抗性+n)
        // 注意：这里虽然是"累计"，但实际生效的减伤会受 maxReduction 限制
        float increment = Config.COMMON.reductionPerHit.get().floatValue();
        // The increment is stored before the value is read, so even the first hit of a type is
        // already reduced.
        adaptation.addReduction(damageType, increment);
        
        float current = adaptation.getReduction(damageType);
        // Example: stored 0.5 against a ceiling of 0.35 applies 0.35, so 10 damage becomes 6.5.
        // The stored total keeps growing up to 1.0, so when a later phase raises the ceiling, the
        // reduction already earned applies at once.
        float effective = Math.min(current, maxReduction);
        
        // 应用减伤
        event.getContainer().setNewDamage(event.getContainer().getNewDamage() * (1.0f - effective));
    }

    /**
     * Tags are checked in order, so a source in both the fire and explosion tags counts as fire;
     * anything matching no tag and none of the listed message ids is treated as physical.
     */
    private String classifyDamage(DamageSource source) {
        // 使用伤害类型标签进行判断
        if (source.is(DamageTypeTags.IS_FIRE)) return "fire";
        if (source.is(DamageTypeTags.IS_EXPLOSION)) return "explosion";
        if (source.is(DamageTypeTags.IS_LIGHTNING)) return "lightning";
        
        // 检查是否是魔法伤害 (按 msgId 判断)
        String msgId = source.getMsgId();
        if (msgId.equals("indirectMagic") || msgId.equals("magic") || msgId.equals("thorns") || msgId.equals("sonic_boom")) {
            // Thorns/Sonic Boom 伤害也归类为魔法
            return "magic";
        }
        
        // 默认为物理伤害
        return "physical";
    }
}
