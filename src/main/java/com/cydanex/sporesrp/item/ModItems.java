/*
 * Collects the mod's items in a deferred register under the sporesrp namespace; register must be
 * called with the mod event bus so the entries are created during registration.
 */
package com.cydanex.sporesrp.item;

import com.cydanex.sporesrp.block.ModBlocks;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(BuiltInRegistries.ITEM, "sporesrp");

    public static final Supplier<Item> MIND_CORE = ITEMS.register("mind_core",
            () -> new MindCoreItem());

    /**
     * The block supplier is resolved only when this factory runs, so the block must already be
     * registered by then.
     */
    public static final Supplier<Item> WORLD_PURIFICATION_CORE = ITEMS.register("world_purification_core",
            () -> new BlockItem(ModBlocks.WORLD_PURIFICATION_CORE.get(), new Item.Properties().stacksTo(64)));

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
