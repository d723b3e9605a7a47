package com.tortavik.bsp_inventorysync.api;

import com.tortavik.bsp_inventorysync.data.ItemRules;
import com.tortavik.bsp_inventorysync.data.Modules;
import com.tortavik.bsp_inventorysync.grave.GraveActions;
import com.tortavik.bsp_inventorysync.grave.GraveService;
import com.tortavik.bsp_inventorysync.panel.PanelService;
import com.tortavik.bsp_inventorysync.sync.Sync;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The static surface for other mods: data modules, item exclusions, transfers,
 * reading and editing a player's carried items, and graves.
 */
public final class InventorySyncApi {

    public static final int API_VERSION = 2;

    private InventorySyncApi() {
    }

    /** Register a data module. */
    public static void registerModule(DataModule module) {
        Modules.register(module);
    }

    /** Add a rule; items matching it are excluded. */
    public static void excludeItems(Predicate<ItemStack> rule) {
        ItemRules.addExclusion(rule);
    }

    public static boolean isSyncing(UUID player) {
        return SyncService.isSyncing(player);
    }

    public static boolean isEnabled() {
        return Sync.enabled();
    }

    /** Start moving a player to {@code targetServer}; false when sync is not active or the transfer was not begun. */
    public static boolean beginTransfer(ServerPlayer player, String targetServer) {
        SyncService s = Sync.active();
        return s != null && s.beginTransfer(player, targetServer);
    }

    /** Cancel a player's pending transfer; false when sync is not active or nothing was cancelled. */
    public static boolean cancelTransfer(ServerPlayer player) {
        SyncService s = Sync.active();
        return s != null && s.cancelTransfer(player);
    }

    /** Read a player's carried items; fails when no server is running. */
    public static CompletableFuture<Optional<PlayerItems>> read(UUID player) {
        PanelService p = panel();
        // Builds a new PanelService on every call. When no server is running, the future fails
        // instead of returning empty.
        return p == null ? CompletableFuture.failedFuture(new IllegalStateException("no server running")) : p.read(player);
    }

    /** Apply one add/remove, checked against {@code expectedVersion}. See {@link EditResult}. */
    public static CompletableFuture<EditResult> edit(UUID player, long expectedVersion, Edit change, String by) {
        PanelService p = panel();
        return p == null ? CompletableFuture.failedFuture(new IllegalStateException("no server running")) : p.edit(player, expectedVersion, change, by);
    }

    /** Save a player's inventory now; completes with 0 when no server is running. */
    public static CompletableFuture<Long> saveNow(ServerPlayer player) {
        PanelService p = panel();
        // No server gives 0 instead of a failed future.
        return p == null ? CompletableFuture.completedFuture(0L) : p.saveNow(player);
    }

    /** A player's graves; fails when graves are off on this server. */
    public static CompletableFuture<List<GraveInfo>> graves(UUID player) {
        GraveService s = GraveService.active();
        if (s == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("graves are off on this server"));
        }
        // The timestamp is read inside the step, so it is taken on the server thread when the step
        // runs.
        return onServerThread(() -> GraveActions.infos(s, player, System.currentTimeMillis()));
    }

    /** One grave's contents; a null id is read as empty. */
    public static CompletableFuture<Optional<GraveItems>> graveItems(UUID player, String id) {
        GraveService s = GraveService.active();
        if (s == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("graves are off on this server"));
        }
        // A null id becomes "", so GraveActions never receives null.
        return onServerThread(() -> GraveActions.items(s, player, id == null ? "" : id));
    }

    /**
     * Return a grave to its player. {@code by} names who asked ("staff" when
     * blank); errors complete as {@link GraveReturn.Outcome#FAILED}.
     */
    public static CompletableFuture<GraveReturn> returnGrave(UUID player, String id, String by) {
        GraveService s = GraveService.active();
        if (s == null) {
            return CompletableFuture.completedFuture(new GraveReturn(
                    GraveReturn.Outcome.FAILED, "Graves are off on this server.", 0, 0, 0, ""));
        }
        // For example, by " ops " becomes "panel: ops", while null or "  " becomes "staff".
        String who = by == null || by.isBlank() ? "staff" : "panel: " + by.trim();
        // A wrapped failure reports its cause's message. The server id is read when the failure is
        // handled, not when the request began.
        return onServerThread(() -> GraveActions.returnGrave(s, player, s.nameOf(player), id == null ? "" : id, who))
                .exceptionally(t -> new GraveReturn(GraveReturn.Outcome.FAILED,
                        "Could not return the grave: " + (t.getCause() != null ? t.getCause().getMessage() : t.getMessage()) + ".",
                        0, 0, 0, s.serverIdNow()));
    }

    /** Runs the step on the server thread and completes the result on the server thread too. */
    private static <T> CompletableFuture<T> onServerThread(Supplier<CompletableFuture<T>> step) {
        // Both the step and the completion of the result run on the server thread. Callbacks
        // attached before completion therefore run there too.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("no server running"));
        }
        CompletableFuture<T> out = new CompletableFuture<>();
        server.execute(() -> {
            try {
                // The step's future may complete on another thread, so the result is handed back
                // to the server thread.
                step.get().whenComplete((v, e) -> server.execute(() -> {
                    if (e != null) {
                        out.completeExceptionally(e);
                    } else {
                        out.complete(v);
                    }
                }));
            } catch (Throwable t) {
                out.completeExceptionally(t);
            }
        });
        return out;
    }

    private static @Nullable PanelService panel() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Sync.active() may be null and is passed on unchanged. Players are looked up by UUID in
        // the current player list.
        return server == null ? null : new PanelService(server, Sync.active(),
                id -> server.m_6846_().m_11259_(id), server);
    }
}
