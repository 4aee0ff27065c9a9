// Stand-in for Minecraft 1.21.1 (server players): only the members the mod calls, plain working bodies.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerPlayer extends Player implements CommandSource {
    /** Stand-in hook: where every line the player receives also goes (default: standard output). */
    public static BiConsumer<ServerPlayer, String> messageSink = (player, line) -> System.out.println(line);

    public final MinecraftServer server;
    /** Stand-in: every line received, as "[chat] text" or "[actionbar] text". */
    public final List<String> receivedMessages = new ArrayList<>();
    /** Stand-in: "survival", "creative", "adventure" or "spectator" (the game keeps a ServerPlayerGameMode). */
    public String gameMode = "survival";
    private final PlayerAdvancements advancements;
    private final Set<ResourceLocation> knownRecipes = new LinkedHashSet<>();

    /** Stand-in ctor (the game takes a GameProfile and ClientInformation). */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        this.advancements = new PlayerAdvancements(this);
        setPos(0, 64, 0);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public boolean isCreative() {
        return "creative".equals(gameMode);
    }

    @Override
    public boolean isSpectator() {
        return "spectator".equals(gameMode);
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /** Unlocks the recipes; returns how many were new. */
    public int awardRecipes(Collection<RecipeHolder<?>> recipes) {
        int added = 0;
        for (RecipeHolder<?> recipe : recipes) {
            if (knownRecipes.add(recipe.id())) added++;
        }
        return added;
    }

    /** Stand-in getter: ids of the unlocked recipes. */
    public Set<ResourceLocation> getKnownRecipes() {
        return knownRecipes;
    }

    @Override
    public void tick() {
        super.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    // --- messages ---

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        receive((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    private void receive(String line) {
        receivedMessages.add(line);
        messageSink.accept(this, line);
    }

    // --- commands ---

    public CommandSourceStack createCommandSourceStack() {
        // Every player gets permission level 4; the game uses the player's op level.
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(), 4,
                getScoreboardName(), getDisplayName(), server, this);
    }

    @Override
    public boolean acceptsSuccess() {
        // This ignores the sendCommandFeedback rule, which the game checks here.
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }
}
