// Stand-in for Minecraft 1.21.1 (LocalPlayer): only the members the mod calls, plain working bodies.
package net.minecraft.client.player;

import java.util.UUID;

/** The client-side player. The mod only checks it for null. */
public class LocalPlayer {
    /** Stand-in ctor. */
    public LocalPlayer(UUID uuid) {
    }
}
