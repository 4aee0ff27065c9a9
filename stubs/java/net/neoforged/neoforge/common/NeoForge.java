// Stand-in for NeoForge 21.1 (NeoForge): only the members the mod calls, plain working bodies.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** The game event bus (the real net.neoforged:bus implementation). */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
