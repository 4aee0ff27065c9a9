// Stand-in for NeoForge 21.1 (ServerTickEvent): only the members the mod calls, plain working bodies.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Posted around each server tick: Pre before the levels tick, Post after. */
public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;

    /**
     * hasTime is not kept, unlike NeoForge, which reports it through hasTime().
     */
    protected ServerTickEvent(BooleanSupplier hasTime, MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public static class Pre extends ServerTickEvent {
        public Pre(BooleanSupplier hasTime, MinecraftServer server) {
            super(hasTime, server);
        }
    }

    public static class Post extends ServerTickEvent {
        public Post(BooleanSupplier hasTime, MinecraftServer server) {
            super(hasTime, server);
        }
    }
}
