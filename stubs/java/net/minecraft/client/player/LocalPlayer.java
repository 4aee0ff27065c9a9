// Stand-in for Minecraft 1.21.1 (LocalPlayer): only the members the mod calls, plain working bodies.
package net.minecraft.client.player;

import java.util.UUID;

/** The client-side player. The mod only checks it for null, so the stand-in keeps just its UUID. */
public class LocalPlayer {
    private final UUID uuid;

    /** Stand-in ctor. */
    public LocalPlayer(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
