// Stand-in for Minecraft 1.21.1 (advancement loader): only the members the mod calls, plain working bodies.
package net.minecraft.server;

import com.google.gson.JsonObject;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** Holds every advancement found under classpath data/<ns>/advancement/**.json. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        // Reads the JSON once, from the classpath, when constructed; the real manager loads
        // advancements from data packs on every reload.
        for (Map.Entry<ResourceLocation, JsonObject> e : Bootstrap.readDataJson("advancement").entrySet()) {
            advancements.put(e.getKey(), new AdvancementHolder(e.getKey(), Advancement.fromJson(e.getValue())));
        }
    }

    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }
}
