/*
 * Persists player inventory snapshots, online presence, keyed blobs, queued item gives and grave
 * records in five MySQL tables whose names share the configured prefix. Each public operation
 * wraps its SQL in a Callable and hands it to run(), which queues it on one worker thread and
 * returns a CompletableFuture. On that thread conn() supplies the shared connection, reopening it
 * when needed and backing off after failed connects. Apart from close(), only that thread touches
 * the connection and the backoff fields, so statements from different calls never interleave and
 * the transaction in saveWithGraves is not disturbed by other calls. init() should finish before
 * the other calls, since it creates the tables they query, and close() stops new work, drains the
 * queue and closes the connection.
 */
package com.tortavik.bsp_inventorysync.storage;

import com.tortavik.bsp_inventorysync.BSPInventorySync;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * {@link SyncStore} over plain JDBC + MySQL. One connection, one
 * single-thread executor: the connection is reopened on demand and every
 * call is serialised through that one thread. Every call runs
 * asynchronously, so callers never block a server thread on a database
 * round-trip.
 *
 * <p>{@link #init} creates the tables idempotently on first connect.
 */
public final class JdbcStore implements SyncStore {
    /**
     * The settings given at construction; the URL, the table names and the log text are all
     * derived from them.
     */
    private final Settings settings;
    /**
     * The JDBC URL is built once in the constructor, and every reconnect in conn() reuses it with
     * the user and password from settings.
     */
    private final String url;

    /**
     * Full table names, each the configured prefix plus a fixed suffix; they are concatenated into
     * the SQL text because JDBC placeholders can only stand for values, not identifiers.
     */
    private final String players;
    private final String snapshots;
    private final String extra;
    private final String gives;
    private final String graves;
    /**
     * Single-thread executor created in the constructor; all database work queued by run()
     * executes here, in submission order.
     */
    private final ExecutorService worker;

    /** Initial and maximum delay (ms) between connect retries after a database failure. */
    private static final long FIRST_BACKOFF_MS = 1_000, MAX_BACKOFF_MS = 15_000;
    /**
     * The current connection, or null before the first connect and after a failed health check;
     * conn() reads and replaces it on the worker thread, and close() closes it.
     */
    private Connection connection;

    /**
     * MySQL connection settings, per field. The URL is assembled from them here.
     *
     * @param source where the settings came from ("" if not known); shown by {@link #describe()}.
     */
    public record Settings(String host, int port, String database, String user, String password, boolean ssl, String prefix, String source) {
        /**
         * Convenience form for callers with no known source: it stores "" so describe() leaves the
         * source clause off.
         */
        public Settings(String host, int port, String database, String user, String password, boolean ssl, String prefix) {
            this(host, port, database, user, password, ssl, prefix, "");
        }

        /** What to log, without the password. */
        public String describe() {
            // Example: host "db", port 3306, database "mc", user "sync", prefix "inv_" and an
            // empty source give "mysql db:3306/mc as sync, tables inv_*".
            return "mysql " + host + ":" + port + "/" + database + " as " + user
                    + ", tables " + prefix + "*"
                    + (source.isEmpty() ? "" : " (settings from " + source + ")");
        }
    }

    /**
     * Message of the most recent failed call, set by run(). It is also compared with each new
     * failure so that an identical failure is logged only once in a row. It stays "" until the
     * first failure.
     */
    private volatile String lastError = "";
    /**
     * Set by close() before the executor shuts down, so run() fails new work at once instead of
     * relying on the executor to reject it.
     */
    private volatile boolean closed;
    /**
     * Wall-clock time in ms before which conn() refuses to reconnect; it is written only after a
     * failed connect.
     */
    private long retryAt;
    /**
     * The current backoff: 0 after a successful connect, otherwise the delay applied after the
     * last failed one, doubling up to MAX_BACKOFF_MS.
     */
    private long backoffMs;
    /**
     * Incremented by conn() on each real connect attempt but not on refusals during backoff;
     * volatile so connectAttempts() can read it from other threads.
     */
    private volatile long connectAttempts;

    /**
     * Everything is built up front and no connection is made here; the first one opens when the
     * first queued call reaches conn().
     */
    public JdbcStore(Settings settings) {
        this.settings = settings;
        // The MySQL driver reads connectTimeout and socketTimeout in milliseconds: 5 s to open a
        // connection and 15 s for any single socket read.
        this.url = "jdbc:mysql://" + settings.host() + ":" + settings.port() + "/" + settings.database()
                + "?useSSL=" + settings.ssl()
                + "&allowPublicKeyRetrieval=true&characterEncoding=utf8"
                // Dead-host protection: without these a dead database stalls the
                // single worker thread.
                + "&connectTimeout=5000&socketTimeout=15000";
        this.players = settings.prefix() + "players";
        this.snapshots = settings.prefix() + "snapshots";
        this.extra = settings.prefix() + "extra";
        this.gives = settings.prefix() + "gives";
        this.graves = settings.prefix() + "graves";
        // The factory names the worker thread so that it can be identified in thread dumps and log
        // lines.
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "bsp-inventorysync-mysql");
            t.setDaemon(true); // a stuck database must not hang the JVM on shutdown
            return t;
        });
    }

    /** The settings this store connects with. */
    public Settings settings() {
        return settings;
    }

    /** What this store is running against, with the last error if any. */
    public String status() {
        // Example: with lastError "Communications link failure" the status ends in " (last error:
        // Communications link failure)". A later success does not reset lastError, so the suffix
        // shows the latest failure even after the database recovers.
        return settings.describe() + (lastError.isEmpty() ? "" : " (last error: " + lastError + ")");
    }

    /**
     * Runs the five CREATE TABLE IF NOT EXISTS statements on the worker, so repeating the call
     * against existing tables changes nothing; tables that already exist are not altered to match
     * these definitions. A failure, including an unreachable database, completes the future
     * exceptionally through run().
     */
    public CompletableFuture<Void> init() {
        return run(() -> {
            try (Statement st = conn().createStatement()) {
                // One row per player. next_version is the version the next snapshot will get, and
                // online, server_id and since form the presence record that presence() reads and
                // that setPresence(), claim() and clearPresence() write.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + players
                        + " (player CHAR(36) NOT NULL PRIMARY KEY, next_version BIGINT NOT NULL DEFAULT 1,"
                        + " online TINYINT NOT NULL DEFAULT 0, server_id VARCHAR(64) NOT NULL DEFAULT '',"
                        + " since BIGINT NOT NULL DEFAULT 0)");
                // Snapshots are keyed by (player, version). The version comes from
                // players.next_version inside saveWithGraves, so for each player it only grows.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + snapshots
                        + " (player CHAR(36) NOT NULL, version BIGINT NOT NULL, server_id VARCHAR(64) NOT NULL,"
                        + " saved_at BIGINT NOT NULL, cause VARCHAR(16) NOT NULL, pinned TINYINT NOT NULL DEFAULT 0,"
                        // MEDIUMBLOB (16 MB) rather than BLOB (64 KB): a full
                        // inventory can outgrow a 64 KB row. It must also fit
                        // under the server's max_allowed_packet, which is
                        // checked below.
                        + " data MEDIUMBLOB NOT NULL, PRIMARY KEY (player, version))");
                // A generic blob store for extra() and putExtra(): one row per kind and UUID,
                // overwritten in place.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + extra
                        + " (kind VARCHAR(32) NOT NULL, id CHAR(36) NOT NULL, updated_at BIGINT NOT NULL,"
                        + " data MEDIUMBLOB NOT NULL, PRIMARY KEY (kind, id))");
                // Each give gets an auto-increment id that addGive returns and takeGive deletes
                // by; the player index serves the IN lookup in gives().
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + gives
                        + " (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, player CHAR(36) NOT NULL,"
                        + " item MEDIUMBLOB NOT NULL, given_by VARCHAR(64) NOT NULL, created_at BIGINT NOT NULL,"
                        + " INDEX (player))");
                // The full grave record rides in `data`; the indexed columns are
                // what queries filter on without opening a blob.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + graves
                        + " (id CHAR(36) NOT NULL PRIMARY KEY, owner CHAR(36) NOT NULL,"
                        + " owner_name VARCHAR(64) NOT NULL, server_id VARCHAR(64) NOT NULL,"
                        + " dimension VARCHAR(255) NOT NULL, x INT NOT NULL, y INT NOT NULL, z INT NOT NULL,"
                        + " placed TINYINT NOT NULL, died_at BIGINT NOT NULL, touched_at BIGINT NOT NULL,"
                        + " archived_at BIGINT NOT NULL DEFAULT 0, xp INT NOT NULL, stacks INT NOT NULL,"
                        + " revision BIGINT NOT NULL,"
                        + " data MEDIUMBLOB NOT NULL, INDEX (owner), INDEX (touched_at))");
                // A snapshot larger than the server's max_allowed_packet fails
                // on every save, so warn about a small limit at connect time.
                try (ResultSet rs = st.executeQuery("SELECT @@max_allowed_packet")) {
                    // The limit is in bytes and is compared with 16 MiB (16777216), the MEDIUMBLOB
                    // ceiling. Example: a limit of 4194304 logs "4096 KB", while a server whose
                    // limit is 64 MB logs nothing.
                    if (rs.next() && rs.getLong(1) < 16L * 1024 * 1024) {
                        BSPInventorySync.LOGGER.warn("BSP-InventorySync: the database's max_allowed_packet is {} KB; a player "
                                + "with a very full inventory can exceed it and fail to save. 16 MB or more is safe.",
                                rs.getLong(1) / 1024);
                    }
                }
            }
            return null;
        });
    }

    /**
     * Returns the shared connection, reopening it first if it is missing, closed or fails a
     * 2-second isValid check. It is reached only through tasks queued by run(), so its plain
     * fields are only touched on the worker thread.
     */
    private Connection conn() throws SQLException {
        if (connection == null || connection.isClosed() || !connection.isValid(2)) {
            // A connection that failed validation is closed quietly and dropped, so an error while
            // closing it cannot mask the reconnect that follows.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                }
                connection = null;
            }
            // While the database is down, every queued save and load would
            // otherwise retry back-to-back. Refuse cheaply until the backoff
            // elapses, so a failed write is a predictable delay, not a stall.
            if (System.currentTimeMillis() < retryAt) {
                // "08001" is the standard SQLState for being unable to establish a connection, so
                // callers that inspect the state see a refusal during backoff the same way as a
                // real connect failure.
                throw new SQLException("the database is unreachable; waiting before the next try", "08001");
            }
            connectAttempts++;
            try {
                connection = DriverManager.getConnection(url, settings.user(), settings.password());
                // Autocommit is forced on for each fresh connection; saveWithGraves switches it
                // off only for the length of its transaction.
                connection.setAutoCommit(true);
                // A successful connect clears the backoff, so the next failure starts again from
                // FIRST_BACKOFF_MS.
                backoffMs = 0;
            } catch (SQLException e) {
                // On consecutive failures the backoff runs 1000, 2000, 4000, 8000, then 15000
                // (16000 is capped), and stays at 15000 until a connect succeeds. Calls that
                // arrive inside the window fail at the retryAt check without touching the network.
                backoffMs = backoffMs == 0 ? FIRST_BACKOFF_MS : Math.min(backoffMs * 2, MAX_BACKOFF_MS);
                retryAt = System.currentTimeMillis() + backoffMs;
                throw e;
            }
        }
        return connection;
    }

    /** How many times this store has tried to connect. */
    public long connectAttempts() {
        return connectAttempts;
    }

    /**
     * Queues the work on the worker and returns a future that completes with its result or its
     * exception, so the caller never blocks. A closed store or a rejecting executor yields a
     * future that has already failed.
     */
    private <T> CompletableFuture<T> run(Callable<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        if (closed) {
            future.completeExceptionally(new IllegalStateException("store closed"));
            return future;
        }
        try {
            // Catching Throwable makes sure the future completes even on an Error, so a caller
            // chained on it is not left waiting.
            worker.execute(() -> {
                try {
                    future.complete(work.call());
                } catch (Throwable t) {
                    // Some exceptions carry no message; toString() then gives at least the class
                    // name, so neither the log line nor lastError is null.
                    String message = t.getMessage() == null ? t.toString() : t.getMessage();
                    // While the database stays down and every call fails with the same text, only
                    // the first failure is logged. A different message logs again, and so does the
                    // original one once a different failure has come in between.
                    if (!message.equals(lastError)) {
                        BSPInventorySync.LOGGER.error("BSP-InventorySync: {} failed: {}", settings.describe(), message);
                    }
                    lastError = message;
                    future.completeExceptionally(t);
                }
            });
        } catch (RejectedExecutionException e) {
            // Once close() has shut the executor down it rejects new tasks; this also covers a
            // call that passed the closed check just before close() ran.
            future.completeExceptionally(e);
        }
        return future;
    }

    // Reads one row of the snapshot queries, which all select the same columns.
    private static Snapshot row(ResultSet rs, UUID player) throws SQLException {
        return new Snapshot(player, rs.getLong("version"), rs.getString("server_id"),
                rs.getLong("saved_at"), SaveCause.byId(rs.getString("cause")),
                rs.getInt("pinned") != 0, rs.getBytes("data"));
    }

    @Override
    public CompletableFuture<Snapshot> save(UUID player, String serverId, SaveCause cause, byte[] data) {
        // A plain save is the grave variant with no graves, so it goes through the same
        // transaction and versioning.
        return saveWithGraves(player, serverId, cause, data, List.of());
    }

    /**
     * Stores one snapshot under the player's next version number, together with any graves, in one
     * transaction on the shared connection. It returns the stored snapshot, unpinned, stamped with
     * this server's clock.
     */
    @Override
    public CompletableFuture<Snapshot> saveWithGraves(UUID player, String serverId, SaveCause cause, byte[] data,
                                                      List<Grave> newGraves) {
        return run(() -> {
            Connection c = conn();
            c.setAutoCommit(false);
            try {
                // INSERT IGNORE creates the player row with next_version 1 on the first save and
                // does nothing afterwards, so the locking SELECT below always finds a row.
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT IGNORE INTO " + players + " (player) VALUES (?)")) {
                    ps.setString(1, player.toString());
                    ps.executeUpdate();
                }
                long version;
                // FOR UPDATE locks the player's row until commit or rollback, so two servers
                // saving the same player at once get consecutive versions rather than the same
                // one. Example: a next_version of 7 gives this snapshot version 7 and leaves 8 for
                // the next save.
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT next_version FROM " + players + " WHERE player = ? FOR UPDATE")) {
                    ps.setString(1, player.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        version = rs.getLong(1);
                    }
                }
                // The counter lives in players rather than being derived from MAX(version), so
                // deleting or pruning the newest snapshot never lets a version number be handed
                // out again.
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE " + players + " SET next_version = ? WHERE player = ?")) {
                    ps.setLong(1, version + 1);
                    ps.setString(2, player.toString());
                    ps.executeUpdate();
                }
                long now = System.currentTimeMillis();
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + snapshots
                                + " (player, version, server_id, saved_at, cause, pinned, data)"
                                + " VALUES (?, ?, ?, ?, ?, 0, ?)")) {
                    ps.setString(1, player.toString());
                    ps.setLong(2, version);
                    ps.setString(3, serverId);
                    ps.setLong(4, now);
                    ps.setString(5, cause.id());
                    ps.setBytes(6, data);
                    ps.executeUpdate();
                }
                // Graves commit in the same transaction as the snapshot that
                // produced them, so neither is stored without the other.
                for (Grave g : newGraves) {
                    insertGrave(c, g);
                }
                // The commit publishes the counter bump, the snapshot and the graves together.
                c.commit();
                return new Snapshot(player, version, serverId, now, cause, false, data);
            } catch (SQLException | RuntimeException e) {
                // The rollback also undoes the counter bump, so a failed save leaves no gap in the
                // versions. The exception is rethrown so that run() records it and fails the
                // future.
                c.rollback();
                throw e;
            } finally {
                // Autocommit is restored on every path because the same connection serves every
                // later call, and those calls expect each statement to commit on its own.
                c.setAutoCommit(true);
            }
        });
    }

    @Override
    public CompletableFuture<Optional<Snapshot>> latest(UUID player) {
        // Returns the newest stored snapshot by version, or empty if the player has none; the data
        // blob is fetched in full.
        return run(() -> {
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT version, server_id, saved_at, cause, pinned, data FROM " + snapshots
                            + " WHERE player = ? ORDER BY version DESC LIMIT 1")) {
                ps.setString(1, player.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(row(rs, player)) : Optional.empty();
                }
            }
        });
    }

    @Override
    public CompletableFuture<Long> latestVersion(UUID player) {
        return run(() -> {
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT MAX(version) FROM " + snapshots + " WHERE player = ?")) {
                ps.setString(1, player.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // MAX over no rows still returns one row holding NULL, and getLong reads NULL
                    // as 0, so a player with no snapshots gets 0. The result is the highest
                    // version still stored, which can trail players.next_version after deletes.
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            }
        });
    }

    @Override
    public CompletableFuture<Optional<Snapshot>> snapshot(UUID player, long version) {
        return run(() -> {
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT version, server_id, saved_at, cause, pinned, data FROM " + snapshots
                            + " WHERE player = ? AND version = ?")) {
                ps.setString(1, player.toString());
                ps.setLong(2, version);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(row(rs, player)) : Optional.empty();
                }
            }
        });
    }

    @Override
    public CompletableFuture<List<Snapshot>> history(UUID player) {
        // Returns all snapshots of the player, newest first, each with its full data blob.
        return run(() -> {
            List<Snapshot> out = new ArrayList<>();
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT version, server_id, saved_at, cause, pinned, data FROM " + snapshots
                            + " WHERE player = ? ORDER BY version DESC")) {
                ps.setString(1, player.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.add(row(rs, player));
                }
            }
            return out;
        });
    }

    @Override
    public CompletableFuture<Boolean> pin(UUID player, long version, boolean pinned) {
        // Sets or clears the pinned flag. The result is true when the update count is positive and
        // false when no snapshot has that player and version.
        return run(() -> {
            try (PreparedStatement ps = conn().prepareStatement(
                    "UPDATE " + snapshots + " SET pinned = ? WHERE player = ? AND version = ?")) {
                ps.setInt(1, pinned ? 1 : 0);
                ps.setString(2, player.toString());
                ps.setLong(3, version);
                return ps.executeUpdate() > 0;
            }
        });
    }

    @Override
    public CompletableFuture<Boolean> delete(UUID player, long version) {
        // Deletes one version whatever its pinned flag; pinning only protects a version from
        // prune.
        return run(() -> {
            try (PreparedStatement ps = conn().prepareStatement(
                    "DELETE FROM " + snapshots + " WHERE player = ? AND version = ?")) {
                ps.setString(1, player.toString());
                ps.setLong(2, version);
                return ps.executeUpdate() > 0;
            }
        });
    }

    @Override
    public CompletableFuture<Integer> prune(UUID player, int keep) {
        // Trims a player's unpinned snapshots down to keep, deleting the oldest first, and returns
        // how many rows it deleted. Pinned versions are neither counted nor deleted, and the
        // newest version survives whatever keep is.
        return run(() -> {
            record Row(long version, boolean pinned) {
            }
            // All versions, oldest first; pinned ones never count against
            // the cap. Collect, then delete outside the reader.
            List<Row> rows = new ArrayList<>();
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT version, pinned FROM " + snapshots + " WHERE player = ? ORDER BY version ASC")) {
                ps.setString(1, player.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) rows.add(new Row(rs.getLong(1), rs.getInt(2) != 0));
                }
            }
            // A player with no snapshots returns 0 without issuing a delete.
            if (rows.isEmpty()) return 0;
            // The newest version is never deleted, pinned or not.
            long latest = rows.get(rows.size() - 1).version();
            // Pinned versions are skipped; the newest unpinned one counts
            // against `keep` but is not a candidate for deletion.
            List<Long> unpinned = new ArrayList<>();
            int kept = 0;
            for (Row r : rows) {
                if (r.pinned()) continue;
                if (r.version() == latest) {
                    kept = 1;
                } else {
                    unpinned.add(r.version());
                }
            }
            // Example: versions 1 to 5, none pinned, keep 3. unpinned holds 1 to 4 and kept is 1,
            // so excess is 4 + 1 - 3 = 2 and versions 1 and 2 go. If version 5 is pinned instead,
            // kept is 0, excess is 4 - 3 = 1 and only version 1 goes. A keep of 0 or less removes
            // every unpinned version except the newest.
            int excess = unpinned.size() + kept - Math.max(keep, 0);
            int removed = 0;
            if (excess > 0) {
                try (PreparedStatement ps = conn().prepareStatement(
                        "DELETE FROM " + snapshots + " WHERE player = ? AND version = ?")) {
                    // unpinned is oldest-first, so the loop deletes from the oldest until excess
                    // rows are gone. A version that another server deleted in the meantime adds 0
                    // to removed, and the loop moves on to the next candidate.
                    for (long v : unpinned) {
                        if (removed >= excess) break;
                        ps.setString(1, player.toString());
                        ps.setLong(2, v);
                        removed += ps.executeUpdate();
                    }
                }
            }
            return removed;
        });
    }

    @Override
    public CompletableFuture<Optional<Presence>> presence(UUID player) {
        // Returns the presence columns for the player, or empty when there is no row or since is
        // still 0.
        return run(() -> {
            // since = 0 is a row created only to reserve versions: no server
            // has marked the player online yet, so there is no presence to report.
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT online, server_id, since FROM " + players
                            + " WHERE player = ? AND since > 0")) {
                ps.setString(1, player.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next()
                            ? Optional.of(new Presence(player, rs.getInt(1) != 0, rs.getString(2), rs.getLong(3)))
                            : Optional.<Presence>empty();
                }
            }
        });
    }

    @Override
    public CompletableFuture<Void> setPresence(UUID player, String serverId, boolean online) {
        // Going offline, the UPDATE matches only when server_id equals the caller's, so a server
        // that has lost the player to another one changes nothing, and no row is ever created
        // here. since is set to now, so presence() still reports the offline state afterwards.
        if (!online) {
            // Only the server that holds the session may mark it offline.
            return run(() -> {
                try (PreparedStatement ps = conn().prepareStatement(
                        "UPDATE " + players + " SET online = 0, since = ? WHERE player = ? AND server_id = ?")) {
                    ps.setLong(1, System.currentTimeMillis());
                    ps.setString(2, player.toString());
                    ps.setString(3, serverId);
                    ps.executeUpdate();
                }
                return null;
            });
        }
        return run(() -> {
            // Coming online is unconditional: the row is written for this
            // server, and `since` is reset to now.
            try (PreparedStatement ps = conn().prepareStatement(
                    "INSERT INTO " + players + " (player, online, server_id, since) VALUES (?, ?, ?, ?) "
                            + "ON DUPLICATE KEY UPDATE online = VALUES(online), "
                            + "server_id = VALUES(server_id), since = VALUES(since)")) {
                ps.setString(1, player.toString());
                // online is always true on this path, because the false case returned above, so
                // this binds 1.
                ps.setInt(2, online ? 1 : 0);
                ps.setString(3, serverId);
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public CompletableFuture<Presence> claim(UUID player, String serverId) {
        // Tries to take the player for this server and returns the presence row as it stands
        // afterwards; the caller learns whether it won by comparing the returned server and online
        // flag with its own. Unlike setPresence, it never takes over a player that another server
        // holds online.
        return run(() -> {
            long now = System.currentTimeMillis();
            Connection c = conn();
            // One statement, so the check and the write are atomic per row: a
            // row that is offline or already held by this server is taken,
            // one held online by another server is left as it is.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + players + " (player, online, server_id, since) VALUES (?, 1, ?, ?) "
                            + "ON DUPLICATE KEY UPDATE "
                            + "since = IF(online = 0 OR server_id = VALUES(server_id), VALUES(since), since), "
                            + "server_id = IF(online = 0 OR server_id = VALUES(server_id), "
                            + "VALUES(server_id), server_id), "
                            + "online = IF(online = 0 OR server_id = VALUES(server_id), 1, online)")) {
                // MySQL applies ON DUPLICATE KEY UPDATE assignments left to right, each one seeing
                // columns already changed, so the order above matters. since and server_id test
                // the original online and server_id, and online is set last: if the row was taken,
                // server_id now equals the new value and online becomes 1, otherwise server_id and
                // online keep the other server's values.
                ps.setString(1, player.toString());
                ps.setString(2, serverId);
                ps.setLong(3, now);
                ps.executeUpdate();
            }
            // Reading the row back shows which server holds the player after the upsert, whether
            // or not this server won.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT online, server_id, since FROM " + players + " WHERE player = ?")) {
                ps.setString(1, player.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        // The upsert leaves a row behind, so a missing row means it was removed
                        // between the two statements, and the future fails.
                        throw new SQLException("the claimed row of " + player + " is gone");
                    }
                    return new Presence(player, rs.getInt(1) != 0, rs.getString(2), rs.getLong(3));
                }
            }
        });
    }

    @Override
    public CompletableFuture<Integer> clearPresence(String serverId) {
        // Marks every player this server holds online as offline, stamps since with now, and
        // returns the number of rows changed. online = 1 in the WHERE clause leaves rows that are
        // already offline untouched.
        return run(() -> {
            // server_id scopes this to the caller's rows, so another server's
            // claims are never cleared.
            try (PreparedStatement ps = conn().prepareStatement(
                    "UPDATE " + players + " SET online = 0, since = ? WHERE online = 1 AND server_id = ?")) {
                ps.setLong(1, System.currentTimeMillis());
                ps.setString(2, serverId);
                return ps.executeUpdate();
            }
        });
    }

    @Override
    public CompletableFuture<Optional<byte[]>> extra(String kind, UUID key) {
        // Looks up one blob by kind and UUID, returning empty when it is absent.
        return run(() -> {
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT data FROM " + extra + " WHERE kind = ? AND id = ?")) {
                ps.setString(1, kind);
                ps.setString(2, key.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(rs.getBytes(1)) : Optional.empty();
                }
            }
        });
    }

    @Override
    public CompletableFuture<Void> putExtra(String kind, UUID key, byte[] data) {
        // An upsert on (kind, id): a new key inserts a row, and an existing key has its data and
        // updated_at replaced.
        return run(() -> {
            try (PreparedStatement ps = conn().prepareStatement(
                    "INSERT INTO " + extra + " (kind, id, updated_at, data) VALUES (?, ?, ?, ?)"
                            + " ON DUPLICATE KEY UPDATE updated_at = VALUES(updated_at), data = VALUES(data)")) {
                ps.setString(1, kind);
                ps.setString(2, key.toString());
                ps.setLong(3, System.currentTimeMillis());
                ps.setBytes(4, data);
                ps.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public CompletableFuture<Boolean> deleteExtra(String kind, UUID key) {
        return run(() -> {
            try (PreparedStatement ps = conn().prepareStatement(
                    "DELETE FROM " + extra + " WHERE kind = ? AND id = ?")) {
                ps.setString(1, kind);
                ps.setString(2, key.toString());
                return ps.executeUpdate() > 0;
            }
        });
    }

    @Override
    public CompletableFuture<List<UUID>> extraKeys(String kind) {
        // Returns every UUID stored under the kind. There is no ORDER BY, so the keys come back in
        // whatever order the database returns them.
        return run(() -> {
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT id FROM " + extra + " WHERE kind = ?")) {
                ps.setString(1, kind);
                List<UUID> out = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        try {
                            // Rows whose id does not parse are skipped instead of failing the
                            // whole listing.
                            out.add(UUID.fromString(rs.getString(1)));
                        } catch (IllegalArgumentException ignored) {
                            // a malformed key column: skip it
                        }
                    }
                }
                return out;
            }
        });
    }

    @Override
    public CompletableFuture<Give> addGive(UUID player, byte[] item, String by) {
        // Inserts a pending give and returns it with the id the database assigned.
        return run(() -> {
            long now = System.currentTimeMillis();
            // given_by is VARCHAR(64), so the name is cut to 64 characters to fit the column. The
            // returned Give carries the cut name, so it matches the stored row.
            String name = by.length() > 64 ? by.substring(0, 64) : by;
            try (PreparedStatement ps = conn().prepareStatement(
                    "INSERT INTO " + gives + " (player, item, given_by, created_at) VALUES (?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, player.toString());
                ps.setBytes(2, item);
                ps.setString(3, name);
                ps.setLong(4, now);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // RETURN_GENERATED_KEYS above makes the AUTO_INCREMENT id of the new row
                    // readable here.
                    if (!keys.next()) throw new SQLException("no id for the new give");
                    return new Give(keys.getLong(1), player, item, name, now);
                }
            }
        });
    }

    @Override
    public CompletableFuture<List<Give>> gives(Collection<UUID> players) {
        // An empty IN () list is invalid SQL, so an empty request returns an empty list without
        // touching the database.
        if (players.isEmpty()) return CompletableFuture.completedFuture(List.of());
        // Copying before queuing fixes the key list at call time, because the task runs later on
        // the worker, after the caller may have changed its collection. List.copyOf rejects null
        // elements with a NullPointerException thrown here, on the caller's thread.
        List<UUID> ids = List.copyOf(players);
        return run(() -> {
            // One placeholder per key.
            String marks = String.join(", ", Collections.nCopies(ids.size(), "?"));
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT id, player, item, given_by, created_at FROM " + gives
                            + " WHERE player IN (" + marks + ") ORDER BY id")) {
                for (int i = 0; i < ids.size(); i++) ps.setString(i + 1, ids.get(i).toString());
                List<Give> out = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new Give(rs.getLong(1), UUID.fromString(rs.getString(2)),
                                rs.getBytes(3), rs.getString(4), rs.getLong(5)));
                    }
                }
                return out;
            }
        });
    }

    @Override
    public CompletableFuture<List<Give>> allGives() {
        // Returns every pending give across all players, oldest id first.
        return run(() -> {
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT id, player, item, given_by, created_at FROM " + gives + " ORDER BY id")) {
                List<Give> out = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new Give(rs.getLong(1), UUID.fromString(rs.getString(2)),
                                rs.getBytes(3), rs.getString(4), rs.getLong(5)));
                    }
                }
                return out;
            }
        });
    }

    @Override
    public CompletableFuture<Boolean> takeGive(long id) {
        // Deletes a give by id. Only the call whose DELETE removed the row gets true, so if two
        // servers take the same give, one of them sees false.
        return run(() -> {
            try (PreparedStatement ps = conn().prepareStatement(
                    "DELETE FROM " + gives + " WHERE id = ?")) {
                ps.setLong(1, id);
                return ps.executeUpdate() > 0;
            }
        });
    }

    // ---- Graves ----

    // Every column of the graves table, blob included, in the order graveRow() reads.
    private static final String GRAVE_COLUMNS =
            "id, owner, owner_name, server_id, dimension, x, y, z, placed, died_at, touched_at, archived_at, xp, stacks, revision, data";

    /**
     * Maps one row to a Grave by column name, so the query must select every column in
     * GRAVE_COLUMNS. The text ids are parsed back into UUIDs, and UUID.fromString throws on a
     * malformed one.
     */
    private static Grave graveRow(ResultSet rs) throws SQLException {
        return new Grave(
                UUID.fromString(rs.getString("id")),
                UUID.fromString(rs.getString("owner")),
                rs.getString("owner_name"),
                rs.getString("server_id"),
                rs.getString("dimension"),
                rs.getInt("x"), rs.getInt("y"), rs.getInt("z"),
                rs.getInt("placed") != 0,
                rs.getLong("died_at"),
                rs.getLong("touched_at"),
                rs.getLong("archived_at"),
                rs.getInt("xp"),
                rs.getInt("stacks"),
                rs.getLong("revision"),
                rs.getBytes("data"));
    }

    /**
     * Runs the prepared query and collects all rows in the order the query returns them; the
     * caller still owns and closes the statement.
     */
    private static List<Grave> graveRows(PreparedStatement ps) throws SQLException {
        List<Grave> out = new ArrayList<>();
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(graveRow(rs));
        }
        return out;
    }

    @Override
    public CompletableFuture<Boolean> addGrave(Grave g) {
        // Inserts one grave on its own, outside any snapshot transaction, so with autocommit on it
        // commits at once.
        return run(() -> insertGrave(conn(), g));
    }

    /**
     * Takes the connection as a parameter so that saveWithGraves can run it inside its open
     * transaction.
     */
    private boolean insertGrave(Connection c, Grave g) throws SQLException {
        // A duplicate id leaves the existing row untouched: the first write
        // wins rather than two graves appearing, and the result is false.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + graves
                + " (id, owner, owner_name, server_id, dimension, x, y, z, placed, died_at, touched_at,"
                + " archived_at, xp, stacks, revision, data) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE id = id")) {
            ps.setString(1, g.id().toString());
            ps.setString(2, g.owner().toString());
            // owner_name is VARCHAR(64), so longer names are cut to their first 64 characters
            // before binding; updateGrave applies the same cut.
            ps.setString(3, g.ownerName().length() > 64 ? g.ownerName().substring(0, 64) : g.ownerName());
            ps.setString(4, g.serverId());
            ps.setString(5, g.dimension());
            ps.setInt(6, g.x());
            ps.setInt(7, g.y());
            ps.setInt(8, g.z());
            ps.setInt(9, g.placed() ? 1 : 0);
            ps.setLong(10, g.diedAt());
            ps.setLong(11, g.touchedAt());
            ps.setLong(12, g.archivedAt());
            ps.setInt(13, g.xp());
            ps.setInt(14, g.stacks());
            ps.setLong(15, g.revision());
            ps.setBytes(16, g.data());
            return ps.executeUpdate() == 1;
        }
    }

    @Override
    public CompletableFuture<Optional<Grave>> grave(UUID id) {
        // id is the primary key, so at most one row comes back.
        return run(() -> {
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT " + GRAVE_COLUMNS + " FROM " + graves + " WHERE id = ?")) {
                ps.setString(1, id.toString());
                List<Grave> rows = graveRows(ps);
                return rows.isEmpty() ? Optional.<Grave>empty() : Optional.of(rows.get(0));
            }
        });
    }

    @Override
    public CompletableFuture<List<Grave>> graves(UUID owner) {
        // Returns all graves of one owner, most recent death first, archived ones included.
        return run(() -> {
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT " + GRAVE_COLUMNS + " FROM " + graves + " WHERE owner = ? ORDER BY died_at DESC")) {
                ps.setString(1, owner.toString());
                return graveRows(ps);
            }
        });
    }

    @Override
    public CompletableFuture<Boolean> updateGrave(Grave g) {
        return run(() -> {
            // The revision guard: every update is a full-row overwrite, so
            // without it two writers of the same grave would each write a
            // complete record and one would win silently. Only an update
            // against the current revision succeeds, and it bumps the revision.
            try (PreparedStatement ps = conn().prepareStatement("UPDATE " + graves
                    + " SET owner = ?, owner_name = ?, placed = ?, touched_at = ?, archived_at = ?,"
                    + " xp = ?, stacks = ?, data = ?, dimension = ?, x = ?, y = ?, z = ?,"
                    + " revision = revision + 1 WHERE id = ? AND revision = ?")) {
                // id, server_id and died_at are not in the SET list, so they keep the values from
                // the first insert.
                ps.setString(1, g.owner().toString());
                ps.setString(2, g.ownerName().length() > 64 ? g.ownerName().substring(0, 64) : g.ownerName());
                ps.setInt(3, g.placed() ? 1 : 0);
                ps.setLong(4, g.touchedAt());
                ps.setLong(5, g.archivedAt());
                ps.setInt(6, g.xp());
                ps.setInt(7, g.stacks());
                ps.setBytes(8, g.data());
                // Dimension and position are updated too, so a grave that has
                // moved does not keep a stale position.
                ps.setString(9, g.dimension());
                ps.setInt(10, g.x());
                ps.setInt(11, g.y());
                ps.setInt(12, g.z());
                ps.setString(13, g.id().toString());
                // Example: a caller that read revision 4 updates the row only while it still holds
                // 4, leaving it at 5. A second writer that also read 4 then matches no row and
                // gets false.
                ps.setLong(14, g.revision());
                return ps.executeUpdate() > 0;
            }
        });
    }

    @Override
    public CompletableFuture<Boolean> deleteGrave(UUID id, long revision) {
        return run(() -> {
            // The revision guard again: a grave changed since the caller read
            // it is not deleted.
            try (PreparedStatement ps = conn().prepareStatement(
                    "DELETE FROM " + graves + " WHERE id = ? AND revision = ?")) {
                ps.setString(1, id.toString());
                ps.setLong(2, revision);
                return ps.executeUpdate() > 0;
            }
        });
    }

    @Override
    public CompletableFuture<List<Grave>> gravesTouchedBefore(long before, int limit) {
        // Returns the graves touched longest ago first, at most limit of them; a negative limit is
        // clamped to 0 and returns none.
        return run(() -> {
            try (PreparedStatement ps = conn().prepareStatement("SELECT " + GRAVE_COLUMNS + " FROM " + graves
                    + " WHERE touched_at < ? ORDER BY touched_at ASC LIMIT ?")) {
                ps.setLong(1, before);
                ps.setInt(2, Math.max(0, limit));
                return graveRows(ps);
            }
        });
    }

    @Override
    public CompletableFuture<List<Grave>> placedGraves(String serverId) {
        return run(() -> {
            // Only placed, unarchived graves with something left in them.
            try (PreparedStatement ps = conn().prepareStatement("SELECT " + GRAVE_COLUMNS + " FROM " + graves
                    + " WHERE server_id = ? AND placed = 1 AND archived_at = 0 AND (stacks > 0 OR xp > 0)")) {
                ps.setString(1, serverId);
                return graveRows(ps);
            }
        });
    }

    @Override
    public CompletableFuture<Boolean> ping() {
        // Sends a trivial query through the same queue and connection, so it waits behind any
        // queued work. exceptionally turns every failure, including a closed store or a database
        // in backoff, into false, so the returned future never fails.
        return run(() -> {
            try (Statement st = conn().createStatement();
                 ResultSet rs = st.executeQuery("SELECT 1")) {
                return rs.next();
            }
        }).exceptionally(t -> false);
    }

    @Override
    public void close() {
        // Setting closed first makes run() fail new calls immediately, while calls already queued
        // still drain.
        closed = true;
        worker.shutdown();
        try {
            // Queued work gets up to 5 seconds to finish; after that, shutdownNow interrupts the
            // worker and drops the tasks that have not started.
            if (!worker.awaitTermination(5, TimeUnit.SECONDS)) {
                worker.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
        // The connection is closed from the caller's thread, after the worker has stopped or the
        // wait for it has ended.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
        }
    }
}
