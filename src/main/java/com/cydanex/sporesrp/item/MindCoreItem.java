/*
 * Defines an epic-rarity item that stacks to 64 and always renders with the enchantment glint,
 * since isFoil returns true for every stack.
 */
package com.cydanex.sporesrp.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

public class MindCoreItem extends Item {
    
    public MindCoreItem() {
        super(new Properties()
                .rarity(Rarity.EPIC)
                .stacksTo(64));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // 使物品始终带有发光效果
        return true;
    }
}
