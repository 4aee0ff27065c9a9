package com.cydanex.sporesrp.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Weapon enchantment adding damage against spore entities; it excludes the three vanilla damage
 * enchantments.
 */
public class FungalBaneEnchantment extends Enchantment {
    public FungalBaneEnchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot... slots) {
        super(rarity, category, slots);
    }

    @Override
    public int m_6586_() { return 5; }

    /**
     * Level 1 needs 5, each further level adds 8, so level 5 needs 37.
     */
    @Override
    public int m_6183_(int level) { return 5 + (level - 1) * 8; }

    /**
     * Window is 20 wide, e.g. level 1 spans 5 to 25.
     */
    @Override
    public int m_6175_(int level) { return m_6183_(level) + 20; }

    @Override
    public boolean m_5975_(Enchantment other) {
        return super.m_5975_(other) &&
                other != Enchantments.f_44977_ && // Sharpness
                other != Enchantments.f_44978_ && // Smite
                other != Enchantments.f_44979_;   // Bane of Arthropods
    }
}
