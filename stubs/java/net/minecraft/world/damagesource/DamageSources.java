// Stand-in for Minecraft 1.21.1 (damage sources): only the members the mod calls, plain working bodies.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    /**
     * The level is ignored and types come from the global registry filled by
     * DamageTypes.bootstrap; the game reads them from the level's registry access and caches
     * common sources such as generic.
     */
    @SuppressWarnings("unchecked")
    public DamageSources(Level level) {
        DamageTypes.bootstrap();
        this.damageTypes = (Registry<DamageType>) BuiltInRegistries.REGISTRY.get(Registries.DAMAGE_TYPE.location());
    }

    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        return damageTypes.getHolder(key.location()).orElseThrow(() -> new IllegalStateException("Missing damage type " + key));
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(holder(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(holder(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        return new DamageSource(holder(key), directEntity, causingEntity);
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }

    public DamageSource arrow(AbstractArrow arrow, @Nullable Entity owner) {
        return source(DamageTypes.ARROW, arrow, owner);
    }
}
