// Stand-in for Minecraft's FloatTag (the game can't be had here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A 32-bit float; SNBT {@code 1.0f}. */
public class FloatTag extends NumericTag {

    private final float value;

    FloatTag(float value) {
        this.value = value;
    }

    @Override
    Number number() {
        return value;
    }

    /** getId */
    @Override
    public byte m_7060_() {
        return 5;
    }

    /** write */
    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
