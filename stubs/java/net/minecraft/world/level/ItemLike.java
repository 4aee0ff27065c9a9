// Stand-in for Minecraft 1.21.1 (ItemLike): only the members the mod calls, plain working bodies.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
