// Stand-in for Minecraft 1.21.1 (entities): only the members the mod calls, plain working bodies.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractArrow extends Projectile {
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** An arrow shot by {@code owner}: placed at its eyes, facing where it looks. */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItemStack,
            @Nullable ItemStack firedFromWeapon) {
        // Both stacks are ignored here, while the game stores them on the arrow.
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setYRot(owner.getYRot());
        setXRot(owner.getXRot());
        setOwner(owner);
    }
}
