/*
 * Defines an enchantment with levels 1 to 5 whose enchanting cost window rises with level. It adds
 * one rule to the base compatibility check: it refuses Fire Aspect. Rarity, category and slots
 * come from whoever constructs it.
 */
package com.cydanex.sporesrp.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.Enchantments;

public class FrostAspectEnchantment extends Enchantment {
    public FrostAspectEnchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot... slots) {
        super(rarity, category, slots);
    }

    @Override
    public int getMaxLevel() { return 5; }

    /**
     * Minimum cost climbs 10 per level: level 1 gives 10, and level 5 gives 10 + 4 * 10 = 50.
     */
    @Override
    public int getMinCost(int level) { return 10 + (level - 1) * 10; }

    /**
     * The window is always 30 wide, so level 3 spans 30 to 60.
     */
    @Override
    public int getMaxCost(int level) { return getMinCost(level) + 30; }

    @Override
    public boolean checkCompatibility(Enchantment other) {
        // Both the base check and the Fire Aspect exclusion must pass, so the two enchantments are
        // treated as mutually exclusive.
        return super.checkCompatibility(other) && other != Enchantments.FIRE_ASPECT;
    }
}
