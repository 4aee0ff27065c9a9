// Stand-in for NeoForge 21.1 (Dist): only the members the mod calls, plain working bodies.
package net.neoforged.api.distmarker;

/** The physical side the game runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;
}
