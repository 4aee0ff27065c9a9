// Stand-in for Minecraft 1.21.1 (Options): only the members the mod calls, plain working bodies.
package net.minecraft.client;

public class Options {
    /** F1: hides the HUD. */
    public boolean hideGui;
}
