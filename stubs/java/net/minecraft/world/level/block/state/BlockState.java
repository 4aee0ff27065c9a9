// Stand-in for Minecraft 1.21.1 (BlockState): only the members the mod calls, plain working bodies.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/** The single (property-less) state of a block. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    /** Stand-in ctor: one state per block, created by Block. */
    public BlockState(Block owner) {
        super(owner);
    }
}
