// Stand-in for Minecraft 1.21.1 (Mirror): only the members the mod calls, plain working bodies.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK
}
