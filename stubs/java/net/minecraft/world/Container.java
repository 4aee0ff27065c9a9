// Stand-in for Minecraft 1.21.1 (item containers): only the members the mod calls, plain working bodies.
package net.minecraft.world;

/**
 * No methods, unlike the game's Container.
 */
public interface Container {
}
