// Stand-in for Minecraft's ShortTag (the game can't be had here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A 16-bit integer; SNBT {@code 1s}. */
public class ShortTag extends NumericTag {

    private final short value;

    ShortTag(short value) {
        this.value = value;
    }

    @Override
    Number number() {
        return value;
    }

    /** getId */
    @Override
    public byte m_7060_() {
        return 2;
    }

    /** write */
    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeShort(value);
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
