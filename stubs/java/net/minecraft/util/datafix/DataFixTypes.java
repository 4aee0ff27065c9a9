// Stand-in for Minecraft 1.21.1 (DataFixTypes): only the members the mod calls, plain working bodies.
package net.minecraft.util.datafix;

/** Kinds of saved data the game upgrades between versions (the stand-in does no upgrading). */
public enum DataFixTypes {
    LEVEL,
    PLAYER,
    CHUNK,
    STRUCTURE,
    SAVED_DATA_COMMAND_STORAGE,
    SAVED_DATA_RAIDS
}
