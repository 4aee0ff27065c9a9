// Stand-in for Minecraft 1.21.1 (item containers): only the members the mod calls, plain working bodies.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);
}
