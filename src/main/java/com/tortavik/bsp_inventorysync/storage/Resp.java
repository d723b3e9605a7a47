package com.tortavik.bsp_inventorysync.storage;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The Redis Serialization Protocol, written and read directly: CRLF-terminated lines and a one-byte
 * type prefix per reply.
 */
public final class Resp {
    /**
     * The bulk length is capped at 64 MiB, so a corrupt length prefix cannot force a huge
     * allocation.
     */
    private static final int MAX_BULK = 64 * 1024 * 1024;

    public record Error(String message) {}

    private Resp() {
    }

    public static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A reply as text: bulk bytes are decoded as UTF-8, anything else via toString, nil stays null. */
    public static String text(Object reply) {
        if (reply instanceof byte[] b) return new String(b, StandardCharsets.UTF_8);
        return reply == null ? null : reply.toString();
    }

    /** Write one command: an array of bulk strings. {@code args} may themselves be binary-safe bytes. */
    public static void command(OutputStream out, byte[]... args) throws IOException {
        // The whole command is built in memory first, then sent with one write and one flush.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // For example, ("GET", "k") becomes *2\r\n$3\r\nGET\r\n$1\r\nk\r\n.
        buf.write(("*" + args.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
        for (byte[] arg : args) {
            bulk(buf, arg);
        }
        out.write(buf.toByteArray());
        out.flush();
    }

    public static void bulk(OutputStream out, byte[] value) throws IOException {
        // The length is a byte count, not a character count, which keeps multi-byte UTF-8 and
        // binary values framed correctly.
        out.write(("$" + value.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(value);
        out.write('\r');
        out.write('\n');
    }

    /** Read one reply. Simple, integer and error come back as String/Long/Error; bulk as byte[]; arrays as List; nil as null. */
    public static Object read(InputStream in) throws IOException {
        return value(in, next(in));
    }

    /** Decode the rest of a reply whose prefix byte has already been read. */
    public static Object readAfter(InputStream in, int type) throws IOException {
        return value(in, type);
    }

    private static Object value(InputStream in, int type) throws IOException {
        return switch (type) {
            case '+' -> line(in);
            case '-' -> new Error(line(in));
            case ':' -> Long.parseLong(line(in));
            case '$' -> {
                int n = Integer.parseInt(line(in));
                // $-1 is the nil bulk string and becomes null.
                if (n < 0) yield null;
                if (n > MAX_BULK) throw new IOException("Redis reply too large: " + n + " bytes");
                byte[] data = in.readNBytes(n);
                if (data.length < n) throw new EOFException("Redis closed the connection");
                // The trailing CRLF is consumed without being checked.
                next(in); // the CR
                next(in); // the LF
                yield data;
            }
            case '*' -> {
                int n = Integer.parseInt(line(in));
                // *-1 is the nil array and becomes null.
                if (n < 0) yield null;
                List<Object> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // This recurses, so nested arrays come back as nested lists.
                    list.add(read(in));
                }
                yield list;
            }
            default -> throw new IOException("Not a Redis reply (first byte " + type + ")");
        };
    }

    public static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException("Redis closed the connection");
        return b;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        // A line ends at the first CR. The byte after it is taken to be the LF and is dropped
        // unchecked.
        while ((b = next(in)) != '\r') {
            buf.write(b);
        }
        next(in); // the LF
        return buf.toString(StandardCharsets.UTF_8);
    }
}
