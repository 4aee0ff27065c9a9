// Stand-in for Minecraft 1.21.1 (entities): only the members the mod calls, plain working bodies.
package net.minecraft.world.entity;

/**
 * Only three of the game's categories.
 */
public enum MobCategory {
    MONSTER,
    CREATURE,
    MISC
}
