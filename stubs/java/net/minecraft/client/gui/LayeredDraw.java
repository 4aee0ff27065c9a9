// Stand-in for Minecraft 1.21.1 (LayeredDraw): only the members the mod calls, plain working bodies.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/** HUD layers drawn bottom to top. */
public class LayeredDraw {
    public interface Layer {
        void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker);
    }
}
