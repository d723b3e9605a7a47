// Stand-in for Minecraft's CompoundTag (the game can't be had here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import javax.annotation.Nullable;

/**
 * Named tags. The typed getters give a default (0, "", an empty array, a new empty tag) when the
 * key is absent or holds another type; the number getters read any number type.
 */
public class CompoundTag implements Tag {

    /** Keys that SNBT writes without quotes. */
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    /** Reads the payload: named tags up to the end tag (id 0). */
    static CompoundTag read(DataInput in, int depth) throws IOException {
        CompoundTag compound = new CompoundTag();
        for (byte id = in.readByte(); id != 0; id = in.readByte()) {
            String key = in.readUTF();
            compound.tags.put(key, NbtIo.readPayload(id, in, depth + 1));
        }
        return compound;
    }

    /** getId */
    @Override
    public byte m_7060_() {
        return 10;
    }

    /** write: each entry as type id, name and payload, then the end tag */
    @Override
    public void m_6434_(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            NbtIo.writeNamed(e.getKey(), e.getValue(), out);
        }
        out.writeByte(0);
    }

    /** copy: a deep copy */
    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.m_6426_()));
        return copy;
    }

    // Writing ---------------------------------------------------------------------------------

    /** put: stores the tag itself (not a copy); gives the tag it replaced */
    @Nullable
    public Tag m_128365_(String key, Tag tag) {
        if (tag == null) {
            throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        }
        return tags.put(key, tag);
    }

    /** putByte */
    public void m_128344_(String key, byte value) {
        tags.put(key, new ByteTag(value));
    }

    /** putShort */
    public void m_128376_(String key, short value) {
        m_128365_(key, new ShortTag(value));
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        tags.put(key, new LongTag(value));
    }

    /** putFloat */
    public void m_128350_(String key, float value) {
        tags.put(key, new FloatTag(value));
    }

    /** putString */
    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    /** putBoolean: a byte, 1 or 0 */
    public void m_128379_(String key, boolean value) {
        tags.put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    /** putByteArray: stores the array itself */
    public void m_128382_(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
    }

    /** putIntArray: stores the array itself */
    public void m_128385_(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    /** putUUID: four ints, most significant first */
    public void m_128362_(String key, UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        m_128385_(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** remove */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    /**
     * merge: copies every entry of {@code other} in; a compound meeting a compound is merged
     * into it, anything else replaces. Gives this tag.
     */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag from && tags.get(e.getKey()) instanceof CompoundTag to) {
                to.m_128391_(from);
            } else {
                tags.put(e.getKey(), e.getValue().m_6426_());
            }
        }
        return this;
    }

    // Reading ---------------------------------------------------------------------------------

    /** get: the tag itself, or null */
    @Nullable
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    /** getAllKeys: a live view of the keys */
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    /** isEmpty */
    public boolean m_128456_() {
        return tags.isEmpty();
    }

    /** contains */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** contains: the key holds a tag of type {@code type}; 99 means any number type (1 to 6) */
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) {
            return false;
        }
        byte id = tag.m_7060_();
        return id == type || type == 99 && tag instanceof NumericTag;
    }

    /** hasUUID: the key holds an int array of four */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag a && a.array().length == 4;
    }

    /** getUUID: throws when the key doesn't hold a UUID, as the game does */
    public UUID m_128342_(String key) {
        if (!m_128403_(key)) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type 11 with 4 ints, but found "
                    + tags.get(key));
        }
        int[] a = ((IntArrayTag) tags.get(key)).array();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /** getByte */
    public byte m_128445_(String key) {
        return tags.get(key) instanceof NumericTag n ? n.asByte() : 0;
    }

    /** getShort */
    public short m_128448_(String key) {
        return tags.get(key) instanceof NumericTag n ? n.asShort() : 0;
    }

    /** getInt */
    public int m_128451_(String key) {
        return tags.get(key) instanceof NumericTag n ? n.asInt() : 0;
    }

    /** getLong */
    public long m_128454_(String key) {
        return tags.get(key) instanceof NumericTag n ? n.asLong() : 0L;
    }

    /** getFloat */
    public float m_128457_(String key) {
        return tags.get(key) instanceof NumericTag n ? n.asFloat() : 0.0F;
    }

    /** getBoolean: a number other than 0 */
    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    /** getString: the text, or "" */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.m_7916_() : "";
    }

    /** getByteArray: the stored array itself, or an empty one */
    public byte[] m_128463_(String key) {
        return tags.get(key) instanceof ByteArrayTag a ? a.array() : new byte[0];
    }

    /** getIntArray: the stored array itself, or an empty one */
    public int[] m_128465_(String key) {
        return tags.get(key) instanceof IntArrayTag a ? a.array() : new int[0];
    }

    /** getCompound: the stored compound itself, or a new empty one (not added) */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /**
     * getList: the stored list itself when its elements are of type {@code type} (or it is
     * empty), else a new empty one (not added).
     */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == type)) {
            return list;
        }
        return new ListTag();
    }

    // Value and text --------------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    /** The SNBT form, {@code {key:value,...}}, keys sorted. */
    @Override
    public String toString() {
        List<String> keys = new ArrayList<>(tags.keySet());
        Collections.sort(keys);
        StringBuilder b = new StringBuilder("{");
        for (String key : keys) {
            b.append(b.length() == 1 ? "" : ",")
                    .append(PLAIN_KEY.matcher(key).matches() ? key : StringTag.quote(key))
                    .append(':').append(tags.get(key));
        }
        return b.append('}').toString();
    }
}
