// Stand-in for Minecraft 1.21.1 (enchantments): only the members the mod calls, plain working bodies.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import java.util.Set;
import net.minecraft.core.Holder;

/** The enchantments on a stack (immutable); DataComponents.ENCHANTMENTS holds one. */
public class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

    ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments) {
        this.enchantments = enchantments;
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Object2IntMaps.unmodifiable(enchantments).object2IntEntrySet();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    /**
     * Compares levels only; the game's component also holds a show-in-tooltip flag, which its
     * equality checks too.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments other && enchantments.equals(other.enchantments);
    }

    @Override
    public int hashCode() {
        return enchantments.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ItemEnchantments{");
        enchantments.object2IntEntrySet().forEach(e -> sb.append(e.getKey().getKey() == null ? "?" : e.getKey().getKey().location())
                .append('=').append(e.getIntValue()).append(' '));
        return sb.toString().trim() + "}";
    }

    public static class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

        public Mutable(ItemEnchantments from) {
            this.enchantments = from.enchantments.clone();
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) enchantments.put(enchantment, Math.min(255, Math.max(level, enchantments.getInt(enchantment))));
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(enchantments.clone());
        }
    }
}
