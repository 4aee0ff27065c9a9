/*
 * Grants core-related advancements through AdvancementTriggerHelper when a server-side player
 * picks up or crafts the world purification core or the mind core. Opening any container also acts
 * as a fallback check: if core_obtain is missing, the main inventory is scanned for a world
 * purification core. The three event methods share no state and run independently.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.item.ModItems;
import com.cydanex.sporesrp.util.AdvancementHelper;
import com.cydanex.sporesrp.util.AdvancementTriggerHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * 物品拾取/获得处理器
 * 监听物品拾取、制作及容器事件，触发相应的进度
 */
public class ItemPickupHandler {

    @SubscribeEvent
    public void onItemPickup(ItemEntityPickupEvent.Post event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            // Uses the stack as it was before the pickup, not what remains on the item entity
            // afterwards.
            ItemStack stack = event.getOriginalStack();
            if (stack.getItem() == ModItems.WORLD_PURIFICATION_CORE.get()) {
                AdvancementTriggerHelper.onCoreObtain(player);
            }
            if (stack.getItem() == ModItems.MIND_CORE.get()) {
                AdvancementTriggerHelper.onMindCoreObtain(player);
            }
        }
    }

    @SubscribeEvent
    public void onCrafting(PlayerEvent.ItemCraftedEvent event) {
        // Only server players are handled, so client-side crafting events do nothing.
        if (event.getEntity() instanceof ServerPlayer player) {
            ItemStack result = event.getCrafting();
            if (result.getItem() == ModItems.WORLD_PURIFICATION_CORE.get()) {
                AdvancementTriggerHelper.onCoreObtain(player);
            }
            if (result.getItem() == ModItems.MIND_CORE.get()) {
                AdvancementTriggerHelper.onMindCoreObtain(player);
            }
        }
    }

    @SubscribeEvent
    public void onContainerOpen(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // 检查背包中的核心物品
            ResourceLocation coreId = ResourceLocation.fromNamespaceAndPath("sporesrp", "core_obtain");
            // Skips the scan once the advancement is held, so later container opens cost only this
            // lookup.
            if (AdvancementHelper.hasAdvancement(player, coreId)) {
                return; // 已完成
            }
            // Only the main inventory list is checked. The loop breaks on the first match, so the
            // trigger fires at most once per open.
            for (ItemStack stack : player.getInventory().items) {
                if (!stack.isEmpty() && stack.getItem() == ModItems.WORLD_PURIFICATION_CORE.get()) {
                    AdvancementTriggerHelper.onCoreObtain(player);
                    break;
                }
            }
        }
    }
}
