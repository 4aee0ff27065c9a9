// Stand-in for Minecraft 1.21.1 (WorldBorder): only the members the mod calls, plain working bodies.
package net.minecraft.world.level.border;

/** A square border around a centre; default size 59999968 (±29999984). */
public class WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7;
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public double getMinX() {
        return Math.max(centerX - size / 2.0, -MAX_SIZE / 2.0);
    }

    public double getMaxX() {
        return Math.min(centerX + size / 2.0, MAX_SIZE / 2.0);
    }

    public double getMinZ() {
        return Math.max(centerZ - size / 2.0, -MAX_SIZE / 2.0);
    }

    public double getMaxZ() {
        return Math.min(centerZ + size / 2.0, MAX_SIZE / 2.0);
    }
}
