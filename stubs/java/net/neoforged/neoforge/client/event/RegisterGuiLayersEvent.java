// Stand-in for NeoForge 21.1 (RegisterGuiLayersEvent): only the members the mod calls, plain working bodies.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event collecting HUD layers, drawn in list order (first = bottom). */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers = new ArrayList<>();

    /** Stand-in ctor: no vanilla layers. */
    public RegisterGuiLayersEvent() {
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        checkNew(id);
        layers.add(Map.entry(id, layer));
    }

    /** Stand-in getter: the layers in draw order. */
    public List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> getLayers() {
        return List.copyOf(layers);
    }

    private void checkNew(ResourceLocation id) {
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> entry : layers) {
            if (entry.getKey().equals(id)) {
                throw new IllegalArgumentException("Layer already registered: " + id);
            }
        }
    }
}
