// Stand-in for Minecraft 1.21.1 (damage sources): only the members the mod calls, plain working bodies.
package net.minecraft.world.damagesource;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> FREEZE = key("freeze");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    ResourceKey<DamageType> WITHER = key("wither");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> THORNS = key("thorns");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** Stand-in for the data-driven damage types: registers them (message ids as in the game) and binds their tags. */
    @SuppressWarnings("unchecked")
    static void bootstrap() {
        Registry<DamageType> registry = (Registry<DamageType>) BuiltInRegistries.REGISTRY.get(Registries.DAMAGE_TYPE.location());
        if (registry == null || registry.containsKey(GENERIC.location())) return;
        // Each type gets at most one tag and only these three tags are bound; the game's data puts
        // types in many more tags and several types in more than one.
        register(registry, IN_FIRE, "inFire", 0.1f, DamageTypeTags.IS_FIRE);
        register(registry, ON_FIRE, "onFire", 0.0f, DamageTypeTags.IS_FIRE);
        register(registry, LAVA, "lava", 0.1f, DamageTypeTags.IS_FIRE);
        register(registry, LIGHTNING_BOLT, "lightningBolt", 0.1f, DamageTypeTags.IS_LIGHTNING);
        register(registry, FALL, "fall", 0.0f, null);
        register(registry, DROWN, "drown", 0.0f, null);
        register(registry, FREEZE, "freeze", 0.0f, null);
        register(registry, GENERIC, "generic", 0.0f, null);
        register(registry, GENERIC_KILL, "genericKill", 0.0f, null);
        register(registry, FELL_OUT_OF_WORLD, "outOfWorld", 0.0f, null);
        register(registry, MAGIC, "magic", 0.0f, null);
        register(registry, INDIRECT_MAGIC, "indirectMagic", 0.0f, null);
        register(registry, WITHER, "wither", 0.0f, null);
        register(registry, MOB_ATTACK, "mob", 0.1f, null);
        register(registry, MOB_PROJECTILE, "mob", 0.1f, null);
        register(registry, PLAYER_ATTACK, "player", 0.1f, null);
        register(registry, ARROW, "arrow", 0.1f, null);
        register(registry, THORNS, "thorns", 0.1f, null);
        register(registry, EXPLOSION, "explosion", 0.1f, DamageTypeTags.IS_EXPLOSION);
        register(registry, PLAYER_EXPLOSION, "explosion.player", 0.1f, DamageTypeTags.IS_EXPLOSION);
        register(registry, SONIC_BOOM, "sonic_boom", 0.0f, null);
    }

    private static void register(Registry<DamageType> registry, ResourceKey<DamageType> key, String msgId, float exhaustion, TagKey<DamageType> tag) {
        // The record keeps only the message id and exhaustion; the game's damage types also carry
        // scaling, effects and a death-message type.
        DamageType type = Registry.register(registry, key.location(), new DamageType(msgId, exhaustion));
        if (tag != null) registry.bindTag(tag, type);
    }
}
