package com.tortavik.bsp_inventorysync.compat;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.give.GiveService;
import com.tortavik.bsp_inventorysync.grave.GraveContents;
import com.tortavik.bsp_inventorysync.grave.GraveService;
import com.tortavik.bsp_inventorysync.storage.Give;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.GraveStore;
import com.tortavik.bsp_inventorysync.storage.SyncStore;
import com.tortavik.bsp_inventorysync.sync.Sync;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Reacts to BSP-Core's player reset: deletes the player's waiting stacks, their death notices and
 * empties their graves.
 */
@Mod.EventBusSubscriber(modid = "bsp_inventorysync")
public final class PlayerReset {

    /**
     * Looked up by name at server start and only while bsp_core is loaded, so this mod never links
     * against BSP-Core's classes.
     */
    public static final String FORGOTTEN_EVENT = "com.tortavik.bsp_core.api.event.PlayerResetEvent$Forgotten";

    /**
     * Cut = reset minus 5 s, so what appeared just before the reset survives. Reset at 100_000 ms
     * gives cut 95_000: a grave from 95_000 is forgotten, one from 95_001 is kept.
     */
    public static final long GRACE_MS = 5_000L; // slack taken off the reset time

    /**
     * A long kept inside the "PlayerPersisted" compound of the player's persistent data.
     */
    private static final String RESET_AT = "bsp_core:ResetAt";

    /** How many times a grave is tried before it counts as failed. */
    static final int MARK_TRIES = 3;
    /** NBT-encoded empty contents: the marker's payload, written once and reused. */
    static final byte[] EMPTY_DATA = new GraveContents(List.of(), new CompoundTag()).encode();

    /** Latest reset, per player, whose shared notices were already cleared. */
    private static final Map<UUID, Long> CLEARED = new ConcurrentHashMap<>();

    /**
     * Event class names that already have our listener, so a second server start adds no second
     * listener.
     */
    private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

    /**
     * These stay null when BSP-Core or its ledger is absent; resetAt then skips the ledger and
     * relies on the gate and the stamp.
     */
    @Nullable private static final Method LEDGER_GET;
    @Nullable private static final Method LEDGER_LATEST;
    @Nullable private static final Method ROW_RESET_MS;

    static {
        var ledger = Reflect.type("com.tortavik.bsp_core.admin.PlayerResetLedger");
        var row = Reflect.type("com.tortavik.bsp_core.admin.PlayerResetRow");
        LEDGER_GET = find(ledger, "get", MinecraftServer.class);
        LEDGER_LATEST = find(ledger, "latest", UUID.class);
        ROW_RESET_MS = find(row, "resetMs");
    }

    private PlayerReset() {}

    @Nullable
    private static Method find(@Nullable Class<?> type, String name, Class<?>... args) {
        try {
            // A missing type, a missing method or one that cannot be linked leaves the field null
            // instead of failing class initialisation.
            return type == null ? null : type.getMethod(name, args);
        } catch (NoSuchMethodException | LinkageError e) {
            return null;
        }
    }

    /** What one reset forgot, as counts. */
    public record Forgot(int gives, int extras, int graves, int localGraves, boolean complete) {
        /**
         * Leaves out complete: a reset that failed and removed nothing still counts as nothing.
         */
        public boolean nothing() {
            return gives == 0 && extras == 0 && graves == 0 && localGraves == 0;
        }
    }

    @SubscribeEvent
    public static void onServerStarting(final ServerStartingEvent event) {
        if (ModList.get().isLoaded("bsp_core")) register(FORGOTTEN_EVENT);
    }

    /**
     * Listen on the reset event named here, on the event bus. The class is looked up by name, so a BSP-Core
     * without that event does not break our load.
     *
     * @return whether the reset event is now listened to.
     */
    public static boolean register(String eventClass) {
        // Fast path. The add below is the real check.
        if (REGISTERED.contains(eventClass)) return true;

        final Class<?> type;
        try {
            type = Class.forName(eventClass);
        } catch (ClassNotFoundException | LinkageError e) {
            BSPInventorySync.LOGGER.info(
                    "BSP-InventorySync: this BSP-Core has no player reset ({}); /bsp player reset will not reach this mod",
                    eventClass);
            return false;
        }
        if (!Event.class.isAssignableFrom(type)) {
            BSPInventorySync.LOGGER.warn(
                    "BSP-InventorySync: {} is not an event; the player reset is not listened to", eventClass);
            return false;
        }
        // Two callers can both pass the contains check; only the one whose add succeeds attaches
        // the listener.
        if (!REGISTERED.add(eventClass)) return true;

        // The event type is passed explicitly because the listener only takes Event. false:
        // cancelled events are not received.
        MinecraftForge.EVENT_BUS.addListener(
                EventPriority.NORMAL, false,
                type.asSubclass(Event.class), PlayerReset::onForgotten);
        BSPInventorySync.LOGGER.info("BSP-InventorySync: listening to BSP-Core's player reset");
        return true;
    }

    /** Whether the reset event named here is listened to. */
    public static boolean registered(String eventClass) {
        return REGISTERED.contains(eventClass);
    }

    private static void onForgotten(final Event event) {
        try {
            // Reflective on purpose: the event lives in another jar.
            UUID player = (UUID) get(event, "getPlayer");
            Object name = get(event, "getName");
            // A null or mistyped value fails on unboxing or the cast and lands in the catch below,
            // so nothing is forgotten.
            long resetMs = (Long) get(event, "getResetMs");
            boolean origin = (Boolean) get(event, "isOrigin");
            Object server = get(event, "getServer");
            // Without a player or a real server the event is ignored without a log line.
            if (player == null || !(server instanceof MinecraftServer minecraftServer)) return;

            SyncService sync = Sync.active();
            // Absent services go through as null; forget skips each one.
            forget(minecraftServer, sync == null ? null : sync.store(),
                    GiveService.peek(), GraveService.active(),
                    player, name == null ? player.toString() : name.toString(), resetMs, origin);
        } catch (RuntimeException | ReflectiveOperationException | LinkageError e) {
            BSPInventorySync.LOGGER.error(
                    "BSP-InventorySync: could not read BSP-Core's player reset; nothing was forgotten here", e);
        }
    }

    @Nullable
    private static Object get(Object event, String getter) throws ReflectiveOperationException {
        // getMethod finds public methods only, inherited ones included.
        Method m = event.getClass().getMethod(getter);
        return m.invoke(event);
    }

    // ── The gate ─────────────────────────────────────────────────────────────────────────────

    /** Remembers when a player was reset, so a grave from before it cannot be handed back. */
    public static final class Gate extends SavedData {
        public static final String NAME = "bsp_inventorysync_player_resets";
        static final String SEASON_KEY = "season_reset";

        private final Map<UUID, Long> resets = new HashMap<>();
        /** A season reset happened: everything before it is a season behind, whoever's it is. */
        private long season;

        public static Gate get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(Gate::load, Gate::new, NAME);
        }

        public static Gate load(CompoundTag tag) {
            Gate gate = new Gate();
            // The season key shares the tag with the player UUID keys, so the loop below skips it.
            gate.season = tag.m_128454_(SEASON_KEY);
            for (String key : tag.m_128431_()) {
                if (key.equals(SEASON_KEY)) continue;
                try {
                    // A key that is not a UUID is dropped. Loading does not fail on it.
                    gate.resets.put(UUID.fromString(key), tag.m_128454_(key));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return gate;
        }

        @Override
        public CompoundTag m_7176_(final CompoundTag tag) {
            resets.forEach((id, at) -> tag.m_128356_(id.toString(), at));
            // Written only when positive, so a season of 0 means there was none.
            if (season > 0) tag.m_128356_(SEASON_KEY, season);
            return tag;
        }

        public long resetAt(UUID player) {
            // 0 means no reset on record. forgotten() never treats anything as forgotten for a
            // total of 0.
            return resets.getOrDefault(player, 0L);
        }

        public void note(UUID player, long resetMs) {
            // Only moves forward: a replayed or older reset cannot pull back a later one.
            if (resetAt(player) >= resetMs) return; // a reset already on record covers it
            resets.put(player, resetMs);
            m_77762_();
        }

        public long seasonAt() {
            return season;
        }

        public void noteSeason(long resetMs) {
            // Only moves forward, like note().
            if (season >= resetMs) return;
            season = resetMs;
            m_77762_();
        }

        /** Sets the season reset outright, for tests. */
        public void setSeasonForTests(long resetMs) {
            // Unlike noteSeason, this can move the season backwards.
            season = resetMs;
            m_77762_();
        }

        public void remove(UUID player) {
            if (resets.remove(player) != null) m_77762_();
        }
    }

    /**
     * The latest reset known for the player: from the gate, the season reset, BSP-Core's ledger when it can be
     * read, and the stamp on the player entity.
     */
    public static long resetAt(MinecraftServer server, UUID player, @Nullable Player entity) {
        Gate gate = Gate.get(server);
        // The season reset applies to every player, whether or not they have a reset of their own.
        long at = Math.max(gate.resetAt(player), gate.seasonAt());

        if (LEDGER_GET != null && LEDGER_LATEST != null && ROW_RESET_MS != null) {
            try {
                // get is invoked statically (null receiver), then latest on the ledger it returns.
                Object row = LEDGER_LATEST.invoke(LEDGER_GET.invoke(null, server), player);
                // Only a Long result counts. A null row or any other type leaves at unchanged.
                if (row != null && ROW_RESET_MS.invoke(row) instanceof Long ms) at = Math.max(at, ms);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // Absent or not readable: the gate and the stamp are enough.
                BSPInventorySync.LOGGER.debug(
                        "BSP-InventorySync: BSP-Core's reset record not readable: {}", e.toString());
            }
        }

        if (entity != null) {
            at = Math.max(at, entity.getPersistentData()
                    .m_128469_("PlayerPersisted").m_128454_(RESET_AT));
        }
        return at;
    }

    public static boolean forgotten(MinecraftServer server, UUID player, @Nullable Player entity, long at) {
        long reset = resetAt(server, player, entity);
        // Example with reset 100_000: at 95_000 is forgotten, at 95_001 is not.
        return reset > 0 && before(at, reset);
    }

    public static boolean forgotten(MinecraftServer server, Grave g) {
        // Uses the owner's entity when the server returns one, so a stamp on a player who is
        // online also counts.
        return forgotten(server, g.owner(), server.m_6846_().m_11259_(g.owner()), g.diedAt());
    }

    private static boolean before(long at, long resetMs) {
        return at <= resetMs - GRACE_MS;
    }

    // ── The stamp ────────────────────────────────────────────────────────────────────────────

    /** BSP-Core's reset stamp on the player's persisted data, or {@code null} if there is none. */
    @Nullable
    public static Long stamp(Player player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        return persisted.m_128425_(RESET_AT, 4) ? persisted.m_128454_(RESET_AT) : null; // 4: long tag
    }

    /** Puts a stamp read earlier back on the player, unless the player already carries one as recent. */
    public static void keepStamp(Player player, @Nullable Long before) {
        // Nothing was read earlier, so there is nothing to put back.
        if (before == null) return;
        CompoundTag forgeData = player.getPersistentData();
        CompoundTag persisted;
        // Creates and attaches the compound when it is missing, so the stamp is written into the
        // player's data and not into a loose tag.
        if (forgeData.m_128425_("PlayerPersisted", 10)) { // 10: compound tag
            persisted = forgeData.m_128469_("PlayerPersisted");
        } else {
            persisted = new CompoundTag();
            forgeData.m_128365_("PlayerPersisted", persisted);
        }

        Long restored = stamp(player);
        // Never lowers a stamp: a newer one already on the player wins.
        if (restored == null || restored < before) persisted.m_128356_(RESET_AT, before);
    }

    // ── The forget ───────────────────────────────────────────────────────────────────────────

    /**
     * Forget a player: their waiting stacks, their extras and their graves. Store calls are asynchronous, the
     * summary is built and logged on the server thread.
     */
    public static CompletableFuture<Forgot> forget(
            MinecraftServer server, @Nullable SyncStore network, @Nullable GiveService gives,
            @Nullable GraveService graves,
            UUID player, String name, long resetMs, boolean origin) {

        // First: the gate records the reset before any store is asked.
        Gate.get(server).note(player, resetMs);

        // The same cut is used for stacks, the declined marker, and local and database graves.
        // Example: reset 100_000 gives cut 95_000.
        long cut = resetMs - GRACE_MS;

        // The server's own state first.
        if (gives != null) gives.forget(player);
        // Local state is handled synchronously, before any store call is made.
        int localGraves = graves == null ? 0 : graves.forgetLocal(player, cut, EMPTY_DATA);

        // One flag shared by every async callback. Any failure sets it and nothing clears it.
        boolean[] failed = {false};

        // Every distinct store is cleared: the network store and the give service's own, if it differs.
        List<com.tortavik.bsp_inventorysync.storage.SyncStore> stores = new ArrayList<>();
        if (network != null) stores.add(network);
        // Compared by reference, so one store held by both is cleared only once.
        if (gives != null && gives.store() != network) stores.add(gives.store());

        List<CompletableFuture<Integer>> givesGone = new ArrayList<>();
        List<CompletableFuture<Integer>> extrasGone = new ArrayList<>();
        for (var store : stores) {
            givesGone.add(dropGives(server, store, player, cut, name, failed));
            extrasGone.add(dropDeclined(store, player, cut, failed));
        }

        // Shared notices are cleared only by the origin server, and once per reset.
        boolean shared = origin && network != null
                && CLEARED.getOrDefault(player, Long.MIN_VALUE) < resetMs;
        // Kept apart from failed so a failed shared deletion alone still lets the next reset retry
        // it.
        boolean[] sharedFailed = {false};
        if (shared) {
            for (String kind : List.of("grave_notice", "grave_return")) {
                extrasGone.add(dropExtra(network, kind, player, sharedFailed));
            }
        }

        // And their graves in the database.
        CompletableFuture<Integer> gravesGone = network == null
                ? CompletableFuture.completedFuture(0)
                : markGraves(server, network, graves, player, name, cut, failed);

        CompletableFuture<Integer> givesTotal = sum(givesGone);
        CompletableFuture<Integer> extrasTotal = sum(extrasGone);

        return CompletableFuture
                .allOf(givesTotal, extrasTotal, gravesGone)
                .thenCompose(v -> onServer(server, () -> {
                    // Recorded only once every shared deletion went through, so a partial one is tried again.
                    if (shared && !sharedFailed[0]) CLEARED.merge(player, resetMs, Math::max);

                    // complete is false when either flag is set, so the log and the result report
                    // any failure.
                    boolean complete = !failed[0] && !sharedFailed[0];
                    Forgot forgot = new Forgot(
                            givesTotal.join(), extrasTotal.join(),
                            gravesGone.join(), localGraves, complete);

                    BSPInventorySync.LOGGER.info(
                            "BSP-InventorySync: {} was reset{}: {} waiting stack(s), {} extra(s), {} grave(s) in the database and {} here forgotten{}; their snapshots are kept",
                            name, origin ? " here" : " on another server",
                            forgot.gives(), forgot.extras(), forgot.graves(), forgot.localGraves(),
                            complete ? "" : " (some writes failed, see above: what is left is never handed to them)");
                    return forgot;
                }));
    }

    /** Delete the player's waiting stacks created up to the cut. */
    private static CompletableFuture<Integer> dropGives(
            MinecraftServer server, SyncStore store, UUID player, long cut, String name, boolean[] failed) {

        // A failed read is logged and gives no rows, so the reset still finishes but is marked
        // incomplete.
        return safe(() -> store.gives(List.of(player)))
                .handle((rows, e) -> {
                    if (e != null) {
                        BSPInventorySync.LOGGER.warn(
                                "BSP-InventorySync: could not read {}'s waiting stacks for their reset: {}", name, e.toString());
                        failed[0] = true;
                        return List.<Give>of();
                    }
                    // Only rows that are the player's own and were created at or before the cut
                    // are deleted.
                    return rows.stream().filter(r -> r.player().equals(player) && r.createdAt() <= cut).toList();
                })
                .thenCompose(rows -> {
                    List<CompletableFuture<Give>> takes = rows.stream()
                            .map(r -> safe(() -> store.takeGive(r.id()))
                                    .handle((took, e) -> {
                                        if (e != null) {
                                            BSPInventorySync.LOGGER.warn(
                                                    "BSP-InventorySync: a waiting stack of {} from {} was not deleted at their reset: {}",
                                                    name, r.by(), e.toString());
                                            failed[0] = true;
                                            return null;
                                        }
                                        // A take that reports false means the row was gone
                                        // already. It is neither counted nor a failure.
                                        return Boolean.TRUE.equals(took) ? r : null;
                                    }))
                            .toList();

                    // Counting and logging wait for every take and run on the server thread.
                    return CompletableFuture.allOf(takes.toArray(CompletableFuture[]::new)).thenCompose(v -> onServer(server, () -> {
                        int n = 0;
                        for (CompletableFuture<Give> t : takes) {
                            Give r = t.join();
                            if (r == null) continue;
                            n++;
                            BSPInventorySync.LOGGER.info(
                                    "BSP-InventorySync: a waiting stack for {} from {} dropped at their reset: {}",
                                    name, r.by(), describe(r));
                        }
                        return n;
                    }));
                });
    }

    /** Delete the player's declined-give marker if it was set up to the cut. */
    static CompletableFuture<Integer> dropDeclined(com.tortavik.bsp_inventorysync.storage.SyncStore store, UUID player, long cut, boolean[] failed) {
        return safe(() -> store.extra("give_declined", player))
                .thenCompose(found -> {
                    // A marker set after the cut is kept, because it belongs to the player's new
                    // start.
                    if (found.isEmpty() || GiveService.declinedAt(found.get()) > cut) {
                        return CompletableFuture.completedFuture(0);
                    }
                    return dropExtra(store, "give_declined", player, failed);
                })
                .exceptionally(e -> {
                    BSPInventorySync.LOGGER.warn(
                            "BSP-InventorySync: the Cancel of {} was not read at their reset: {}", player, e.toString());
                    failed[0] = true;
                    return 0;
                });
    }

    /** Delete one extra of the given kind; counts 1 when something was deleted. */
    static CompletableFuture<Integer> dropExtra(
            com.tortavik.bsp_inventorysync.storage.SyncStore store, String kind, UUID player, boolean[] failed) {

        return safe(() -> store.deleteExtra(kind, player)).handle((gone, e) -> {
            if (e != null) {
                BSPInventorySync.LOGGER.warn(
                        "BSP-InventorySync: {} of {} was not deleted at their reset: {}", kind, player, e.toString());
                failed[0] = true;
                return 0;
            }
            // Nothing to delete counts 0 and is not a failure.
            return Boolean.TRUE.equals(gone) ? 1 : 0;
        });
    }

    /** One grave's fate. MARKED is counted, GONE is silent, FAILED marks the reset incomplete. */
    enum Mark { MARKED, GONE, FAILED }

    /** Empty the player's non-empty graves that died up to the cut, and remove their blocks here. */
    private static CompletableFuture<Integer> markGraves(
            MinecraftServer server, com.tortavik.bsp_inventorysync.storage.GraveStore network, @Nullable GraveService graves,
            UUID player, String name, long cut, boolean[] failed) {

        return safe(() -> network.graves(player))
                .handle((all, e) -> {
                    if (e != null) {
                        BSPInventorySync.LOGGER.warn(
                                "BSP-InventorySync: could not read {}'s graves for their reset: {}", name, e.toString());
                        failed[0] = true;
                        return List.<Grave>of();
                    }
                    // Graves that are already empty are skipped, so there is nothing to write for
                    // them.
                    return all.stream().filter(g -> g.owner().equals(player) && g.diedAt() <= cut && !g.empty()).toList();
                })
                .thenCompose(mine -> {
                    List<CompletableFuture<Mark>> marks = mine.stream()
                            .map(g -> mark(network, g, cut, MARK_TRIES)).toList();

                    return CompletableFuture.allOf(marks.toArray(CompletableFuture[]::new)).thenCompose(v -> onServer(server, () -> {
                        int n = 0;
                        // marks is built in the same order as mine, so index i pairs a grave with
                        // its result.
                        for (int i = 0; i < mine.size(); i++) {
                            Grave g = mine.get(i);
                            switch (marks.get(i).join()) {
                                case MARKED -> {
                                    n++;
                                    if (graves != null) graves.removeBlock(g); // empty now: nothing left to hand back
                                    BSPInventorySync.LOGGER.warn(
                                            "BSP-InventorySync: {}'s grave {} emptied at their reset; it held {}{}",
                                            name, g.shortId(), GraveService.describe(g),
                                            g.xp() > 0 ? " and " + g.xp() + " xp" : "");
                                }
                                case GONE -> {
                                    // Already emptied or gone elsewhere: only the block is left.
                                    if (graves != null) graves.removeBlock(g);
                                }
                                case FAILED -> {
                                    failed[0] = true;
                                    BSPInventorySync.LOGGER.warn(
                                            "BSP-InventorySync: {}'s grave {} could not be emptied at their reset; it is never opened for anyone but an admin, nor returned to them. It holds {}",
                                            name, g.shortId(), GraveService.describe(g));
                                }
                            }
                        }
                        return n;
                    }));
                });
    }

    /**
     * Empty one grave by writing an empty marker revision. A refused write re-reads the grave and retries up to
     * {@code tries} times; it is MARKED when our marker is what the store holds, GONE when the grave is empty or
     * missing otherwise.
     */
    static CompletableFuture<Mark> mark(com.tortavik.bsp_inventorysync.storage.GraveStore store, Grave g, long cut, int tries) {
        // The current time as touchedAt is what later identifies this write as ours.
        Grave marker = g.withContents(0, 0, EMPTY_DATA, System.currentTimeMillis());
        return safe(() -> store.updateGrave(marker))
                .handle((ok, e) -> e == null && Boolean.TRUE.equals(ok))
                .thenCompose(ok -> {
                    if (ok) return CompletableFuture.completedFuture(Mark.MARKED);
                    return safe(() -> store.grave(g.id()))
                            .handle((now, e) -> e == null ? Optional.of(now) : Optional.<Optional<Grave>>empty())
                            .thenCompose(refused -> {
                                if (refused.isEmpty()) { // the read failed
                                    // tries counts attempts, so MARK_TRIES 3 allows up to three
                                    // writes.
                                    return tries > 1
                                            ? mark(store, g, cut, tries - 1)
                                            : CompletableFuture.completedFuture(Mark.FAILED);
                                }
                                // Empty or missing is MARKED only with a newer revision and our
                                // touchedAt; otherwise it is GONE.
                                Optional<Grave> now = refused.get();
                                if (!now.isEmpty() && !now.get().empty()) { // written by someone else: retry on their revision
                                    return tries > 1
                                            ? mark(store, now.get(), cut, tries - 1)
                                            : CompletableFuture.completedFuture(Mark.FAILED);
                                }
                                // Empty or missing: MARKED only if it is our marker.
                                return CompletableFuture.completedFuture(
                                        now.isPresent() && now.get().revision() > g.revision()
                                                && now.get().touchedAt() == marker.touchedAt()
                                        ? Mark.MARKED : Mark.GONE);
                            });
                });
    }

    /** Count and name of the stack, or its size in bytes when it cannot be decoded. */
    public static String describe(Give r) {
        try {
            ItemStack s = GiveService.decode(r);
            return s.m_41613_() + " " + s.m_41786_().getString();
        } catch (RuntimeException e) {
            // A stack that cannot be decoded is still named in the log, by its size.
            return r.item().length + " bytes";
        }
    }

    // A store call that throws right away is turned into a failed future, like one that fails later.

    static <T> CompletableFuture<T> safe(Supplier<CompletableFuture<T>> call) {
        try {
            // A call that throws immediately becomes a failed future, so the same handlers catch
            // it.
            return call.get();
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    static CompletableFuture<Integer> sum(List<CompletableFuture<Integer>> each) {
        // An empty list sums to 0. A failing element fails the whole sum.
        return CompletableFuture
                .allOf(each.toArray(CompletableFuture[]::new))
                .thenApply(v -> each.stream().mapToInt(CompletableFuture::join).sum());
    }

    public static <T> CompletableFuture<T> onServer(MinecraftServer server, Supplier<T> step) {
        // Already on the server thread: the step runs inline, with no queue round trip.
        if (server.m_18695_()) {
            try {
                return CompletableFuture.completedFuture(step.get());
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        server.execute(() -> {
            try {
                future.complete(step.get());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    /** For tests: drop the player's reset record. */
    public static void clearForTests(MinecraftServer server, UUID player) {
        // Both records are dropped, so the next reset clears the shared notices again.
        Gate.get(server).remove(player);
        CLEARED.remove(player);
    }
}
