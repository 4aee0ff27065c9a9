package com.cydanex.sporesrp.util;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Helper class for granting advancements to players.
 */
public class AdvancementHelper {

    /**
     * Grants an advancement to a player.
     * Silently ignores if advancement doesn't exist.
     */
    public static void grant(ServerPlayer player, ResourceLocation advancementId) {
        // Null players are ignored so callers can pass a possibly absent player.
        if (player == null) return;

        AdvancementHolder advancement = player.server.getAdvancements().get(advancementId);
        // An unknown advancement id is skipped silently rather than thrown.
        if (advancement == null) {
            return;
        }

        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
        // Every criterion is awarded, so an advancement with several criteria completes in one
        // call; already completed ones are left alone.
        if (!progress.isDone()) {
            for (String criterion : progress.getRemainingCriteria()) {
                player.getAdvancements().award(advancement, criterion);
            }
        }
    }

    /**
     * Grants an advancement to all players in a level.
     */
    public static void grantToAll(ServerLevel level, ResourceLocation advancementId) {
        if (level == null) return;

        // Loops over the server's player list, which reaches every online player.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            grant(player, advancementId);
        }
    }

    /**
     * Check if a player has completed an advancement.
     */
    public static boolean hasAdvancement(ServerPlayer player, ResourceLocation advancementId) {
        // A null player or an unknown advancement counts as not completed.
        if (player == null) return false;

        AdvancementHolder advancement = player.server.getAdvancements().get(advancementId);
        if (advancement == null) {
            return false;
        }

        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
        return progress.isDone();
    }
}
