package com.tortavik.bsp_inventorysync;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A network of stand-in servers for one test: its own database on the local MariaDB (and its own Redis cluster
 * name), servers in their own folders with storage.mode = "mysql", dropped again at close.
 */
public final class Network implements AutoCloseable {
    public static final String JDBC = "jdbc:mysql://127.0.0.1:3306/";

    public final String database = "bsp_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private final Path dir;
    private final List<ServerProcess> servers = new ArrayList<>();
    /** The main class the servers start with: the stand-in server's, or a test's own that ends in it. */
    public String main = ServerProcess.STAND_IN;

    public Network(Path dir) {
        this.dir = dir;
        sql(null, "CREATE DATABASE " + database);
    }

    /** The folder of a server of this network. */
    public Path folder(String serverId) {
        return dir.resolve(serverId);
    }

    /**
     * Starts a server with this serverId. Each extra line goes into the server config's sections: "section.key = value"
     * (e.g. "redis.enabled = true", "arrival.timeoutSeconds = 2"); args go to the start command (e.g. --mods).
     */
    public ServerProcess start(String serverId, List<String> extra, String... args) {
        // One table per section: TOML refuses a table declared twice.
        Map<String, StringBuilder> sections = new LinkedHashMap<>();
        sections.put("storage", new StringBuilder("mode = \"mysql\"\nserverId = \"" + serverId + "\"\nuseBspCoreDatabase = false\n"));
        sections.put("redis", new StringBuilder("cluster = \"" + database + "\"\n"));
        for (String line : extra) {
            int dot = line.indexOf('.');
            sections.computeIfAbsent(line.substring(0, dot), k -> new StringBuilder()).append(line.substring(dot + 1)).append("\n");
        }
        StringBuilder server = new StringBuilder();
        sections.forEach((name, lines) -> server.append("[").append(name).append("]\n").append(lines));
        String network = "[database]\nhost = \"127.0.0.1\"\nport = 3306\ndatabase = \"" + database
                + "\"\nuser = \"root\"\npassword = \"\"\n[redis]\nhost = \"127.0.0.1\"\nport = 6379\n";
        Path folder = folder(serverId);
        boolean fresh = !Files.exists(folder.resolve("config"));
        ServerProcess s = fresh
                ? ServerProcess.start(folder, main, List.of(args),
                        "world/serverconfig/bsp_inventorysync-server.toml", server.toString(),
                        "config/bsp_inventorysync-network.toml", network)
                : ServerProcess.start(folder, main, List.of(args));
        servers.add(s);
        return s;
    }

    /** A connection to this network's database. */
    public Connection connect() throws SQLException {
        return DriverManager.getConnection(JDBC + database, "root", "");
    }

    private static void sql(String db, String statement) {
        try (Connection c = DriverManager.getConnection(JDBC + (db == null ? "" : db), "root", "");
             Statement st = c.createStatement()) {
            st.execute(statement);
        } catch (SQLException e) {
            throw new IllegalStateException(statement, e);
        }
    }

    @Override
    public void close() {
        servers.forEach(ServerProcess::close);
        sql(null, "DROP DATABASE IF EXISTS " + database);
    }
}
