// Stand-in for Minecraft 1.21.1 (enchantments): only the members the mod calls, plain working bodies.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.network.chat.Component;

/**
 * A data-driven enchantment, read from data/<ns>/enchantment/<id>.json. The stand-in keeps the level
 * and cost figures; the exclusive set and supported items are kept as their JSON text.
 */
public record Enchantment(Component description, int maxLevel, Cost minCost, Cost maxCost, String exclusiveSet, String supportedItems) {
    public int getMinLevel() {
        return 1;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getMinCost(int level) {
        return minCost.calculate(level);
    }

    public int getMaxCost(int level) {
        return maxCost.calculate(level);
    }

    /** Stand-in: builds the enchantment from its JSON file. */
    public static Enchantment fromJson(JsonObject json) {
        JsonElement desc = json.get("description");
        Component description;
        if (desc == null) {
            description = Component.literal("");
        } else if (desc.isJsonObject() && desc.getAsJsonObject().has("translate")) {
            description = Component.translatable(desc.getAsJsonObject().get("translate").getAsString());
        } else if (desc.isJsonObject() && desc.getAsJsonObject().has("text")) {
            description = Component.literal(desc.getAsJsonObject().get("text").getAsString());
        } else {
            description = Component.literal(desc.getAsString());
        }
        // A missing max_level or cost defaults here, while the game's codec rejects an enchantment
        // without them.
        return new Enchantment(description,
                json.has("max_level") ? json.get("max_level").getAsInt() : 1,
                Cost.fromJson(json.getAsJsonObject("min_cost")),
                Cost.fromJson(json.getAsJsonObject("max_cost")),
                json.has("exclusive_set") ? json.get("exclusive_set").toString().replace("\"", "") : "",
                json.has("supported_items") ? json.get("supported_items").toString().replace("\"", "") : "");
    }

    public record Cost(int base, int perLevelAboveFirst) {
        public int calculate(int level) {
            return base + perLevelAboveFirst * (level - 1);
        }

        static Cost fromJson(JsonObject json) {
            return json == null ? new Cost(1, 0) : new Cost(json.get("base").getAsInt(), json.get("per_level_above_first").getAsInt());
        }
    }
}
