// Stand-in for Minecraft 1.21.1 (damage sources): only the members the mod calls, plain working bodies.
package net.minecraft.world.damagesource;

/**
 * The game's record has more fields.
 */
public record DamageType(String msgId, float exhaustion) {
}
