// Stand-in for Minecraft 1.21.1 (SoundEvent): only the members the mod calls, plain working bodies.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private static final float DEFAULT_RANGE = 16.0F;
    private final ResourceLocation location;
    private final float range;
    private final boolean newSystem;

    private SoundEvent(ResourceLocation location, float range, boolean newSystem) {
        this.location = location;
        this.range = range;
        this.newSystem = newSystem;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, DEFAULT_RANGE, false);
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** Hearing range: fixed, or 16 blocks scaled by volume above 1. */
    public float getRange(float volume) {
        return newSystem ? range : (volume > 1.0F ? DEFAULT_RANGE * volume : DEFAULT_RANGE);
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
