// Stand-in for Minecraft 1.21.1 (Blocks): only the members the mod calls, plain working bodies.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/** The game's own blocks used by the world and the mod, registered in BuiltInRegistries.BLOCK. */
public class Blocks {
    /**
     * Every block here is a plain Block with one state, so none has its vanilla subclass's
     * behaviour: water and lava do not flow, sand and gravel do not fall, grass does not spread
     * and the oak log has no axis.
     */
    public static final Block AIR = register("air", BlockBehaviour.Properties.of().replaceable().noCollission().air());
    public static final Block STONE = register("stone", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block GRASS_BLOCK = register("grass_block", BlockBehaviour.Properties.of().mapColor(MapColor.GRASS).strength(0.6F));
    public static final Block DIRT = register("dirt", BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).strength(0.5F));
    public static final Block COBBLESTONE = register("cobblestone", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F));
    public static final Block OAK_PLANKS = register("oak_planks", BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F));
    public static final Block BEDROCK = register("bedrock", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F));
    public static final Block WATER = register("water", BlockBehaviour.Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).liquid());
    public static final Block LAVA = register("lava", BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().strength(100.0F).lightLevel(s -> 15).liquid());
    public static final Block SAND = register("sand", BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.5F));
    public static final Block GRAVEL = register("gravel", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(0.6F));
    public static final Block OAK_LOG = register("oak_log", BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F));
    public static final Block GLASS = register("glass", BlockBehaviour.Properties.of().strength(0.3F).noOcclusion());
    public static final Block GOLD_BLOCK = register("gold_block", BlockBehaviour.Properties.of().mapColor(MapColor.GOLD).requiresCorrectToolForDrops().strength(3.0F, 6.0F));
    public static final Block IRON_BLOCK = register("iron_block", BlockBehaviour.Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(5.0F, 6.0F));
    public static final Block OBSIDIAN = register("obsidian", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(50.0F, 1200.0F));
    public static final Block DIAMOND_BLOCK = register("diamond_block", BlockBehaviour.Properties.of().mapColor(MapColor.DIAMOND).requiresCorrectToolForDrops().strength(5.0F, 6.0F));
    public static final Block EMERALD_BLOCK = register("emerald_block", BlockBehaviour.Properties.of().mapColor(MapColor.EMERALD).requiresCorrectToolForDrops().strength(5.0F, 6.0F));
    public static final Block BEACON = register("beacon", BlockBehaviour.Properties.of().mapColor(MapColor.DIAMOND).strength(3.0F).lightLevel(s -> 15).noOcclusion());
    public static final Block BARRIER = register("barrier", BlockBehaviour.Properties.of().strength(-1.0F, 3600000.8F).noOcclusion());
    public static final Block NETHERITE_BLOCK = register("netherite_block", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(50.0F, 1200.0F));
    public static final Block VOID_AIR = register("void_air", BlockBehaviour.Properties.of().replaceable().noCollission().air());
    public static final Block CAVE_AIR = register("cave_air", BlockBehaviour.Properties.of().replaceable().noCollission().air());

    public static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }

    private static Block register(String id, BlockBehaviour.Properties properties) {
        return register(id, new Block(properties));
    }
}
