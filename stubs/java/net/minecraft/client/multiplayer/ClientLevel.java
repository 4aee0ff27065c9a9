// Stand-in for Minecraft 1.21.1 (ClientLevel): only the members the mod calls, plain working bodies.
package net.minecraft.client.multiplayer;

import java.util.function.LongSupplier;

/** The client's view of the level; the stand-in only knows the game time, read from the host. */
public class ClientLevel {
    private final LongSupplier gameTime;

    /** Stand-in ctor: gameTime is read each call (e.g. from the server overworld). */
    public ClientLevel(LongSupplier gameTime) {
        this.gameTime = gameTime;
    }

    public long getGameTime() {
        return gameTime.getAsLong();
    }
}
