package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;
import com.tortavik.bsp_inventorysync.data.vanilla.AdvancementsModule;
import com.tortavik.bsp_inventorysync.storage.Give;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.Presence;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.Snapshot;
import com.tortavik.bsp_inventorysync.storage.SyncStore;
import com.tortavik.bsp_inventorysync.sync.Arrival;
import com.tortavik.bsp_inventorysync.sync.ArrivalPolicy;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.advancements.Advancement;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Periodic auto-saves and the incremental skip. */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class AutosaveTests {

    private static final String EMPTY = "empty";

    /**
     * Server id of the service under test; player c's presence is put on a different id, "pvp".
     */
    private static final String HUB = "hub";

    /** A player that has been signed in and fully restored. */
    private static ServerPlayer settled(GameTestHelper h, SyncService service, long now) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        service.onLogin(p, now);
        service.tick(now);
        // Autosave skips syncing players, so a helper player must be out of syncing before any
        // sweep can write it.
        h.m_246336_(!SyncService.isSyncing(p.m_20148_()), "settled");
        return p;
    }

    // -- incremental auto-save ---------------------------------------

    /**
     * The periodic sweep holds the interval back and writes a player only if
     * something about them actually changed: nothing changed -> nothing written.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void autosave_writes_changed_players_only_and_skips_unchanged_ones(GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(
                h.m_177100_().m_7654_(), store, HUB, new ArrivalPolicy(1_000L, false));
        // Both players settle at 0, so the first turn falls due at 60,000 and the next at 120,000;
        // 30,000 and 90,000 fall between.
        hub.setAutosaveMs(60_000L);
        ServerPlayer a = settled(h, hub, 0L);
        ServerPlayer b = settled(h, hub, 0L);
        a.m_150109_().m_6836_(0, new ItemStack(Items.f_42416_, 3));
        b.m_150109_().m_6836_(0, new ItemStack(Items.f_42413_, 9));
        List<ServerPlayer> players = List.of(a, b);

        // Half way through the first interval: not due.
        h.m_246336_(hub.autosaveDue(players, 30_000L) == 0, "nothing is due half way through the interval");

        // The first sweep writes BOTH: nothing was saved for them yet, so the
        // first turn writes.
        int first = hub.autosaveDue(players, 60_000L);
        // The inventory edits above happened before any save, so this count cannot tell
        // change-gating from first-turn writing.
        h.m_246336_(first == 2, "both are written on their first turn (nothing was saved for them yet), got " + first);
        // They are stored as auto-saves, not as logouts.
        h.m_246336_(
                store.latest(a.m_20148_()).join().orElseThrow().cause() == SaveCause.AUTOSAVE,
                "as auto-saves");
        h.m_246336_(hub.autosaveDue(players, 90_000L) == 0, "not due again yet");

        // Only `a` changed after that first pass. Then only `a` is written: one
        // copy per change, not one per interval.
        a.m_150109_().m_6836_(1, new ItemStack(Items.f_42417_));
        int second = hub.autosaveDue(players, 120_000L);
        // b is unchanged since its 60,000 write, so it is skipped while a is written.
        h.m_246336_(second == 1, "only the changed player is written, got " + second);
        h.m_246336_(
                store.history(a.m_20148_()).join().size() == 2
                        && store.history(b.m_20148_()).join().size() == 1,
                "a has two snapshots, b still one");
        // Written is 2 from the first sweep plus 1 from the second; the skip is b at 120,000. The
        // 90,000 sweep was not due and counted neither.
        h.m_246336_(hub.skippedAutosaves() == 1L && hub.writtenAutosaves() == 3L,
                "counters: skipped " + hub.skippedAutosaves() + ", written " + hub.writtenAutosaves());

        // A restore is not a change.
        Snapshot latest = store.latest(a.m_20148_()).join().orElseThrow();
        // The interval has passed by 200,000, so an empty result here comes from the change gate
        // alone.
        hub.restore(a, latest, false);
        h.m_246336_(hub.autosave(a, 200_000L).isEmpty(), "unchanged since the restore: skipped");

        // The gate watches the vitals too, not just the inventory.
        a.m_21153_(5.0F);
        Optional<CompletableFuture<Snapshot>> written = hub.autosave(a, 260_000L);
        h.m_246336_(written.isPresent()
                && written.get().join().version() == 3L, "a change to vitals is a change");

        // Syncing players are not touched.
        ServerPlayer c = TestPlayers.mockServerPlayer(h);
        // c is marked online on another server before logging in, which keeps the login from
        // settling.
        store.setPresence(c.m_20148_(), "pvp", true).join();
        hub.onLogin(c, 300_000L);
        // Ticking at the login time itself leaves the 1,000 ms arrival window unexpired, so c is
        // still syncing.
        hub.tick(300_000L);
        h.m_246336_(SyncService.isSyncing(c.m_20148_())
                && hub.autosave(c, 400_000L).isEmpty(), "syncing players are skipped");
        hub.onLogout(c).join();

        // An interval of 0 turns the sweep off entirely.
        hub.setAutosaveMs(0L);
        a.m_150109_().m_6836_(2, new ItemStack(Items.f_42415_));
        // a changed just above and 999,000 is long past due, so only the 0 interval explains
        // nothing being written.
        h.m_246336_(hub.autosaveDue(players, 999_000L) == 0, "0 turns the sweep off");
        h.m_177412_();
    }

    // -- reusing advancement bytes ------------------------------------

    /**
     * A player whose advancement progress has not changed is captured without
     * writing the advancement file again: the bytes are reused for every capture
     * since the last change.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void advancement_bytes_are_reused_until_a_criterion_changes(GameTestHelper h) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        Advancement root = p.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("minecraft:story/root"));
        // Any criterion works; iterator().next() throws if the root advancement had none.
        String criterion = root.m_138325_().keySet().iterator().next();

        // The player has progress marked dirty, so the first capture writes the
        // file; they make no further progress after that.
        p.m_8960_().m_135996_(root).m_8196_(criterion);
        // The flag is set by hand; the first capture depends on it to write the file.
        AdvancementsModule.markDirty(p.m_20148_());

        // fileWrites() is a static count shared by every player, so checks are relative to this
        // baseline.
        long before = AdvancementsModule.fileWrites();
        PlayerSnapshotCodec.capture(p);
        h.m_246336_(AdvancementsModule.fileWrites() == before + 1L,
                "the first capture writes the file");

        byte[] first = PlayerSnapshotCodec.module(PlayerSnapshotCodec.capture(p), "advancements")
                .m_128463_("Json");
        h.m_246336_(AdvancementsModule.fileWrites() == before + 1L,
                "the second capture reuses the bytes: no file write");
        // More than two bytes rules out an empty JSON value.
        h.m_246336_(first.length > 2, "and still carries the JSON");

        // A criterion is revoked and the progress event is posted, so the
        // re-serialized bytes change.
        p.m_8960_().m_135996_(root).m_8209_(criterion);
        MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementProgressEvent(
                p, root, p.m_8960_().m_135996_(root), criterion,
                AdvancementEvent.AdvancementProgressEvent.ProgressType.REVOKE));

        byte[] after = PlayerSnapshotCodec.module(PlayerSnapshotCodec.capture(p), "advancements")
                .m_128463_("Json");
        // Exactly one more write: the capture after the posted event writes once, and the capture
        // before it wrote none.
        h.m_246336_(AdvancementsModule.fileWrites() == before + 2L,
                "dirty again: the file is written once more");
        h.m_246336_(!Arrays.equals(first, after),
                "and the bytes changed with the progress");

        // A logout drops the cache.
        AdvancementsModule.forget(p.m_20148_());
        // After forget() there is nothing to reuse, so this capture writes even though nothing
        // changed since the last one.
        PlayerSnapshotCodec.capture(p);
        h.m_246336_(AdvancementsModule.fileWrites() == before + 3L,
                "after a logout nothing is reused");
        h.m_177412_();
    }

    // -- a store that never answers -----------------------------------

    /**
     * A store that never answers, never errors and never closes: every call
     * returns a future that is never completed.
     */
    static final class HangingStore implements SyncStore {
        /**
         * A fresh future per call that nothing ever completes; only a caller-side timeout can end
         * a wait on it.
         */
        private static <T> CompletableFuture<T> never() {
            return new CompletableFuture<>();
        }

        @Override
        public CompletableFuture<Snapshot> save(UUID player, String serverId, SaveCause cause, byte[] data) {
            return never();
        }

        @Override
        public CompletableFuture<Snapshot> saveWithGraves(
                UUID player, String serverId, SaveCause cause, byte[] data, List<Grave> graves) {
            return never();
        }

        @Override
        public CompletableFuture<Optional<Snapshot>> latest(UUID player) {
            return never();
        }

        @Override
        public CompletableFuture<Optional<Snapshot>> snapshot(UUID player, long version) {
            return never();
        }

        @Override
        public CompletableFuture<List<Snapshot>> history(UUID player) {
            return never();
        }

        @Override
        public CompletableFuture<Boolean> pin(UUID player, long version, boolean pinned) {
            return never();
        }

        @Override
        public CompletableFuture<Boolean> delete(UUID player, long version) {
            return never();
        }

        @Override
        public CompletableFuture<Integer> prune(UUID player, int keep) {
            return never();
        }

        @Override
        public CompletableFuture<Optional<Presence>> presence(UUID player) {
            return never();
        }

        @Override
        public CompletableFuture<Void> setPresence(UUID player, String serverId, boolean online) {
            return never();
        }

        @Override
        public CompletableFuture<Presence> claim(UUID player, String serverId) {
            return never();
        }

        @Override
        public CompletableFuture<Integer> clearPresence(String serverId) {
            return never();
        }

        @Override
        public CompletableFuture<Optional<byte[]>> extra(String kind, UUID key) {
            return never();
        }

        @Override
        public CompletableFuture<Void> putExtra(String kind, UUID key, byte[] data) {
            return never();
        }

        @Override
        public CompletableFuture<Boolean> deleteExtra(String kind, UUID key) {
            return never();
        }

        @Override
        public CompletableFuture<Give> addGive(UUID player, byte[] item, String by) {
            return never();
        }

        @Override
        public CompletableFuture<List<Give>> gives(Collection<UUID> players) {
            return never();
        }

        @Override
        public CompletableFuture<Boolean> takeGive(long id) {
            return never();
        }

        @Override
        public CompletableFuture<List<UUID>> extraKeys(String kind) {
            return never();
        }

        @Override
        public CompletableFuture<List<Give>> allGives() {
            return never();
        }

        @Override
        public CompletableFuture<Boolean> addGrave(Grave grave) {
            return never();
        }

        @Override
        public CompletableFuture<Optional<Grave>> grave(UUID id) {
            return never();
        }

        @Override
        public CompletableFuture<List<Grave>> graves(UUID owner) {
            return never();
        }

        @Override
        public CompletableFuture<Boolean> updateGrave(Grave grave) {
            return never();
        }

        @Override
        public CompletableFuture<Boolean> deleteGrave(UUID id, long revision) {
            return never();
        }

        @Override
        public CompletableFuture<List<Grave>> gravesTouchedBefore(long before, int limit) {
            return never();
        }

        @Override
        public CompletableFuture<Boolean> ping() {
            return never();
        }

        /**
         * Closing does nothing, so the store never reports itself closed either.
         */
        @Override
        public void close() {
        }
    }

    /**
     * A store that never answers must not freeze anybody. Store calls are cut
     * off by the store timeout, so the dead store becomes an exception instead
     * of futures that never complete and a player who never leaves "syncing".
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400)
    public static void a_frozen_store_is_cut_off_by_the_watchdog_and_the_player_is_not_left_frozen(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        SyncService frozen = new SyncService(
                server, new HangingStore(), HUB, new ArrivalPolicy(600L, false));
        // 200 ms sits well below the 600 ms arrival window and the 3 s bound on get(), so a quick
        // failure can only come from the store timeout.
        frozen.setStoreTimeoutMs(200L);

        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42406_));

        // The logout save completes exceptionally, in about as long as the timeout.
        long t0 = System.nanoTime();
        Throwable error;
        try {
            // The 3 s bound keeps the test from hanging; a TimeoutException from get() itself
            // would take at least 3,000 ms and fail the under-2,000 check.
            frozen.save(p, SaveCause.LOGOUT).get(3L, TimeUnit.SECONDS);
            error = null;
        } catch (ExecutionException e) {
            // The cause is unwrapped so the check sees the store timeout's own exception, not the
            // ExecutionException wrapper.
            error = e.getCause();
        } catch (TimeoutException | InterruptedException e) {
            error = e;
        }
        // nanoTime is monotonic, so the elapsed time is not thrown off by wall-clock adjustments.
        long tookMs = (System.nanoTime() - t0) / 1_000_000L;
        h.m_246336_(error instanceof TimeoutException && tookMs < 2_000L,
                "the save was cut off by the watchdog in " + tookMs + " ms: " + error);
        h.m_246336_(frozen.storeTimeouts() == 1L,
                "one timeout counted, got " + frozen.storeTimeouts());

        // The join is cut off by the arrival deadline: the player keeps what this
        // server had, so the outcome is UNAVAILABLE, not a frozen player.
        frozen.onLogin(p, System.currentTimeMillis());
        h.m_177425_().m_177552_(() -> {
                    // Ticks use wall-clock time because the login did, so the 600 ms deadline is
                    // measured in real elapsed time.
                    frozen.tick(System.currentTimeMillis());
                    h.m_246336_(!SyncService.isSyncing(p.m_20148_()),
                            "still frozen: timeouts so far " + frozen.storeTimeouts());
                })
                .m_177562_(() -> {
                    Arrival a = frozen.lastArrival(p.m_20148_()).orElseThrow();
                    h.m_246336_(a.outcome() == Arrival.Outcome.UNAVAILABLE,
                            "the store never answered: " + a);
                    // 600 is the arrival timeout given to this service's ArrivalPolicy.
                    h.m_246336_(a.waitedMs() >= 600L,
                            "waited out the arrival timeout: " + a);
                    // The item set before the frozen save is still in slot 0, so nothing was
                    // overwritten from the store.
                    h.m_246336_(p.m_150109_().m_8020_(0).m_150930_(Items.f_42406_),
                            "the player keeps what this server had");
                    // The save and the take-over are both cut off by the watchdog.
                    h.m_246336_(frozen.storeTimeouts() >= 2L,
                            "the save and the take-over were cut off (the arrival waits"
                                    + " for this server's own save of the player instead"
                                    + " of polling): " + frozen.storeTimeouts());
                })
                .m_177543_();
    }

}
