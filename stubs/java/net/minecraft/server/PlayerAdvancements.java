// Stand-in for Minecraft 1.21.1 (player advancements): only the members the mod calls, plain working bodies.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** One player's advancement progress (kept in memory). */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();

    /** Stand-in ctor (the game loads the player's advancements file). */
    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a.value()));
    }

    /** Grants one criterion; true only when it was newly granted. Completing an advancement is logged and, with a display, announced in chat. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        AdvancementProgress p = getOrStartProgress(advancement);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        // Unlike the game, this announces without checking the announceAdvancements rule or the
        // display's announce flag, and grants no rewards.
        if (!wasDone && p.isDone()) {
            System.out.println("[advancement] " + player.getScoreboardName() + " has made the advancement " + advancement.id());
            advancement.value().name().ifPresent(name -> player.server.getPlayerList().broadcastSystemMessage(
                    Component.translatable("chat.type.advancement.task", player.getDisplayName(), name), false));
        }
        return true;
    }

    /** Stand-in getter: ids of the completed advancements, in completion-check order. */
    public List<ResourceLocation> getDoneAdvancements() {
        return progress.entrySet().stream().filter(e -> e.getValue().isDone()).map(e -> e.getKey().id()).toList();
    }
}
