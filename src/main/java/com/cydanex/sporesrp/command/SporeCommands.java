/*
 * Registers the operator-only /sporesrp command tree with Brigadier. Each branch is an inline
 * lambda that reads the executing player, changes world evolution data or a game system, and
 * reports the outcome through translatable chat messages. Every branch except reset_config needs a
 * ServerPlayer source and works on that player's level. Console and command-block sources get the
 * player_only failure. State changes follow one order: capture the old value, write it to
 * WorldEvolutionData, sync to clients, then run follow-up effects such as phase-change handling or
 * an attribute refresh. Private helpers at the end find mounds and Protos by look direction,
 * search near the origin for a purification core block, and discard spore-namespace mobs.
 */
package com.cydanex.sporesrp.command;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.battle.PurificationBattle;
import com.cydanex.sporesrp.data.DifficultyManager;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.handler.FullHivemindAssaultHandler;
import com.cydanex.sporesrp.handler.FullHivemindHandler;
import com.cydanex.sporesrp.phase.PhaseEffects;
import com.cydanex.sporesrp.util.SporeEntityCache;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 模组指令系统
 * 提供演化系统调试和管理指令
 */
public class SporeCommands {
    
    /**
     * 注册所有模组指令
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires gate on the root literal covers the whole tree, so sources below permission
        // level 2 can neither see nor run any subcommand. Each executes lambda returns 1 on
        // success and 0 on failure as its Brigadier result.
        dispatcher.register(
            Commands.literal("sporesrp")
                .requires(source -> source.hasPermission(2)) // 需要OP权限
                
                // /sporesrp info - 查看当前进化阶段与点数
                .then(Commands.literal("info")
                    .executes(context -> {
                        CommandSourceStack source = context.getSource();
                        Entity sourceEntity = source.getEntity();
                        
                        // The pattern match turns away any non-player source, because every lookup
                        // below needs the player's ServerLevel.
                        if (sourceEntity instanceof ServerPlayer player) {
                            ServerLevel level = player.serverLevel();
                            // Evolution data is looked up from the level the player is currently
                            // in, and the points and phase shown come from that object.
                            WorldEvolutionData data = WorldEvolutionData.get(level);
                            
                            int points = data.getEvolutionPoints();
                            int phase = data.getEvolutionPhase();
                            // maxPhase comes from the common config, not from the world data, so
                            // the max_phase check below follows the configured limit.
                            int maxPhase = Config.COMMON.getMaxPhase();
                            String diff = data.getDifficulty().getDisplayName();
                            
                            // 发送基本信息
                            source.sendSuccess(() -> Component.translatable(
                                "sporesrp.command.info",
                                points,
                                phase,
                                maxPhase,
                                diff
                            ), false);
                            
                            // 检查冷却状态
                            if (phase >= maxPhase) {
                                // 已到达最大阶段，无需冷却
                                source.sendSuccess(() -> Component.translatable("sporesrp.command.info.max_phase"), false);
                            } else {
                                // 获取下一阶段所需点数
                                List<? extends Integer> thresholds = Config.COMMON.phaseThresholds.get();
                                // Thresholds are indexed by phase, so entry phase + 1 is the point
                                // total needed for the next phase. This branch runs only while
                                // phase is below maxPhase.
                                int nextThreshold = thresholds.get(phase + 1);
                                
                                // 检查点数是否足够
                                if (points < nextThreshold) {
                                    // 点数不足，无需冷却提示
                                    int need = nextThreshold - points;
                                    // For example, at 150 points with a next threshold of 200,
                                    // need is 50, and no cooldown line is sent.
                                    source.sendSuccess(() -> Component.translatable(
                                        "sporesrp.command.info.points_insufficient",
                                        need
                                    ), false);
                                } else {
                                    // 点数足够，检查冷却
                                    long currentTick = level.getServer().getTickCount();
                                    // The cooldown is reported only once points are enough. Below
                                    // the threshold the points alone block the upgrade, whatever
                                    // the tick.
                                    long nextAvailable = data.getNextUpgradeAvailableTick();
                                    
                                    // Both values are server tick counts. Reaching the stored tick
                                    // exactly already counts as ready.
                                    if (currentTick >= nextAvailable) {
                                        source.sendSuccess(() -> Component.translatable("sporesrp.command.info.cooldown_ready"), false);
                                    } else {
                                        long remainingTicks = nextAvailable - currentTick;
                                        // Adding 19 before dividing by 20 rounds partial seconds
                                        // up: 21 remaining ticks give 40 / 20 = 2 seconds, and 20
                                        // ticks give 39 / 20 = 1.
                                        long remainingSeconds = (remainingTicks + 19) / 20; // 向上取整到秒
                                        source.sendSuccess(() -> Component.translatable(
                                            "sporesrp.command.info.cooldown_remaining",
                                            remainingSeconds
                                        ), false);
                                    }
                                }
                            }
                            
                            return 1;
                        } else {
                            source.sendFailure(Component.translatable("sporesrp.command.player_only"));
                            return 0;
                        }
                    }))
                
                // /sporesrp cache - 查看缓存状态
                .then(Commands.literal("cache")
                    .executes(context -> {
                        CommandSourceStack source = context.getSource();
                        Entity sourceEntity = source.getEntity();
                        
                        if (sourceEntity instanceof ServerPlayer player) {
                            ServerLevel level = player.serverLevel();
                            
                            // These are the raw sizes of the five static caches. They are compared
                            // below with counts of entities actually present in the player's
                            // level, which shows how far the tracked entries differ from what
                            // exists.
                            int protoSize = SporeEntityCache.PROTO_CACHE.size();
                            int moundSize = SporeEntityCache.MOUND_CACHE.size();
                            int largePoolSize = SporeEntityCache.LARGE_POOL_CACHE.size();
                            int bossSize = SporeEntityCache.BOSS_CACHE.size();
                            int builderSize = SporeEntityCache.BUILDER_CACHE.size();
                            
                            // 获取当前世界中实际存在的实体数量
                            int aliveProtos = SporeEntityCache.getAliveProtoCount(level);
                            // Each alive count is taken for the player's level only, so entities
                            // in other dimensions are not counted even if they are in a cache.
                            int aliveMounds = SporeEntityCache.getAliveMoundCount(level);
                            int aliveLargePools = SporeEntityCache.getAliveLargePoolCount(level);
                            int aliveBosses = SporeEntityCache.getAliveBossCount(level);
                            int aliveBuilders = SporeEntityCache.getAliveBuilderCount(level);
                            
                            // The header and footer frame the five per-cache lines. Each line
                            // pairs a cache size with its alive count, and all pass false so only
                            // the caller sees the report.
                            source.sendSuccess(() -> Component.translatable("sporesrp.command.cache.header"), false);
                            source.sendSuccess(() -> Component.translatable(
                                "sporesrp.command.cache.proto",
                                protoSize,
                                aliveProtos
                            ), false);
                            source.sendSuccess(() -> Component.translatable(
                                "sporesrp.command.cache.mound",
                                moundSize,
                                aliveMounds
                            ), false);
                            source.sendSuccess(() -> Component.translatable(
                                "sporesrp.command.cache.large_pool",
                                largePoolSize,
                                aliveLargePools
                            ), false);
                            source.sendSuccess(() -> Component.translatable(
                                "sporesrp.command.cache.boss",
                                bossSize,
                                aliveBosses
                            ), false);
                            source.sendSuccess(() -> Component.translatable(
                                "sporesrp.command.cache.builder",
                                builderSize,
                                aliveBuilders
                            ), false);
                            source.sendSuccess(() -> Component.translatable("sporesrp.command.cache.footer"), false);
                            
                            return 1;
                        } else {
                            source.sendFailure(Component.translatable("sporesrp.command.player_only"));
                            return 0;
                        }
                    }))
                
                // /sporesrp addpoints <数量> - 增加演化点
                .then(Commands.literal("addpoints")
                    .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                        .executes(context -> {
                            // The integer(1) bound makes Brigadier reject zero or negative amounts
                            // before this lambda runs.
                            int amount = IntegerArgumentType.getInteger(context, "amount");
                            CommandSourceStack source = context.getSource();
                            Entity sourceEntity = source.getEntity();
                            
                            if (sourceEntity instanceof ServerPlayer player) {
                                ServerLevel level = player.serverLevel();
                                // The server tick count is read once and passed to the data object
                                // together with the amount.
                                long currentTick = level.getServer().getTickCount();
                                
                                WorldEvolutionData data = WorldEvolutionData.get(level);
                                // The phase is captured before the points change, so a phase
                                // crossed by this addition can be detected and handled below.
                                int oldPhase = data.getEvolutionPhase();
                                
                                // 使用带时间戳的方法添加点数
                                data.addEvolutionPoints(amount, currentTick);
                                // Clients are synced before the phase callback runs, the same
                                // order used by setpoints and setphase.
                                data.syncToClients(level);
                                
                                // 检查阶段是否提升
                                int newPhase = data.getEvolutionPhase();
                                // onPhaseChange gets both ends of the change, so one large
                                // addition that skips several phases gives a single call spanning
                                // them, for example 1 to 3.
                                if (newPhase != oldPhase) {
                                    PhaseEffects.onPhaseChange(oldPhase, newPhase, level);
                                }
                                
                                // The true flag lets this feedback also go to other operators,
                                // unlike the read-only info and cache reports, which pass false.
                                source.sendSuccess(() -> Component.translatable(
                                    "sporesrp.command.addpoints.success",
                                    amount
                                ), true);
                                
                                return 1;
                            } else {
                                source.sendFailure(Component.translatable("sporesrp.command.player_only"));
                                return 0;
                            }
                        })))
                
                // /sporesrp setpoints <数量> - 设置演化点
                .then(Commands.literal("setpoints")
                    .then(Commands.argument("points", IntegerArgumentType.integer(0))
                        .executes(context -> {
                            // integer(0) allows zero, so this branch can clear points entirely.
                            // The != comparison below does not assume a direction, so a drop in
                            // phase would also reach onPhaseChange.
                            int points = IntegerArgumentType.getInteger(context, "points");
                            CommandSourceStack source = context.getSource();
                            Entity sourceEntity = source.getEntity();
                            
                            if (sourceEntity instanceof ServerPlayer player) {
                                ServerLevel level = player.serverLevel();
                                long currentTick = level.getServer().getTickCount();
                                
                                WorldEvolutionData data = WorldEvolutionData.get(level);
                                int oldPhase = data.getEvolutionPhase();
                                
                                // setEvolutionPoints takes the tick count, matching
                                // addEvolutionPoints, so both paths give the data object the same
                                // timing input.
                                data.setEvolutionPoints(points, currentTick);
                                data.syncToClients(level);
                                
                                // 检查阶段是否提升
                                int newPhase = data.getEvolutionPhase();
                                if (newPhase != oldPhase) {
                                    PhaseEffects.onPhaseChange(oldPhase, newPhase, level);
                                }
                                
                                source.sendSuccess(() -> Component.translatable(
                                    "sporesrp.command.setpoints.success",
                                    points
                                ), true);
                                
                                return 1;
                            } else {
                                source.sendFailure(Component.translatable("sporesrp.command.player_only"));
                                return 0;
                            }
                        })))
                
                // /sporesrp setphase <阶段> - 强制设置演化阶段（不看条件）
                .then(Commands.literal("setphase")
                    .then(Commands.argument("phase", IntegerArgumentType.integer(0, 10))
                        .executes(context -> {
                            // The 0..10 argument bound is only a first filter. The real upper
                            // limit is the length of the configured threshold list, checked below.
                            int targetPhase = IntegerArgumentType.getInteger(context, "phase");
                            CommandSourceStack source = context.getSource();
                            Entity sourceEntity = source.getEntity();
                            
                            if (sourceEntity instanceof ServerPlayer player) {
                                ServerLevel level = player.serverLevel();
                                long currentTick = level.getServer().getTickCount();
                                
                                WorldEvolutionData data = WorldEvolutionData.get(level);
                                int oldPhase = data.getEvolutionPhase();
                                
                                // 验证阶段是否有效
                                List<? extends Integer> thresholds = Config.COMMON.phaseThresholds.get();
                                // With six thresholds, the valid phases are 0 to 5, so a target of
                                // 7 fails and the message gives 5 as the highest allowed.
                                if (targetPhase >= thresholds.size()) {
                                    source.sendFailure(Component.translatable(
                                        "sporesrp.command.setphase.invalid",
                                        targetPhase,
                                        thresholds.size() - 1
                                    ));
                                    return 0;
                                }
                                
                                // 强制设置阶段
                                data.forceSetPhase(targetPhase, currentTick);
                                data.syncToClients(level);
                                
                                // 触发阶段变化回调
                                int newPhase = data.getEvolutionPhase();
                                // The phase is read again rather than assumed to equal
                                // targetPhase. Choosing the current phase changes nothing here and
                                // fires no callback.
                                if (newPhase != oldPhase) {
                                    PhaseEffects.onPhaseChange(oldPhase, newPhase, level);
                                }
                                
                                // The message includes thresholds.get(targetPhase), the point
                                // total configured for that phase. The size check above guarantees
                                // this index exists.
                                source.sendSuccess(() -> Component.translatable(
                                    "sporesrp.command.setphase.success",
                                    targetPhase,
                                    thresholds.get(targetPhase)
                                ), true);
                                
                                return 1;
                            } else {
                                source.sendFailure(Component.translatable("sporesrp.command.player_only"));
                                return 0;
                            }
                        })))
                
                // /sporesrp difficulty <mode> - 设置难度（仅管理员）
                .then(Commands.literal("difficulty")
                    .then(Commands.argument("mode", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            // 提供所有难度名称作为建议
                            for (DifficultyManager.Difficulty diff : DifficultyManager.Difficulty.values()) {
                                // Suggestions are the enum constant names in lower case. fromName
                                // below decides what is actually accepted, so these are hints
                                // only.
                                builder.suggest(diff.name().toLowerCase());
                            }
                            return builder.buildFuture();
                        })
                        .executes(context -> {
                            String modeName = StringArgumentType.getString(context, "mode");
                            CommandSourceStack source = context.getSource();
                            Entity sourceEntity = source.getEntity();
                            
                            // The player is needed here only for the level whose data is changed
                            // and for the name written to the log.
                            if (sourceEntity instanceof ServerPlayer player) {
                                // 查找对应的难度枚举
                                DifficultyManager.Difficulty target = DifficultyManager.Difficulty.fromName(modeName);
                                // A null from fromName marks an unknown name. Nothing is changed
                                // and 0 is returned.
                                if (target == null) {
                                    source.sendFailure(Component.translatable(
                                        "sporesrp.command.difficulty.invalid",
                                        modeName
                                    ));
                                    return 0;
                                }
                                
                                ServerLevel level = player.serverLevel();
                                WorldEvolutionData data = WorldEvolutionData.get(level);
                                
                                DifficultyManager.Difficulty old = data.getDifficulty();
                                
                                // Choosing the current difficulty returns 1 without syncing or
                                // refreshing attributes, so repeating the command does nothing
                                // further.
                                if (old == target) {
                                    source.sendSuccess(() -> Component.translatable(
                                        "sporesrp.command.difficulty.already",
                                        target.getDisplayName()
                                    ), false);
                                    return 1;
                                }
                                
                                // 设置难度
                                data.setDifficulty(target);
                                // The new difficulty is stored and synced before
                                // refreshAllInfectedAttributes, so the refresh runs only after the
                                // stored setting has changed.
                                data.syncToClients(level);
                                
                                // 刷新所有已感染生物的属性
                                PhaseEffects.refreshAllInfectedAttributes(level);
                                
                                // old was captured before setDifficulty, so the message and the
                                // log line can name both the previous and the new difficulty.
                                source.sendSuccess(() -> Component.translatable(
                                    "sporesrp.command.difficulty.success",
                                    old.getDisplayName(),
                                    target.getDisplayName()
                                ), true);
                                
                                // The log records the enum constants and the player's plain name,
                                // so changes can be traced in the server log and not only in chat.
                                SporeSRP.LOGGER.info("Difficulty changed from {} to {} by {}", 
                                    old, target, player.getName().getString());
                                
                                return 1;
                            } else {
                                source.sendFailure(Component.translatable("sporesrp.command.player_only"));
                                return 0;
                            }
                        })))
                
                // /sporesrp mound - 巢穴等级管理
                .then(Commands.literal("mound")
                    // /sporesrp mound info - 查看准心所指巢穴的等级
                    .then(Commands.literal("info")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            Entity sourceEntity = source.getEntity();
                            
                            if (sourceEntity instanceof ServerPlayer player) {
                                // 获取准心所指的巢穴实体
                                LivingEntity targetMound = getTargetMound(player);
                                // getTargetMound returns null when neither the look ray nor the
                                // nearby search finds a mound, and that is reported as not found.
                                if (targetMound == null) {
                                    source.sendFailure(Component.translatable("sporesrp.command.mound.not_found"));
                                    return 0;
                                }
                                
                                // 获取巢穴等级
                                java.util.UUID uuid = targetMound.getUUID();
                                // The mound level is looked up in MoundLevelSystem by the entity's
                                // UUID, not read from the entity object itself.
                                int level = com.cydanex.sporesrp.handler.MoundLevelSystem.getLevel(uuid);
                                
                                source.sendSuccess(() -> Component.translatable(
                                    "sporesrp.command.mound.info",
                                    level
                                ), false);
                                
                                return 1;
                            } else {
                                source.sendFailure(Component.translatable("sporesrp.command.player_only"));
                                return 0;
                            }
                        }))
                    
                    // /sporesrp mound setlevel <等级> - 设置准心所指巢穴等级
                    .then(Commands.literal("setlevel")
                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 4))
                            .executes(context -> {
                                // Levels are held to 1..4 by the argument type, and anything
                                // outside is rejected before this lambda runs.
                                int newLevel = IntegerArgumentType.getInteger(context, "level");
                                CommandSourceStack source = context.getSource();
                                Entity sourceEntity = source.getEntity();
                                
                                if (sourceEntity instanceof ServerPlayer player) {
                                    // 获取准心所指的巢穴实体
                                    LivingEntity targetMound = getTargetMound(player);
                                    if (targetMound == null) {
                                        source.sendFailure(Component.translatable("sporesrp.command.mound.not_found"));
                                        return 0;
                                    }
                                    
                                    // 设置巢穴等级
                                    java.util.UUID uuid = targetMound.getUUID();
                                    // The old level is read first only so the success message can
                                    // show the before and after values.
                                    int oldLevel = com.cydanex.sporesrp.handler.MoundLevelSystem.getLevel(uuid);
                                    com.cydanex.sporesrp.handler.MoundLevelSystem.setLevel(uuid, newLevel);
                                    
                                    source.sendSuccess(() -> Component.translatable(
                                        "sporesrp.command.mound.setlevel.success",
                                        oldLevel,
                                        newLevel
                                    ), true);
                                    
                                    return 1;
                                } else {
                                    source.sendFailure(Component.translatable("sporesrp.command.player_only"));
                                    return 0;
                                }
                            }))))
                
                // /sporesrp reset_config - 删除所有配置文件，恢复默认值
                .then(Commands.literal("reset_config")
                    .executes(context -> {
                        CommandSourceStack source = context.getSource();
                        
                        // 检查权限
                        if (!source.hasPermission(2)) {
                            // This check repeats the root gate, so a source below level 2 is
                            // refused before any file is touched.
                            source.sendFailure(Component.translatable("sporesrp.command.reset_config.no_permission"));
                            return 0;
                        }
                        
                        try {
                            // A relative path resolves against the server process's current
                            // working directory.
                            Path configDir = Paths.get("config");
                            // Only these five fixed names are removed, two marker files and three
                            // TOML files. Nothing else in the directory is touched.
                            String[] filesToDelete = {
                                "sporesrp_mound_modified.marker",
                                "sporesrp_sporedata_modified.marker",
                                "spore-startup.toml",
                                "spore-common.toml",
                                "sporesrp-common.toml"
                            };
                            
                            int deletedCount = 0;
                            for (String fileName : filesToDelete) {
                                Path filePath = configDir.resolve(fileName);
                                // Missing files are skipped, so deletedCount counts only files
                                // actually removed. Running the command a second time reports
                                // no_files.
                                if (Files.exists(filePath)) {
                                    // If a delete throws, the loop stops at that file. Files
                                    // deleted earlier in the array stay deleted, and the catch
                                    // below reports failure without a count.
                                    Files.delete(filePath);
                                    deletedCount++;
                                }
                            }
                            
                            // 需要在lambda中使用的变量
                            final int finalDeletedCount = deletedCount;
                            
                            // The restart notice follows only a real deletion, since nothing
                            // changed on disk otherwise.
                            if (deletedCount > 0) {
                                source.sendSuccess(() -> Component.translatable(
                                    "sporesrp.command.reset_config.success",
                                    finalDeletedCount
                                ), false);
                                source.sendSuccess(() -> Component.translatable("sporesrp.command.reset_config.restart"), false);
                                
                                SporeSRP.LOGGER.info("Config reset by {} (deleted {} files)", 
                                    source.getTextName(), deletedCount);
                            } else {
                                source.sendSuccess(() -> Component.translatable("sporesrp.command.reset_config.no_files"), false);
                            }
                            
                            // Returns 1 even when no files existed, because finding nothing to
                            // remove is not treated as an error.
                            return 1;
                        } catch (IOException e) {
                            SporeSRP.LOGGER.error("Failed to delete files during config reset", e);
                            source.sendFailure(Component.translatable("sporesrp.command.reset_config.failed"));
                            return 0;
                        }
                    }))
                
                .then(Commands.literal("fullhivemind")
                    // /sporesrp fullhivemind convert - 将准心所指的Proto转换为Full Hivemind
                    .then(Commands.literal("convert")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            Entity sourceEntity = source.getEntity();
                            
                            if (sourceEntity instanceof ServerPlayer player) {
                                // 获取准心所指的实体
                                LivingEntity targetEntity = getTargetProto(player);
                                // getTargetProto already limits its results to spore:proto, but
                                // the type is checked again below before conversion.
                                if (targetEntity == null) {
                                    source.sendFailure(Component.translatable("sporesrp.command.fullhivemind.no_target"));
                                    return 0;
                                }
                                
                                // 验证是否是Proto
                                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(targetEntity.getType());
                                // The id is compared as the full namespaced string, so any entity
                                // with another namespace or path is refused.
                                if (id == null || !"spore:proto".equals(id.toString())) {
                                    source.sendFailure(Component.translatable("sporesrp.command.fullhivemind.not_proto"));
                                    return 0;
                                }
                                
                                // 转换为Full Hivemind
                                ServerLevel level = player.serverLevel();
                                // The handler's boolean alone decides the outcome. The command
                                // adds no check of its own beyond the Proto type.
                                boolean success = FullHivemindHandler.convertToFullHivemind(targetEntity, level);
                                
                                if (success) {
                                    source.sendSuccess(() -> Component.translatable("sporesrp.command.fullhivemind.convert.success"), true);
                                    return 1;
                                } else {
                                    source.sendFailure(Component.translatable("sporesrp.command.fullhivemind.convert.failed"));
                                    return 0;
                                }
                            } else {
                                source.sendFailure(Component.translatable("sporesrp.command.player_only"));
                                return 0;
                            }
                        }))
                    
                    // /sporesrp fullhivemind assault start [air/ground] - 手动触发突袭
                    .then(Commands.literal("assault")
                        .then(Commands.literal("start")
                            .then(Commands.argument("type", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    builder.suggest("air");
                                    builder.suggest("ground");
                                    return builder.buildFuture();
                                })
                                .executes(context -> {
                                    // The type word is passed on unchanged. air and ground are
                                    // only suggestions, and any other word is left to
                                    // startAssaultCommand to accept or refuse.
                                    String type = StringArgumentType.getString(context, "type");
                                    CommandSourceStack source = context.getSource();
                                    Entity sourceEntity = source.getEntity();
                                    
                                    if (sourceEntity instanceof ServerPlayer player) {
                                        ServerLevel level = player.serverLevel();
                                        // The executing player is passed along with the level, so
                                        // the handler has the command's caller.
                                        boolean success = FullHivemindAssaultHandler.startAssaultCommand(level, player, type);
                                        
                                        if (success) {
                                            source.sendSuccess(() -> Component.translatable("sporesrp.command.fullhivemind.assault.start", type), true);
                                            return 1;
                                        } else {
                                            source.sendFailure(Component.translatable("sporesrp.command.fullhivemind.assault.start.failed"));
                                            return 0;
                                        }
                                    } else {
                                        source.sendFailure(Component.translatable("sporesrp.command.player_only"));
                                        return 0;
                                    }
                                }))
                            // 默认空气突袭
                            .executes(context -> {
                                // This executes sits on the start literal itself, so a bare start
                                // with no type argument runs here and uses air.
                                CommandSourceStack source = context.getSource();
                                Entity sourceEntity = source.getEntity();
                                
                                if (sourceEntity instanceof ServerPlayer player) {
                                    ServerLevel level = player.serverLevel();
                                    // 默认 type = "air"
                                    boolean success = FullHivemindAssaultHandler.startAssaultCommand(level, player, "air");
                                    
                                    if (success) {
                                        source.sendSuccess(() -> Component.translatable("sporesrp.command.fullhivemind.assault.start", "air"), true);
                                        return 1;
                                    } else {
                                        source.sendFailure(Component.translatable("sporesrp.command.fullhivemind.assault.start.failed"));
                                        return 0;
                                    }
                                } else {
                                    source.sendFailure(Component.translatable("sporesrp.command.player_only"));
                                    return 0;
                                }
                            })))
                    
                    // /sporesrp fullhivemind info - 查看突袭状态
                    .then(Commands.literal("info")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            Entity sourceEntity = source.getEntity();
                            
                            if (sourceEntity instanceof ServerPlayer player) {
                                ServerLevel level = player.serverLevel();
                                WorldEvolutionData world = WorldEvolutionData.get(level);
                                
                                // The stored UUID is resolved only in the player's own level at
                                // first. A Full Hivemind in another dimension falls through to the
                                // search below.
                                java.util.UUID hivemindUuid = world.getFullHivemindUuid();
                                LivingEntity hivemind = null;
                                // A null UUID skips the direct lookup and leaves hivemind null,
                                // which sends the code straight to the recovery scan.
                                if (hivemindUuid != null) {
                                    hivemind = (LivingEntity) level.getEntity(hivemindUuid);
                                }

                                // 如果 UUID 无效或找不到实体，尝试自动恢复 (全维度搜索)
                                if (hivemind == null || !hivemind.isAlive() || !FullHivemindHandler.isFullHivemind(hivemind)) {
                                    // The recovery scan visits every level on the server. Each
                                    // query box spans that level's world border and full build
                                    // height, and getEntitiesOfClass returns only entities
                                    // currently loaded.
                                    for (ServerLevel searchLevel : level.getServer().getAllLevels()) {
                                        AABB searchBox = new AABB(
                                            searchLevel.getWorldBorder().getMinX(), searchLevel.getMinBuildHeight(), searchLevel.getWorldBorder().getMinZ(),
                                            searchLevel.getWorldBorder().getMaxX(), searchLevel.getMaxBuildHeight(), searchLevel.getWorldBorder().getMaxZ()
                                        );
                                        List<LivingEntity> entities = searchLevel.getEntitiesOfClass(LivingEntity.class, searchBox, 
                                            e -> FullHivemindHandler.isFullHivemind(e));
                                        if (!entities.isEmpty()) {
                                            // The first match wins, and its UUID is written back
                                            // into the player's level data, so later lookups start
                                            // from that UUID.
                                            hivemind = entities.get(0);
                                            world.setFullHivemindUuid(hivemind.getUUID());
                                            SporeSRP.LOGGER.info("Auto-recovered Full Hivemind UUID: {}", hivemind.getUUID());
                                            break;
                                        }
                                    }
                                }
                                
                                if (hivemind == null) {
                                    source.sendFailure(Component.translatable("sporesrp.command.fullhivemind.no_hivemind"));
                                    return 0;
                                }
                                
                                // The assault value is shown as a double in both the cooldown and
                                // the ready messages.
                                double assaultValue = world.getAssaultValue();
                                long currentTick = level.getServer().getTickCount();
                                // The cooldown is judged against the server tick count, the same
                                // clock used for the upgrade cooldown in info.
                                boolean onCooldown = world.isAssaultOnCooldown(currentTick);

                                // The message is built once into a final local so the sendSuccess
                                // supplier can capture it.
                                final Component infoMessage;
                                if (onCooldown) {
                                    long cooldownEnd = world.getAssaultCooldownEndTick();
                                    // With cooldownEnd 1000 and currentTick 961, 39 ticks remain,
                                    // giving (39 + 19) / 20 = 2 seconds.
                                    long remainingSeconds = (cooldownEnd - currentTick + 19) / 20;
                                    infoMessage = Component.translatable("sporesrp.command.fullhivemind.assault.info.cooldown", assaultValue, remainingSeconds);
                                } else {
                                    infoMessage = Component.translatable("sporesrp.command.fullhivemind.assault.info.ready", assaultValue);
                                }

                                source.sendSuccess(() -> infoMessage, false);
                                
                                return 1;
                            } else {
                                source.sendFailure(Component.translatable("sporesrp.command.player_only"));
                                return 0;
                            }
                        }))
                    
                    // /sporesrp fullhivemind finishmining - 完成挖矿，触发建造护套
                    .then(Commands.literal("finishmining")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            Entity sourceEntity = source.getEntity();
                            
                            if (sourceEntity instanceof ServerPlayer player) {
                                ServerLevel level = player.serverLevel();
                                WorldEvolutionData world = WorldEvolutionData.get(level);
                                
                                java.util.UUID hivemindUuid = world.getFullHivemindUuid();
                                // Unlike info, this branch does no recovery scan. It needs a
                                // stored UUID whose entity is loaded, alive and a Full Hivemind in
                                // the player's own level.
                                if (hivemindUuid == null) {
                                    source.sendFailure(Component.translatable("sporesrp.command.fullhivemind.no_hivemind"));
                                    return 0;
                                }
                                
                                LivingEntity hivemind = (LivingEntity) level.getEntity(hivemindUuid);
                                if (hivemind == null || !hivemind.isAlive() || !FullHivemindHandler.isFullHivemind(hivemind)) {
                                    source.sendFailure(Component.translatable("sporesrp.command.fullhivemind.hivemind_not_found"));
                                    return 0;
                                }
                                
                                // 直接调用完成挖矿的方法
                                FullHivemindHandler.finishMiningAndBuildCasing(level, hivemindUuid);
                                
                                // Success is reported as soon as finishMiningAndBuildCasing
                                // returns, because that call gives this code no result to check.
                                source.sendSuccess(() -> Component.translatable("sporesrp.command.fullhivemind.finishmining.success"), true);
                                return 1;
                            } else {
                                source.sendFailure(Component.translatable("sporesrp.command.player_only"));
                                return 0;
                            }
                        })))
                
                // /sporesrp hud [on|off] - 切换HUD显示
                .then(Commands.literal("hud")
                    .then(Commands.argument("state", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            builder.suggest("on");
                            builder.suggest("off");
                            return builder.buildFuture();
                        })
                        .executes(context -> {
                            String state = StringArgumentType.getString(context, "state");
                            // equalsIgnoreCase means ON or On enable the HUD, and every other
                            // word, not only off, disables it.
                            boolean enable = state.equalsIgnoreCase("on");
                            CommandSourceStack source = context.getSource();
                            Entity sourceEntity = source.getEntity();
                            
                            if (sourceEntity instanceof ServerPlayer player) {
                                // The packet goes only to the player who ran the command, so the
                                // toggle affects that one client, not every player.
                                PacketDistributor.sendToPlayer(player, new com.cydanex.sporesrp.network.ToggleHUDPacket(enable));
                                source.sendSuccess(() -> Component.translatable(
                                    "sporesrp.command.hud.toggle",
                                    enable ? "ON" : "OFF"
                                ), true);
                                return 1;
                            } else {
                                source.sendFailure(Component.translatable("sporesrp.command.player_only"));
                                return 0;
                            }
                        })))
                
                // 净化战役指令
                .then(Commands.literal("battle")
                    
                    // /sporesrp battle start <phase> - 开启当前世界的战斗并定义阶段
                    .then(Commands.literal("start")
                        .then(Commands.argument("phase", IntegerArgumentType.integer(1, 4))
                            .executes(context -> {
                                // The phase is limited to 1..4 by the argument type. The
                                // permission check below runs again inside each battle branch.
                                int phase = IntegerArgumentType.getInteger(context, "phase");
                                CommandSourceStack source = context.getSource();
                                
                                // 直接验证权限
                                if (!source.hasPermission(2)) {
                                    source.sendFailure(
                                        Component.translatable("sporesrp.command.no_permission")
                                    );
                                    return 0;
                                }
                                
                                Entity sourceEntity = source.getEntity();
                                
                                if (sourceEntity instanceof ServerPlayer player) {
                                    // The battle is started in the player's level, with the player
                                    // passed to the battle singleton along with the phase.
                                    ServerLevel level = player.serverLevel();
                                    
                                    // 使用强制开启战役方法
                                    boolean success = PurificationBattle.getInstance()
                                        .forceStartBattle(level, player, phase);
                                    
                                    // The singleton's forceStartBattle decides whether a start
                                    // happens. A refused start returns 0 so command chains see the
                                    // failure.
                                    if (success) {
                                        source.sendSuccess(
                                            () -> Component.translatable(
                                                "sporesrp.command.battle.start.success",
                                                phase
                                            ),
                                            true
                                        );
                                    } else {
                                        source.sendFailure(
                                            Component.translatable("sporesrp.command.battle.start.failed")
                                        );
                                    }
                                    
                                    return success ? 1 : 0;
                                } else {
                                    source.sendFailure(
                                        Component.translatable("sporesrp.command.player_only")
                                    );
                                    return 0;
                                }
                            }))
                        
                        // 不带phase参数时的默认行为
                        .executes(context -> {
                            // A bare start with no phase lands here and starts at phase 1, the
                            // lowest value the phase argument accepts.
                            CommandSourceStack source = context.getSource();
                            
                            // 直接验证权限
                            if (!source.hasPermission(2)) {
                                source.sendFailure(
                                    Component.translatable("sporesrp.command.no_permission")
                                );
                                return 0;
                            }
                            
                            Entity sourceEntity = source.getEntity();
                            
                            if (sourceEntity instanceof ServerPlayer player) {
                                ServerLevel level = player.serverLevel();
                                
                                // 默认phase为1
                                boolean success = PurificationBattle.getInstance()
                                    .forceStartBattle(level, player, 1);
                                
                                if (success) {
                                    source.sendSuccess(
                                        () -> Component.translatable(
                                            "sporesrp.command.battle.start.success",
                                            1
                                        ),
                                        true
                                    );
                                } else {
                                    source.sendFailure(
                                        Component.translatable("sporesrp.command.battle.start.failed")
                                    );
                                }
                                
                                return success ? 1 : 0;
                            } else {
                                source.sendFailure(
                                    Component.translatable("sporesrp.command.player_only")
                                );
                                return 0;
                            }
                        }))
                    
                    // /sporesrp battle end - 结束战斗
                    .then(Commands.literal("end")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            
                            // 直接验证权限
                            if (!source.hasPermission(2)) {
                                source.sendFailure(
                                    Component.translatable("sporesrp.command.no_permission")
                                );
                                return 0;
                            }
                            
                            Entity sourceEntity = source.getEntity();
                            
                            if (sourceEntity instanceof ServerPlayer player) {
                                // The player's block position is the location passed to
                                // forceEndBattle, so the result depends on where the operator
                                // stands when running it.
                                ServerLevel level = player.serverLevel();
                                
                                // 获取玩家位置作为强制结束位置
                                BlockPos pos = player.blockPosition();
                                
                                // 直接强制结束战斗
                                boolean success = PurificationBattle.getInstance()
                                    .forceEndBattle(level, pos);
                                
                                if (success) {
                                    source.sendSuccess(
                                        () -> Component.translatable("sporesrp.command.battle.end.success"),
                                        true
                                    );
                                } else {
                                    source.sendFailure(
                                        Component.translatable("sporesrp.command.battle.end.failed")
                                    );
                                }
                                
                                return success ? 1 : 0;
                            } else {
                                source.sendFailure(
                                    Component.translatable("sporesrp.command.player_only")
                                );
                                return 0;
                            }
                        }))
                    
                    // /sporesrp battle setphase <phase> - 将净化战斗强制设置为特定阶段
                    .then(Commands.literal("setphase")
                        .then(Commands.argument("phase", IntegerArgumentType.integer(1, 4))
                            .executes(context -> {
                                int phase = IntegerArgumentType.getInteger(context, "phase");
                                CommandSourceStack source = context.getSource();
                                
                                // 直接验证权限
                                if (!source.hasPermission(2)) {
                                    source.sendFailure(
                                        Component.translatable("sporesrp.command.no_permission")
                                    );
                                    return 0;
                                }
                                
                                Entity sourceEntity = source.getEntity();
                                
                                if (sourceEntity instanceof ServerPlayer player) {
                                    // As with end, the player's block position is the location
                                    // given to forceSetPhase along with the requested phase.
                                    ServerLevel level = player.serverLevel();
                                    
                                    // 获取玩家位置作为强制设置阶段的位置
                                    BlockPos pos = player.blockPosition();
                                    
                                    // 直接强制设置阶段
                                    boolean success = PurificationBattle.getInstance()
                                        .forceSetPhase(level, pos, phase);
                                    
                                    if (success) {
                                        source.sendSuccess(
                                            () -> Component.translatable(
                                                "sporesrp.command.battle.setphase.success",
                                                phase
                                            ),
                                            true
                                        );
                                    } else {
                                        source.sendFailure(
                                            Component.translatable("sporesrp.command.battle.setphase.failed")
                                        );
                                    }
                                    
                                    return success ? 1 : 0;
                                } else {
                                    source.sendFailure(
                                        Component.translatable("sporesrp.command.player_only")
                                    );
                                    return 0;
                                }
                            })))
                    
                    // /sporesrp battle victoryeffect <bool> - 开关最终胜利特效与状态
                    .then(Commands.literal("victoryeffect")
                        .then(Commands.argument("state", StringArgumentType.word())
                            .suggests((context, builder) -> {
                                builder.suggest("true");
                                builder.suggest("false");
                                return builder.buildFuture();
                            })
                            .executes(context -> {
                                String state = StringArgumentType.getString(context, "state");
                                // Boolean.parseBoolean gives true only for true in any letter
                                // case. Every other word, misspellings included, turns the effect
                                // off.
                                boolean enable = Boolean.parseBoolean(state);
                                CommandSourceStack source = context.getSource();
                                
                                // 直接验证权限
                                if (!source.hasPermission(2)) {
                                    source.sendFailure(
                                        Component.translatable("sporesrp.command.no_permission")
                                    );
                                    return 0;
                                }
                                
                                Entity sourceEntity = source.getEntity();
                                
                                if (sourceEntity instanceof ServerPlayer player) {
                                    ServerLevel level = player.serverLevel();
                                    WorldEvolutionData data = WorldEvolutionData.get(level);
                                    
                                    // 设置净化状态
                                    data.setPurified(enable);
                                    // The purified flag is stored and synced before the world
                                    // edits. Switching it off only changes the flag, and a removed
                                    // core or discarded entities are not restored.
                                    data.syncToClients(level);
                                    
                                    if (enable) {
                                        // 开启胜利效果：移除净化核心并清理所有孢子
                                        BlockPos corePos = findPurificationCore(level);
                                        // findPurificationCore returns the first core block within
                                        // 100 blocks of the origin, or null. When it is null, only
                                        // the entity clearing runs.
                                        if (corePos != null) {
                                            // Flag 3 combines neighbour block updates with sending
                                            // the change to clients when the core is replaced with
                                            // air.
                                            level.setBlock(corePos, Blocks.AIR.defaultBlockState(), 3);
                                        }
                                        
                                        // 清理所有母巢/Proto等
                                        clearAllSporeEntities(level);
                                        
                                        source.sendSuccess(
                                            () -> Component.translatable("sporesrp.command.battle.victoryeffect.activated"),
                                            true
                                        );
                                    } else {
                                        source.sendSuccess(
                                            () -> Component.translatable("sporesrp.command.battle.victoryeffect.deactivated"),
                                            true
                                        );
                                    }
                                    
                                    // Both the on and the off paths return 1. Only a non-player
                                    // source fails after the permission check.
                                    return 1;
                                } else {
                                    source.sendFailure(
                                        Component.translatable("sporesrp.command.player_only")
                                    );
                                    return 0;
                                }
                            })))
                )
        );
    }
    
    /**
     * 获取准心所指的巢穴实体（射线未命中时在附近范围搜索）
     */
    private static LivingEntity getTargetMound(ServerPlayer player) {
        // The 6-block reach is used by both the look ray and the fallback box below.
        double reachDistance = 6.0;
        
        // 首先尝试射线检测（实体射线，止于准心所指的方块）
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition(1.0F);
        // pick with false ignores fluids and stops at the first block in view, or at full reach.
        // The entity ray ends there, so a mound behind a wall is not hit by the ray.
        net.minecraft.world.phys.Vec3 rayEnd = player.pick(reachDistance, 1.0F, false).getLocation();
        // The search box is the ray's bounding box grown by one block. The last argument is the
        // squared reach, 36, which caps the hit distance.
        net.minecraft.world.phys.HitResult hitResult = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(
            player, eye, rayEnd, new AABB(eye, rayEnd).inflate(1.0), e -> e instanceof LivingEntity, reachDistance * reachDistance);
        if (hitResult instanceof net.minecraft.world.phys.EntityHitResult entityHit) {
            // The cast holds because the hit predicate accepts only LivingEntity instances.
            LivingEntity entity = (LivingEntity) entityHit.getEntity();
            // A hit that is not a mound is not returned, and the method falls back to the area
            // search: every mound within 6 blocks of the player's bounding box, nearest first by
            // squared distance, with no line-of-sight test.
            if (entity != player && isMound(entity)) {
                return entity;
            }
        }
        
        // 如果射线检测失败，使用范围搜索
        AABB searchArea = player.getBoundingBox().inflate(reachDistance);
        
        // 查找最近的巢穴
        return player.level().getEntitiesOfClass(
            LivingEntity.class,
            searchArea,
            e -> e != player && isMound(e)
        ).stream()
        .min(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(player)))
        .orElse(null);
    }
    
    /**
     * 获取准心所指的Proto实体
     */
    private static LivingEntity getTargetProto(ServerPlayer player) {
        // Reach here is 64 blocks, far beyond the mound search, so a Proto can be picked out at
        // range.
        double reachDistance = 64.0;
        
        // 首先尝试精确的射线检测（实体射线，止于准心所指的方块）
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition(1.0F);
        // As with mounds, the entity ray stops at the first non-fluid block under the crosshair or
        // at 64 blocks.
        net.minecraft.world.phys.Vec3 rayEnd = player.pick(reachDistance, 1.0F, false).getLocation();
        // The squared reach passed here is 64 * 64 = 4096.
        net.minecraft.world.phys.HitResult hitResult = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(
            player, eye, rayEnd, new AABB(eye, rayEnd).inflate(1.0), e -> e instanceof LivingEntity, reachDistance * reachDistance);
        if (hitResult instanceof net.minecraft.world.phys.EntityHitResult entityHit) {
            Entity entity = entityHit.getEntity();
            // The ray path accepts a Proto without checking isAlive, while the fallback below
            // filters out dead ones.
            if (entity instanceof LivingEntity living) {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(living.getType());
                if (id != null && "spore:proto".equals(id.toString())) {
                    return living;
                }
            }
        }
        
        // 如果精确检测失败，范围搜索
        net.minecraft.world.phys.Vec3 eyePos = player.getEyePosition(1.0F);
        // The eye position and look vector are taken once and shared by the predicate for every
        // candidate. getLookAngle is a unit vector.
        net.minecraft.world.phys.Vec3 lookVec = player.getLookAngle();
        
        // 在玩家周围搜索Proto实体
        AABB aabb = new AABB(player.blockPosition()).inflate(reachDistance);
        // The candidate box is the player's block grown by 64 in every direction, a cube 129
        // blocks wide.
        List<LivingEntity> candidates = player.level().getEntitiesOfClass(
            LivingEntity.class,
            aabb,
            e -> {
                // The player and dead entities are rejected before the registry lookup.
                if (e == player || !e.isAlive()) return false;
                
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
                if (id == null || !"spore:proto".equals(id.toString())) return false;
                
                // 检查是否在视线附近（与视线夹角小于30度）
                net.minecraft.world.phys.Vec3 toEntity = e.getEyePosition(1.0F).subtract(eyePos).normalize();
                // Both vectors have unit length, so the dot product is the cosine of the angle
                // between the look direction and the target's eyes.
                double dot = lookVec.dot(toEntity);
                // A Proto straight ahead gives 1 and passes. One 45 degrees off gives about 0.707
                // and is rejected.
                return dot > 0.866; // cos(30度)
            }
        );
        
        // Among Protos inside the cone, the nearest by squared distance wins, not the one closest
        // to the crosshair.
        if (!candidates.isEmpty()) {
            // 返回距离最近的Proto
            candidates.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(player)));
            return candidates.get(0);
        }
        
        // null means neither the ray nor the cone search found a living Proto, which the convert
        // command reports as no_target.
        return null;
    }
    
    /**
     * 检查实体是否是巢穴
     */
    private static boolean isMound(LivingEntity entity) {
        // The type's registry id is turned into a string and compared with spore:mound. Only that
        // exact id counts as a mound.
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                .toString().equals("spore:mound");
    }
    
    /**
     * 查找净化核心位置
     */
    private static BlockPos findPurificationCore(ServerLevel level) {
        // 在以原点的100格范围内逐格搜索核心方块（只查已加载的区块）
        for (int x = -100; x <= 100; x++) {
            // x and z each span -100 to 100, 201 values each, so up to 40,401 columns are visited.
            for (int z = -100; z <= 100; z++) {
                // Only the bottom block of each column is tested for loading. A column that fails
                // is skipped whole, so a core in unloaded chunks is not found.
                if (!level.isLoaded(new BlockPos(x, level.getMinBuildHeight(), z))) continue;
                // Each loaded column is scanned bottom to top across the full build height, so the
                // first match is the lowest core in the first column reached in x-then-z order. In
                // a level 384 blocks tall this is up to about 15.5 million block reads.
                for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // The block is compared with the registered core block by state, so any state
                    // of that block matches.
                    if (level.getBlockState(pos).is(com.cydanex.sporesrp.block.ModBlocks.WORLD_PURIFICATION_CORE.get())) {
                        return pos;
                    }
                }
            }
        }
        // null is returned when no loaded block in the searched area is the core, and the caller
        // then skips the block removal.
        return null;
    }
    
    /**
     * 清理所有孢子生物实体
     */
    private static void clearAllSporeEntities(ServerLevel level) {
        // The box spans the world border horizontally and the full build height, so the query
        // covers the whole level but still returns only entities loaded in it.
        AABB worldBox = new AABB(
            level.getWorldBorder().getMinX(), level.getMinBuildHeight(), level.getWorldBorder().getMinZ(),
            level.getWorldBorder().getMaxX(), level.getMaxBuildHeight(), level.getWorldBorder().getMaxZ()
        );
        
        // 查找所有 spore 命名空间的生物
        List<LivingEntity> allSpore = level.getEntitiesOfClass(LivingEntity.class, worldBox,
            e -> {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
                // Any living entity whose type id has the spore namespace is matched, whatever its
                // path, so mounds, Protos and every other mob of that namespace are included.
                return id != null && "spore".equals(id.getNamespace());
            });
        
        // 移除所有实体
        for (LivingEntity e : allSpore) {
            // discard removes each entity outright instead of killing it, so no death handling or
            // drops run. The list is collected in full before removal starts.
            e.discard();
        }
    }
}
