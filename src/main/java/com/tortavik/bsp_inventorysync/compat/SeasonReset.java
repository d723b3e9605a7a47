package com.tortavik.bsp_inventorysync.compat;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.give.GiveService;
import com.tortavik.bsp_inventorysync.grave.GraveService;
import com.tortavik.bsp_inventorysync.storage.Give;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.GraveStore;
import com.tortavik.bsp_inventorysync.storage.SyncStore;
import com.tortavik.bsp_inventorysync.sync.Sync;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * BSP-Core's season reset: the waiting records kept here are forgotten when BSP-Core ends a
 * season.
 *
 * <p>The subscription is by name: without BSP-Core loaded the handler is never registered.</p>
 */
@Mod.EventBusSubscriber(modid = "bsp_inventorysync")
public final class SeasonReset {

    private SeasonReset() {}

    /** The event class of the reset. */
    public static final String ENDED_EVENT =
            "com.tortavik.bsp_core.api.event.SeasonEvent$Ended";

    /** BSP-Core's season stamp on a player: an int under PlayerPersisted. */
    public static final String SEASON_RESET = "bsp_core:SeasonReset";

    /**
     * Event class names already hooked, so no class gets more than one listener.
     */
    private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

    /**
     * Both stay null unless BSP-Core's SeasonData and its members resolve, and then seasonStart
     * always reads zero.
     */
    @Nullable private static final Method SEASON_GET;
    @Nullable private static final Field SEASON_START;
    static {
        Class<?> data = Reflect.type("com.tortavik.bsp_core.admin.SeasonData");
        Method get = null;
        Field start = null;
        try {
            if (data != null) {
                get = data.getMethod("get", net.minecraft.server.MinecraftServer.class);
                start = data.getField("startMs");
            }
        } catch (NoSuchMethodException | NoSuchFieldException | LinkageError e) {
            get = null;
            start = null;
        }
        SEASON_GET = get;
        SEASON_START = start;
    }

    /** What a reset dropped here; {@code complete} is false when some read or write failed. */
    public record Dropped(int gives, int extras, int graves, int localGraves,
                          int headstones, boolean complete) {}

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // The hook is attempted only while BSP-Core is loaded.
        if (!ModList.get().isLoaded("bsp_core")) return;
        register(ENDED_EVENT);
    }

    /** Hooks the given event class if it exists and is an event; a missing class crashes
     *  nobody. Returns whether the hook is in place. */
    public static boolean register(String eventClass) {
        if (REGISTERED.contains(eventClass)) return true;
        final Class<?> type;
        try {
            type = Class.forName(eventClass);
        } catch (ClassNotFoundException | LinkageError e) {
            BSPInventorySync.LOGGER.info(
                    "BSP-InventorySync: this BSP-Core has no season event ({}); /bsp season reset will not reach this mod", eventClass);
            return false;
        }
        if (!Event.class.isAssignableFrom(type)) {
            BSPInventorySync.LOGGER.warn(
                    "BSP-InventorySync: {} is not an event; the season reset is not listened to", eventClass);
            return false;
        }
        // This add, not the contains check above, decides the race: when two callers get here
        // together only one adds the listener, and the other still returns true.
        if (!REGISTERED.add(eventClass)) return true;
        // The cast is checked by the isAssignableFrom test above. Passing false means cancelled
        // events are not received.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, (Class<Event>) type,
                SeasonReset::onEnded);
        BSPInventorySync.LOGGER.info("BSP-InventorySync: listening to BSP-Core's season reset");
        return true;
    }

    public static boolean registered(String eventClass) {
        return REGISTERED.contains(eventClass);
    }

    private static void onEnded(Event event) {
        try {
            // An event without this getter reads as false and is ignored.
            if (!flag(event, "isSeasonReset")) return;
            boolean origin = flag(event, "isOrigin");
            // A missing getServer throws NoSuchMethodException, which is caught below, and nothing
            // is forgotten.
            Object server = event.getClass().getMethod("getServer").invoke(event);
            if (!(server instanceof MinecraftServer s)) return;
            long resetMs = resetTime(s, number(event, "getResetMs"), origin);
            if (resetMs <= 0) {
                // Without the time nothing here may be forgotten: a guessed time could keep
                // records from before the season, or erase ones made after it.
                BSPInventorySync.LOGGER.error("BSP-InventorySync: a season reset was heard from another server, but not when it was made; nothing was forgotten here (what dates from before it would be guessed, and what came after it could be lost)");
                return;
            }
            SyncService sync = Sync.active();
            forgetAll(s, sync == null ? null : sync.store(), GiveService.peek(),
                    GraveService.active(), resetMs, origin);
        } catch (RuntimeException | ReflectiveOperationException | LinkageError e) {
            BSPInventorySync.LOGGER.error("BSP-InventorySync: could not read BSP-Core's season reset; nothing was forgotten here", e);
        }
    }

    public static boolean flag(Object event, String getter) throws ReflectiveOperationException {
        final Method m;
        try {
            m = event.getClass().getMethod(getter);
        } catch (NoSuchMethodException e) {
            return false;
        }
        // A null or non-Boolean answer reads as false, just like a missing getter.
        return Boolean.TRUE.equals(m.invoke(event));
    }

    public static long number(Object event, String getter) throws ReflectiveOperationException {
        final Method m;
        try {
            m = event.getClass().getMethod(getter);
        } catch (NoSuchMethodException e) {
            return 0L;
        }
        // Only a Long answer is read; an Integer or any other type gives zero.
        return m.invoke(event) instanceof Long l ? l : 0L;
    }

    /** The time of the reset: the one the event carries; else BSP-Core's season start; else,
     *  for a season reset made here, now. Zero when nothing can be said: then nothing is
     *  forgotten. */
    public static long resetTime(MinecraftServer server, long fromEvent, boolean origin) {
        if (fromEvent > 0) return fromEvent;
        long start = seasonStart(server);
        if (start > 0) return start;
        // A reset heard from another server never falls back to the clock here; zero makes the
        // caller forget nothing.
        return origin ? System.currentTimeMillis() : 0L;
    }

    /** The season's start, from BSP-Core's SeasonData; a reading more than a minute in the
     *  future is refused. Zero when it cannot be read. */
    public static long seasonStart(MinecraftServer server) {
        long now = System.currentTimeMillis();
        if (SEASON_GET == null || SEASON_START == null) return 0L;
        try {
            // get is called as a static method. A null result or a field that cannot be read as a
            // long throws, and that ends in zero below.
            long start = SEASON_START.getLong(SEASON_GET.invoke(null, server));
            // Example: with now at 1_000_000 a start of 1_060_000 is accepted, and one of
            // 1_060_001 reads as zero.
            return start > 0 && start <= now + 60_000 ? start : 0L;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BSPInventorySync.LOGGER.debug("BSP-InventorySync: BSP-Core's season start not readable: {}", e.toString());
            return 0L;
        }
    }

    @Nullable
    public static Integer stamp(Player player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        return persisted.m_128425_(SEASON_RESET, 99)
                ? persisted.m_128451_(SEASON_RESET) : null;
    }

    /**
     * Puts back a stamp read before, and only ever raises the stamp. Example: before 4 and now 3
     * writes 4; before 4 and now 5 keeps 5; a null before changes nothing.
     */
    public static void keepStamp(Player player, @Nullable Integer before) {
        if (before == null) return;
        CompoundTag forgeData = player.getPersistentData();
        CompoundTag persisted;
        // PlayerPersisted is created when it is missing, so the stamp always has somewhere to go.
        if (forgeData.m_128425_("PlayerPersisted", 10)) {
            persisted = forgeData.m_128469_("PlayerPersisted");
        } else {
            persisted = new CompoundTag();
            forgeData.m_128365_("PlayerPersisted", persisted);
        }
        Integer restored = stamp(player);
        if (restored == null || restored < before) {
            persisted.m_128405_(SEASON_RESET, before);
        }
    }

    /**
     * Forgets the waiting records from before the reset: waiting stacks, declined gives, grave
     * notices and returns, and graves. What could not be forgotten is reported in the log and
     * left intact.
     *
     * <p>The network store is cleared of waiting stacks and grave records only by the server the
     * reset was typed on; any other server only takes down its own headstones.</p>
     */
    public static CompletableFuture<Dropped> forgetAll(MinecraftServer server,
                                                       @Nullable SyncStore network,
                                                       @Nullable GiveService gives,
                                                       @Nullable GraveService graves,
                                                       long resetMs, boolean origin) {
        PlayerReset.Gate gate = PlayerReset.Gate.get(server);
        // Whether this reset is newer than the last one noted on this server.
        boolean firstTime = gate.seasonAt() < resetMs;
        gate.noteSeason(resetMs);
        // Records count as from before the reset only up to five seconds before it.
        long cut = resetMs - PlayerReset.GRACE_MS;
        // One-element arrays let the lambdas and callbacks below write to these values.
        boolean[] failed = {false};
        if (gives != null) gives.forgetAll();
        int[] local = {0};
        try {
            local[0] = graves == null ? 0
                    : graves.forgetLocalAll(cut, PlayerReset.EMPTY_DATA);
        } catch (RuntimeException e) {
            BSPInventorySync.LOGGER.error("BSP-InventorySync: the graves kept on this server could not all be emptied at the season reset", e);
            failed[0] = true;
        }
        List<SyncStore> stores = new ArrayList<>();
        // Only the origin server works on the network store; any other server still works on the
        // give store when it is a different object.
        if (network != null && origin) stores.add(network);
        // This compares identity, so a give store that is the network store is never swept twice.
        if (gives != null && gives.store() != network) stores.add(gives.store());
        List<CompletableFuture<Integer>> givesGone = new ArrayList<>();
        List<CompletableFuture<Integer>> extrasGone = new ArrayList<>();
        for (SyncStore store : stores) {
            givesGone.add(dropGives(server, store, cut, failed));
            extrasGone.add(eachKey(store, "give_declined", failed,
                    key -> PlayerReset.dropDeclined(store, key, cut, failed)));
        }
        // Grave notices and returns are dropped once, by the server the reset was typed on.
        if (network != null && origin && firstTime) {
            for (String kind : List.of("grave_notice", "grave_return")) {
                extrasGone.add(eachKey(network, kind, failed,
                        key -> PlayerReset.dropExtra(network, kind, key, failed)));
            }
        }
        // The origin server empties the graves in the network; any other only takes down the
        // headstones of the old ones.
        int[] headstones = {0};
        CompletableFuture<Integer> gravesGone;
        // With no network store no grave is read, so the database and headstone counts stay zero.
        if (network == null) {
            gravesGone = CompletableFuture.completedFuture(0);
        } else if (origin) {
            gravesGone = markGraves(server, network, graves, cut, headstones, failed);
        } else {
            gravesGone = takeDownHeadstones(server, network, graves, cut, headstones, failed);
        }
        CompletableFuture<Integer> g = PlayerReset.sum(givesGone);
        CompletableFuture<Integer> x = PlayerReset.sum(extrasGone);
        // The Dropped is assembled on the server thread only after all three sums have completed,
        // so the joins do not wait, and failed has its final value.
        return CompletableFuture.allOf(g, x, gravesGone).thenCompose(v -> PlayerReset.onServer(server,
                () -> {
                    Dropped d = new Dropped(g.join(), x.join(), gravesGone.join(),
                            local[0], headstones[0], !failed[0]);
                    BSPInventorySync.LOGGER.info(
                            "BSP-InventorySync: season reset{}: {} waiting stack(s), {} extra(s), {} grave(s) in the database and {} kept here forgotten, {} headstone(s) taken down here{}; every snapshot is kept", origin ? " typed here" : " heard from another server", d.gives(), d.extras(),
                            d.graves(), d.localGraves(), d.headstones(),
                            d.complete() ? "" : " (some reads or writes failed, see above: "
                                    + "what is left is never handed to anyone)");
                    return d;
                }));
    }

    /** The waiting stacks that came before the cut: read, then deleted one by one. */
    private static CompletableFuture<Integer> dropGives(MinecraftServer server, SyncStore store,
                                                        long cut, boolean[] failed) {
        // A failed read becomes an empty list and sets failed, so the rest of the reset still
        // runs.
        return PlayerReset.safe(store::allGives).handle((rows, e) -> {
            if (e != null) {
                BSPInventorySync.LOGGER.warn("BSP-InventorySync: could not read the waiting stacks for the season reset: {}", e.toString());
                failed[0] = true;
                return List.<Give>of();
            }
            // The cut is inclusive: a stack created exactly at the cut is dropped.
            return rows.stream().filter(r -> r.createdAt() <= cut).toList();
        }).thenCompose(rows -> {
            // The deletions do not wait on one another.
            List<CompletableFuture<Give>> takes = rows.stream()
                    .map(r -> PlayerReset.safe(() -> store.takeGive(r.id()))
                            .handle((took, e) -> {
                                if (e != null) {
                                    BSPInventorySync.LOGGER.warn("BSP-InventorySync: a waiting stack for {} from {} was not deleted at the season reset: {}", r.player(), r.by(), e.toString());
                                    failed[0] = true;
                                    return null;
                                }
                                // Only a take that answers TRUE is counted and logged; any other
                                // answer means nothing was removed for this row.
                                return Boolean.TRUE.equals(took) ? r : null;
                            })).toList();
            return CompletableFuture.allOf(takes.toArray(CompletableFuture[]::new))
                    .thenCompose(v -> PlayerReset.onServer(server, () -> {
                        int n = 0;
                        for (CompletableFuture<Give> t : takes) {
                            Give r = t.join();
                            if (r == null) continue;
                            n++;
                            BSPInventorySync.LOGGER.info(
                                    "BSP-InventorySync: a waiting stack for {} from {} dropped at the season reset: {}",
                                    r.player(), r.by(), PlayerReset.describe(r));
                        }
                        return n;
                    }));
        });
    }

    /** Applies {@code each} to every key of an extra kind and sums the results. */
    private static CompletableFuture<Integer> eachKey(SyncStore store, String kind, boolean[] failed,
                                                      Function<UUID, CompletableFuture<Integer>> each) {
        return PlayerReset.safe(() -> store.extraKeys(kind))
                .handle((keys, e) -> {
                    if (e != null) {
                        BSPInventorySync.LOGGER.warn("BSP-InventorySync: could not read the {} records for the season reset: {}", kind, e.toString());
                        failed[0] = true;
                        return List.<UUID>of();
                    }
                    return keys;
                })
                .thenCompose(keys -> PlayerReset.sum(keys.stream().map(each).toList()));
    }

    /** All graves whose owner died at or before the cut. */
    private static CompletableFuture<List<Grave>> oldGraves(GraveStore network, long cut,
                                                            boolean[] failed) {
        // The two bounds ask for every grave; which ones count as old is decided only by the death
        // time below.
        return PlayerReset.safe(() -> network.gravesTouchedBefore(Long.MAX_VALUE, Integer.MAX_VALUE))
                .handle((all, e) -> {
                    if (e != null) {
                        BSPInventorySync.LOGGER.warn("BSP-InventorySync: could not read the graves for the season reset: {}", e.toString());
                        failed[0] = true;
                        return List.<Grave>of();
                    }
                    return all.stream().filter(gr -> gr.diedAt() <= cut).toList();
                });
    }

    /**
     * Marks every old grave that is not yet empty as emptied, takes down the headstones of the
     * marked and vanished ones, and counts those emptied.
     */
    private static CompletableFuture<Integer> markGraves(MinecraftServer server, GraveStore network,
            @Nullable GraveService graves, long cut, int[] headstones, boolean[] failed) {
        return oldGraves(network, cut, failed).thenCompose(old -> {
            // Graves already empty are neither marked nor have their headstones taken down here,
            // unlike on a server that did not type the reset.
            List<Grave> full = old.stream().filter(gr -> !gr.empty()).toList();
            List<CompletableFuture<PlayerReset.Mark>> marks = full.stream()
                    .map(gr -> PlayerReset.mark(network, gr, cut, PlayerReset.MARK_TRIES)).toList();
            return CompletableFuture.allOf(marks.toArray(CompletableFuture[]::new))
                    .thenCompose(v -> PlayerReset.onServer(server, () -> {
                        int n = 0;
                        // The marks are in the same order as full, so index i pairs each grave
                        // with its own result.
                        for (int i = 0; i < full.size(); i++) {
                            Grave gr = full.get(i);
                            switch (marks.get(i).join()) {
                                case MARKED -> {
                                    n++;
                                    headstones[0] += takeDown(graves, gr);
                                    BSPInventorySync.LOGGER.warn(
                                            "BSP-InventorySync: {}'s grave {} emptied at the season reset; it held {}{}",
                                            gr.ownerName(), gr.shortId(), GraveService.describe(gr),
                                            gr.xp() > 0 ? " and " + gr.xp() + " xp" : "");
                                }
                                case GONE -> headstones[0] += takeDown(graves, gr);
                                case FAILED -> {
                                    failed[0] = true;
                                    BSPInventorySync.LOGGER.warn(
                                            "BSP-InventorySync: {}'s grave {} could not be emptied at the season reset; it is never opened for anyone but an admin, nor returned. It holds {}",
                                            gr.ownerName(), gr.shortId(), GraveService.describe(gr));
                                }
                                // Any other result leaves both the count and the headstone total
                                // unchanged.
                                default -> {
                                }
                            }
                        }
                        return n;
                    }));
        });
    }

    /** Takes down the headstone of every grave from before the cut, on the server thread. */
    private static CompletableFuture<Integer> takeDownHeadstones(MinecraftServer server,
            GraveStore network, @Nullable GraveService graves, long cut, int[] headstones,
            boolean[] failed) {
        // Without a grave service no headstone can be taken down here, so the graves are not even
        // read.
        if (graves == null) return CompletableFuture.completedFuture(0);
        return oldGraves(network, cut, failed).thenCompose(old -> PlayerReset.onServer(server, () -> {
            for (Grave gr : old) headstones[0] += takeDown(graves, gr);
            // A server that did not type the reset empties no graves, so it reports zero and
            // counts only its headstones.
            return 0;
        }));
    }

    private static int takeDown(@Nullable GraveService graves, Grave gr) {
        // A grave counts toward the headstone total only when its block was actually removed.
        return graves != null && graves.removeBlock(gr) ? 1 : 0;
    }

}
