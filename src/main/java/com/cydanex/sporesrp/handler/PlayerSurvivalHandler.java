/*
 * On each server-side tick of a living server player, reports 20 survival ticks to the advancement
 * helper every 20 of the player's own ticks. Every 40 ticks it fires the infection-spread trigger
 * for the player's dimension when the cache reports a living proto there.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.util.AdvancementTriggerHelper;
import com.cydanex.sporesrp.util.SporeEntityCache;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class PlayerSurvivalHandler {

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (!Config.COMMON_SPEC.isLoaded()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.isDeadOrDying()) {
            return;
        }
        // Keyed on the player's own tickCount, so players are sampled on different server ticks;
        // the 20 passed equals the gap between calls.
        if (player.tickCount % 20 == 0) {
            AdvancementTriggerHelper.tickSurvival(player, 20);
        }
        if (player.tickCount % 40 == 0) {
            ServerLevel level = (ServerLevel) player.level();
            // With several players in one dimension, the trigger fires once for each such player
            // every 40 of that player's ticks.
            boolean hasProto = SporeEntityCache.hasAliveProto(level);
            if (hasProto) {
                AdvancementTriggerHelper.onInfectionSpread(level);
            }
        }
    }
}
