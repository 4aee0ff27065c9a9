/*
 * Exposes an IAdaptation as a Forge capability and saves it through NBT. createProvider wraps one
 * adaptation in a provider that answers only ADAPTATION queries and passes save and load calls to
 * the adaptation's own NBT methods.
 */
package com.cydanex.sporesrp.adaptation;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AdaptationCapability {
    /**
     * The anonymous token subclass keeps the IAdaptation type argument at runtime, which
     * CapabilityManager.get uses to look up the capability.
     */
    public static final Capability<IAdaptation> ADAPTATION = CapabilityManager.get(new CapabilityToken<>() {});

    public static ICapabilityProvider createProvider(IAdaptation adaptation) {
        return new Provider(adaptation);
    }

    private static class Provider implements ICapabilityProvider, INBTSerializable<CompoundTag> {
        private final IAdaptation adaptation;
        private final LazyOptional<IAdaptation> holder;

        public Provider(IAdaptation adaptation) {
            this.adaptation = adaptation;
            // The holder always yields this same instance, so every caller sees shared state.
            this.holder = LazyOptional.of(() -> adaptation);
        }

        @NotNull
        @Override
        public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
            // Side is ignored, so any direction or null gives the same holder, while other
            // capabilities get an empty optional.
            return cap == ADAPTATION ? holder.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return adaptation.serializeNBT();
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            adaptation.deserializeNBT(nbt);
        }
    }
}
