// Stand-in for Minecraft's ListTag (the game can't be had here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tags that all have one type. The element type is taken from the first tag added and
 * reset when the list becomes empty; adding a tag of another type throws.
 */
public class ListTag extends AbstractList<Tag> implements Tag {

    private final List<Tag> tags = new ArrayList<>();
    private byte type;

    public ListTag() {
    }

    /** Reads the payload: the element type, the count, then the elements. */
    static ListTag read(DataInput in, int depth) throws IOException {
        ListTag list = new ListTag();
        list.type = in.readByte();
        int count = in.readInt();
        if (count < 0 || list.type == 0 && count > 0) {
            throw new IOException("Bad NBT list: " + count + " elements of type " + list.type);
        }
        for (int i = 0; i < count; i++) {
            list.tags.add(NbtIo.readPayload(list.type, in, depth + 1));
        }
        return list;
    }

    /** getId */
    @Override
    public byte m_7060_() {
        return 9;
    }

    /** write: the element type (0 when empty), the count, then the elements' payloads */
    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(tags.isEmpty() ? 0 : type);
        out.writeInt(tags.size());
        for (Tag tag : tags) {
            tag.m_6434_(out);
        }
    }

    /** copy: a deep copy */
    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        copy.type = type;
        for (Tag tag : tags) {
            copy.tags.add(tag.m_6426_());
        }
        return copy;
    }

    /** getElementType: the type id of the elements, 0 for a list that never held one */
    public byte m_7264_() {
        return type;
    }

    /** getCompound: the compound at {@code i}, or a new empty one when out of range or not a compound */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < tags.size() && tags.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getDouble: the number at {@code i}, or 0 */
    public double m_128772_(int i) {
        return i >= 0 && i < tags.size() && tags.get(i) instanceof DoubleTag d ? d.asDouble() : 0;
    }

    /** getString: the text at {@code i}; another tag gives its SNBT, out of range gives "" */
    public String m_128778_(int i) {
        if (i < 0 || i >= tags.size()) {
            return "";
        }
        Tag tag = tags.get(i);
        return tag instanceof StringTag ? tag.m_7916_() : tag.toString();
    }

    @Override
    public Tag get(int i) {
        return tags.get(i);
    }

    @Override
    public int size() {
        return tags.size();
    }

    @Override
    public Tag set(int i, Tag tag) {
        checkType(tag);
        return tags.set(i, tag);
    }

    @Override
    public void add(int i, Tag tag) {
        checkType(tag);
        tags.add(i, tag);
    }

    @Override
    public Tag remove(int i) {
        Tag old = tags.remove(i);
        if (tags.isEmpty()) {
            type = 0;
        }
        return old;
    }

    private void checkType(Tag tag) {
        byte id = tag.m_7060_();
        if (tags.isEmpty()) {
            type = id;
        } else if (id != type) {
            throw new UnsupportedOperationException(
                    "Trying to add tag of type " + id + " to list of " + type);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    /** The SNBT form, {@code [a,b,c]}. */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < tags.size(); i++) {
            b.append(i == 0 ? "" : ",").append(tags.get(i));
        }
        return b.append(']').toString();
    }
}
