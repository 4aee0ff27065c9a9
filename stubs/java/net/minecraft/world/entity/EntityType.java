// Stand-in for Minecraft 1.21.1 (entities): only the members the mod calls, plain working bodies.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * Registers a few entity types whose factories build plain anonymous mobs. Unlike the game, create
 * never checks the level's enabled feature flags, which in the game make create return null for a
 * disabled type.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<PathfinderMob> PIG = register("pig", (t, l) -> new PathfinderMob(t, l) {}, MobCategory.CREATURE, 0.9f, 0.9f);
    public static final EntityType<PathfinderMob> COW = register("cow", (t, l) -> new PathfinderMob(t, l) {}, MobCategory.CREATURE, 0.9f, 1.4f);
    public static final EntityType<PathfinderMob> VILLAGER = register("villager", (t, l) -> new PathfinderMob(t, l) {}, MobCategory.MISC, 0.6f, 1.95f);
    public static final EntityType<Monster> ZOMBIE = register("zombie", (t, l) -> new Monster(t, l) {}, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<Monster> SKELETON = register("skeleton", (t, l) -> new Monster(t, l) {}, MobCategory.MONSTER, 0.6f, 1.99f);
    public static final EntityType<Player> PLAYER = register("player", (t, l) -> null, MobCategory.MISC, 0.6f, 1.8f);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new, MobCategory.MISC, 0.5f, 0.5f);

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    /** Stand-in ctor (the game uses EntityType.Builder). */
    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        // The category argument is dropped here, unlike the game's EntityType, which keeps it and
        // returns it from getCategory.
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, MobCategory category, float w, float h) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), new EntityType<>(factory, category, w, h));
    }

    /** A new entity of this type at 0,0,0 (not added to the level), or null if this type cannot be created. */
    @Nullable
    public T create(Level level) {
        return factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }
}
