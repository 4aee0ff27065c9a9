// Stand-in for Minecraft 1.21.1 (recipes): only the members the mod calls, plain working bodies.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;

/** Knows every recipe id found under classpath data/<ns>/recipe/*.json. */
public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public RecipeManager() {
        for (Map.Entry<ResourceLocation, JsonObject> e : Bootstrap.readDataJson("recipe").entrySet()) {
            byName.put(e.getKey(), new RecipeHolder<>(e.getKey(), e.getValue()));
        }
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }
}
