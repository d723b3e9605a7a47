// Stand-in for Minecraft's NumericTag (the game can't be had here): only what this mod calls.
package net.minecraft.nbt;

/**
 * A number tag. CompoundTag's typed getters read any number tag through these conversions, so an
 * int read as a byte keeps its low 8 bits and a float read as an int is rounded down.
 */
public abstract class NumericTag implements Tag {

    abstract Number number();

    private boolean whole() {
        return !(number() instanceof Float || number() instanceof Double);
    }

    long asLong() {
        return whole() ? number().longValue() : (long) Math.floor(number().doubleValue());
    }

    int asInt() {
        return whole() ? number().intValue() : (int) Math.floor(number().doubleValue());
    }

    short asShort() {
        return (short) asInt();
    }

    byte asByte() {
        return (byte) asInt();
    }

    float asFloat() {
        return number().floatValue();
    }

    double asDouble() {
        return number().doubleValue();
    }

    /** Number tags never change, so the copy is the tag itself. */
    @Override
    public NumericTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && number().equals(((NumericTag) o).number());
    }

    @Override
    public int hashCode() {
        return number().hashCode();
    }
}
