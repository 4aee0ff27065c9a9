// Stand-in for Minecraft 1.21.1 (players): only the members the mod calls, plain working bodies.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final String name;

    /** Stand-in ctor (the game takes a GameProfile). */
    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    /**
     * Empty here; in the game the message reaches the player's chat or action bar.
     */
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    /** A melee hit with the held item. */
    public void attack(Entity target) {
        doHurtTarget(target);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
        }
    }

    /** Players are not removed: after LivingDeathEvent they respawn at the world spawn with full health. */
    @Override
    public void die(DamageSource source) {
        // Unlike the game, where a dead player waits for a respawn request and is then replaced by
        // a new player object, this keeps the same object, teleports and heals it at once, and
        // drops nothing.
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        BlockPos spawn = level() instanceof ServerLevel serverLevel ? serverLevel.getSharedSpawnPos() : new BlockPos(0, 64, 0);
        removeAllEffects();
        setDeltaMovement(new Vec3(0, 0, 0));
        moveTo(spawn.getX(), spawn.getY(), spawn.getZ());
        setHealth(getMaxHealth());
    }

    public enum BedSleepingProblem {
        OTHER_PROBLEM
    }
}
