package com.tortavik.bsp_inventorysync.give;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.SyncConfig;
import com.tortavik.bsp_inventorysync.compat.CompactMachines;
import com.tortavik.bsp_inventorysync.compat.PlayerReset;
import com.tortavik.bsp_inventorysync.data.ItemCodec;
import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;
import com.tortavik.bsp_inventorysync.storage.Give;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.SyncStore;
import com.tortavik.bsp_inventorysync.sync.Sync;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Delivers {@code /invsync give}: a player on this server gets what fits at once; the rest waits
 * as rows in the store until the player makes room, and a player elsewhere or offline gets rows
 * that the server they are on (or next join) hands over. What waits is shown in a
 * {@link WaitingMenu}; its Cancel puts the player off until their next join, on every server.
 *
 * <p>A row is handed over only after the store has given it up ({@code takeGive} true), so a row
 * is never handed over twice, here or anywhere else. Rows from before a player's reset are dropped,
 * not handed over.
 */
public final class GiveService {

    /** The extra under which a player's Cancel is stored: when it was made, 8 bytes big-endian. */
    private static final String DECLINED = "give_declined";

    /** The service made for the give command while the sync is off; null until then. */
    @Nullable
    private static volatile GiveService local;

    private final MinecraftServer server;
    private final SyncStore store;
    @Nullable
    private final String serverId;
    private final long pollMs;

    /** Whether each player put their waiting items off; a player not in it has not been read. */
    private final Map<UUID, Boolean> putOff = new ConcurrentHashMap<>();
    /** Players who arrived here and have not logged out since. */
    private final Set<UUID> present = ConcurrentHashMap.newKeySet();
    /** Rows already reported as unreadable, so each is logged once. */
    private final Set<Long> unreadable = ConcurrentHashMap.newKeySet();
    private long lastPollMs;
    private volatile boolean polling;

    /**
     * A service on {@code store}. It registers nothing: the sync publishes its own through
     * {@link Sync#gives()}.
     *
     * @param serverId this server's id, or null with the sync off
     * @param pollMs   how often {@link #tick} looks for rows for the players here
     */
    public GiveService(MinecraftServer server, SyncStore store, @Nullable String serverId, long pollMs) {
        this.server = server;
        this.store = store;
        this.serverId = serverId;
        this.pollMs = pollMs;
    }

    /**
     * The service for the give command: the sync's when it runs, otherwise one for this server
     * alone, keeping its rows in memory (they last until the server stops). Never null.
     */
    public static GiveService get(MinecraftServer server) {
        GiveService running = Sync.gives();
        if (running != null) {
            return running;
        }
        synchronized (GiveService.class) {
            GiveService own = local;
            if (own == null || own.server != server) {
                own = new GiveService(server, new MemoryStore(), null,
                        SyncConfig.getOr(SyncConfig.GIVE_POLL_SECONDS, 5) * 1000L);
                local = own;
            }
            return own;
        }
    }

    /** The running service (the sync's, else the one {@link #get} made), or null; makes none. */
    @Nullable
    public static GiveService peek() {
        GiveService running = Sync.gives();
        return running != null ? running : local;
    }

    /** Where the rows are kept. */
    public SyncStore store() {
        return store;
    }

    /**
     * The outcome of one give, in items.
     *
     * @param handed  put straight into the inventory
     * @param waiting stored as rows
     * @param failed  neither: the store refused them, so they must be given again
     * @param where   what the waiting ones wait for: "waiting until they make room", "on the way
     *                to &lt;server&gt;" or "waiting for their next login"
     */
    public record Result(int handed, int waiting, int failed, String where) {}

    /**
     * The give command's form: finds the player on this server by id and hands on to
     * {@link #give(ServerPlayer, UUID, ItemStack, int, String)}. Call it on the server thread.
     *
     * @param name the player's name, for the log
     */
    public CompletableFuture<Result> give(UUID id, String name, ItemStack item, int count, String by) {
        return give(server.m_6846_().m_11259_(id), id, name, item, count, by);
    }

    /**
     * Gives {@code count} of {@code item} (whose own count is ignored; the stack is not changed),
     * split into stacks of the item's maximum. A player here gets what fits at once, and the
     * rest waits as rows, with the waiting popup opened; for {@code p} null (not on this
     * server) everything waits. Call it on the server thread.
     */
    public CompletableFuture<Result> give(@Nullable ServerPlayer p, UUID id, ItemStack item, int count, String by) {
        return give(p, id, p != null ? p.m_36316_().getName() : id.toString(), item, count, by);
    }

    private CompletableFuture<Result> give(@Nullable ServerPlayer p, UUID id, String name, ItemStack item,
                                           int count, String by) {
        // One copy, marked once with this server when Compact Machines is here; every stack given
        // is cut from it.
        ItemStack one = item.m_41777_();
        CompactMachines.mark(one, CompactMachines.localMark(serverId));
        int max = one.m_41741_();
        boolean here = p != null && !gone(p);
        int put = 0;
        if (here) {
            Inventory inv = p.m_150109_();
            while (put < count) {
                ItemStack s = one.m_255036_(Math.min(count - put, max));
                int size = s.m_41613_();
                Room.insert(inv, s);
                put += size - s.m_41613_();
                // Once a stack does not fit whole, no more of the same item fits. An empty item
                // (size 0) places nothing at all.
                if (size == 0 || !s.m_41619_()) {
                    break;
                }
            }
            inv.m_6596_();
        }
        int handed = put;
        int rest = count - handed;
        // The rest is stored in full stacks again, e.g. 66 left as 64 and 2.
        List<CompletableFuture<Integer>> rows = new ArrayList<>();
        for (int left = rest; left > 0; ) {
            int n = Math.min(left, max);
            left -= n;
            ItemStack s = one.m_255036_(n);
            rows.add(store.addGive(id, encode(s), by).handle((g, e) -> {
                if (e == null) {
                    return n;
                }
                BSPInventorySync.LOGGER.warn("BSP-InventorySync: {} {} for {} from {} could not be stored: {}",
                        n, s.m_41786_().getString(), name, by, e.toString());
                return 0;
            }));
        }
        CompletableFuture<Integer> stored = CompletableFuture.allOf(rows.toArray(CompletableFuture[]::new))
                .thenApply(v -> rows.stream().mapToInt(CompletableFuture::join).sum());
        return stored.thenCompose(waiting -> {
            if (here) {
                // The popup shows everything waiting, these rows and any older ones.
                CompletableFuture<Void> asked = waiting > 0 ? check(p) : CompletableFuture.<Void>completedFuture(null);
                return asked.thenApply(v -> new Result(handed, waiting, rest - waiting,
                        "waiting until they make room"));
            }
            return store.presence(id).handle((seen, e) -> {
                // An unreadable presence reads as offline.
                String where = e == null && seen.isPresent() && seen.get().online()
                        ? "on the way to " + seen.get().serverId() : "waiting for their next login";
                return new Result(handed, waiting, rest - waiting, where);
            });
        });
    }

    /** The stored form of a stack: its item tag, compressed. */
    public static byte[] encode(ItemStack stack) {
        return PlayerSnapshotCodec.encode(ItemCodec.save(stack));
    }

    /** The stack a row holds; throws when its bytes are not a stored stack. */
    public static ItemStack decode(Give row) {
        return ItemCodec.load(PlayerSnapshotCodec.decode(row.item()));
    }

    /** When a stored Cancel was made (unix millis), or 0 when it does not say. */
    public static long declinedAt(byte[] data) {
        return data.length == Long.BYTES ? ByteBuffer.wrap(data).getLong() : 0L;
    }

    /**
     * The player arrived here after their data was restored. A fresh join clears their Cancel,
     * here and in the store; a server switch ({@code join} false, or a second arrival without a
     * logout in between) keeps it and reads it again. Then what waits is handed over or shown.
     */
    public CompletableFuture<Void> arrived(ServerPlayer p, boolean join) {
        UUID id = p.m_20148_();
        if (present.add(id) && join) {
            putOff.put(id, false);
            return store.deleteExtra(DECLINED, id).handle((deleted, e) -> {
                if (e != null) {
                    BSPInventorySync.LOGGER.warn("BSP-InventorySync: the Cancel of {} was not cleared at their join: {}",
                            p.m_36316_().getName(), e.toString());
                }
                return (Void) null;
            }).thenCompose(v -> check(p));
        }
        // Forgotten, so check reads what the store says now.
        putOff.remove(id);
        return check(p);
    }

    /** The player logged out: their next arrival can count as a join again. */
    public void loggedOut(UUID id) {
        present.remove(id);
        putOff.remove(id);
    }

    /**
     * Looks for rows for the players here, at most once every {@code pollMs}: for those who are
     * not put off, not in the waiting popup and not arriving or leaving. Call it every tick.
     */
    public void tick(long nowMs) {
        if (polling || nowMs - lastPollMs < pollMs) {
            return;
        }
        lastPollMs = nowMs;
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (!declined(p.m_20148_()) && !(p.f_36096_ instanceof WaitingMenu) && !gone(p)) {
                players.add(p);
            }
        }
        if (players.isEmpty()) {
            return;
        }
        polling = true;
        // One query for all of them.
        store.gives(players.stream().map(ServerPlayer::m_20148_).toList())
                .thenCompose(rows -> onServer(() -> {
                    List<CompletableFuture<Void>> served = new ArrayList<>();
                    for (ServerPlayer p : players) {
                        List<Give> theirs = rows.stream().filter(r -> r.player().equals(p.m_20148_())).toList();
                        if (!theirs.isEmpty()) {
                            served.add(askable(p).thenCompose(ok -> ok ? offer(p, theirs)
                                    : CompletableFuture.<Void>completedFuture(null)));
                        }
                    }
                    return CompletableFuture.allOf(served.toArray(CompletableFuture[]::new));
                }))
                .thenCompose(all -> all)
                .whenComplete((v, e) -> {
                    polling = false;
                    if (e != null) {
                        BSPInventorySync.LOGGER.warn("BSP-InventorySync: looking for waiting items failed: {}", e.toString());
                    }
                });
    }

    /**
     * Hands over what fits of the player's rows and shows the rest in the popup, unless they put
     * their waiting items off. Their Cancel is read from the store first when it is not known here.
     */
    public CompletableFuture<Void> check(ServerPlayer p) {
        UUID id = p.m_20148_();
        return askable(p)
                .thenCompose(ok -> ok ? store.gives(List.of(id)).thenCompose(rows -> offer(p, rows))
                        : CompletableFuture.<Void>completedFuture(null))
                .exceptionally(e -> {
                    BSPInventorySync.LOGGER.warn("BSP-InventorySync: the waiting items of {} were not checked: {}",
                            p.m_36316_().getName(), e.toString());
                    return null;
                });
    }

    /**
     * Hands over each row that fits whole, in order, and completes with the rows still waiting.
     * A row is taken from the store first and only then put in; a row the store no longer has was
     * handed over elsewhere and is left out. A row whose removal failed keeps waiting. A stack
     * taken for a player who left meanwhile goes back to the store as a new row. Rows from before
     * the player's reset are dropped.
     */
    public CompletableFuture<List<Give>> handOver(ServerPlayer p, List<Give> rows) {
        CompletableFuture<List<Give>> left = CompletableFuture.completedFuture(new ArrayList<>());
        // One row after the other, so each fit is judged on the inventory as the last one left it.
        for (Give row : rows) {
            left = left.thenCompose(waiting -> handOne(p, row).thenApply(waits -> {
                if (waits) {
                    waiting.add(row);
                }
                return waiting;
            }));
        }
        return left.thenApply(List::copyOf);
    }

    /** The popup's Deposit: hands over what fits and completes with the rows still waiting. */
    public CompletableFuture<List<Give>> deposit(ServerPlayer p, List<Give> rows) {
        return handOver(p, rows);
    }

    /**
     * The player closed the popup without taking everything: they are not asked again, here or
     * on any server they switch to, until their next join.
     */
    public void decline(ServerPlayer p, int rowsLeft) {
        UUID id = p.m_20148_();
        putOff.put(id, true);
        byte[] now = ByteBuffer.allocate(Long.BYTES).putLong(System.currentTimeMillis()).array();
        store.putExtra(DECLINED, id, now).whenComplete((v, e) -> {
            if (e != null) {
                BSPInventorySync.LOGGER.warn("BSP-InventorySync: the Cancel of {} was not stored: {}",
                        p.m_36316_().getName(), e.toString());
            }
        });
        p.m_213846_(Component.m_237113_(rowsLeft + (rowsLeft == 1 ? " stack waits" : " stacks wait")
                + " for you; you will be asked again at your next login."));
    }

    /** Whether the player put their waiting items off, as known here. */
    public boolean declined(UUID id) {
        return Boolean.TRUE.equals(putOff.get(id));
    }

    /** Forgets what is known here of the player's Cancel (their reset); it is read again when needed. */
    public void forget(UUID id) {
        putOff.remove(id);
    }

    /** Forgets what is known here of every player's Cancel (a season reset). */
    public void forgetAll() {
        putOff.clear();
    }

    /**
     * True when the player may be asked: their Cancel is known and is not set. An unknown Cancel
     * is read from the store first, once more when that read fails; one made before the player's
     * reset counts as none. When both reads fail it stays unknown and the answer is false.
     */
    private CompletableFuture<Boolean> askable(ServerPlayer p) {
        UUID id = p.m_20148_();
        Boolean known = putOff.get(id);
        if (known != null) {
            return CompletableFuture.completedFuture(!known);
        }
        return store.extra(DECLINED, id)
                .exceptionallyCompose(e -> store.extra(DECLINED, id))
                .thenCompose(found -> onServer(() -> {
                    boolean off = found.isPresent()
                            && !PlayerReset.forgotten(server, id, p, declinedAt(found.get()));
                    // A Cancel or a join noted while this read ran is newer than what was read.
                    putOff.putIfAbsent(id, off);
                    return !declined(id);
                }))
                .exceptionally(e -> {
                    BSPInventorySync.LOGGER.warn("BSP-InventorySync: whether {} put their waiting items off could not be read: {}",
                            p.m_36316_().getName(), e.toString());
                    return false;
                });
    }

    /** Hands over what fits of the rows, then shows what still waits. */
    private CompletableFuture<Void> offer(ServerPlayer p, List<Give> rows) {
        return handOver(p, rows).thenCompose(left -> onServer(() -> {
            ask(p, left);
            return null;
        }));
    }

    /**
     * Opens the popup with the rows, when there are any and the player is here, not put off and
     * has no other menu open (they are asked at a later poll then).
     */
    private void ask(ServerPlayer p, List<Give> rows) {
        if (rows.isEmpty() || gone(p) || declined(p.m_20148_()) || p.f_36096_ != p.f_36095_) {
            return;
        }
        p.m_5893_(new SimpleMenuProvider((id, inv, who) -> new WaitingMenu(id, p, this, rows),
                Component.m_237113_("Items waiting for you")));
    }

    /** Hands over one row if it fits whole; completes with whether it still waits. */
    private CompletableFuture<Boolean> handOne(ServerPlayer p, Give row) {
        return onServer(() -> {
            ItemStack stack;
            try {
                stack = decode(row);
            } catch (RuntimeException e) {
                // Left in the store as it is, and not shown: the popup could not draw it.
                if (unreadable.add(row.id())) {
                    BSPInventorySync.LOGGER.error("BSP-InventorySync: a waiting stack for {} from {} cannot be read"
                            + " and stays in the store: {}", row.player(), row.by(), e.toString());
                }
                return CompletableFuture.completedFuture(false);
            }
            if (PlayerReset.forgotten(server, row.player(), p, row.createdAt())) {
                return drop(row);
            }
            if (gone(p) || Room.missing(p, List.of(stack)) > 0) {
                return CompletableFuture.completedFuture(true);
            }
            return store.takeGive(row.id()).handle((took, e) -> {
                if (e != null) {
                    BSPInventorySync.LOGGER.warn("BSP-InventorySync: a waiting stack for {} from {} was not taken"
                            + " from the store and keeps waiting: {}", p.m_36316_().getName(), row.by(), e.toString());
                    return CompletableFuture.completedFuture(true);
                }
                if (!Boolean.TRUE.equals(took)) {
                    // Handed over elsewhere already.
                    return CompletableFuture.completedFuture(false);
                }
                return onServer(() -> {
                    if (gone(p)) {
                        // Their inventory may already be saved: the stack waits again instead.
                        return putBack(row, stack);
                    }
                    Room.insert(p.m_150109_(), stack);
                    p.m_150109_().m_6596_();
                    // The inventory changed since the fit was judged: what no longer fits waits again.
                    return stack.m_41619_() ? CompletableFuture.completedFuture(false) : putBack(row, stack);
                }).thenCompose(f -> f);
            }).thenCompose(f -> f);
        }).thenCompose(f -> f).exceptionally(e -> {
            BSPInventorySync.LOGGER.error("BSP-InventorySync: handing over a waiting stack for {} from {} failed: {}",
                    p.m_36316_().getName(), row.by(), e.toString());
            return true;
        });
    }

    /** Stores a taken stack again as a new row; completes with false (the old row is gone). */
    private CompletableFuture<Boolean> putBack(Give row, ItemStack stack) {
        return store.addGive(row.player(), encode(stack), row.by()).handle((g, e) -> {
            if (e != null) {
                BSPInventorySync.LOGGER.error("BSP-InventorySync: {} {} for {} from {} was taken from the store but"
                                + " could not be handed over or stored again: give it again. {}",
                        stack.m_41613_(), stack.m_41786_().getString(), row.player(), row.by(), e.toString());
            }
            return false;
        });
    }

    /** Drops a row from before the player's reset; completes with false (it does not wait). */
    private CompletableFuture<Boolean> drop(Give row) {
        return store.takeGive(row.id()).handle((took, e) -> {
            if (e != null) {
                BSPInventorySync.LOGGER.warn("BSP-InventorySync: a waiting stack for {} from {} from before their"
                        + " reset was not dropped: {}", row.player(), row.by(), e.toString());
            } else if (Boolean.TRUE.equals(took)) {
                BSPInventorySync.LOGGER.info("BSP-InventorySync: a waiting stack for {} from {} dropped: it dates"
                        + " from before their reset: {}", row.player(), row.by(), PlayerReset.describe(row));
            }
            return false;
        });
    }

    /**
     * True while nothing may be put into the player's inventory: they left, died, are still
     * arriving or are being moved to another server.
     */
    private static boolean gone(ServerPlayer p) {
        UUID id = p.m_20148_();
        SyncService sync = Sync.active();
        return p.m_9232_() || !p.m_6084_() || SyncService.isSyncing(id)
                || (sync != null && sync.transferTarget(id).isPresent());
    }

    /** Runs the step on the server thread: at once when already on it, else queued. */
    private <T> CompletableFuture<T> onServer(Supplier<T> step) {
        return PlayerReset.onServer(server, step);
    }
}
