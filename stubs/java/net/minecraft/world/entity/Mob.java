// Stand-in for Minecraft 1.21.1 (entities): only the members the mod calls, plain working bodies.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/** A mob without AI goals: it only walks where its navigation is sent, and turns on what hurts it. */
public abstract class Mob extends LivingEntity {
    protected final PathNavigation navigation;
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = createNavigation(level);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    /** As the game's hurt-by-target behaviour: a living attacker, but a creative or spectator player, becomes the target. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Every mob here, pig and villager too, targets its attacker; in the game only mobs with a
        // hurt-by-target goal do.
        boolean hurt = super.hurt(source, amount);
        if (hurt && isAlive() && source.getEntity() instanceof LivingEntity attacker && attacker != this
                && !(attacker instanceof Player player && (player.isCreative() || player.isSpectator()))) {
            setTarget(attacker);
        }
        return hurt;
    }

    @Override
    public void tick() {
        super.tick();
        // A dead or removed target is dropped.
        if (target != null && !target.isAlive()) setTarget(null);
        if (isAlive()) navigation.tick();
    }
}
