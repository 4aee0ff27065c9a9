package com.cydanex.sporesrp.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Enchantment that excludes Fire Aspect; its hits apply the frostbite effect through
 * EnchantmentHandler.
 */
public class FrostAspectEnchantment extends Enchantment {
    public FrostAspectEnchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot... slots) {
        super(rarity, category, slots);
    }

    @Override
    public int m_6586_() { return 5; }

    @Override
    public int m_6183_(int level) { return 10 + (level - 1) * 10; }

    @Override
    public int m_6175_(int level) { return m_6183_(level) + 30; }

    @Override
    public boolean m_5975_(Enchantment other) {
        return super.m_5975_(other) && other != Enchantments.f_44981_; // Fire Aspect
    }
}
