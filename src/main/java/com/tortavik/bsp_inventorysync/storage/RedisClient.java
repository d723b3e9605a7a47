/*
 * Queues Redis commands from any thread and runs them one at a time on a single daemon worker. The
 * worker owns the socket, writes each command through Resp, and completes the caller's future with
 * the decoded reply or an IOException. It cycles through three steps: connect (with optional
 * AUTH), serve the queue, and after any failure fail everything queued and sleep with a doubling
 * backoff. The worker writes the volatile flags connected and down, and callers read them; down
 * makes command() fail at once instead of queuing. The typed helpers only build arguments and cast
 * the reply.
 */
package com.tortavik.bsp_inventorysync.storage;

import com.tortavik.bsp_inventorysync.BSPInventorySync;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * A minimal Redis client: RESP on one socket, one worker thread, and a bounded queue in front of it.
 *
 * <p>The worker sends each queued command and reads its reply before taking the next one, so replies
 * always match their requests in order.
 *
 * <ul>
 *   <li>A command arriving while the socket is down is failed, not queued.</li>
 *   <li>Commands pending on a socket that dies are failed as well.</li>
 *   <li>The worker reconnects with a doubling backoff until the client is closed.</li>
 * </ul>
 */
public final class RedisClient implements AutoCloseable {
    /**
     * Connection target and credentials. An empty password skips AUTH, and an empty username sends
     * the one-argument AUTH form.
     */
    public record Settings(String host, int port, String username, String password) {
        public String describe() {
            return "redis " + host + ":" + port;
        }
    }

    private static final int CONNECT_TIMEOUT_MS = 3_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    /**
     * Queue capacity: once 10,000 commands wait unsent, further command() calls fail with "Redis
     * queue full" instead of blocking.
     */
    private static final int MAX_QUEUE = 10_000;
    /**
     * The backoff starts here and doubles after each failed round: 500, 1000, 2000, 4000, 8000,
     * 16000, then 32000 is cut to MAX_RETRY_MS.
     */
    private static final long FIRST_RETRY_MS = 500L;
    private static final long MAX_RETRY_MS = 30_000L;
    /**
     * Idle time after which the worker sends a PING, so a dead socket is noticed without waiting
     * for a real command.
     */
    private static final long KEEPALIVE_MS = 30_000L;
    /**
     * How long close() waits for the worker to finish queued work before closing the socket under
     * it.
     */
    private static final long CLOSE_WAIT_MS = 2_000L;

    private record Pending(byte[][] args, CompletableFuture<Object> future) {}

    private final Settings settings;
    private final LinkedBlockingQueue<Pending> queue = new LinkedBlockingQueue<>(MAX_QUEUE);
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final Thread worker;

    /**
     * connected and down are not opposites. Both start false, so commands queue while the first
     * connection is still being made, and down becomes true only after an attempt or session has
     * failed.
     */
    private volatile boolean connected;
    private volatile boolean down;
    private volatile Socket socket;
    private volatile String lastError = "";
    /**
     * Incremented only in loop(), on the worker thread; other threads only read it for status().
     */
    private volatile long sent;
    private volatile long failed;
    /**
     * failed is bumped both from caller threads in command() and from the worker, hence the atomic
     * updater on the volatile field.
     */
    private static final AtomicLongFieldUpdater<RedisClient> FAILED =
            AtomicLongFieldUpdater.newUpdater(RedisClient.class, "failed");

    public RedisClient(Settings settings) {
        this.settings = settings;
        // The worker starts in the constructor, so connecting begins immediately.
        this.worker = new Thread(this::loop, "bsp-inventorysync-redis");
        this.worker.setDaemon(true);
        this.worker.start();
    }

    public boolean connected() {
        return connected;
    }

    public String status() {
        return settings.describe() + ": " + (connected ? "connected" : "down")
                + "; sent " + sent + ", failed " + failed
                + (lastError.isEmpty() ? "" : " (last error: " + lastError + ")");
    }

    /** Send one command as raw byte arguments and get its reply. Fails at once when closed, down or full. */
    public CompletableFuture<Object> command(byte[]... args) {
        CompletableFuture<Object> future = new CompletableFuture<>();
        if (!running.get()) {
            future.completeExceptionally(new IOException("Redis client closed"));
            return future;
        }
        if (down) {
            FAILED.incrementAndGet(this);
            future.completeExceptionally(new IOException("Redis is down"
                    + (lastError.isEmpty() ? "" : ": " + lastError)));
            return future;
        }
        // offer never blocks the caller, and a full queue becomes a failed future.
        if (!queue.offer(new Pending(args, future))) {
            FAILED.incrementAndGet(this);
            future.completeExceptionally(new IOException("Redis queue full"));
        }
        return future;
    }

    public CompletableFuture<Object> command(String... args) {
        byte[][] raw = new byte[args.length][];
        for (int i = 0; i < args.length; i++) {
            raw[i] = Resp.bytes(args[i]);
        }
        return command(raw);
    }

    /** GET as raw bytes, never decoded through a String. */
    public CompletableFuture<byte[]> get(String key) {
        // An absent key gives a nil reply, which completes the future with null.
        return command("GET", key).thenApply(r -> (byte[]) r); // a bulk string is a byte[]; a nil is null
    }

    /** SET, with milliseconds-to-live when {@code pxMs > 0}. */
    public CompletableFuture<Void> set(String key, byte[] value, long pxMs) {
        // With pxMs 1500 this sends SET key value PX 1500; a zero or negative pxMs sends a plain
        // SET with no expiry.
        CompletableFuture<Object> f = pxMs > 0
                ? command(Resp.bytes("SET"), Resp.bytes(key), value,
                        Resp.bytes("PX"), Resp.bytes(Long.toString(pxMs)))
                : command(Resp.bytes("SET"), Resp.bytes(key), value);
        return f.thenApply(r -> null);
    }

    public CompletableFuture<Long> del(String... keys) {
        String[] args = new String[keys.length + 1];
        args[0] = "DEL";
        System.arraycopy(keys, 0, args, 1, keys.length);
        return command(args).thenApply(r -> (Long) r);
    }

    public CompletableFuture<Long> sadd(String key, String member) {
        return command("SADD", key, member).thenApply(r -> (Long) r);
    }

    public CompletableFuture<Long> srem(String key, String member) {
        return command("SREM", key, member).thenApply(r -> (Long) r);
    }

    public CompletableFuture<List<String>> smembers(String key) {
        return command("SMEMBERS", key).thenApply(r -> {
            List<String> out = new ArrayList<>();
            // Any reply other than an array yields an empty list.
            if (r instanceof List<?> list) {
                for (Object o : list) {
                    out.add(Resp.text(o));
                }
            }
            return out;
        });
    }

    /** PING, to prove the command path works end to end. */
    public CompletableFuture<Boolean> ping() {
        // A reply other than PONG gives false; transport or error replies still fail the future.
        return command("PING").thenApply(r -> "PONG".equals(Resp.text(r)));
    }

    @Override
    public void close() {
        // Clearing running first makes new command() calls fail and lets the worker's inner loop
        // exit once the queue is empty. Commands already queued are still sent if the connection
        // is up.
        running.set(false);
        try {
            worker.join(CLOSE_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // If the worker is still busy after the wait, closing the socket breaks its blocking read,
        // and the interrupt wakes a poll or backoff sleep.
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        worker.interrupt();
        // Anything still queued, for example while the worker was reconnecting, is failed here so
        // no future is left hanging.
        failAll(new IOException("Redis client closed"));
    }

    private Socket connect() throws IOException {
        Socket s = new Socket();
        try {
            s.setTcpNoDelay(true);
            s.setKeepAlive(true);
            s.connect(new InetSocketAddress(settings.host(), settings.port()), CONNECT_TIMEOUT_MS);
            s.setSoTimeout(READ_TIMEOUT_MS);
            // AUTH is sent on the raw streams before loop() wraps them in buffers, and it is done
            // only when a password is set.
            if (!settings.password().isEmpty()) {
                OutputStream out = s.getOutputStream();
                if (settings.username().isEmpty()) {
                    Resp.command(out, Resp.bytes("AUTH"), Resp.bytes(settings.password()));
                } else {
                    Resp.command(out, Resp.bytes("AUTH"), Resp.bytes(settings.username()), Resp.bytes(settings.password()));
                }
                // Any reply that is not an error counts as a successful login.
                if (Resp.read(s.getInputStream()) instanceof Resp.Error e) {
                    throw new IOException("Redis refused the login: " + e.message());
                }
            }
            return s;
        } catch (IOException | RuntimeException e) {
            // Closes the half-open socket on any failure, including runtime exceptions, then
            // rethrows so loop() treats it as a failed attempt.
            s.close();
            throw e;
        }
    }

    private void failAll(IOException why) {
        List<Pending> drained = new ArrayList<>();
        // Drains only what is queued at this moment; each drained command counts as failed.
        queue.drainTo(drained);
        for (Pending p : drained) {
            FAILED.incrementAndGet(this);
            p.future().completeExceptionally(why);
        }
    }

    private void loop() {
        long retry = FIRST_RETRY_MS;
        boolean everConnected = false;
        while (running.get()) {
            // try-with-resources closes the socket on every exit from the session, normal or not.
            try (Socket s = connect()) {
                socket = s;
                InputStream in = new BufferedInputStream(s.getInputStream());
                OutputStream out = new BufferedOutputStream(s.getOutputStream());
                connected = true;
                down = false;
                retry = FIRST_RETRY_MS;
                // Logs the first connection, and a reconnection only when a previous failure left
                // lastError set.
                if (!everConnected || !lastError.isEmpty()) {
                    BSPInventorySync.LOGGER.info("BSP-InventorySync: {} {}",
                            settings.describe(), everConnected ? "connected again" : "connected");
                    everConnected = true;
                    lastError = "";
                }
                long lastUse = System.currentTimeMillis();
                // Keeps serving after close() until the queue is empty.
                while (running.get() || !queue.isEmpty()) {
                    Pending p = queue.poll(1, TimeUnit.SECONDS);
                    if (p == null) {
                        // Closed and idle, so the worker stops without reconnecting.
                        if (!running.get()) return;
                        // The PING reply is read but ignored; an IOException here ends the session
                        // like any other.
                        if (System.currentTimeMillis() - lastUse >= KEEPALIVE_MS) {
                            Resp.command(out, Resp.bytes("PING"));
                            Resp.read(in);
                            lastUse = System.currentTimeMillis();
                        }
                        continue;
                    }
                    Object reply;
                    try {
                        Resp.command(out, p.args());
                        reply = Resp.read(in);
                    } catch (IOException e) {
                        p.future().completeExceptionally(e);
                        FAILED.incrementAndGet(this);
                        throw e; // the socket is gone; everyone behind gets failed below
                    }
                    lastUse = System.currentTimeMillis();
                    // An error reply fails only this command; the connection stays usable.
                    if (reply instanceof Resp.Error e) {
                        FAILED.incrementAndGet(this);
                        p.future().completeExceptionally(new IOException(e.message()));
                    } else {
                        sent++;
                        p.future().complete(reply);
                    }
                }
            } catch (InterruptedException e) {
                // Reached when close() interrupts the worker; close() itself fails whatever is
                // left in the queue.
                return;
            } catch (IOException | RuntimeException e) {
                // Some exceptions carry no message, so their toString is used instead.
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                // Repeated retries that fail with the same message log only once, and nothing is
                // logged after close().
                if (!message.equals(lastError) && running.get()) {
                    BSPInventorySync.LOGGER.warn("BSP-InventorySync: {} down ({}); MySQL carries everything meanwhile",
                            settings.describe(), message);
                }
                lastError = message;
            } finally {
                // Runs before failAll below, so callers see down as true and stop queuing while
                // the queue is drained.
                connected = false;
                down = true;
                socket = null;
            }
            failAll(new IOException("Redis is down: " + lastError));
            try {
                Thread.sleep(retry);
            } catch (InterruptedException e) {
                return;
            }
            // The backoff grows only after failed rounds, because a successful connect resets it
            // at the top of the session.
            retry = Math.min(retry * 2, MAX_RETRY_MS);
        }
    }
}
