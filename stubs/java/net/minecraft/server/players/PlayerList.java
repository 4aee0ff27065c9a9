// Stand-in for Minecraft 1.21.1 (PlayerList): only the members the mod calls, plain working bodies.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** Stand-in ctor. */
    public PlayerList(MinecraftServer server) {
    }

    /** Adds the player to the list and its level (the login event is posted by the caller). */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.serverLevel().addNewPlayer(player);
    }

    /** The player logs out: off the list and out of its level. */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** The server's view distance in chunks (the dedicated server's default). */
    public int getViewDistance() {
        // Fixed here; the game returns the configured view distance.
        return 10;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : List.copyOf(players)) {
            p.sendSystemMessage(message, overlay);
        }
    }
}
