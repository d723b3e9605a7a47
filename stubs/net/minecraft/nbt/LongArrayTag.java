// Stand-in for Minecraft's LongArrayTag (the game can't be had here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** An array of longs; SNBT {@code [L;1L,2L]}. The tag holds the array itself, as the game does: changes to it show in the tag. */
public class LongArrayTag implements Tag {

    private final long[] values;

    LongArrayTag(long[] values) {
        this.values = values;
    }

    long[] array() {
        return values;
    }

    /** getId */
    @Override
    public byte m_7060_() {
        return 12;
    }

    /** write: the length, then each element */
    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (long v : values) {
            out.writeLong(v);
        }
    }

    /** copy */
    @Override
    public LongArrayTag m_6426_() {
        return new LongArrayTag(values.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < values.length; i++) {
            b.append(i == 0 ? "" : ",").append(values[i]).append("L");
        }
        return b.append(']').toString();
    }
}
