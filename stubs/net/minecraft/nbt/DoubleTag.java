// Stand-in for Minecraft's DoubleTag (the game can't be had here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A 64-bit float; SNBT {@code 1.0d}. */
public class DoubleTag extends NumericTag {

    private final double value;

    DoubleTag(double value) {
        this.value = value;
    }

    /** valueOf */
    public static DoubleTag m_128500_(double value) {
        return new DoubleTag(value);
    }

    @Override
    Number number() {
        return value;
    }

    /** getId */
    @Override
    public byte m_7060_() {
        return 6;
    }

    /** write */
    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeDouble(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
