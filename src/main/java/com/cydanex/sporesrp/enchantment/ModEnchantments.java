package com.cydanex.sporesrp.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * 模组附魔定义类（占位）。
 * <p>
 * 所有附魔的实际效果逻辑在 {@link com.cydanex.sporesrp.handler.EnchantmentHandler} 中处理。
 * 此类仅用于集中管理附魔资源键。
 */
public class ModEnchantments {
    /** 【真菌克手】附魔资源键：在Registry#ENCHANTMENT命名空间registry中指定一个名为sporesrp:fungal_bane的附魔 */
    public static final ResourceKey<Enchantment> FUNGAL_BANE = ResourceKey.create(
            Registries.ENCHANTMENT,
            ResourceLocation.parse("sporesrp:fungal_bane")
    );

    /** 【冷冻附加】附魔资源键：在Registry#ENCHANTMENT命名空间registry中指定一个名为sporesrp:frost_aspect的附魔 */
    public static final ResourceKey<Enchantment> FROST_ASPECT = ResourceKey.create(
            Registries.ENCHANTMENT,
            ResourceLocation.parse("sporesrp:frost_aspect")
    );

    /** 【冰息】附魔资源键：在Registry#ENCHANTMENT命名空间registry中指定一个名为sporesrp:frost_shot的附魔 */
    public static final ResourceKey<Enchantment> FROST_SHOT = ResourceKey.create(
            Registries.ENCHANTMENT,
            ResourceLocation.parse("sporesrp:frost_shot")
    );

    /**
     * 注册附魔（占位方法）。
     * <p>
     * 目前为空实现。
     */
    public static void register() {

    }
}
