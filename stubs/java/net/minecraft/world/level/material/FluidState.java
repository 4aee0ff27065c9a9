// Stand-in for Minecraft 1.21.1 (FluidState): only the members the mod calls, plain working bodies.
package net.minecraft.world.level.material;

/** The fluid part of a block state: empty, or a fluid with an amount (8 = source). */
public final class FluidState {
    private final boolean empty;

    /** Stand-in ctor (vanilla gets these from Fluid.defaultFluidState()). */
    public FluidState(boolean empty, int amount) {
        // amount is dropped here; vanilla keeps it.
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }
}
