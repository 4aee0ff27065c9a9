/*
 * Defines an enchantment with five levels whose cost window rises with level. It mirrors the frost
 * aspect cost curve, but it is exclusive with Flame (FLAMING_ARROWS) rather than Fire Aspect, on
 * top of the base compatibility rules.
 */
package com.cydanex.sporesrp.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.Enchantments;

public class FrostShotEnchantment extends Enchantment {
    public FrostShotEnchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot... slots) {
        super(rarity, category, slots);
    }

    @Override
    public int getMaxLevel() { return 5; }

    /**
     * Level 1 needs at least 10, and each further level adds 10, reaching 50 at level 5.
     */
    @Override
    public int getMinCost(int level) { return 10 + (level - 1) * 10; }

    /**
     * Adding 30 to the minimum gives a level 5 range of 50 to 80.
     */
    @Override
    public int getMaxCost(int level) { return getMinCost(level) + 30; }

    @Override
    public boolean checkCompatibility(Enchantment other) {
        // Requires the base check to pass and the other enchantment not to be Flame, so the two
        // cannot be combined.
        return super.checkCompatibility(other) && other != Enchantments.FLAMING_ARROWS;
    }
}
