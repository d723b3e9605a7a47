// Stand-in for Minecraft's ByteTag (the game can't be had here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** An 8-bit integer (also a boolean: 1 or 0); SNBT {@code 1b}. */
public class ByteTag extends NumericTag {

    private final byte value;

    ByteTag(byte value) {
        this.value = value;
    }

    @Override
    Number number() {
        return value;
    }

    /** getId */
    @Override
    public byte m_7060_() {
        return 1;
    }

    /** write */
    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
