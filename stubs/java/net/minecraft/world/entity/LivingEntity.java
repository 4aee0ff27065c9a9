// Stand-in for Minecraft 1.21.1 (entities): only the members the mod calls, plain working bodies.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps health, attributes, effects and equipment, and passes damage through NeoForge's incoming,
 * pre and post damage events. Unlike the game, it has no invulnerability ticks, absorption, shield
 * blocking or enchantment protection, so each accepted hit lands in full after armor and
 * Resistance.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : createLivingAttributes().build());
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS);
    }

    // --- health ---

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0f, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    /**
     * No heal event is posted here, unlike NeoForge, where a listener can change or cancel the
     * amount.
     */
    public void heal(float amount) {
        if (getHealth() > 0) setHealth(getHealth() + amount);
    }

    /** Health, the attributes with their modifiers and the active effects, as the game saves them. */
    @Override
    public CompoundTag saveWithoutId(CompoundTag compound) {
        compound.putFloat("Health", health);
        compound.put("attributes", attributes.save());
        ListTag effects = new ListTag();
        for (MobEffectInstance effect : activeEffects.values()) effects.add(effect.save());
        if (!effects.isEmpty()) compound.put("active_effects", effects);
        return super.saveWithoutId(compound);
    }

    /** Health is read last, against the maximum that the restored modifiers give. */
    @Override
    public void load(CompoundTag compound) {
        super.load(compound);
        if (compound.contains("attributes", Tag.TAG_LIST)) attributes.load(compound.getList("attributes", Tag.TAG_COMPOUND));
        ListTag effects = compound.getList("active_effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < effects.size(); i++) {
            MobEffectInstance effect = MobEffectInstance.load(effects.getCompound(i));
            if (effect != null) activeEffects.put(effect.getEffect().value(), effect);
        }
        if (compound.contains("Health", Tag.TAG_FLOAT)) setHealth(compound.getFloat("Health"));
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0;
    }

    /**
     * Incoming event, armor and Resistance, Pre event, health loss, Post event, then death.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || dead || isDeadOrDying()) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;

        float damage = container.getNewDamage();
        if (damage > 0 && damage < Float.MAX_VALUE) {
            // armor, as the game's damage formula
            float armor = (float) getAttributeValueOr(Attributes.ARMOR);
            float toughness = (float) getAttributeValueOr(Attributes.ARMOR_TOUGHNESS);
            float effective = Math.max(armor - damage / (2.0f + toughness / 4.0f), armor * 0.2f);
            float afterArmor = damage * (1.0f - Math.min(effective, 20.0f) / 25.0f);
            container.setReduction(DamageContainer.Reduction.ARMOR, damage - afterArmor);
            // Resistance: 20% per level
            MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
            if (resistance != null) {
                float share = Math.min(1.0f, (resistance.getAmplifier() + 1) * 0.2f);
                container.setReduction(DamageContainer.Reduction.MOB_EFFECTS, container.getNewDamage() * share);
            }
        }

        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        float dealt = Math.max(0f, container.getNewDamage());
        if (dealt > 0) {
            setHealth(getHealth() - dealt);
            hurtMarked = true;
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Posts LivingDeathEvent; unless a listener cancels it the entity dies and is removed. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        // Removal happens at once here, unlike the game, where a dying entity first drops its loot
        // and stays through its death animation.
        dead = true;
        remove(RemovalReason.KILLED);
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** Melee hit: ATTACK_DAMAGE plus the held item's damage, as a mob or player attack. */
    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValueOr(Attributes.ATTACK_DAMAGE) + getMainHandItem().getItem().getAttackDamage();
        return target.hurt(this instanceof Player player ? damageSources().playerAttack(player) : damageSources().mobAttack(this), damage);
    }

    @Override
    public void tick() {
        super.tick();
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().tick()) it.remove();
        }
    }

    // --- effects ---

    public boolean addEffect(MobEffectInstance effect) {
        // Neither canBeAffected nor NeoForge's effect events are checked here, unlike the game; a
        // new effect simply replaces one that is weaker or ends sooner.
        MobEffectInstance old = activeEffects.get(effect.getEffect().value());
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier() && !old.endsWithin(effect.getDuration() - 1))) {
            return false;
        }
        activeEffects.put(effect.getEffect().value(), new MobEffectInstance(effect));
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect.value()) != null;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    // --- attributes ---

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    private double getAttributeValueOr(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        return instance == null ? 0.0 : instance.getValue();
    }

    // --- equipment ---

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }
}
