/*
 * When a server player dies, fires the death advancement trigger. If the killer is a living entity
 * whose type is in the spore namespace, it also spawns a gastgaber entity at the player's position
 * and sends every player a translated chat message with the victim's name.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.util.AdvancementTriggerHelper;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * 玩家死亡处理器
 * 玩家被孢子实体击杀时，在尸体位置生成 Gastgaber 实体
 */
public class PlayerDeathHandler {

    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent event) {
        if (!Config.COMMON_SPEC.isLoaded()) {
            return;
        }

        LivingEntity victim = event.getEntity();

        if (!(victim instanceof Player)) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Fires for every server player death, before the killer checks, so it also runs when no
        // spore entity was involved.
        AdvancementTriggerHelper.onDeath(player);

        Entity source = event.getSource().getEntity();
        // Only a living attacking entity counts; deaths with no attacker entity end here.
        if (!(source instanceof LivingEntity killer)) {
            return;
        }

        ResourceLocation killerId = BuiltInRegistries.ENTITY_TYPE.getKey(killer.getType());
        // Any entity type in the spore namespace counts as a killer.
        if (killerId == null || !"spore".equals(killerId.getNamespace())) {
            return;
        }

        if (!(victim.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        ResourceLocation gastgeberId = ResourceLocation.parse("spore:gastgaber");

        // An unregistered gastgaber id is logged as an error, and nothing spawns.
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(gastgeberId)) {
            SporeSRP.LOGGER.error("Entity {} not found in registry! Cannot spawn on player death.", gastgeberId);
            return;
        }

        EntityType<?> gastgeberType = BuiltInRegistries.ENTITY_TYPE.get(gastgeberId);

        Entity gastgeber = gastgeberType.create(serverLevel);
        if (gastgeber == null) {
            return;
        }

        gastgeber.setPos(victim.getX(), victim.getY(), victim.getZ());
        serverLevel.addFreshEntity(gastgeber);

        // The false flag sends the message to chat rather than to the action bar.
        serverLevel.getServer().getPlayerList().broadcastSystemMessage(
            Component.translatable("sporesrp.death.spawn_gastgeber", victim.getName().getString()),
            false
        );
    }
}
