// Stand-in for NeoForge 21.1 (FMLCommonSetupEvent): only the members the mod calls, plain working bodies.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus setup event, posted once after registration. Work queued here runs at once. */
public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    /**
     * container is ignored here.
     */
    public FMLCommonSetupEvent(ModContainer container) {
    }
}
