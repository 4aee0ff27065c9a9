// Stand-in for Minecraft 1.21.1 (Commands): only the members the mod calls, plus the game's own commands that the
// mod runs and a console user needs, doing their work through the world stand-in. Plain working bodies.
package net.minecraft.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.TimeArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public class Commands {
    private static final Logger LOGGER = LogManager.getLogger();
    /** Stand-in hook: every sound played or stopped by playsound/stopsound (and ServerLevel.playSound), e.g. "play spore:insolence to Dev". */
    public static final List<String> SOUND_LOG = Collections.synchronizedList(new ArrayList<>());
    /** The game's sound categories (SoundSource names). */
    private static final String[] SOUND_SOURCES =
            {"master", "music", "record", "weather", "block", "hostile", "neutral", "player", "ambient", "voice"};
    /** The default of the gamerule commandModificationBlockLimit. */
    private static final int MODIFICATION_BLOCK_LIMIT = 32768;

    private static final DynamicCommandExceptionType ERROR_UNKNOWN_ENTITY =
            new DynamicCommandExceptionType(id -> Component.translatable("entity.notFound", id));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK =
            new DynamicCommandExceptionType(id -> Component.translatable("argument.block.id.invalid", id));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_ITEM =
            new DynamicCommandExceptionType(id -> Component.translatable("argument.item.id.invalid", id));
    private static final Dynamic2CommandExceptionType ERROR_NOT_FOUND = new Dynamic2CommandExceptionType(
            (id, registry) -> Component.translatable("argument.resource.not_found", id, registry));
    private static final Dynamic2CommandExceptionType ERROR_VOLUME_TOO_LARGE = new Dynamic2CommandExceptionType(
            (max, count) -> Component.translatable("commands.fillbiome.toobig", max, count));
    private static final Dynamic2CommandExceptionType ERROR_LEVEL_TOO_HIGH = new Dynamic2CommandExceptionType(
            (level, max) -> Component.translatable("commands.enchant.failed.level", level, max));
    private static final SimpleCommandExceptionType ERROR_SUMMON_FAILED = failure("commands.summon.failed");
    private static final SimpleCommandExceptionType ERROR_INVULNERABLE = failure("commands.damage.invulnerable");
    private static final SimpleCommandExceptionType ERROR_SETBLOCK_FAILED = failure("commands.setblock.failed");
    private static final SimpleCommandExceptionType ERROR_ENCHANT_FAILED = failure("commands.enchant.failed");
    private static final SimpleCommandExceptionType ERROR_EFFECT_GIVE_FAILED = failure("commands.effect.give.failed");
    private static final SimpleCommandExceptionType ERROR_EFFECT_CLEAR_FAILED =
            failure("commands.effect.clear.everything.failed");
    private static final SimpleCommandExceptionType ERROR_SOUND_TOO_FAR = failure("commands.playsound.failed");
    private static final SimpleCommandExceptionType ERROR_CONDITIONAL_FAILED = failure("commands.execute.conditional.fail");

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * The game's constructor registers all of its commands for the chosen environment and build
     * context; this one registers only the commands below.
     */
    public Commands() {
        registerSummon();
        registerKill();
        registerDamage();
        registerTick();
        registerTime();
        registerSetblock();
        registerGive();
        registerEnchant();
        registerTeleport();
        registerEffect();
        registerFillBiome();
        registerExecute();
        registerSounds();
        net.minecraft.server.commands.data.DataCommands.register(dispatcher);
        net.minecraft.server.commands.AttributeCommand.register(dispatcher);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command typed as in chat: a leading '/' is dropped; errors go to the source as failures. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(command, source), command);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            // The game finishes parsing into a context chain and runs it through its execution
            // queue; here the dispatcher executes the parse at once.
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(toComponent(e.getRawMessage()));
            String input = e.getInput();
            if (input != null && e.getCursor() >= 0) {
                // The game's second line: up to 10 characters before the error, the rest, then "<--[HERE]".
                int cursor = Math.min(input.length(), e.getCursor());
                String before = (cursor > 10 ? "..." : "") + input.substring(Math.max(0, cursor - 10), cursor);
                // The game colours this line and adds a click that puts the command back into the
                // chat box; here it is plain text.
                source.sendFailure(Component.literal(before).append(input.substring(cursor))
                        .append(Component.translatable("command.context.here")));
            }
        } catch (Exception e) {
            // The game adds the exception's message as hover text on this line.
            source.sendFailure(Component.translatable("command.failed"));
            LOGGER.error("Command exception: /{}", command, e);
        }
    }

    private static Component toComponent(Message message) {
        return message instanceof Component component ? component : Component.literal(message.getString());
    }

    private static SimpleCommandExceptionType failure(String key) {
        return new SimpleCommandExceptionType(Component.translatable(key));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> op(String name) {
        return literal(name).requires(source -> source.hasPermission(2));
    }

    /** An optional argument's value, or def when this branch of the command does not have it. */
    private static <T> T opt(CommandContext<CommandSourceStack> context, String name, Class<T> type, T def) {
        try {
            return context.getArgument(name, type);
        } catch (IllegalArgumentException absent) {
            return def;
        }
    }

    private static CompletableFuture<Suggestions> suggestIds(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (ResourceLocation id : ids) {
            if (id.toString().startsWith(typed) || id.getPath().startsWith(typed)) {
                builder.suggest(id.toString());
            }
        }
        return builder.buildFuture();
    }

    @SuppressWarnings("unchecked")
    private static <T> Holder<T> lookup(ResourceKey<? extends Registry<T>> key, ResourceLocation id) throws CommandSyntaxException {
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.get(key.location());
        Optional<? extends Holder<T>> holder = registry == null ? Optional.empty() : registry.getHolder(id);
        if (holder.isEmpty()) {
            throw ERROR_NOT_FOUND.create(id, key.location());
        }
        return holder.get();
    }

    private static Component name(ResourceLocation id, String kind) {
        return Component.translatable(kind + "." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%f", value);
    }

    /** Sends the single-target message for one target, else the count message. */
    private static void reply(CommandSourceStack source, Collection<?> targets, String key, Function<Object, Object[]> args) {
        boolean single = targets.size() == 1;
        Object target = single ? ((Entity) targets.iterator().next()).getDisplayName() : targets.size();
        source.sendSuccess(() -> Component.translatable(key + (single ? ".single" : ".multiple"), args.apply(target)), true);
    }

    // summon <entity> [x y z]
    private void registerSummon() {
        Command<CommandSourceStack> summon = c -> {
            CommandSourceStack source = c.getSource();
            ResourceLocation id = ResourceLocationArgument.getId(c, "entity");
            if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                throw ERROR_UNKNOWN_ENTITY.create(id);
            }
            Vec3 pos = hasArgument(c, "pos") ? Vec3Argument.getVec3(c, "pos") : source.getPosition();
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
            // The game only accepts summonable types, rejects positions outside the world's
            // spawnable bounds, takes an NBT argument and finalizes the spawn of mobs summoned
            // without NBT; none of that happens here.
            Entity entity = type.create(source.getLevel());
            if (entity == null) {
                throw ERROR_SUMMON_FAILED.create();
            }
            entity.setPos(pos.x, pos.y, pos.z);
            source.getLevel().addFreshEntity(entity);
            // The game shows the UUID when hovering the name; a console has no hover, so it is printed.
            source.sendSuccess(() -> Component.translatable("commands.summon.success", entity.getDisplayName())
                    .append(" (" + entity.getUUID() + ")"), true);
            return 1;
        };
        dispatcher.register(op("summon").then(argument("entity", ResourceLocationArgument.id())
                .suggests((c, b) -> suggestIds(BuiltInRegistries.ENTITY_TYPE.keySet(), b))
                .executes(summon)
                .then(argument("pos", Vec3Argument.vec3()).executes(summon))));
    }

    // kill [targets]
    private void registerKill() {
        dispatcher.register(op("kill")
                .executes(c -> kill(c.getSource(), List.of(c.getSource().getEntityOrException())))
                .then(argument("targets", EntityArgument.entities())
                        .executes(c -> kill(c.getSource(), EntityArgument.getEntities(c, "targets")))));
    }

    private static int kill(CommandSourceStack source, Collection<? extends Entity> targets) {
        for (Entity entity : targets) {
            entity.kill();
        }
        reply(source, targets, "commands.kill.success", t -> new Object[] {t});
        return targets.size();
    }

    // damage <target> <amount> [<damageType>] [by <attacker> [from <cause>]]
    private void registerDamage() {
        Command<CommandSourceStack> damage = c -> {
            CommandSourceStack source = c.getSource();
            Entity target = EntityArgument.getEntity(c, "target");
            float amount = FloatArgumentType.getFloat(c, "amount");
            ResourceLocation typeId = opt(c, "damageType", ResourceLocation.class, null);
            Entity attacker = hasArgument(c, "attacker") ? EntityArgument.getEntity(c, "attacker") : null;
            Entity cause = hasArgument(c, "cause") ? EntityArgument.getEntity(c, "cause") : null;
            DamageSource damageSource;
            if (typeId != null) {
                ResourceKey<DamageType> key = lookup(Registries.DAMAGE_TYPE, typeId).unwrapKey().orElseThrow();
                damageSource = attacker == null ? target.damageSources().source(key)
                        : cause == null ? target.damageSources().source(key, attacker)
                        : target.damageSources().source(key, attacker, cause);
            } else if (attacker instanceof Player player) {
                damageSource = target.damageSources().playerAttack(player);
            } else if (attacker instanceof LivingEntity living) {
                damageSource = target.damageSources().mobAttack(living);
            } else {
                damageSource = target.damageSources().generic();
            }
            if (!target.hurt(damageSource, amount)) {
                throw ERROR_INVULNERABLE.create();
            }
            source.sendSuccess(() -> Component.translatable("commands.damage.success", amount, target.getDisplayName()), true);
            return 1;
        };
        // The game has no "by" branch without a damage type, so it has no player or mob attack
        // sources picked from the attacker; its syntax also allows "at <location>", which is not
        // registered here.
        ArgumentBuilder<CommandSourceStack, ?> by = literal("by")
                .then(argument("attacker", EntityArgument.entity()).executes(damage));
        // With a damage type, "by" names the direct entity and "from" the causing one.
        ArgumentBuilder<CommandSourceStack, ?> byFrom = literal("by")
                .then(argument("attacker", EntityArgument.entity()).executes(damage)
                        .then(literal("from").then(argument("cause", EntityArgument.entity()).executes(damage))));
        dispatcher.register(op("damage").then(argument("target", EntityArgument.entity())
                .then(argument("amount", FloatArgumentType.floatArg(0.0F)).executes(damage)
                        .then(by)
                        .then(argument("damageType", ResourceLocationArgument.id()).executes(damage).then(byFrom)))));
    }

    private static boolean hasArgument(CommandContext<CommandSourceStack> c, String name) {
        return opt(c, name, Object.class, null) != null;
    }

    // tick step [n]
    private void registerTick() {
        Command<CommandSourceStack> step = c -> {
            int ticks = opt(c, "time", Integer.class, 1);
            c.getSource().sendSuccess(() -> Component.translatable("commands.tick.step.success", ticks), true);
            // The game steps only while the tick rate is frozen, failing otherwise, and spreads
            // the steps over later server ticks; here every tick runs at once inside the command.
            for (int i = 0; i < ticks; i++) {
                c.getSource().getServer().tickServer(() -> true);
            }
            return 1;
        };
        dispatcher.register(op("tick").then(literal("step").executes(step)
                .then(argument("time", TimeArgument.time(1)).executes(step))));
    }

    // time set <day|noon|night|midnight|time>, time query <daytime|gametime|day>
    private void registerTime() {
        LiteralArgumentBuilder<CommandSourceStack> set = literal("set");
        String[] names = {"day", "noon", "night", "midnight"};
        int[] values = {1000, 6000, 13000, 18000};
        for (int i = 0; i < names.length; i++) {
            int time = values[i];
            set.then(literal(names[i]).executes(c -> setTime(c.getSource(), time)));
        }
        set.then(argument("time", TimeArgument.time()).executes(c -> setTime(c.getSource(), c.getArgument("time", Integer.class))));
        dispatcher.register(op("time").then(set).then(literal("query")
                .then(literal("daytime").executes(c -> queryTime(c.getSource(), (int) (c.getSource().getLevel().getDayTime() % 24000L))))
                .then(literal("gametime").executes(c -> queryTime(c.getSource(), (int) (c.getSource().getLevel().getGameTime() % Integer.MAX_VALUE))))
                .then(literal("day").executes(c -> queryTime(c.getSource(), (int) (c.getSource().getLevel().getDayTime() / 24000L % Integer.MAX_VALUE))))));
    }

    private static int setTime(CommandSourceStack source, int time) {
        for (ServerLevel level : source.getServer().getAllLevels()) {
            level.setDayTime(time);
        }
        source.sendSuccess(() -> Component.translatable("commands.time.set", time), true);
        // The game returns the source level's day time modulo 24000, not the argument: setting
        // 30000 returns 6000 there and 30000 here.
        return time;
    }

    private static int queryTime(CommandSourceStack source, int time) {
        source.sendSuccess(() -> Component.translatable("commands.time.query", time), false);
        return time;
    }

    // setblock <x y z> <block>
    private void registerSetblock() {
        dispatcher.register(op("setblock").then(argument("pos", BlockPosArgument.blockPos())
                .then(argument("block", ResourceLocationArgument.id())
                        .suggests((c, b) -> suggestIds(BuiltInRegistries.BLOCK.keySet(), b))
                        .executes(c -> {
                            BlockPos pos = BlockPosArgument.getBlockPos(c, "pos");
                            ResourceLocation id = ResourceLocationArgument.getId(c, "block");
                            if (!BuiltInRegistries.BLOCK.containsKey(id)) {
                                throw ERROR_UNKNOWN_BLOCK.create(id);
                            }
                            // The game parses a full block state with properties and NBT, checks
                            // that the position is loaded, offers replace, destroy and keep modes
                            // and updates neighbours; here only the default state of the id is
                            // placed.
                            if (!c.getSource().getLevel().setBlock(pos, BuiltInRegistries.BLOCK.get(id).defaultBlockState(), 2)) {
                                throw ERROR_SETBLOCK_FAILED.create();
                            }
                            c.getSource().sendSuccess(() -> Component.translatable("commands.setblock.success",
                                    pos.getX(), pos.getY(), pos.getZ()), true);
                            return 1;
                        }))));
    }

    // give <targets> <item> [count]
    private void registerGive() {
        Command<CommandSourceStack> give = c -> {
            Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
            ResourceLocation id = ResourceLocationArgument.getId(c, "item");
            if (!BuiltInRegistries.ITEM.containsKey(id)) {
                throw ERROR_UNKNOWN_ITEM.create(id);
            }
            Item item = BuiltInRegistries.ITEM.get(id);
            int count = opt(c, "count", Integer.class, 1);
            for (ServerPlayer player : targets) {
                ItemStack stack = new ItemStack(item, count);
                // The game does not put the item in the hand directly; it rejects totals over a
                // hundred stacks, splits the count into stacks of the item's stack size, adds each
                // to the inventory and drops what does not fit with no pickup delay and the player
                // as owner.
                if (player.getMainHandItem().isEmpty()) {
                    // An empty hand takes the item, as the selected hotbar slot.
                    player.setItemInHand(InteractionHand.MAIN_HAND, stack);
                } else if (!player.getInventory().add(stack)) {
                    ItemEntity drop = new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack);
                    player.level().addFreshEntity(drop);
                }
            }
            Component itemName = new ItemStack(item).getHoverName();
            reply(c.getSource(), targets, "commands.give.success", t -> new Object[] {count, itemName, t});
            return targets.size();
        };
        dispatcher.register(op("give").then(argument("targets", EntityArgument.players())
                .then(argument("item", ResourceLocationArgument.id())
                        .suggests((c, b) -> suggestIds(BuiltInRegistries.ITEM.keySet(), b))
                        .executes(give)
                        .then(argument("count", IntegerArgumentType.integer(1)).executes(give)))));
    }

    // enchant <targets> <enchantment> [level]
    private void registerEnchant() {
        Command<CommandSourceStack> enchant = c -> {
            Collection<? extends Entity> targets = EntityArgument.getEntities(c, "targets");
            ResourceLocation id = ResourceLocationArgument.getId(c, "enchantment");
            Holder<Enchantment> holder = lookup(Registries.ENCHANTMENT, id);
            int level = opt(c, "level", Integer.class, 1);
            if (level > holder.value().getMaxLevel()) {
                throw ERROR_LEVEL_TOO_HIGH.create(level, holder.value().getMaxLevel());
            }
            int count = 0;
            for (Entity entity : targets) {
                // The game also fails a target whose held item cannot take this enchantment or
                // already has an incompatible one; those checks are not made here.
                if (entity instanceof LivingEntity living && !living.getMainHandItem().isEmpty()) {
                    living.getMainHandItem().enchant(holder, level);
                    count++;
                } else if (targets.size() == 1) {
                    String key = entity instanceof LivingEntity ? "commands.enchant.failed.itemless" : "commands.enchant.failed.entity";
                    throw new SimpleCommandExceptionType(Component.translatable(key, entity.getName())).create();
                }
            }
            if (count == 0) {
                throw ERROR_ENCHANT_FAILED.create();
            }
            Component enchantmentName = name(id, "enchantment");
            reply(c.getSource(), targets, "commands.enchant.success", t -> new Object[] {enchantmentName, t});
            return count;
        };
        dispatcher.register(op("enchant").then(argument("targets", EntityArgument.entities())
                .then(argument("enchantment", ResourceLocationArgument.id())
                        .suggests((c, b) -> {
                            Registry<?> registry = BuiltInRegistries.REGISTRY.get(Registries.ENCHANTMENT.location());
                            return registry == null ? Suggestions.empty() : suggestIds(registry.keySet(), b);
                        })
                        .executes(enchant)
                        .then(argument("level", IntegerArgumentType.integer(0)).executes(enchant)))));
    }

    // tp <targets> <x y z>, tp <x y z>
    private void registerTeleport() {
        Command<CommandSourceStack> teleport = c -> {
            Collection<? extends Entity> targets = hasArgument(c, "targets") ? EntityArgument.getEntities(c, "targets")
                    : List.of(c.getSource().getEntityOrException());
            Vec3 pos = Vec3Argument.getVec3(c, "location");
            for (Entity entity : targets) {
                entity.teleportTo(pos.x, pos.y, pos.z);
            }
            reply(c.getSource(), targets, "commands.teleport.success.location",
                    t -> new Object[] {t, format(pos.x), format(pos.y), format(pos.z)});
            return targets.size();
        };
        // The game registers this as teleport, with tp redirecting to it, and also supports
        // teleporting to an entity, facing and rotation arguments and other dimensions; only tp to
        // a position exists here.
        dispatcher.register(op("tp")
                .then(argument("location", Vec3Argument.vec3()).executes(teleport))
                .then(argument("targets", EntityArgument.entities())
                        .then(argument("location", Vec3Argument.vec3()).executes(teleport))));
    }

    // effect give <targets> <effect> [seconds] [amplifier], effect clear [targets] [effect]
    private void registerEffect() {
        Command<CommandSourceStack> give = c -> {
            Collection<? extends Entity> targets = EntityArgument.getEntities(c, "targets");
            ResourceLocation id = ResourceLocationArgument.getId(c, "effect");
            Holder<MobEffect> effect = lookup(Registries.MOB_EFFECT, id);
            // The game gives instant effects one tick by default, or the given seconds as ticks,
            // and others 600 ticks or seconds times 20; here every effect takes seconds times 20,
            // with 30 as the default.
            int duration = opt(c, "seconds", Integer.class, 30) * 20;
            int amplifier = opt(c, "amplifier", Integer.class, 0);
            int count = 0;
            for (Entity entity : targets) {
                if (entity instanceof LivingEntity living
                        && living.addEffect(new MobEffectInstance(effect, duration, amplifier, false, true))) {
                    count++;
                }
            }
            if (count == 0) {
                throw ERROR_EFFECT_GIVE_FAILED.create();
            }
            Component effectName = effect.value().getDisplayName();
            reply(c.getSource(), targets, "commands.effect.give.success", t -> new Object[] {effectName, t});
            return count;
        };
        Command<CommandSourceStack> clear = c -> {
            Collection<? extends Entity> targets = hasArgument(c, "targets") ? EntityArgument.getEntities(c, "targets")
                    : List.of(c.getSource().getEntityOrException());
            int count = 0;
            for (Entity entity : targets) {
                if (entity instanceof LivingEntity living && living.removeAllEffects()) {
                    count++;
                }
            }
            if (count == 0) {
                throw ERROR_EFFECT_CLEAR_FAILED.create();
            }
            reply(c.getSource(), targets, "commands.effect.clear.everything.success", t -> new Object[] {t});
            return count;
        };
        dispatcher.register(op("effect")
                .then(literal("give").then(argument("targets", EntityArgument.entities())
                        .then(argument("effect", ResourceLocationArgument.id())
                                .suggests((c, b) -> suggestIds(BuiltInRegistries.MOB_EFFECT.keySet(), b))
                                .executes(give)
                                .then(argument("seconds", IntegerArgumentType.integer(1, 1000000)).executes(give)
                                        .then(argument("amplifier", IntegerArgumentType.integer(0, 255)).executes(give))))))
                .then(literal("clear").executes(clear)
                        .then(argument("targets", EntityArgument.entities()).executes(clear))));
    }

    // fillbiome <x1 y1 z1> <x2 y2 z2> <biome>: sets every 4x4x4 biome cell whose corner lies in the box
    private void registerFillBiome() {
        dispatcher.register(op("fillbiome").then(argument("from", BlockPosArgument.blockPos())
                .then(argument("to", BlockPosArgument.blockPos())
                        .then(argument("biome", ResourceLocationArgument.id())
                                .suggests((c, b) -> {
                                    Registry<?> registry = BuiltInRegistries.REGISTRY.get(Registries.BIOME.location());
                                    return registry == null ? Suggestions.empty() : suggestIds(registry.keySet(), b);
                                })
                                .executes(c -> fillBiome(c.getSource(), BlockPosArgument.getBlockPos(c, "from"),
                                        BlockPosArgument.getBlockPos(c, "to"), ResourceLocationArgument.getId(c, "biome")))))));
    }

    // execute if|unless biome|block <pos> <id>: only these tests ("Test passed", else "Test failed")
    private void registerExecute() {
        LiteralArgumentBuilder<CommandSourceStack> execute = op("execute");
        for (String mode : new String[] {"if", "unless"}) {
            // The game's execute goes on to a subcommand after these tests, and tests biomes by id
            // or tag and blocks by a full predicate with states and tags; here only this single
            // test runs, on an exact id, and ends the command.
            execute.then(literal(mode).then(literal("biome").then(argument("pos", BlockPosArgument.blockPos())
                    .then(argument("biome", ResourceLocationArgument.id()).executes(c -> conditional(c, mode,
                            c.getSource().getLevel().getBiome(BlockPosArgument.getBlockPos(c, "pos"))
                                    .is(ResourceLocationArgument.getId(c, "biome")))))))
                    .then(literal("block").then(argument("pos", BlockPosArgument.blockPos())
                            .then(argument("block", ResourceLocationArgument.id()).executes(c -> conditional(c, mode,
                                    ResourceLocationArgument.getId(c, "block").equals(BuiltInRegistries.BLOCK.getKey(
                                            c.getSource().getLevel().getBlockState(BlockPosArgument.getBlockPos(c, "pos")).getBlock()))))))));
        }
        dispatcher.register(execute);
    }

    private static int conditional(CommandContext<CommandSourceStack> c, String mode, boolean test) throws CommandSyntaxException {
        if (test != mode.equals("if")) {
            throw ERROR_CONDITIONAL_FAILED.create();
        }
        c.getSource().sendSuccess(() -> Component.translatable("commands.execute.conditional.pass"), false);
        return 1;
    }

    private static int fillBiome(CommandSourceStack source, BlockPos from, BlockPos to, ResourceLocation id)
            throws CommandSyntaxException {
        int minX = quantize(Math.min(from.getX(), to.getX()));
        int minY = quantize(Math.min(from.getY(), to.getY()));
        int minZ = quantize(Math.min(from.getZ(), to.getZ()));
        int maxX = quantize(Math.max(from.getX(), to.getX()));
        int maxY = quantize(Math.max(from.getY(), to.getY()));
        int maxZ = quantize(Math.max(from.getZ(), to.getZ()));
        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        // The game reads this limit from the gamerule on each run; here it is fixed at the
        // default.
        if (volume > MODIFICATION_BLOCK_LIMIT) {
            throw ERROR_VOLUME_TOO_LARGE.create(MODIFICATION_BLOCK_LIMIT, volume);
        }
        Holder<Biome> biome = lookup(Registries.BIOME, id);
        ServerLevel level = source.getLevel();
        int count = 0;
        for (int x = minX; x <= maxX; x += 4) {
            // The game also takes an optional replace filter and resends the changed chunks to
            // players; here every cell is set.
            for (int y = Math.max(minY, level.getMinBuildHeight()); y <= maxY && y < level.getMaxBuildHeight(); y += 4) {
                for (int z = minZ; z <= maxZ; z += 4) {
                    level.setBiome(new BlockPos(x, y, z), biome);
                    count++;
                }
            }
        }
        int cells = count;
        source.sendSuccess(() -> Component.translatable("commands.fillbiome.success.count", cells,
                minX, minY, minZ, maxX, maxY, maxZ), true);
        return cells;
    }

    private static int quantize(int blockCoord) {
        return Math.floorDiv(blockCoord, 4) * 4;
    }

    // playsound <sound> <source> [targets] [x y z] [volume] [pitch] [minVolume], stopsound <targets> [source|*] [sound]
    private void registerSounds() {
        Command<CommandSourceStack> play = c -> {
            CommandSourceStack source = c.getSource();
            ResourceLocation sound = ResourceLocationArgument.getId(c, "sound");
            Collection<ServerPlayer> targets = hasArgument(c, "targets") ? EntityArgument.getPlayers(c, "targets")
                    : List.of(source.getPlayerOrException());
            Vec3 pos = hasArgument(c, "pos") ? Vec3Argument.getVec3(c, "pos") : source.getPosition();
            float volume = opt(c, "volume", Float.class, 1.0F);
            float minVolume = opt(c, "minVolume", Float.class, 0.0F);
            double range = volume > 1.0F ? volume * 16.0 : 16.0;
            int count = 0;
            for (ServerPlayer player : targets) {
                if (player.distanceToSqr(pos) > range * range && minVolume <= 0.0F) {
                    continue;
                }
                // The game sends a sound packet to each player, moving a too-distant sound closer
                // at minVolume and using the pitch; here the play is only logged and pitch is
                // never read.
                logSound("play " + sound + " to " + player.getName().getString());
                count++;
            }
            if (count == 0) {
                throw ERROR_SOUND_TOO_FAR.create();
            }
            reply(source, targets, "commands.playsound.success", t -> new Object[] {sound, t});
            return count;
        };
        RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> playSound = argument("sound", ResourceLocationArgument.id())
                .suggests((c, b) -> suggestIds(BuiltInRegistries.SOUND_EVENT.keySet(), b));
        for (String category : SOUND_SOURCES) {
            playSound.then(literal(category).executes(play)
                    .then(argument("targets", EntityArgument.players()).executes(play)
                            .then(argument("pos", Vec3Argument.vec3()).executes(play)
                                    .then(argument("volume", FloatArgumentType.floatArg(0.0F)).executes(play)
                                            .then(argument("pitch", FloatArgumentType.floatArg(0.0F, 2.0F)).executes(play)
                                                    .then(argument("minVolume", FloatArgumentType.floatArg(0.0F, 1.0F))
                                                            .executes(play)))))));
        }
        dispatcher.register(op("playsound").then(playSound));

        RequiredArgumentBuilder<CommandSourceStack, ?> stopTargets = argument("targets", EntityArgument.players())
                .executes(c -> stopSound(c, null));
        stopTargets.then(literal("*").then(argument("sound", ResourceLocationArgument.id()).executes(c -> stopSound(c, null))));
        for (String category : SOUND_SOURCES) {
            stopTargets.then(literal(category).executes(c -> stopSound(c, category))
                    .then(argument("sound", ResourceLocationArgument.id()).executes(c -> stopSound(c, category))));
        }
        dispatcher.register(op("stopsound").then(stopTargets));
    }

    /** Records a sound played or stopped for a player, and prints it (even for a command run with suppressed output). */
    public static void logSound(String line) {
        SOUND_LOG.add(line);
        System.out.println("[sound] " + line);
    }

    private static int stopSound(CommandContext<CommandSourceStack> c, String category) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
        ResourceLocation sound = opt(c, "sound", ResourceLocation.class, null);
        for (ServerPlayer player : targets) {
            // The game sends a stop packet to each player; here the stop is only logged.
            logSound("stop " + (sound != null ? sound + " " : "") + (category != null ? category : "*")
                    + " to " + player.getName().getString());
        }
        Component message;
        if (category != null) {
            message = sound != null ? Component.translatable("commands.stopsound.success.source.sound", sound, category)
                    : Component.translatable("commands.stopsound.success.source.any", category);
        } else {
            message = sound != null ? Component.translatable("commands.stopsound.success.sourceless.sound", sound)
                    : Component.translatable("commands.stopsound.success.sourceless.any");
        }
        c.getSource().sendSuccess(() -> message, true);
        return targets.size();
    }
}
