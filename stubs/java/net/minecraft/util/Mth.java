// Stand-in for Minecraft 1.21.1 (Mth): only the members the mod calls, plain working bodies.
package net.minecraft.util;

public class Mth {
    private Mth() {
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }
}
