/*
 * Registers the mod's blocks under the sporesrp namespace and defines one gray, light-emitting
 * block, which is built only after register has attached the registry to the mod event bus.
 */
package com.cydanex.sporesrp.block;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(BuiltInRegistries.BLOCK, "sporesrp");
    /**
     * Hardness 15 and blast resistance 1200. The block gives light level 5 in every state and
     * drops only when mined with the correct tool. The supplier yields the block once registration
     * has run.
     */
    public static final Supplier<Block> WORLD_PURIFICATION_CORE = BLOCKS.register("world_purification_core",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(15.0F, 1200.0F)
                    .lightLevel(state -> 5)
                    .requiresCorrectToolForDrops()));

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
