/*
 * Defines an enchantment with five levels whose cost window is cheaper and narrower than the frost
 * enchantments. It is exclusive with Sharpness, Smite and Bane of Arthropods, as well as with
 * anything the base check rejects.
 */
package com.cydanex.sporesrp.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.Enchantments;

public class FungalBaneEnchantment extends Enchantment {
    public FungalBaneEnchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot... slots) {
        super(rarity, category, slots);
    }

    @Override
    public int getMaxLevel() { return 5; }

    /**
     * Cost starts at 5 and adds 8 per level: level 1 gives 5, and level 5 gives 5 + 4 * 8 = 37.
     */
    @Override
    public int getMinCost(int level) { return 5 + (level - 1) * 8; }

    /**
     * The window is 20 wide, so level 5 ranges from 37 to 57.
     */
    @Override
    public int getMaxCost(int level) { return getMinCost(level) + 20; }

    @Override
    public boolean checkCompatibility(Enchantment other) {
        // Every condition must hold, so any one of the three damage enchantments makes the pair
        // incompatible.
        return super.checkCompatibility(other) &&
                other != Enchantments.SHARPNESS &&
                other != Enchantments.SMITE &&
                other != Enchantments.BANE_OF_ARTHROPODS;
    }
}
