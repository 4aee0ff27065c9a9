// Stand-in for Minecraft 1.21.1 (ParticleType): only the members the mod calls, plain working bodies.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    /**
     * Flag ignored; Minecraft stores it.
     */
    protected ParticleType(boolean overrideLimiter) {
    }
}
