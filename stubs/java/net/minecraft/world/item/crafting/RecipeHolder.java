// Stand-in for Minecraft 1.21.1 (recipes): only the members the mod calls, plain working bodies.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/** A recipe and its id (the stand-in's recipe value is the recipe's JSON object). */
public record RecipeHolder<T>(ResourceLocation id, T value) {
    @Override
    public String toString() {
        return id.toString();
    }
}
