// Stand-in for Minecraft's NbtIo (the game can't be had here): only what this mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The binary NBT form: a root compound written as a named tag (type id, name "", payload), all
 * big-endian, strings in modified UTF-8; the compressed forms are the same bytes gzipped.
 */
public final class NbtIo {

    /** Deeper nesting than this is refused as malformed, as the game does. */
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    /** readCompressed: a gzipped root compound; closes the stream */
    public static CompoundTag m_128939_(InputStream in) throws IOException {
        try (InputStream source = in;
             DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(source)))) {
            return read(data);
        }
    }

    /** writeCompressed: the root compound gzipped; closes the stream */
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        try (OutputStream sink = out;
             DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(sink)))) {
            m_128941_(tag, data);
        }
    }

    /** readCompressed: a gzipped root compound from a file */
    public static CompoundTag m_128937_(File file) throws IOException {
        return m_128939_(new FileInputStream(file));
    }

    /** writeCompressed: the root compound gzipped into a file */
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        m_128947_(tag, new FileOutputStream(file));
    }

    /** write: the root compound, uncompressed */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        writeNamed("", tag, out);
    }

    private static CompoundTag read(DataInput in) throws IOException {
        byte id = in.readByte();
        if (id != 10) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        return CompoundTag.read(in, 0);
    }

    static void writeNamed(String name, Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.m_7060_());
        out.writeUTF(name);
        tag.m_6434_(out);
    }

    /** The payload of a tag of type {@code id}; an unknown id is malformed data. */
    static Tag readPayload(byte id, DataInput in, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
        return switch (id) {
            case 1 -> new ByteTag(in.readByte());
            case 2 -> new ShortTag(in.readShort());
            case 3 -> new IntTag(in.readInt());
            case 4 -> new LongTag(in.readLong());
            case 5 -> new FloatTag(in.readFloat());
            case 6 -> new DoubleTag(in.readDouble());
            case 7 -> {
                byte[] a = new byte[length(in)];
                in.readFully(a);
                yield new ByteArrayTag(a);
            }
            case 8 -> StringTag.m_129297_(in.readUTF());
            case 9 -> ListTag.read(in, depth);
            case 10 -> CompoundTag.read(in, depth);
            case 11 -> {
                int[] a = new int[length(in)];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                yield new IntArrayTag(a);
            }
            case 12 -> {
                long[] a = new long[length(in)];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                yield new LongArrayTag(a);
            }
            default -> throw new IOException("Invalid tag id: " + id);
        };
    }

    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("Negative NBT array length: " + n);
        }
        return n;
    }
}
