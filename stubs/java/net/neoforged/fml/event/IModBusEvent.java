// Stand-in for NeoForge 21.1 (IModBusEvent): only the members the mod calls, plain working bodies.
package net.neoforged.fml.event;

/** Marker for events posted on a mod's own bus rather than NeoForge.EVENT_BUS. */
public interface IModBusEvent {
}
