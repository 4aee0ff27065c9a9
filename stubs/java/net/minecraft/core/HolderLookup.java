// Stand-in for Minecraft 1.21.1 (HolderLookup): only the members the mod calls, plain working bodies.
package net.minecraft.core;

/** Lookup of registered entries; the mod only passes Provider around (SavedData save/load). */
public interface HolderLookup<T> {
    /** Access to registries while loading/saving data (RegistryAccess implements it). */
    interface Provider {
    }
}
