// Stand-in for Minecraft 1.21.1 (the data command): only `data get entity <target> [path]`, plain working bodies.
package net.minecraft.server.commands.data;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DataCommands {
    private static final DynamicCommandExceptionType ERROR_NOTHING_FOUND =
            new DynamicCommandExceptionType(path -> Component.translatable("arguments.nbtpath.nothing_found", path));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("data").requires(s -> s.hasPermission(2)).then(Commands.literal("get")
                .then(Commands.literal("entity").then(Commands.argument("target", EntityArgument.entity())
                        .executes(c -> query(c, null))
                        .then(Commands.argument("path", StringArgumentType.word())
                                .executes(c -> query(c, StringArgumentType.getString(c, "path"))))))));
    }

    private static int query(CommandContext<CommandSourceStack> c, String path) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(c, "target");
        CompoundTag data = entityData(entity);
        // The path is one word, looked up as a single top-level key; the real command parses a
        // full NBT path, so nested keys or list indexes such as a.b or a[0] aren't supported here.
        Tag value = path == null ? data : data.get(path);
        if (value == null) throw ERROR_NOTHING_FOUND.create(path);
        // The tag is shown through toString, while the real command prints it as a formatted NBT
        // component.
        c.getSource().sendSuccess(() -> Component.translatable("commands.data.entity.query", entity.getDisplayName(), value.toString()), false);
        return 1;
    }

    /** The saved tags the console needs (the stand-in entities keep no full save data): health, effects, NeoForge data. */
    private static CompoundTag entityData(Entity entity) {
        CompoundTag tag = new CompoundTag();
        if (entity instanceof LivingEntity living) {
            tag.putFloat("Health", living.getHealth());
            ListTag effects = new ListTag();
            for (MobEffectInstance effect : living.getActiveEffects()) effects.add(effect.save());
            if (!effects.isEmpty()) tag.put("active_effects", effects);
        }
        if (!entity.getPersistentData().isEmpty()) tag.put("NeoForgeData", entity.getPersistentData());
        return tag;
    }
}
