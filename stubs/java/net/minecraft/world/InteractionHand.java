// Stand-in for Minecraft 1.21.1 (hands): only the members the mod calls, plain working bodies.
package net.minecraft.world;

/**
 * No OFF_HAND here, unlike the game.
 */
public enum InteractionHand {
    MAIN_HAND
}
