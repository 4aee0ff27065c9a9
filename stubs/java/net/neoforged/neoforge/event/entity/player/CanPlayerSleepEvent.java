// Stand-in for NeoForge 21.1 (player events): only the members the mod calls, plain working bodies.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

/** Posted when a player tries to sleep; a non-null problem stops the sleep. */
public class CanPlayerSleepEvent extends PlayerEvent {
    @Nullable
    private Player.BedSleepingProblem problem;

    /**
     * The bed position is not kept, unlike NeoForge, which returns it from getPos.
     */
    public CanPlayerSleepEvent(ServerPlayer player, BlockPos pos, @Nullable Player.BedSleepingProblem problem) {
        super(player);
        this.problem = problem;
    }

    @Override
    public ServerPlayer getEntity() {
        return (ServerPlayer) super.getEntity();
    }

    @Nullable
    public Player.BedSleepingProblem getProblem() {
        return problem;
    }

    public void setProblem(@Nullable Player.BedSleepingProblem problem) {
        this.problem = problem;
    }
}
