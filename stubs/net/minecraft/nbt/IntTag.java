// Stand-in for Minecraft's IntTag (the game can't be had here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A 32-bit integer; SNBT {@code 1}. */
public class IntTag extends NumericTag {

    private final int value;

    IntTag(int value) {
        this.value = value;
    }

    @Override
    Number number() {
        return value;
    }

    /** getId */
    @Override
    public byte m_7060_() {
        return 3;
    }

    /** write */
    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
