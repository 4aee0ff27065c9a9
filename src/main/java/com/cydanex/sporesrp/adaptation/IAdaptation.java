/*
 * Contract for per-damage-type reduction storage with NBT save and load.
 */
package com.cydanex.sporesrp.adaptation;

import net.minecraft.nbt.CompoundTag;

public interface IAdaptation {
    void addReduction(String damageType, float amount);
    float getReduction(String damageType);
    CompoundTag serializeNBT();
    void deserializeNBT(CompoundTag tag);
}
