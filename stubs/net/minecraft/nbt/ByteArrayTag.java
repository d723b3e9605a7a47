// Stand-in for Minecraft's ByteArrayTag (the game can't be had here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** An array of bytes; SNBT {@code [B;1B,2B]}. The tag holds the array itself, as the game does: changes to it show in the tag. */
public class ByteArrayTag implements Tag {

    private final byte[] values;

    ByteArrayTag(byte[] values) {
        this.values = values;
    }

    byte[] array() {
        return values;
    }

    /** getId */
    @Override
    public byte m_7060_() {
        return 7;
    }

    /** write: the length, then each element */
    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (byte v : values) {
            out.writeByte(v);
        }
    }

    /** copy */
    @Override
    public ByteArrayTag m_6426_() {
        return new ByteArrayTag(values.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < values.length; i++) {
            b.append(i == 0 ? "" : ",").append(values[i]).append("B");
        }
        return b.append(']').toString();
    }
}
