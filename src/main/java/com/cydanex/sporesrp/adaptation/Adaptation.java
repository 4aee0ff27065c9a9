/*
 * Stores one accumulated damage reduction per damage type name for a single entity, capped at 1.0
 * per type, and saves it as one float per key in an NBT compound.
 */
package com.cydanex.sporesrp.adaptation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public class Adaptation implements IAdaptation {
    private final Map<String, Float> reductionMap = new HashMap<>();
    
    @Override
    public void addReduction(String damageType, float amount) {
        float newVal = reductionMap.getOrDefault(damageType, 0f) + amount;
        // Example: 0.95 stored plus 0.1 gives 1.05, which is stored as 1.0; only the top is
        // clamped, so negative amounts can lower a value below zero.
        reductionMap.put(damageType, Math.min(newVal, 1.0f)); // Cap stored value at 100% per type
    }
    
    @Override
    public float getReduction(String damageType) {
        return reductionMap.getOrDefault(damageType, 0f);
    }
    
    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, Float> entry : reductionMap.entrySet()) {
            tag.putFloat(entry.getKey(), entry.getValue());
        }
        return tag;
    }
    
    @Override
    public void deserializeNBT(CompoundTag tag) {
        // Clearing first means types missing from the tag do not keep values from before the load.
        reductionMap.clear();
        for (String key : tag.getAllKeys()) {
            reductionMap.put(key, tag.getFloat(key));
        }
    }
}
