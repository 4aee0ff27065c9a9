// Stand-in for Minecraft 1.21.1 (BuiltInRegistries): only the members the mod calls, plain working bodies.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

/**
 * The game's registries, all reachable through REGISTRY by their registry id. Static init only creates
 * empty registries (no Blocks/Items/EntityType class init); entries are added by their holder classes
 * and by server.Bootstrap. ENCHANTMENT, BIOME and DAMAGE_TYPE are data-driven: only in REGISTRY.
 */
public final class BuiltInRegistries {
    private static final MappedRegistry<Registry<?>> WRITABLE_REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));
    public static final Registry<? extends Registry<?>> REGISTRY = WRITABLE_REGISTRY;

    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = add(new DefaultedMappedRegistry<>("minecraft:pig", Registries.ENTITY_TYPE));
    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedMappedRegistry<>("minecraft:air", Registries.BLOCK));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedMappedRegistry<>("minecraft:air", Registries.ITEM));
    public static final Registry<SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT));
    public static final Registry<MobEffect> MOB_EFFECT = add(new MappedRegistry<>(Registries.MOB_EFFECT));
    public static final Registry<Attribute> ATTRIBUTE = add(new MappedRegistry<>(Registries.ATTRIBUTE));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(new MappedRegistry<>(Registries.PARTICLE_TYPE));

    static {
        // data-driven registries (filled by server.Bootstrap from code + data/<ns>/... JSON)
        add(new MappedRegistry<Enchantment>(Registries.ENCHANTMENT));
        // Minecraft keeps enchantments, biomes and damage types out of BuiltInRegistries.REGISTRY,
        // in the world's registry access.
        add(new MappedRegistry<Biome>(Registries.BIOME));
        add(new MappedRegistry<DamageType>(Registries.DAMAGE_TYPE));
    }

    private BuiltInRegistries() {
    }

    private static <T, R extends MappedRegistry<T>> R add(R registry) {
        WRITABLE_REGISTRY.register(ResourceKey.create(WRITABLE_REGISTRY.key(), registry.key().location()), registry);
        return registry;
    }
}
