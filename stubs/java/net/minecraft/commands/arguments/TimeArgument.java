// Stand-in for Minecraft 1.21.1 (command arguments): only what the stand-in commands need, plain working bodies.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

import java.util.Map;

/** A tick count, optionally with a unit: t (ticks), s (20 ticks) or d (24000 ticks). */
public class TimeArgument implements ArgumentType<Integer> {
    private static final Map<String, Integer> UNITS = Map.of("", 1, "t", 1, "s", 20, "d", 24000);
    /**
     * The unit error uses the key time.invalid_unit, unlike Minecraft's TimeArgument, which uses
     * argument.time.invalid_unit.
     */
    private static final SimpleCommandExceptionType ERROR_INVALID_UNIT =
            new SimpleCommandExceptionType(Component.translatable("time.invalid_unit"));
    private static final Dynamic2CommandExceptionType ERROR_TICK_COUNT_TOO_LOW = new Dynamic2CommandExceptionType(
            (found, min) -> Component.translatable("argument.time.tick_count_too_low", min, found));

    private final int minimum;

    private TimeArgument(int minimum) {
        this.minimum = minimum;
    }

    public static TimeArgument time() {
        return new TimeArgument(0);
    }

    public static TimeArgument time(int minimum) {
        return new TimeArgument(minimum);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        float amount = reader.readFloat();
        Integer unit = UNITS.get(reader.readUnquotedString());
        if (unit == null) {
            throw ERROR_INVALID_UNIT.createWithContext(reader);
        }
        int ticks = Math.round(amount * unit);
        if (ticks < minimum) {
            throw ERROR_TICK_COUNT_TOO_LOW.createWithContext(reader, ticks, minimum);
        }
        return ticks;
    }
}
