// Stand-in for Minecraft 1.21.1 (advancements): only the members the mod calls, plain working bodies.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

/**
 * Equality here compares the value too; the game's compares only the id.
 */
public record AdvancementHolder(ResourceLocation id, Advancement value) {
    @Override
    public String toString() {
        return id.toString();
    }
}
