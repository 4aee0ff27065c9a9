// Stand-in for NeoForge 21.1 (player events): only the members the mod calls, plain working bodies.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;

    /**
     * The item entity is not kept, unlike NeoForge, which returns it from getItemEntity.
     */
    public ItemEntityPickupEvent(Player player, ItemEntity item) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    /** Posted after a player picked up (part of) an item entity. */
    public static class Post extends ItemEntityPickupEvent {
        private final ItemStack originalStack;

        public Post(Player player, ItemEntity item, ItemStack originalStack) {
            super(player, item);
            this.originalStack = originalStack;
        }

        /** A copy of the stack before the pickup. */
        public ItemStack getOriginalStack() {
            return originalStack;
        }
    }
}
