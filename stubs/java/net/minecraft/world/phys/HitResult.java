// Stand-in for Minecraft 1.21.1 (HitResult): only the members the mod calls, plain working bodies.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }
}
