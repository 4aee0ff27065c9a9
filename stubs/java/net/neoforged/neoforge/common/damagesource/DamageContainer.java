// Stand-in for NeoForge 21.1 (damage container): only the members the mod calls, plain working bodies.
package net.neoforged.neoforge.common.damagesource;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;

/** Carries one hit through LivingEntity.hurt: the original amount, reductions and the damage finally dealt. */
public class DamageContainer {
    private final DamageSource source;
    private float newDamage;
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float damage) {
        this.newDamage = damage;
    }

    /** Records a reduction of the given kind and takes it off the current damage. */
    public void setReduction(Reduction type, float amount) {
        float applied = Math.max(0, Math.min(amount, newDamage));
        reductions.put(type, applied);
        newDamage -= applied;
    }

    public enum Reduction {
        MOB_EFFECTS,
        ARMOR
    }
}
