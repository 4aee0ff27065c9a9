// Stand-in for Minecraft 1.21.1 (the attribute command): only `attribute <target> <attribute> [base] get [<scale>]`, plain working bodies.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

public class AttributeCommand {
    private static final DynamicCommandExceptionType ERROR_NOT_LIVING_ENTITY = new DynamicCommandExceptionType(
            e -> Component.translatable("commands.attribute.failed.entity", e));
    private static final Dynamic2CommandExceptionType ERROR_NO_SUCH_ATTRIBUTE = new Dynamic2CommandExceptionType(
            (e, a) -> Component.translatable("commands.attribute.failed.no_attribute", e, a));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the get forms are registered; the real command also has base set and modifier add,
        // remove and value subcommands.
        dispatcher.register(Commands.literal("attribute").requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("attribute", ResourceLocationArgument.id())
                                .then(Commands.literal("get").executes(c -> get(c, false, 1.0))
                                        .then(Commands.argument("scale", DoubleArgumentType.doubleArg())
                                                .executes(c -> get(c, false, DoubleArgumentType.getDouble(c, "scale")))))
                                .then(Commands.literal("base").then(Commands.literal("get").executes(c -> get(c, true, 1.0))
                                        .then(Commands.argument("scale", DoubleArgumentType.doubleArg())
                                                .executes(c -> get(c, true, DoubleArgumentType.getDouble(c, "scale")))))))));
    }

    private static int get(CommandContext<CommandSourceStack> c, boolean base, double scale) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(c, "target");
        if (!(entity instanceof LivingEntity living)) throw ERROR_NOT_LIVING_ENTITY.create(entity.getName());
        ResourceLocation id = ResourceLocationArgument.getId(c, "attribute");
        // An unknown id ends in the no-attribute error here, whereas the real command parses the
        // attribute as a registry argument, so an unknown id already fails while the command is
        // parsed.
        Holder<Attribute> attribute = BuiltInRegistries.ATTRIBUTE.getHolder(id).orElse(null);
        if (attribute == null || living.getAttribute(attribute) == null) throw ERROR_NO_SUCH_ATTRIBUTE.create(entity.getName(), id);
        double value = base ? living.getAttributeBaseValue(attribute) : living.getAttributeValue(attribute);
        Component name = Component.translatable(attribute.value().getDescriptionId());
        c.getSource().sendSuccess(() -> Component.translatable(base ? "commands.attribute.base_value.get.success"
                : "commands.attribute.value.get.success", name, entity.getName(), value), false);
        return (int) (value * scale);
    }
}
