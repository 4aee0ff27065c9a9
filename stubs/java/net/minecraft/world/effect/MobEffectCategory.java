// Stand-in for Minecraft 1.21.1 (mob effects): only the members the mod calls, plain working bodies.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
