// Stand-in for Minecraft 1.21.1 (container menus): only the members the mod calls, plain working bodies.
package net.minecraft.world.inventory;

/** Stand-in: concrete, with a no-arg ctor, so the host can "open" a plain container. */
public class AbstractContainerMenu {
    public final int containerId;

    public AbstractContainerMenu() {
        this(0);
    }

    public AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }
}
