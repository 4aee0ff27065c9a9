// Stand-in for Minecraft 1.21.1 (NBT): only the members the mod calls, plain working bodies.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    /**
     * Vanilla returns one shared tag for 0.0F. Here each call builds a new tag.
     */
    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(data);
    }

    @Override
    public String toString() {
        return data + "f";
    }
}
