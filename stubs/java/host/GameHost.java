// Host example (stand-in for the game and NeoForge's loader): it does the game's part for the mod and
// then reads the player's commands and actions from standard input. See README.md.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class GameHost {
    /** The mod's package; the loader looks there for @Mod and @EventBusSubscriber classes. */
    private static final String MOD_PACKAGE = "com.cydanex.sporesrp";

    public final MinecraftServer server;
    public final ServerPlayer player;
    private final RegisterGuiLayersEvent guiLayers;
    private final PlayerActions actions;

    private GameHost(MinecraftServer server, ServerPlayer player, RegisterGuiLayersEvent guiLayers) {
        this.server = server;
        this.player = player;
        this.guiLayers = guiLayers;
        this.actions = new PlayerActions(player);
    }

    /** Starts the game in the working directory (config/ and world/ live there), as the launcher would. */
    public static GameHost start() throws Exception {
        Bootstrap.bootStrap();
        writeSporeConfigs();

        // The loader's part: find the mod, give it a mod bus and a container, construct it.
        IEventBus modBus = BusBuilder.builder().build();
        List<Class<?>> modClasses = scanModClasses();
        ModContainer container = null;
        for (Class<?> cls : modClasses) {
            Mod mod = cls.getAnnotation(Mod.class);
            if (mod == null) continue;
            container = new ModContainer(mod.value(), modBus);
            cls.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        }
        if (container == null) throw new IllegalStateException("no @Mod class under " + MOD_PACKAGE);
        for (Class<?> cls : modClasses) {
            EventBusSubscriber sub = cls.getAnnotation(EventBusSubscriber.class);
            if (sub != null && sub.bus() == EventBusSubscriber.Bus.GAME) NeoForge.EVENT_BUS.register(cls);
            else if (sub != null) modBus.register(cls);
        }

        // Registration, then the common config, then setup, as NeoForge orders them.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, Path.of("config"));
        modBus.post(new FMLCommonSetupEvent(container));
        modBus.post(new RegisterPayloadHandlersEvent());
        RegisterGuiLayersEvent guiLayers = new RegisterGuiLayersEvent();
        if (FMLEnvironment.dist == Dist.CLIENT) modBus.post(guiLayers);
        return startServer(guiLayers, null);
    }

    /** Leaves the world and enters it again, as in single-player: a new server on the same world folder. */
    public GameHost restartServer() {
        stop();
        return startServer(guiLayers, player.getUUID());
    }

    private static GameHost startServer(RegisterGuiLayersEvent guiLayers, java.util.UUID playerId) {
        // The integrated server with the overworld.
        MinecraftServer server = new MinecraftServer(Path.of("world"));
        ServerLifecycleHooks.setCurrentServer(server);
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
            level.load();
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));

        // One player logs in at the world spawn.
        ServerLevel overworld = server.overworld();
        ServerPlayer player = new ServerPlayer(server, overworld, "Dev");
        if (playerId != null) player.setUUID(playerId);
        player.setPos(0, 64, 0);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            Minecraft.getInstance().level = new ClientLevel(overworld::getGameTime);
            Minecraft.getInstance().player = new LocalPlayer(player.getUUID());
        }
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return new GameHost(server, player, guiLayers);
    }

    /** The other mod writes its two config files on its first start; the modifiers wait for them. */
    private static void writeSporeConfigs() throws IOException {
        Files.createDirectories(Path.of("config"));
        for (String name : new String[]{"spore-startup.toml", "spore-common.toml"}) {
            Path target = Path.of("config", name);
            if (Files.exists(target)) continue;
            try (InputStream in = GameHost.class.getResourceAsStream("/spore-config/" + name)) {
                Files.copy(in, target);
            }
        }
    }

    /** The classes of the mod package, found on the class path (folders or jars), not initialised. */
    private static List<Class<?>> scanModClasses() throws IOException, URISyntaxException, ClassNotFoundException {
        String dir = MOD_PACKAGE.replace('.', '/');
        List<String> names = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            Path root = Path.of(entry);
            if (Files.isDirectory(root.resolve(dir))) {
                try (Stream<Path> files = Files.walk(root.resolve(dir))) {
                    files.map(p -> root.relativize(p).toString().replace('\\', '/'))
                            .filter(n -> n.endsWith(".class")).forEach(names::add);
                }
            } else if (entry.endsWith(".jar") && Files.isRegularFile(root)) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    jar.stream().map(e -> e.getName())
                            .filter(n -> n.startsWith(dir) && n.endsWith(".class")).forEach(names::add);
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.contains("$")) continue;
            classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                    GameHost.class.getClassLoader()));
        }
        return classes;
    }

    /** Runs one console line: a player action, a HUD render, or a command typed by the player. */
    public void handle(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.equals("hud") || line.equals("render")) {
            renderHud();
            return;
        }
        boolean action;
        try {
            action = actions.handle(line);
        } catch (RuntimeException e) {
            // A mistyped action gets one error line, as the console answers a command it can't parse.
            player.createCommandSourceStack().sendFailure(Component.literal("Invalid action '" + line + "': " + e));
            return;
        }
        if (!action) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    /** Runs one line and returns what the player received meanwhile. */
    public List<String> run(String line) {
        int before = player.receivedMessages.size();
        handle(line);
        return new ArrayList<>(player.receivedMessages.subList(before, player.receivedMessages.size()));
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) server.tickServer(() -> true);
    }

    /** Renders the registered HUD layers once, into standard output. */
    public void renderHud() {
        GuiGraphics graphics = new GuiGraphics(System.out, 427, 240);
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : guiLayers.getLayers()) {
            layer.getValue().render(graphics, DeltaTracker.ZERO);
        }
    }

    public void stop() {
        server.stopServer();
    }

    /** The console: commands run between server ticks, which run at 20 a second as on a running server. */
    public static void main(String[] args) throws Exception {
        GameHost host = start();
        System.out.println("Started. Type commands (e.g. 'sporesrp info') or actions; end with 'stop'.");
        ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("\u0004");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long start = System.nanoTime();
            String line;
            while ((line = lines.poll()) != null) {
                // End of input, or the server console's stop: the world is saved and the server stops.
                if (line.equals("\u0004") || line.strip().equals("stop")) {
                    host.stop();
                    return;
                }
                System.out.println("> " + line);
                host.handle(line);
            }
            host.tick(1);
            long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
            if (sleep > 0) Thread.sleep(sleep);
        }
    }
}
