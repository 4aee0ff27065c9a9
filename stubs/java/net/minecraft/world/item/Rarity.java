// Stand-in for Minecraft 1.21.1 (items): only the members the mod calls, plain working bodies.
package net.minecraft.world.item;

/**
 * UNCOMMON is missing here, while the game has four rarities.
 */
public enum Rarity {
    COMMON,
    RARE,
    EPIC
}
