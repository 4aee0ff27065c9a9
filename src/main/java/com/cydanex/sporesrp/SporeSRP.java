/*
 * Entry point of the mod, built by NeoForge with the mod event bus and container. The constructor
 * registers the common config and hooks lifecycle listeners on the mod bus: common setup, network
 * payload registration and, on the physical client only, the HUD layer. It then attaches the
 * deferred registers for sounds, blocks, items and attachment types, and registers the gameplay
 * handlers on the game bus. It also adds listeners for command registration, level load and player
 * login. Last, it runs two early data and config routines while the mod is still being
 * constructed, before any world loads.
 */
package com.cydanex.sporesrp;

import com.cydanex.sporesrp.adaptation.AdaptationEvents;
import com.cydanex.sporesrp.adaptation.Adaptations;
import com.cydanex.sporesrp.battle.PurificationBattle;
import com.cydanex.sporesrp.block.ModBlocks;
import com.cydanex.sporesrp.command.SporeCommands;
import com.cydanex.sporesrp.enchantment.ModEnchantments;
import com.cydanex.sporesrp.handler.CDUCommandHandler;
import com.cydanex.sporesrp.handler.CDUHandler;
import com.cydanex.sporesrp.handler.EnchantmentHandler;
import com.cydanex.sporesrp.handler.EvolutionEvents;
import com.cydanex.sporesrp.handler.EvolutionPeriodicHandler;
import com.cydanex.sporesrp.handler.FullHivemindAssaultHandler;
import com.cydanex.sporesrp.handler.FullHivemindHandler;
import com.cydanex.sporesrp.handler.FullHivemindSkillsHandler;
import com.cydanex.sporesrp.handler.FullHivemindWatcherHandler;
import com.cydanex.sporesrp.handler.GastgaberBuilderHandler;
import com.cydanex.sporesrp.handler.InfectedBiomeHandler;
import com.cydanex.sporesrp.handler.InfectionConversionHandler;
import com.cydanex.sporesrp.handler.ItemPickupHandler;
import com.cydanex.sporesrp.handler.MoundHandler;
import com.cydanex.sporesrp.handler.MoundLevelSystem;
import com.cydanex.sporesrp.handler.PlayerDeathHandler;
import com.cydanex.sporesrp.handler.PlayerSurvivalHandler;
import com.cydanex.sporesrp.handler.ProtoDeathResurrectionHandler;
import com.cydanex.sporesrp.handler.ProtoMarkedMoundHandler;
import com.cydanex.sporesrp.handler.ProtoSkillsHandler;
import com.cydanex.sporesrp.handler.SpawnEventListener;
import com.cydanex.sporesrp.handler.SupportSystemHandler;
import com.cydanex.sporesrp.handler.TrackingSystemHandler;
import com.cydanex.sporesrp.handler.WorldPurificationCoreHandler;
import com.cydanex.sporesrp.item.ModItems;
import com.cydanex.sporesrp.network.SyncEvolutionDataPacket;
import com.cydanex.sporesrp.network.ToggleHUDPacket;
import com.cydanex.sporesrp.phase.PhaseEffects;
import com.cydanex.sporesrp.sound.ModSounds;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SporeSRP主模组类
 * 
 * 模块化架构：
 * - handler/EvolutionEvents: 演化进度核心逻辑
 * - phase/PhaseEffects: 各阶段效果
 * - adaptation/AdaptationEvents: 演化适应逻辑
 */
@Mod(SporeSRP.MOD_ID)
public class SporeSRP {
    /**
     * Namespace used by both attachment deferred registers and by the payload registrar, so
     * registry and packet ids of this mod share it.
     */
    public static final String MOD_ID = "sporesrp";
    public static final Logger LOGGER = LogManager.getLogger();

    /**
     * Static, so it is shared by the whole mod for the life of the process; it flips to true once,
     * when the server overworld first loads, and is never reset here.
     */
    private static boolean configModified = false;

    /**
     * Listeners added to modEventBus fire during mod loading (registries, payloads, GUI layers),
     * while those on NeoForge.EVENT_BUS fire during play, which is why each listener is routed to
     * a specific bus below.
     */
    public SporeSRP(IEventBus modEventBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, Config.COMMON_SPEC);
        modEventBus.addListener(this::commonSetup);

        // 必须在 modEventBus 添加监听器
        modEventBus.addListener(this::setupNetwork);
        
        // 注册模组内容
        ModEnchantments.register();
        // Each of these registers receives the mod bus so its deferred entries are filled in when
        // the registry events fire; ModEnchantments.register() takes no bus argument.
        ModSounds.register(modEventBus);
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        
        // 注册Attachment类型
        ATTACHMENT_TYPES.register(modEventBus);
        // Adaptations keeps its own attachment register under the same namespace; both must be
        // attached to the mod bus here, during construction, or their supplier fields never
        // resolve and entity getData calls for them fail.
        Adaptations.ATTACHMENT_TYPES.register(modEventBus);
        
        // 客户端专用事件
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // The dist check keeps a dedicated server from referencing registerGuiLayers, which is
            // marked client-only, and the HUDOverlay class it creates.
            modEventBus.addListener(this::registerGuiLayers);
        }
        
        // 注册模块化事件处理器
        NeoForge.EVENT_BUS.register(new EvolutionEvents());
        // Passing a Class rather than an instance means the bus only calls that class's static
        // subscriber methods; instance registrations like the ones around it are called through
        // their instance methods.
        NeoForge.EVENT_BUS.register(PhaseEffects.class);
        // 游戏事件
        NeoForge.EVENT_BUS.register(new InfectionConversionHandler());
        NeoForge.EVENT_BUS.register(new PlayerDeathHandler());
        NeoForge.EVENT_BUS.register(new AdaptationEvents());
        NeoForge.EVENT_BUS.register(new SpawnEventListener());
        NeoForge.EVENT_BUS.register(new SupportSystemHandler());
        NeoForge.EVENT_BUS.register(new MoundHandler());
        NeoForge.EVENT_BUS.register(new TrackingSystemHandler());
        NeoForge.EVENT_BUS.register(new InfectedBiomeHandler());
        NeoForge.EVENT_BUS.register(new EvolutionPeriodicHandler());
        NeoForge.EVENT_BUS.register(new MoundLevelSystem());
        NeoForge.EVENT_BUS.register(new ProtoMarkedMoundHandler());
        NeoForge.EVENT_BUS.register(new ProtoSkillsHandler());
        NeoForge.EVENT_BUS.register(new EnchantmentHandler());
        NeoForge.EVENT_BUS.register(new ProtoDeathResurrectionHandler());
        NeoForge.EVENT_BUS.register(new GastgaberBuilderHandler());
        NeoForge.EVENT_BUS.register(new FullHivemindHandler());
        NeoForge.EVENT_BUS.register(new FullHivemindSkillsHandler());
        NeoForge.EVENT_BUS.register(new CDUHandler());
        NeoForge.EVENT_BUS.register(new CDUCommandHandler());
        NeoForge.EVENT_BUS.register(new FullHivemindWatcherHandler());
        NeoForge.EVENT_BUS.register(new WorldPurificationCoreHandler());
        // The shared singleton is registered, so the bus and any other code calling getInstance()
        // act on the same battle state.
        NeoForge.EVENT_BUS.register(PurificationBattle.getInstance());
        NeoForge.EVENT_BUS.register(new ItemPickupHandler());
        NeoForge.EVENT_BUS.register(new PlayerSurvivalHandler());
        NeoForge.EVENT_BUS.register(com.cydanex.sporesrp.util.SporeEntityCache.class);
        NeoForge.EVENT_BUS.register(new FullHivemindAssaultHandler());
        NeoForge.EVENT_BUS.register(new com.cydanex.sporesrp.util.CacheCleaner());
        
        // These three are hooked with addListener rather than by registering this object, so the
        // bus infers each event type from the method parameter and each runs once per event.
        NeoForge.EVENT_BUS.addListener(this::registerCommands);
        NeoForge.EVENT_BUS.addListener(this::onLevelLoad); // 注册关卡加载事件
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogin); // 注册玩家登录事件

            // 提前应用 Spore 模组的配置与数据修改
            com.cydanex.sporesrp.command.SporeConfigModifier.applyMoundConfigChangesEarly();
            // Called in the constructor right after the mound config change, so both take effect
            // during mod construction, before any level loads.
            com.cydanex.sporesrp.command.SporeDataModifier.applySporeDataChangesEarly();
        }
    private void commonSetup(FMLCommonSetupEvent event) {
    }

    /**
     * Both packets are registered as bidirectional play payloads; DirectionalPayloadHandler sends
     * a packet received on the client to handleClient and one received on the server to
     * handleServer.
     */
    private void setupNetwork(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(MOD_ID);
            
            // Bidirectional to allow client->server traffic
            registrar.playBidirectional(
                SyncEvolutionDataPacket.TYPE,
                SyncEvolutionDataPacket.STREAM_CODEC,
                new DirectionalPayloadHandler<>(
                    SyncEvolutionDataPacket::handleClient,
                    SyncEvolutionDataPacket::handleServer
                )
            );
                
                // HUD 切换包
                registrar.playBidirectional(
                    ToggleHUDPacket.TYPE,
                    ToggleHUDPacket.STREAM_CODEC,
                    new DirectionalPayloadHandler<>(
                        ToggleHUDPacket::handleClient,
                        ToggleHUDPacket::handleServer
                    )
                );
            }

    private void registerAttachments(IEventBus modEventBus) {
        // 手动注册通过 DeferredRegister 完成
    }

    /**
     * RegisterCommandsEvent fires whenever the server builds its command tree, so the commands are
     * added again on each rebuild.
     */
    private void registerCommands(RegisterCommandsEvent event) {
        SporeCommands.register(event.getDispatcher());
    }

    // 玩家登录时同步数据
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The player logged in is matched as a ServerPlayer so serverLevel() is available; the
        // evolution data is read through the level the player joins and then sent to that player,
        // so the client starts with the current evolution state.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            net.minecraft.server.level.ServerLevel level = player.serverLevel();
            com.cydanex.sporesrp.data.WorldEvolutionData data = 
                com.cydanex.sporesrp.data.WorldEvolutionData.get(level);
            data.syncToPlayer(player);
        }
    }

    // 主世界加载时标记配置已修改
    private void onLevelLoad(LevelEvent.Load event) {
        // Level load fires for every dimension and also for client levels; the ServerLevel match
        // skips client levels and the flag skips all loads after the first overworld one. For
        // example, if the nether loads first nothing changes, the overworld then sets the flag,
        // and later loads return at once.
        if (!configModified && event.getLevel() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            // 只在主世界加载时执行一次
            if (serverLevel.dimension() == net.minecraft.world.level.Level.OVERWORLD) {
                configModified = true;
            }
        }
    }

    /**
     * A static field is initialised when the class loads, before the constructor runs, so the
     * constructor can call register on it even though it is declared further down.
     */
    public static final net.neoforged.neoforge.registries.DeferredRegister<net.neoforged.neoforge.attachment.AttachmentType<?>> ATTACHMENT_TYPES = 
            net.neoforged.neoforge.registries.DeferredRegister.create(net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES, MOD_ID);

    /**
     * Adds the sporesrp:hud layer above every other GUI layer, drawn by a new HUDOverlay each time
     * the registration event fires.
     */
    @OnlyIn(Dist.CLIENT)
    private void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
                ResourceLocation.parse("sporesrp:hud"),
                new com.cydanex.sporesrp.client.HUDOverlay()
        );
    }
}
