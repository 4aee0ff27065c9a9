// Stand-in for Minecraft 1.21.1 (DataFixTypes): only the members the mod calls, plain working bodies.
package net.minecraft.util.datafix;

/** Kinds of saved data the game upgrades between versions (the stand-in does no upgrading). */
public enum DataFixTypes {
}
