package com.tortavik.bsp_inventorysync;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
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
        return start("standin.StandInServer", serverId, extra, args);
    }

    /** As {@link #start(String, List, String...)}, with another main class (e.g. {@link ApiConsole}). */
    public ServerProcess start(String main, String serverId, List<String> extra, String... args) {
        StringBuilder server = new StringBuilder();
        server.append("[storage]\nmode = \"mysql\"\nserverId = \"").append(serverId).append("\"\nuseBspCoreDatabase = false\n");
        for (String line : extra) {
            int dot = line.indexOf('.');
            server.append("[").append(line, 0, dot).append("]\n").append(line.substring(dot + 1)).append("\n");
        }
        server.append("[redis]\ncluster = \"").append(database).append("\"\n");
        String network = "[database]\nhost = \"127.0.0.1\"\nport = 3306\ndatabase = \"" + database
                + "\"\nuser = \"root\"\npassword = \"\"\n[redis]\nhost = \"127.0.0.1\"\nport = 6379\n";
        Path folder = folder(serverId);
        boolean fresh = !Files.exists(folder.resolve("config"));
        ServerProcess s = fresh
                ? ServerProcess.start(main, folder, List.of(args),
                        "world/serverconfig/bsp_inventorysync-server.toml", server.toString(),
                        "config/bsp_inventorysync-network.toml", network)
                : ServerProcess.start(main, folder, List.of(args));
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
