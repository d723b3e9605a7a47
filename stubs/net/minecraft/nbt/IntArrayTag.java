// Stand-in for Minecraft's IntArrayTag (the game can't be had here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** An array of ints (a UUID is stored as four); SNBT {@code [I;1,2]}. The tag holds the array itself, as the game does: changes to it show in the tag. */
public class IntArrayTag implements Tag {

    private final int[] values;

    IntArrayTag(int[] values) {
        this.values = values;
    }

    int[] array() {
        return values;
    }

    /** getId */
    @Override
    public byte m_7060_() {
        return 11;
    }

    /** write: the length, then each element */
    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
    }

    /** copy */
    @Override
    public IntArrayTag m_6426_() {
        return new IntArrayTag(values.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < values.length; i++) {
            b.append(i == 0 ? "" : ",").append(values[i]);
        }
        return b.append(']').toString();
    }
}
