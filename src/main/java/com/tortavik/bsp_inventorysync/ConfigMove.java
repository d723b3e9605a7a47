package com.tortavik.bsp_inventorysync;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Moves the connection settings out of this mod's SERVER config, which is sent to every player who joins,
 * into {@code bsp_inventorysync-network.toml}. Each setting whose value in the server config is not the
 * default is written into the network file if that one still holds its default, and is reset to the default
 * in the server config. Settings already at their default in the server config are left alone.
 */
@Mod.EventBusSubscriber(modid = BSPInventorySync.MODID)
public final class ConfigMove {

    record Move<T>(String key, ForgeConfigSpec.ConfigValue<T> from, ForgeConfigSpec.ConfigValue<T> to) { }

    private ConfigMove() { }

    static List<Move<?>> moves() {
        return List.of(
                new Move<>("storage.host", SyncConfig.DB_HOST, NetworkConfig.DB_HOST),
                new Move<>("storage.port", SyncConfig.DB_PORT, NetworkConfig.DB_PORT),
                new Move<>("storage.database", SyncConfig.DB_NAME, NetworkConfig.DB_NAME),
                new Move<>("storage.user", SyncConfig.DB_USER, NetworkConfig.DB_USER),
                new Move<>("storage.password", SyncConfig.DB_PASSWORD, NetworkConfig.DB_PASSWORD),
                new Move<>("storage.useSsl", SyncConfig.DB_SSL, NetworkConfig.DB_SSL),
                new Move<>("redis.host", SyncConfig.REDIS_HOST, NetworkConfig.REDIS_HOST),
                new Move<>("redis.port", SyncConfig.REDIS_PORT, NetworkConfig.REDIS_PORT),
                new Move<>("redis.username", SyncConfig.REDIS_USERNAME, NetworkConfig.REDIS_USERNAME),
                new Move<>("redis.password", SyncConfig.REDIS_PASSWORD, NetworkConfig.REDIS_PASSWORD));
    }

    /** Moves the settings when the server is about to start, and saves both files if anything moved. */
    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        List<String> moved;
        try {
            moved = run(moves());
        } catch (IllegalStateException configNotLoaded) {
            BSPInventorySync.LOGGER.warn("BSP-InventorySync: the connection settings could not be checked for moving ({})",
                    configNotLoaded.getMessage());
            return;
        }
        if (!moved.isEmpty()) {
            SyncConfig.SPEC.save();
            NetworkConfig.SPEC.save();
            BSPInventorySync.LOGGER.warn(message(moved));
        }
    }

    /** Moves the given settings; returns the keys actually moved. */
    static List<String> run(List<Move<?>> moves) {
        List<String> moved = new ArrayList<>();
        for (Move<?> m : moves) {
            if (moveOne(m)) {
                moved.add(m.key());
            }
        }
        return moved;
    }

    private static <T> boolean moveOne(Move<T> m) {
        T old = m.from().get();
        if (Objects.equals(old, m.from().getDefault())) {
            return false; // never set, or moved before: nothing to do
        }
        if (Objects.equals(m.to().get(), m.to().getDefault())) {
            m.to().set(old); // the network file still holds its default: take the old value
        }
        m.from().set(m.from().getDefault()); // reset the old entry to its default
        return true;
    }

    static String message(List<String> keys) {
        return "BSP-InventorySync: moved " + String.join(", ", keys) + " from bsp_inventorysync-server.toml"
                + " to config/" + NetworkConfig.FILE + " (a value already set there was kept)."
                + " The server config is sent to every player who joins: change the database and Redis passwords.";
    }
}
