// Stand-in for Minecraft 1.21.1 (mob effects): only the members the mod calls, plain working bodies.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** An effect type; the stand-in has no per-tick behaviour (Glowing and Resistance are read by the entity). */
public class MobEffect {
    /**
     * Discards category and colour the game keeps.
     */
    protected MobEffect(MobEffectCategory category, int color) {
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return id == null ? "effect.unregistered" : "effect." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDisplayName() {
        return Component.translatable(getDescriptionId());
    }
}
