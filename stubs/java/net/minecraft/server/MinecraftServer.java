// Stand-in for Minecraft 1.21.1 (MinecraftServer): only the members the mod calls, plain working bodies.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.jetbrains.annotations.Nullable;

/** An integrated server with one overworld; ticks are driven by the caller through tickServer. */
public class MinecraftServer implements CommandSource {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final WorldData worldData;
    private final PlayerList playerList;
    private final Commands commands;
    private final ServerAdvancementManager advancements;
    private final RecipeManager recipeManager;
    private final StructureTemplateManager structureTemplateManager;
    private final long[] tickTimesNanos = new long[100];
    private int tickCount;
    private boolean running = true;

    /** Stand-in ctor: the world's saved data lives in worldDir/data. */
    public MinecraftServer(Path worldDir) {
        this.worldData = new WorldData() {
            @Override
            public GameRules getGameRules() {
                return gameRules;
            }
        };
        this.structureTemplateManager = new StructureTemplateManager();
        this.recipeManager = new RecipeManager();
        this.advancements = new ServerAdvancementManager();
        // Only the overworld exists here, while the real server creates a level for each dimension
        // of the world (nether and end included).
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldDir.resolve("data")));
        this.playerList = new PlayerList(this);
        this.commands = new Commands();
    }

    /** One server tick: Pre event, every level ticks, Post event; the time taken is recorded. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        // Only the levels tick here; the real server also autosaves and ticks connections and the
        // player list in each tick.
        for (ServerLevel level : getAllLevels()) {
            level.tick(hasTimeLeft);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
        tickTimesNanos[tickCount % 100] = System.nanoTime() - start;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public StructureTemplateManager getStructureManager() {
        return structureTemplateManager;
    }

    /** The console source: permission level 4, name "Server", at the overworld spawn. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(level.getSharedSpawnPos()), Vec2.ZERO, level, 4,
                "Server", Component.literal("Server"), this, null);
    }

    /** Saves every level's saved data. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        // suppressLogs and force are ignored, and players and chunks aren't saved, unlike the real
        // server, which saves both.
        for (ServerLevel level : getAllLevels()) {
            level.save(flush);
        }
        return true;
    }

    public void stopServer() {
        if (running) {
            running = false;
            saveEverything(false, true, true);
        }
    }

    // --- CommandSource: the server console prints to stdout ---

    @Override
    public void sendSystemMessage(Component message) {
        // The real server writes console messages to its logger, not to standard output.
        System.out.println(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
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
