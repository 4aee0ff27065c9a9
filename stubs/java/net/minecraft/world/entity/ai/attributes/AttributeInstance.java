// Stand-in for Minecraft 1.21.1 (entity attributes): only the members the mod calls, plain working bodies.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public double getBaseValue() {
        return baseValue;
    }

    /** Adds a modifier; like the game, an id that is already present is an error. */
    public void addPermanentModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    public boolean removeModifier(ResourceLocation id) {
        return modifiers.remove(id) != null;
    }

    /** base + ADD_VALUE, then * (1 + sum ADD_MULTIPLIED_BASE), then * (1 + each ADD_MULTIPLIED_TOTAL). */
    public double getValue() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) base += m.amount();
        }
        double value = base;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) value += base * m.amount();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) value *= 1.0 + m.amount();
        }
        return attribute.value().sanitizeValue(value);
    }

    /** As the game saves it: the attribute's id, the base value and the modifiers (id, amount, operation). */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ATTRIBUTE.getKey(attribute.value())));
        tag.putDouble("base", baseValue);
        ListTag list = new ListTag();
        for (AttributeModifier m : modifiers.values()) {
            CompoundTag modifier = new CompoundTag();
            modifier.putString("id", m.id().toString());
            modifier.putDouble("amount", m.amount());
            modifier.putString("operation", m.operation().name().toLowerCase(Locale.ROOT));
            list.add(modifier);
        }
        if (!list.isEmpty()) tag.put("modifiers", list);
        return tag;
    }

    /** Reads what save wrote, in place of the current base and modifiers. */
    public void load(CompoundTag tag) {
        baseValue = tag.getDouble("base");
        modifiers.clear();
        ListTag list = tag.getList("modifiers", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag m = list.getCompound(i);
            // An unknown operation or a repeated id throws here; the game skips a modifier it
            // cannot read, and a repeated id replaces the earlier one.
            addPermanentModifier(new AttributeModifier(ResourceLocation.parse(m.getString("id")), m.getDouble("amount"),
                    AttributeModifier.Operation.valueOf(m.getString("operation").toUpperCase(Locale.ROOT))));
        }
    }
}
