// Stand-in for Brigadier: only the members the mod and the stand-in commands call, plain working bodies.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(StringType.SINGLE_WORD);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        switch (type) {
            case GREEDY_PHRASE -> {
                String text = reader.getRemaining();
                reader.setCursor(reader.getTotalLength());
                return text;
            }
            case SINGLE_WORD -> {
                return reader.readUnquotedString();
            }
            default -> {
                return reader.readString();
            }
        }
    }

    @Override
    public String toString() {
        return "string()";
    }

    public enum StringType {
        /**
         * Brigadier also defines QUOTABLE_PHRASE, so its parse can reach the readString branch,
         * which this enum never selects.
         */
        SINGLE_WORD, GREEDY_PHRASE
    }
}
