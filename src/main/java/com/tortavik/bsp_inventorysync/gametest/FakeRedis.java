package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.storage.Resp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Enough of a RESP2 server on the loopback address to test against without a real Redis, with
 * {@code stop}/{@code restart} for the connection-drop tests.
 *
 * <p>It implements only a few commands, with Redis-like semantics including TTLs (PX/EX) and NX.
 */
public final class FakeRedis implements AutoCloseable {

    /**
     * An empty password makes every new connection start authenticated.
     */
    private final String password;
    private final int port;
    /**
     * Volatile because the acceptor thread compares it to its own socket to decide whether to keep
     * looping; null means stopped.
     */
    private volatile ServerSocket listener;
    /**
     * Kept so stop can close live connections; each Client removes itself when its serve loop
     * ends.
     */
    private final java.util.Set<Client> clients = ConcurrentHashMap.newKeySet();
    /**
     * Neither map is cleared by stop, so data outlives a restart.
     */
    private final Map<String, Value> values = new ConcurrentHashMap<>();
    private final Map<String, java.util.Set<String>> sets = new ConcurrentHashMap<>();

    /**
     * expiresAt is an absolute time in epoch milliseconds, and 0 means no expiry. For example, SET
     * with PX 500 at now=1000 stores 1500, so live(1499) is true and live(1500) is false.
     */
    private record Value(byte[] data, long expiresAt) {
        boolean live(long now) {
            return expiresAt == 0 || expiresAt > now;
        }
    }

    private FakeRedis(String password, int port) throws IOException {
        this.password = password;
        this.port = port;
        listen();
    }

    public static FakeRedis start(String password) throws IOException {
        // Pick a free port up front and hold on to it, so `stop()`/`restart()` can rebind the same
        // address.
        int port;
        // The probe is closed before listen binds the same port, and listen enables address reuse
        // so later rebinds after stop can succeed.
        try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        return new FakeRedis(password, port);
    }

    public int port() {
        return port;
    }

    /** The live value at {@code key}, honouring expiry — for asserting on envelopes directly. */
    public String get(String key) {
        Value v = values.get(key);
        return v != null && v.live(System.currentTimeMillis()) ? new String(v.data(), StandardCharsets.UTF_8) : null;
    }

    /** The members of the set at {@code key}. */
    public java.util.Set<String> members(String key) {
        // Returns the stored set itself when present, so later SADD or SREM calls show through it;
        // otherwise it returns an empty immutable set.
        return sets.getOrDefault(key, java.util.Set.of());
    }

    /** How many plain keys are stored, expired ones included. */
    public int keys() {
        // Expired entries stay counted until a GET removes them; EXISTS never removes them.
        return values.size();
    }

    public void stop() {
        // Clearing the field first makes the acceptor loop condition fail, and closing the socket
        // then makes its blocked accept throw and return.
        ServerSocket server = listener;
        listener = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        // Drop existing connections too, so the next command notices the outage.
        for (Client client : clients) {
            client.close();
        }
        clients.clear();
    }

    public void restart() throws IOException {
        // Does nothing while a listener is already active.
        if (listener == null) {
            listen();
        }
    }

    @Override
    public void close() {
        stop();
    }

    private void listen() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        listener = server;
        Thread acceptor = new Thread(() -> {
            // Also ends if a later listen call has replaced the listener with a new socket.
            while (listener == server) {
                try {
                    Socket conn = server.accept();
                    Client client = new Client(conn);
                    clients.add(client);
                    Thread worker = new Thread(client::serve, "fake-redis-client");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return; // listener closed
                }
            }
        }, "fake-redis-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** One client connection. */
    private final class Client {
        private final Socket socket;
        private final OutputStream out;
        /**
         * Tracked per connection, so each client must authenticate separately.
         */
        private boolean authed = password.isEmpty();

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        void serve() {
            // The loop only ends by exception, and the try-with-resources then closes the socket.
            try (socket) {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                while (true) {
                    Object command = Resp.read(in);
                    // A malformed command gets an error reply but the connection stays open.
                    if (!(command instanceof List<?> args) || args.isEmpty()) {
                        reply("-ERR protocol\r\n");
                        continue;
                    }
                    String cmd = text(args.get(0)).toUpperCase(Locale.ROOT);
                    // Taken once per command, so expiry checks and new deadlines within one
                    // command use the same instant.
                    long now = System.currentTimeMillis();
                    if (cmd.equals("AUTH")) {
                        // `AUTH password` sends it as the last argument, `AUTH user pass` as two.
                        authed = text(args.get(args.size() - 1)).equals(password);
                        reply(authed ? "+OK\r\n" : "-WRONGPASS invalid username-password pair or user is disabled.\r\n");
                        continue;
                    }
                    if (!authed) {
                        reply("-NOAUTH Authentication required.\r\n");
                        continue;
                    }
                    if (cmd.equals("PING")) {
                        reply("+PONG\r\n");
                    } else if (cmd.equals("GET") && args.size() == 2) {
                        Value v = values.get(text(args.get(1)));
                        if (v == null || !v.live(now)) {
                            if (v != null) {
                                // The two-argument remove only deletes this exact expired Value,
                                // so a SET racing in from another client is not lost.
                                values.remove(text(args.get(1)), v);
                            }
                            reply("$-1\r\n"); // nil
                        } else {
                            bulk(v.data());
                        }
                    } else if (cmd.equals("SET") && args.size() >= 3) {
                        String key = text(args.get(1));
                        long expiresAt = 0;
                        boolean nx = false;
                        // Options start after the value. Unknown options are ignored, and a later
                        // PX or EX overrides an earlier one. A non-numeric amount throws
                        // NumberFormatException, which the outer catch turns into a dropped
                        // connection.
                        for (int i = 3; i < args.size(); i++) {
                            String opt = text(args.get(i)).toUpperCase(Locale.ROOT);
                            if (opt.equals("PX") && i + 1 < args.size()) {
                                expiresAt = Long.parseLong(text(args.get(++i)));
                                expiresAt = now + expiresAt;
                            } else if (opt.equals("EX") && i + 1 < args.size()) {
                                expiresAt = now + 1000L * Long.parseLong(text(args.get(++i)));
                            } else if (opt.equals("NX")) {
                                nx = true;
                            }
                        }
                        // The value is stored as the raw bytes of the bulk argument; any other
                        // element type throws ClassCastException and ends the connection.
                        Value fresh = new Value((byte[]) args.get(2), expiresAt);
                        if (nx) {
                            // compute runs atomically per key. It keeps a live old value and
                            // replaces a missing or expired one, and the identity check against
                            // fresh tells which happened.
                            Value stored = values.compute(key,
                                    (k, old) -> old != null && old.live(now) ? old : fresh);
                            if (stored != fresh) {
                                reply("$-1\r\n"); // NX refused
                                continue;
                            }
                        } else {
                            values.put(key, fresh);
                        }
                        reply("+OK\r\n");
                    } else if (cmd.equals("DEL") && args.size() >= 2) {
                        long n = 0;
                        for (int i = 1; i < args.size(); i++) {
                            String k = text(args.get(i));
                            // Entries that have expired but not been purged still count toward the
                            // reply.
                            if (values.remove(k) != null || sets.remove(k) != null) {
                                n++;
                            }
                        }
                        reply(":" + n + "\r\n");
                    } else if (cmd.equals("EXISTS") && args.size() == 2) {
                        Value v = values.get(text(args.get(1)));
                        // Only plain values are checked; a key that holds a set reports 0.
                        reply(":" + (v != null && v.live(now) ? 1 : 0) + "\r\n");
                    } else if (cmd.equals("SADD") && args.size() == 3) {
                        java.util.Set<String> s = sets.computeIfAbsent(text(args.get(1)),
                                k -> ConcurrentHashMap.newKeySet());
                        // Replies 1 when the member is new and 0 when it was already present.
                        reply(":" + (s.add(text(args.get(2))) ? 1 : 0) + "\r\n");
                    } else if (cmd.equals("SREM") && args.size() == 3) {
                        java.util.Set<String> s = sets.get(text(args.get(1)));
                        reply(":" + (s != null && s.remove(text(args.get(2))) ? 1 : 0) + "\r\n");
                    } else if (cmd.equals("SMEMBERS") && args.size() == 2) {
                        // Copies the members so the reply is written from a fixed snapshot; their
                        // order is not defined.
                        List<String> members = new ArrayList<>(
                                sets.getOrDefault(text(args.get(1)), java.util.Set.of()));
                        array(members);
                    } else {
                        reply("-ERR unknown command '" + cmd + "'\r\n");
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Disconnect or unreadable frame — drop the client.
            } finally {
                // Keeps clients limited to connections that are still being served.
                clients.remove(this);
            }
        }

        private static String text(Object obj) {
            return Resp.text(obj);
        }

        /**
         * Synchronized on the Client so writes to the buffered stream don't interleave. Flushing
         * before returning makes sure the peer gets the reply before serve blocks on the next
         * read.
         */
        private synchronized void reply(String raw) throws IOException {
            out.write(raw.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        private synchronized void bulk(byte[] data) throws IOException {
            Resp.bulk(out, data);
            out.flush();
        }

        private synchronized void array(List<String> parts) throws IOException {
            // Writes the array header first, then each member as a bulk string; two members
            // produce *2 followed by two bulk strings.
            out.write(("*" + parts.size() + "\r\n").getBytes(StandardCharsets.US_ASCII));
            for (String part : parts) {
                Resp.bulk(out, Resp.bytes(part));
            }
            out.flush();
        }

        /**
         * Closing the socket from stop makes the blocked read in serve throw, which ends that
         * worker thread.
         */
        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
