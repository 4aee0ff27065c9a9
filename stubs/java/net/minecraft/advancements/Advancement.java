// Stand-in for Minecraft 1.21.1 (advancements): only the members the mod calls, plain working bodies.
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * An advancement read from JSON: its parent, criterion names and requirements
 * (each inner list is an OR group; all groups must be met; by default one group per criterion),
 * and its name, the display title in brackets (none without a display; announce_to_chat is not read).
 */
public record Advancement(Optional<ResourceLocation> parent, List<String> criteria, List<List<String>> requirements, Optional<Component> name) {
    /** Stand-in: builds the advancement from its JSON file. */
    public static Advancement fromJson(JsonObject json) {
        Optional<ResourceLocation> parent = json.has("parent") ? Optional.of(ResourceLocation.parse(json.get("parent").getAsString())) : Optional.empty();
        List<String> criteria = json.has("criteria") ? new ArrayList<>(json.getAsJsonObject("criteria").keySet()) : List.of();
        List<List<String>> requirements = new ArrayList<>();
        if (json.has("requirements")) {
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                List<String> names = new ArrayList<>();
                group.getAsJsonArray().forEach(n -> names.add(n.getAsString()));
                requirements.add(List.copyOf(names));
            }
        } else {
            criteria.forEach(c -> requirements.add(List.of(c)));
        }
        Optional<Component> name = Optional.empty();
        if (json.has("display")) {
            JsonElement title = json.getAsJsonObject("display").get("title");
            // Only translate, text or a plain string title is read here; the game decodes the
            // whole component.
            JsonObject o = title.isJsonObject() ? title.getAsJsonObject() : new JsonObject();
            Component text = o.has("translate") ? Component.translatable(o.get("translate").getAsString())
                    : Component.literal(o.has("text") ? o.get("text").getAsString() : title.getAsString());
            name = Optional.of(Component.translatable("chat.square_brackets", text));
        }
        return new Advancement(parent, List.copyOf(criteria), List.copyOf(requirements), name);
    }
}
