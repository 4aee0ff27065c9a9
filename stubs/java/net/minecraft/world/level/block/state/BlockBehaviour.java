// Stand-in for Minecraft 1.21.1 (BlockBehaviour): only the members the mod calls, plain working bodies.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    private static final FluidState NO_FLUID = new FluidState(true, 0);
    private static final FluidState SOURCE_FLUID = new FluidState(false, 8);

    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    /** Block settings: the stand-in keeps air/replaceable/solid/liquid, destroy time and light. */
    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean liquid;
        boolean requiresCorrectToolForDrops;
        Boolean forceSolid;
        ToIntFunction<BlockState> lightEmission = state -> 0;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            return this;
        }
    }

    /** State methods; each block has a single default state. */
    public abstract static class BlockStateBase {
        private final Block owner;

        protected BlockStateBase(Block owner) {
            this.owner = owner;
        }

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        private Properties props() {
            return owner.properties();
        }

        public boolean isAir() {
            return props().isAir;
        }

        public boolean canBeReplaced() {
            return props().replaceable || props().isAir;
        }

        /** Solid: explicit forceSolid, else has collision and is not air/replaceable/liquid. */
        public boolean isSolid() {
            Properties p = props();
            if (p.forceSolid != null) {
                return p.forceSolid;
            }
            // Decided from the property flags alone in this stub, whereas vanilla derives solidity
            // from the block's collision shape.
            return p.hasCollision && !p.isAir && !p.replaceable && !p.liquid;
        }

        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            return isSolid() && props().canOcclude;
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return props().destroyTime;
        }

        public FluidState getFluidState() {
            // Water and lava both yield the same fluid state here, whereas in vanilla each liquid
            // block reports its own fluid.
            return props().liquid ? SOURCE_FLUID : NO_FLUID;
        }

        @Override
        public String toString() {
            return "Block{" + BuiltInRegistries.BLOCK.getKey(owner) + "}";
        }
    }
}
