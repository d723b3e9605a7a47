// Stand-in for Minecraft's Tag (the game can't be had here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * One NBT value. The binary form of a tag is its type id, then (inside a compound) its name, then
 * the payload that {@link #m_6434_} writes. {@code toString()} gives the SNBT text.
 */
public interface Tag {

    /** TAG_COMPOUND: the type id of a compound */
    byte f_178203_ = 10;

    /** getId: the type id (1 byte ... 12 long array; 0 ends a compound) */
    byte m_7060_();

    /** write: the payload alone, without the type id and the name */
    void m_6434_(DataOutput out) throws IOException;

    /** copy: a deep copy; a tag that can't change may return itself */
    Tag m_6426_();

    /** getAsString: the SNBT text; a string tag gives its plain text instead */
    default String m_7916_() {
        return toString();
    }
}
