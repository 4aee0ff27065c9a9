// Stand-in for Minecraft 1.21.1 (ParticleOptions): only the members the mod calls, plain working bodies.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
