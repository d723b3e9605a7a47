// Stand-in for Minecraft's StringTag (the game can't be had here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/** A string, written in the binary form as modified UTF-8 (DataOutput.writeUTF). */
public class StringTag implements Tag {

    private final String value;

    private StringTag(String value) {
        this.value = Objects.requireNonNull(value, "Null string not allowed");
    }

    /** valueOf */
    public static StringTag m_129297_(String value) {
        return new StringTag(value);
    }

    /** getId */
    @Override
    public byte m_7060_() {
        return 8;
    }

    /** write */
    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    /** copy: strings never change, so the tag itself */
    @Override
    public StringTag m_6426_() {
        return this;
    }

    /** getAsString: the plain text */
    @Override
    public String m_7916_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag other && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /** The SNBT form: the text quoted. */
    @Override
    public String toString() {
        return quote(value);
    }

    /**
     * SNBT quoting: double quotes, or single quotes when the text has a double quote before any
     * single one; backslashes and the chosen quote are escaped.
     */
    static String quote(String text) {
        int dq = text.indexOf('"');
        int sq = text.indexOf('\'');
        char quote = dq >= 0 && (sq < 0 || dq < sq) ? '\'' : '"';
        StringBuilder b = new StringBuilder().append(quote);
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == quote) {
                b.append('\\');
            }
            b.append(c);
        }
        return b.append(quote).toString();
    }
}
