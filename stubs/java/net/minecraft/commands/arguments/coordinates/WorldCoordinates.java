// Stand-in for Minecraft 1.21.1 (command arguments): only what the stand-in commands need, plain working bodies.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** Three coordinates, each absolute or relative (~) to the source position. */
public record WorldCoordinates(boolean[] relative, double[] values) {
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE =
            new SimpleCommandExceptionType(Component.translatable("argument.pos3d.incomplete"));
    public static final SimpleCommandExceptionType ERROR_MIXED_TYPE =
            new SimpleCommandExceptionType(Component.translatable("argument.pos.mixed"));

    /** integers: absolute values must be whole numbers; centerCorrect: whole absolute x/z get +0.5. */
    static WorldCoordinates parse(StringReader reader, boolean integers, boolean centerCorrect) throws CommandSyntaxException {
        boolean[] relative = new boolean[3];
        double[] values = new double[3];
        int start = reader.getCursor();
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw ERROR_NOT_COMPLETE.createWithContext(reader);
                }
                reader.skip();
            }
            if (!reader.canRead()) {
                reader.setCursor(start);
                throw ERROR_NOT_COMPLETE.createWithContext(reader);
            }
            // Every ^ fails here as a mixed type, so local coordinates are never read. In
            // Minecraft a leading ^ parses as local coordinates and only a later ^ is a mixing
            // error.
            if (reader.peek() == '^') {
                throw ERROR_MIXED_TYPE.createWithContext(reader);
            }
            relative[i] = reader.peek() == '~';
            if (relative[i]) {
                reader.skip();
            }
            boolean hasNumber = reader.canRead() && reader.peek() != ' ';
            if (relative[i]) {
                values[i] = hasNumber ? reader.readDouble() : 0.0;
            } else if (integers) {
                values[i] = reader.readInt();
            } else {
                int numberStart = reader.getCursor();
                values[i] = reader.readDouble();
                boolean whole = !reader.getString().substring(numberStart, reader.getCursor()).contains(".");
                if (centerCorrect && i != 1 && whole) {
                    values[i] += 0.5;
                }
            }
        }
        return new WorldCoordinates(relative, values);
    }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 base = source.getPosition();
        return new Vec3(relative[0] ? base.x + values[0] : values[0], relative[1] ? base.y + values[1] : values[1],
                relative[2] ? base.z + values[2] : values[2]);
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 pos = getPosition(source);
        return BlockPos.containing(pos.x, pos.y, pos.z);
    }
}
