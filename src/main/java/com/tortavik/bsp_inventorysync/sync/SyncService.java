package com.tortavik.bsp_inventorysync.sync;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.api.event.InventoryRestoredEvent;
import com.tortavik.bsp_inventorysync.api.event.InventorySavedEvent;
import com.tortavik.bsp_inventorysync.compat.BspCore;
import com.tortavik.bsp_inventorysync.compat.CompactMachines;
import com.tortavik.bsp_inventorysync.data.ItemRules;
import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;
import com.tortavik.bsp_inventorysync.data.RestoreContext;
import com.tortavik.bsp_inventorysync.data.vanilla.VitalsModule;
import com.tortavik.bsp_inventorysync.give.GiveService;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.Presence;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.Snapshot;
import com.tortavik.bsp_inventorysync.storage.SyncStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

/**
 * Saves, restores and hands over player data between servers that share one store.
 *
 * <p>A player who logs in is held in place until the store says no other server still holds them.
 * Logout always writes the snapshot first and only then clears presence, so the next server never
 * reads the row before the data is there.
 */
public final class SyncService {

    /** Accounts whose data is being loaded right now. */
    private static final Set<UUID> SYNCING = ConcurrentHashMap.newKeySet();

    /** A pending player further than this from the anchor gets a new anchor instead of being put back. */
    private static final double TELEPORT_DISTANCE_SQ = 4.0 * 4.0;

    /** The "Loading..." notice shows once the arrival has been waiting this long. */
    private static final long NOTICE_AFTER_MS = 1000L;

    /**
     * After the first notice, it repeats at most once per this interval.
     */
    private static final long NOTICE_EVERY_MS = 1000L;

    private final MinecraftServer server;
    private final SyncStore store;
    private final String serverId;
    private final ArrivalPolicy policy;

    /** A snapshot together with its decoded tag. */
    private record Loaded(Snapshot snapshot, CompoundTag tag) {}

    /** One player whose arrival is still being resolved. */
    private final class Pending {
        ServerPlayer player;
        final long started;
        Vec3 anchor;
        ResourceKey<Level> anchorDim;
        /**
         * At most one presence query per arrival; the tick skips while it is set.
         */
        boolean queryInFlight;
        /**
         * Cleared again when the claim fails, so the tick retries.
         */
        boolean acquired;
        /**
         * While set, the tick only holds the player still.
         */
        boolean waitingForRespawn;
        /** Data held back while the player is dead, applied on respawn. */
        @Nullable Loaded deferred;
        /**
         * Keeps a fallback arrival's outcome as FALLBACK when it completes on respawn.
         */
        boolean deferredFallback;
        /**
         * Starts at 0, so the first notice shows as soon as NOTICE_AFTER_MS has passed.
         */
        long noticedAt;
        boolean warned; // a failing read is reported once, not on every retry

        Pending(ServerPlayer player, long started) {
            this.player = player;
            this.started = started;
            this.anchor = player.m_20182_();
            this.anchorDim = player.m_9236_().m_46472_();
        }
    }

    /**
     * Callbacks compare by identity with the entry here and drop answers for an arrival that was
     * removed or replaced.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    /** Players this server believes it holds. */
    private final Set<UUID> heldHere = ConcurrentHashMap.newKeySet();
    /** The presence take of each arriving account, so a release can wait for it. */
    private final Map<UUID, CompletableFuture<?>> takes = new ConcurrentHashMap<>();
    /** Accounts with an external write claimed through {@link #tryBeginWrite}. */
    private final Set<UUID> writing = ConcurrentHashMap.newKeySet();
    /**
     * Once set, it is never cleared, and tryBeginWrite declines from then on.
     */
    private volatile boolean stopping;
    /**
     * Present at logout means the departure is saved with cause TRANSFER instead of LOGOUT.
     */
    private final Map<UUID, String> transfers = new ConcurrentHashMap<>();
    private final Map<UUID, Arrival> arrivals = new ConcurrentHashMap<>();
    /**
     * Shutdown waits on these. Each entry removes itself when it completes.
     */
    private final Set<CompletableFuture<?>> inFlightSaves = ConcurrentHashMap.newKeySet();

    /** The tag most recently written to the backend, per account. */
    private final Map<UUID, CompoundTag> lastSavedTag = new ConcurrentHashMap<>();

    /** When the last save attempt (real or skipped) happened, per account. */
    private final Map<UUID, Long> lastSaveAt = new ConcurrentHashMap<>();

    /** Writes in flight per account. A count, so one write's end cannot hide another's start. */
    private final Map<UUID, Integer> savingNow = new ConcurrentHashMap<>();

    /** Accounts refused at arrival: nothing may be saved for them. */
    private final Set<UUID> noSave = ConcurrentHashMap.newKeySet();

    /** Health to put back a couple of ticks after a restore. */
    private final Map<UUID, HealthLater> healthLater = new ConcurrentHashMap<>();

    /**
     * Applied by the prune that follows each successful save.
     */
    private volatile int snapshotsKept = 16;
    private volatile long autosaveMs = 60_000L;

    /** How long a store call waits before it counts as a timeout. */
    private volatile long storeTimeoutMs = 5_000L;
    private volatile long skippedAutosaves;
    private volatile long writtenAutosaves;
    /** Store calls that timed out. */
    private volatile long storeTimeouts;

    /** Known server ids and their lowercase forms; both immutable. */
    private volatile Set<String> networkServers = Set.of();
    private volatile Set<String> networkServersLower = Set.of();
    /** Ids already warned for matching only in a different case. */
    private final Set<String> caseWarned = ConcurrentHashMap.newKeySet();

    /** Where encoding and decoding run; the caller's thread by default. */
    private volatile Executor codec = Runnable::run;
    /** Where arrivals are reported for item delivery; null when not set. */
    @Nullable private volatile GiveService gives;
    /** Fault thrown by the next restore (tests only). */
    @Nullable private volatile RuntimeException restoreFault;
    /** Carries pending graves along with saves; null until set. */
    @Nullable private volatile GraveCarrier graveCarrier;

    /** Encoded snapshots at or above this size are logged as a warning. */
    private static final int LARGE_SNAPSHOT_BYTES = 4 * 1024 * 1024;

    /** At most this many autosave captures per tick. */
    static final int AUTOSAVE_CAPTURES_PER_TICK = 4;

    public SyncService(MinecraftServer server, SyncStore store, String serverId) {
        this(server, store, serverId, ArrivalPolicy.DEFAULT);
    }

    public SyncService(MinecraftServer server, SyncStore store, String serverId,
                       ArrivalPolicy policy) {
        this.server = server;
        this.store = store;
        this.serverId = serverId;
        this.policy = policy;
    }

    public SyncStore store() { return store; }
    public String serverId() { return serverId; }
    public ArrivalPolicy policy() { return policy; }
    /**
     * Values below 1 become 1, so pruning never empties the history.
     */
    public void setSnapshotsKept(int keep) { this.snapshotsKept = Math.max(1, keep); }
    /** How many history entries each account keeps. */
    public int snapshotsKept() { return snapshotsKept; }
    /**
     * Negative values become 0, which turns autosave off.
     */
    public void setAutosaveMs(long ms) { this.autosaveMs = Math.max(0, ms); }
    /** Where every codec pass runs. */
    public void setCodecExecutor(Executor executor) { this.codec = executor; }
    /** Allowed time for a store call before it surfaces as an error (at least 100 ms). */
    public void setStoreTimeoutMs(long ms) { this.storeTimeoutMs = Math.max(100, ms); }
    /** Autosaves dropped because the state was unchanged since the last save. */
    public long skippedAutosaves() { return skippedAutosaves; }
    /** Autosaves actually written. */
    public long writtenAutosaves() { return writtenAutosaves; }
    /** Store calls that ran past their deadline. */
    public long storeTimeouts() { return storeTimeouts; }

    /**
     * Bounds a store call: past the deadline the returned future fails with a timeout, which is
     * counted and logged. The underlying call may still complete later.
     */
    private <T> CompletableFuture<T> guard(CompletableFuture<T> future, String what) {
        // orTimeout fails the given future itself rather than a copy, so a caller that still needs
        // the real outcome passes a copy, as startSave does with raw.copy().
        return future.orTimeout(storeTimeoutMs, TimeUnit.MILLISECONDS)
                .whenComplete((v, error) -> {
                    // A timeout raised by an earlier stage arrives wrapped in a
                    // CompletionException, so the cause is checked as well as the error itself.
                    if (error instanceof TimeoutException
                            || error != null && error.getCause() instanceof TimeoutException) {
                        storeTimeouts++;
                        BSPInventorySync.LOGGER.error(
                                "BSP-InventorySync: the store did not answer within {} ms ({})",
                                storeTimeoutMs, what);
                    }
                });
    }

    /** A deferred health top-up, applied once the server reaches {@code dueTick}. */
    private record HealthLater(ServerPlayer player, float health, int dueTick) {}

    /** True while an account must not be saved: loading, or refused at arrival. */
    private boolean mustNotSave(UUID player) {
        return isSyncing(player) || noSave.contains(player);
    }

    /** True when the account is neither loading nor refused. */
    public boolean settled(UUID player) {
        return !mustNotSave(player);
    }

    /** True while {@code player}'s data is being loaded. */
    public static boolean isSyncing(UUID player) {
        return SYNCING.contains(player);
    }

    /** How the player's last arrival on this server ended, if any. */
    public Optional<Arrival> lastArrival(UUID player) {
        return Optional.ofNullable(arrivals.get(player));
    }

    /** Accounts currently waiting for their data. */
    public int waiting() {
        return pending.size();
    }

    /** Captures the player and saves. */
    public CompletableFuture<Snapshot> save(ServerPlayer player, SaveCause cause) {
        return save(player, capture(player), cause);
    }

    /** As {@link #save(ServerPlayer, SaveCause)}, storing {@code note} with the snapshot. */
    public CompletableFuture<Snapshot> save(ServerPlayer player, SaveCause cause, @Nullable String note) {
        return startSave(player, capture(player), cause, note).guarded();
    }

    /**
     * Captures the player's state, carrying forward modules from the last saved tag, and marks the
     * Compact Machines in it as belonging to this server.
     */
    CompoundTag capture(ServerPlayer player) {
        CompoundTag tag = PlayerSnapshotCodec.carryForward(PlayerSnapshotCodec.capture(player),
                lastSavedTag.get(player.m_20148_()));
        CompactMachines.markTree(tag, CompactMachines.localMark(serverId));
        return tag;
    }

    private CompletableFuture<Snapshot> save(ServerPlayer player, CompoundTag tag, SaveCause cause) {
        return startSave(player, tag, cause).guarded();
    }

    /** The raw store future and a copy of it bounded by the store timeout. */
    private record Saving(CompletableFuture<Snapshot> raw, CompletableFuture<Snapshot> guarded) {}

    private Saving startSave(ServerPlayer player, CompoundTag tag, SaveCause cause) {
        return startSave(player, tag, cause, null);
    }

    private Saving startSave(ServerPlayer player, CompoundTag tag, SaveCause cause, @Nullable String note) {
        UUID id = player.m_20148_();
        String name = player.m_36316_().getName();
        // The count goes up before any async work, so a presence query in the same tick already
        // sees saving() and waits for this write.
        savingNow.merge(id, 1, Integer::sum);
        // The pending graves travel with this save and are released only once it succeeds.
        GraveCarrier carrier = graveCarrier;
        // Copied so that later changes to the carrier's list do not change what this save writes
        // or what landed() reports.
        List<Grave> graves = carrier == null ? List.of() : List.copyOf(carrier.pendingFor(id));
        // The note goes into the stored tag only; the remembered basis stays the plain capture.
        CompoundTag stored = note == null ? tag : PlayerSnapshotCodec.withNote(tag, note);
        // Encoding runs on the codec executor, which by default is inline on the caller's thread.
        CompletableFuture<Snapshot> raw = CompletableFuture
                .supplyAsync(() -> encodeChecked(stored, name), codec)
                .thenCompose(data -> graves.isEmpty()
                        ? store.save(id, serverId, cause, data)
                        : store.saveWithGraves(id, serverId, cause, data, graves));
        inFlightSaves.add(raw);
        raw.whenComplete((snapshot, error) -> {
            inFlightSaves.remove(raw);
            savingNow.computeIfPresent(id, (k, n) -> n <= 1 ? null : n - 1);
            // On failure lastSavedTag keeps its older value, so the next autosave compares against
            // it and writes again. The graves are not reported as landed.
            if (error != null) {
                BSPInventorySync.LOGGER.error("BSP-InventorySync: saving {} ({}) failed: {}",
                        name, cause.id(), error.toString());
                return;
            }
            // The plain capture, without the note, becomes the basis. With a null note the stored
            // and plain tags are the same object.
            lastSavedTag.put(id, tag);

            if (!graves.isEmpty()) server.execute(() -> carrier.landed(id, graves));

            // Every successful save trims the account to its newest entries.
            store.prune(id, snapshotsKept).whenComplete((n, pruneError) -> {
                if (pruneError != null) {
                    BSPInventorySync.LOGGER.warn("BSP-InventorySync: pruning {}'s snapshots failed: {}",
                            name, pruneError.toString());
                }
            });

            server.execute(() -> MinecraftForge.EVENT_BUS.post(new InventorySavedEvent(
                    id, name, cause, snapshot.version(), snapshot.size(), serverId)));
        });
        // Bookkeeping, pruning, grave landing and the saved event hang off raw. Only the copy can
        // fail by timeout, so a slow store still updates lastSavedTag once the write lands.
        return new Saving(raw, guard(raw.copy(), "save " + name + " " + cause.id()));
    }

    public void setGraveCarrier(@Nullable GraveCarrier carrier) { graveCarrier = carrier; }

    public void setGives(@Nullable GiveService gives) { this.gives = gives; }

    /**
     * The servers whose snapshots this server accepts. An empty list accepts every server. Ids that
     * match only when case is ignored are accepted with a warning.
     */
    public void setNetworkServers(Collection<? extends String> ids) {
        // Set.copyOf rejects null ids and drops duplicates.
        Set<String> copy = Set.copyOf(ids);
        networkServers = copy;
        networkServersLower = copy.stream().map(SyncService::lower).collect(Collectors.toUnmodifiableSet());
        // Cleared so that sources can warn again against the new list.
        caseWarned.clear();
        for (String id : copy) {
            if (!id.equals(serverId) && id.equalsIgnoreCase(serverId)) {
                BSPInventorySync.LOGGER.warn(
                        "BSP-InventorySync: sync.networkServers lists \"{}\" but this server's id is \"{}\"; matched ignoring case, but correct the spelling", id, serverId);
            }
        }
    }

    /** True when {@code id} is this server or one in the configured list, ignoring case. */
    public boolean isKnownServer(String id) {
        // Unlike fromNetwork, an empty list accepts only this server's own id.
        return serverId.equalsIgnoreCase(id) || networkServersLower.contains(lower(id));
    }

    /** True when snapshots saved by {@code source} may be applied here. Empty list: any source. */
    public boolean fromNetwork(String source) {
        // An exact match returns without a warning. A match that ignores case warns once per
        // distinct spelling until the list is set again.
        Set<String> ids = networkServers; // one read of the current list
        // This server's own id is accepted ignoring case, even when the list leaves it out.
        if (ids.isEmpty() || ids.contains(source) || serverId.equalsIgnoreCase(source)) return true;
        if (!networkServersLower.contains(lower(source))) return false;
        if (caseWarned.add(source)) {
            BSPInventorySync.LOGGER.warn("BSP-InventorySync: snapshots saved by \"{}\" match sync.networkServers only when case is ignored; they are applied, but correct the spelling in the list", source);
        }
        return true;
    }

    private static String lower(String id) {
        // Locale.ROOT keeps the lowering independent of the default locale.
        return id.toLowerCase(Locale.ROOT);
    }

    /**
     * The newest snapshot saved by an accepted server. If the newest one comes from a server outside
     * the list, a warning is logged and the history is searched for the newest accepted one.
     */
    public CompletableFuture<Optional<Snapshot>> networkLatest(UUID player) {
        return store.latest(player).thenCompose(latest -> {
            if (latest.isEmpty() || fromNetwork(latest.get().serverId())) {
                return CompletableFuture.completedFuture(latest);
            }
            BSPInventorySync.LOGGER.warn("BSP-InventorySync: {}'s newest snapshot v{} was saved by \"{}\", which is not in sync.networkServers; it is not applied",
                    player, latest.get().version(), latest.get().serverId());
            // The first accepted entry in the order history() returns wins. If none is accepted,
            // the player is treated as having no snapshot.
            return store.history(player).thenApply(all -> all.stream()
                    .filter(s -> fromNetwork(s.serverId())).findFirst());
        });
    }

    /** True while any write for this account is in flight. */
    public boolean saving(UUID player) {
        return savingNow.containsKey(player);
    }

    /**
     * Claims the account's writing slot. Declines while any write is in flight or once shutdown has
     * begun.
     */
    public boolean tryBeginWrite(UUID player) {
        // writing.add comes last, so a declined call never claims the slot. The count makes
        // arrivals wait and other writes decline until endWrite.
        if (stopping || savingNow.containsKey(player) || !writing.add(player)) return false;
        savingNow.merge(player, 1, Integer::sum);
        return true;
    }

    public void endWrite(UUID player) {
        // Only a claimed account is decremented, so an extra endWrite is harmless.
        if (writing.remove(player)) savingNow.computeIfPresent(player, (k, n) -> n <= 1 ? null : n - 1);
    }

    public boolean stopping() { return stopping; }

    /** Registers work the shutdown must wait for. */
    public void track(CompletableFuture<?> work) {
        inFlightSaves.add(work);
        work.whenComplete((v, e) -> inFlightSaves.remove(work));
    }

    public long storeTimeoutMs() { return storeTimeoutMs; }

    /** True when the account was refused at arrival. */
    public boolean refused(UUID player) {
        return noSave.contains(player);
    }

    /** Encodes the tag and warns when the result reaches {@value #LARGE_SNAPSHOT_BYTES} bytes. */
    private static byte[] encodeChecked(CompoundTag tag, String name) {
        byte[] data = PlayerSnapshotCodec.encode(tag);
        if (data.length >= LARGE_SNAPSHOT_BYTES) {
            // Integer division: 4194304 bytes logs as 4096 KB.
            BSPInventorySync.LOGGER.warn("BSP-InventorySync: {}'s snapshot is {} KB compressed; MySQL takes at most 16 MB (and max_allowed_packet may be lower)", name, data.length / 1024);
        }
        return data;
    }

    /** Saves every given player whose state changed since their last save. */
    public List<CompletableFuture<Snapshot>> saveAll(Collection<ServerPlayer> players,
                                                     SaveCause cause) {
        List<CompletableFuture<Snapshot>> out = new ArrayList<>();
        for (ServerPlayer player : players) {
            // Unlike autosave, this touches neither lastSaveAt nor the counters.
            if (mustNotSave(player.m_20148_())) continue;
            CompoundTag tag = capture(player);
            // With no saved basis the comparison is false, so the player is saved.
            if (!tag.equals(lastSavedTag.get(player.m_20148_()))) out.add(save(player, tag, cause));
        }
        return out;
    }

    /**
     * Captures the player and saves unless the capture equals the last saved tag. The last-save time
     * advances either way.
     */
    public Optional<CompletableFuture<Snapshot>> autosave(ServerPlayer player, long now) {
        UUID id = player.m_20148_();
        if (mustNotSave(id)) return Optional.empty();
        CompoundTag tag = capture(player);
        // The time advances before the comparison, so an unchanged player waits a full interval
        // again.
        lastSaveAt.put(id, now);
        if (tag.equals(lastSavedTag.get(id))) {
            skippedAutosaves++;
            return Optional.empty();
        }
        writtenAutosaves++;
        return Optional.of(save(player, tag, SaveCause.AUTOSAVE));
    }

    /**
     * Autosaves the players whose interval has elapsed, capturing at most
     * {@link #AUTOSAVE_CAPTURES_PER_TICK} of them per call. Returns how many saves were started.
     */
    public int autosaveDue(Collection<ServerPlayer> players, long now) {
        if (autosaveMs <= 0) return 0;
        int written = 0;
        int captured = 0;
        for (ServerPlayer player : players) {
            UUID id = player.m_20148_();
            if (mustNotSave(id)) continue;
            Long last = lastSaveAt.get(id);
            // The first time a player is seen they only get a staggered start time. No save
            // happens on that call.
            if (last == null) {
                lastSaveAt.put(id, staggered(now));
                continue;
            }
            if (now - last < autosaveMs) continue;
            // Post-increment allows four captures per call. The fifth due player ends the loop and
            // waits for a later call. A capture whose tag is unchanged still counts toward the
            // cap.
            if (captured++ >= AUTOSAVE_CAPTURES_PER_TICK) break;
            if (autosave(player, now).isPresent()) written++;
        }
        return written;
    }

    /** A random point within the last interval, so first autosaves do not all land at once. */
    private long staggered(long now) {
        // nextLong needs a positive bound, which the guard ensures. With autosaveMs 60000 and now
        // 100000, the result lies in (40000, 100000], so the first autosave falls anywhere from 0
        // to just under 60 s later.
        return autosaveMs <= 0 ? now : now - ThreadLocalRandom.current().nextLong(autosaveMs);
    }

    /** The outcome of a restore. */
    public record Restored(long version, String sourceServer, PlayerSnapshotCodec.Result modules,
                           int totemsKept) {}

    public Restored restore(ServerPlayer player, Snapshot snapshot, boolean fallback) {
        return restore(player, snapshot, PlayerSnapshotCodec.decode(snapshot.data()), fallback, null);
    }

    /** As {@link #restore(ServerPlayer, Snapshot, boolean)}, running {@code beforeEvent} just before
     *  the restore event is posted. */
    public Restored restore(ServerPlayer player, Snapshot snapshot, boolean fallback,
                            @Nullable Runnable beforeEvent) {
        return restore(player, snapshot, PlayerSnapshotCodec.decode(snapshot.data()), fallback, beforeEvent);
    }

    /** Applies a tag the caller already decoded. */
    public Restored restore(ServerPlayer player, Snapshot snapshot, CompoundTag tag, boolean fallback) {
        return restore(player, snapshot, tag, fallback, null);
    }

    private Restored restore(ServerPlayer player, Snapshot snapshot, CompoundTag tag, boolean fallback,
                           @Nullable Runnable beforeEvent) {
        // Totems the player holds are taken out and given back afterwards, even if the apply fails.
        List<ItemStack> totems = BspCore.takeLiveTotems(player);
        PlayerSnapshotCodec.Result result;
        try {
            // The fault is cleared before it is thrown, so it fires on exactly one restore.
            RuntimeException fault = restoreFault;
            if (fault != null) {
                restoreFault = null;
                throw fault;
            }
            // Machines are marked with the snapshot's source server, whereas capture marks them
            // with this server.
            CompactMachines.markTree(tag, snapshot.serverId());
            result = PlayerSnapshotCodec.apply(player, tag,
                    new RestoreContext(snapshot.serverId(), serverId));
            // The applied state becomes the basis for the next save's comparison.
            lastSavedTag.put(player.m_20148_(), PlayerSnapshotCodec.withoutNote(tag));
        } finally {
            for (var totem : totems) BspCore.giveBack(player, totem);
        }
        if (!totems.isEmpty()) {
            BSPInventorySync.LOGGER.info("BSP-InventorySync: {} held {} totem(s) during the restore; given back",
                    player.m_36316_().getName(), totems.size());
        }
        // Runs after the totems are back and before listeners see the event.
        if (beforeEvent != null) beforeEvent.run();
        postRestored(new InventoryRestoredEvent(player, snapshot.version(), snapshot.serverId(),
                fallback, result.failed(), totems.size()));
        return new Restored(snapshot.version(), snapshot.serverId(), result, totems.size());
    }

    /** Makes the next restore throw {@code fault} (tests only). */
    public void failNextRestore(RuntimeException fault) {
        restoreFault = fault;
    }

    public CompletableFuture<Optional<Restored>> restoreLatest(ServerPlayer player) {
        return guard(networkLatest(player.m_20148_()), "latest " + player.m_36316_().getName()).thenCompose(latest -> {
            CompletableFuture<Optional<Restored>> out = new CompletableFuture<>();
            server.execute(() -> {
                try {
                    if (latest.isPresent()) {
                        out.complete(Optional.of(restore(player, latest.get(), false)));
                    } else {
                        // No snapshot: the restore event is still posted.
                        postRestored(new InventoryRestoredEvent(player, 0L, "", false, List.of(), 0));
                        out.complete(Optional.empty());
                    }
                } catch (Throwable t) {
                    out.completeExceptionally(t);
                }
            });
            return out;
        });
    }

    /** A player entered the world: they are held in place until their data arrives. */
    public void onLogin(ServerPlayer player, long now) {
        UUID id = player.m_20148_();
        // Added before anything else, so no save can happen while the data loads.
        SYNCING.add(id);
        pending.put(id, new Pending(player, now));
        player.m_20256_(Vec3.f_82478_);
    }

    /**
     * Runs due autosaves and health top-ups, then advances every pending arrival: holds the player
     * still, shows the loading notice, and asks the store whether another server still holds them.
     */
    public void tick(long now) {
        if (autosaveMs > 0 && server.m_6846_() != null) {
            autosaveDue(server.m_6846_().m_11314_(), now);
        }
        if (!healthLater.isEmpty()) giveHealthBack();
        if (pending.isEmpty()) return;

        // Iterates over a copy, because timedOut and the store callbacks remove entries while the
        // loop runs.
        for (Pending p : new ArrayList<>(pending.values())) {
            holdStill(p);
            if (p.waitingForRespawn) continue;

            if (now - p.started >= NOTICE_AFTER_MS && now - p.noticedAt >= NOTICE_EVERY_MS) {
                p.noticedAt = now;
                p.player.m_5661_(Component.m_237113_("Loading your items...")
                        .m_130940_(ChatFormatting.GRAY), true);
            }
            if (p.queryInFlight || p.acquired) continue;
            // Measured from login. The check is skipped while a query is in flight or the account
            // is acquired.
            if (now - p.started >= policy.timeoutMs()) {
                timedOut(p, now);
                continue;
            }
            // A save for this account is still in flight; wait until it has been written.
            if (saving(p.player.m_20148_())) continue;

            p.queryInFlight = true;
            UUID id = p.player.m_20148_();
            // The answer is handled on the game thread, so the plain fields of Pending are only
            // touched there.
            guard(store.presence(id), "presence " + p.player.m_36316_().getName()).whenComplete((presence, error) -> server.execute(() -> {
                p.queryInFlight = false;
                // The player left (or logged in again) while the store answered.
                if (pending.get(id) != p) return;
                // A failing read is not taken as a free account; the next tick asks again.
                if (error != null) {
                    if (!p.warned) {
                        p.warned = true;
                        BSPInventorySync.LOGGER.warn(
                                "BSP-InventorySync: could not read where {} is: {}; retrying until the arrival timeout",
                                p.player.m_36316_().getName(), error.toString());
                    }
                    return;
                }
                boolean foreign = presence.isPresent() && presence.get().onlineElsewhere(serverId);
                // now is the time of the tick that sent the query, not of the answer.
                if (!foreign) arrive(p, now, false);
            }));
        }
    }

    /** Keeps a pending player in place; a large move or a dimension change sets a new anchor. */
    private void holdStill(Pending p) {
        ServerPlayer player = p.player;
        Vec3 pos = player.m_20182_();
        // The comparison uses squared distance against 16, so a move of 4 blocks or more sets a
        // new anchor. A 0.5 block drift is pulled back instead.
        if (player.m_9236_().m_46472_() != p.anchorDim || pos.m_82557_(p.anchor) >= TELEPORT_DISTANCE_SQ) {
            p.anchor = pos;
            p.anchorDim = player.m_9236_().m_46472_();
            return;
        }
        // 1.0E-4 squared is 0.01 blocks. Smaller drift is not corrected, which avoids teleporting
        // the player every tick.
        if (pos.m_82557_(p.anchor) > 1.0E-4) {
            player.m_6021_(p.anchor.f_82479_, p.anchor.f_82480_, p.anchor.f_82481_);
        }
        player.m_20256_(Vec3.f_82478_);
    }

    private void arrive(Pending p, long now, boolean fallback) {
        // Set before the store answers, so the tick neither sends another query nor times this
        // arrival out meanwhile.
        p.acquired = true;
        UUID id = p.player.m_20148_();
        heldHere.add(id);

        // A fallback arrival sets presence unconditionally; a normal one claims it.
        CompletableFuture<Boolean> take = fallback
                ? store.setPresence(id, serverId, true).thenApply(v -> true)
                : store.claim(id, serverId).thenApply(held -> held.online() && held.serverId().equals(serverId));
        // Stored so that a release waits for this take. Otherwise a late claim could mark the
        // account online here after it has already been released.
        takes.put(id, take);
        // Outer Optional empty means the take failed. Inner Optional empty means the take
        // succeeded but no accepted snapshot exists.
        guard(take.<Optional<Optional<Snapshot>>>thenCompose(took -> took ? networkLatest(id).thenApply(Optional::of)
                : CompletableFuture.completedFuture(Optional.empty())), "arrival of " + p.player.m_36316_().getName())
                // Decoding runs on the codec executor.
                .thenApplyAsync(took -> took.map(latest -> latest.map(s -> new Loaded(s, PlayerSnapshotCodec.decode(s.data())))), codec)
                // The apply runs on the game thread.
                .whenComplete((took, error) -> server.execute(() -> {
                        // The player left while the store answered.
                        if (pending.get(id) != p) return;
                        // A failed read refuses the login so this server's stale copy is never saved.
                        if (error != null) {
                            BSPInventorySync.LOGGER.error("BSP-InventorySync: could not read {}'s data; refusing the login so this server's stale copy is never saved over it", p.player.m_36316_().getName(), error);
                            finish(p, null, fallback, Arrival.Outcome.UNAVAILABLE, now);
                            return;
                        }
                        // The claim did not succeed: stay pending and let the tick retry.
                        if (took.isEmpty()) { p.acquired = false; heldHere.remove(id); return; }
                        Optional<Loaded> latest = took.get();
                        // A dead player gets their data on respawn.
                        if (p.player.m_21224_()) {
                            p.waitingForRespawn = true;
                            // null here means the claim succeeded but no snapshot exists, so
                            // finish posts the no-snapshot event.
                            p.deferred = latest.orElse(null);
                            p.deferredFallback = fallback;
                            return;
                        }
                        finish(p, latest.orElse(null), fallback,
                                fallback ? Arrival.Outcome.FALLBACK : Arrival.Outcome.CLEAN, now);
                }));
    }

    /**
     * The arrival waited past the policy's timeout. Depending on the policy the login is refused,
     * or the account is taken over and the last known data is applied.
     */
    private void timedOut(Pending p, long now) {
        UUID id = p.player.m_20148_();
        String name = p.player.m_36316_().getName();
        if (policy.kickOnTimeout()) {
            BSPInventorySync.LOGGER.warn(
                    "BSP-InventorySync: {} is still held by another server after {} ms; refusing the login",
                    name, now - p.started);
            // Removed before the disconnect, so the logout takes the refused branch rather than
            // the still-loading one.
            pending.remove(id);
            SYNCING.remove(id);
            // Nothing may be saved for the refused account.
            noSave.add(id);
            arrivals.put(id, new Arrival(id, Arrival.Outcome.KICKED, 0, now - p.started));
            p.player.f_8906_.m_9942_(Component
                    .m_237113_("Your data is still being saved by the server you came from. Please try again in a moment."));
            return;
        }
        BSPInventorySync.LOGGER.warn(
                "BSP-InventorySync: {} is still held by another server after {} ms; applying the last known data",
                name, now - p.started);
        // A fallback arrival sets presence without a claim, so it cannot be turned away by the
        // other holder.
        arrive(p, now, true);
    }

    private void finish(Pending p, @Nullable Loaded loaded, boolean fallback, Arrival.Outcome outcome, long now) {
        UUID id = p.player.m_20148_();
        pending.remove(id);
        SYNCING.remove(id);

        // The data could not be read: refuse the login and save nothing for the account.
        if (outcome == Arrival.Outcome.UNAVAILABLE) {
            noSave.add(id);
            arrivals.put(id, new Arrival(id, outcome, 0, now - p.started));
            p.player.f_8906_.m_9942_(Component
                    .m_237113_("Your items could not be loaded from the network. Nothing was changed: please rejoin in a minute."));
            return;
        }

        // The first autosave after an arrival comes one full interval later.
        lastSaveAt.put(id, now);

        long version = 0;
        List<String> failedModules = List.of();
        if (loaded != null) {
            // Empty the crafting grid before the snapshot is applied.
            p.player.f_36095_.m_39730_().m_6211_();
            p.player.f_36095_.m_6199_(p.player.f_36095_.m_39730_());
            Restored r;
            try {
                r = restore(p.player, loaded.snapshot(), loaded.tag(), fallback);
            } catch (RuntimeException | LinkageError e) {
                // A failed restore refuses the login so nothing is saved over the stored data.
                BSPInventorySync.LOGGER.error("BSP-InventorySync: the restore of {}'s v{} failed; refusing the login so nothing of theirs is saved here",
                        p.player.m_36316_().getName(), loaded.snapshot().version(), e);
                noSave.add(id);
                // The basis is cleared so that nothing from a partial apply is compared against or
                // carried forward.
                lastSavedTag.remove(id);
                lastSaveAt.remove(id);
                arrivals.put(id, new Arrival(id, Arrival.Outcome.UNAVAILABLE, 0, now - p.started));
                p.player.f_8906_.m_9942_(Component
                        .m_237113_("Your items could not be loaded from the network. Nothing was changed: please rejoin in a minute."));
                return;
            }
            version = r.version();
            failedModules = r.modules().failed();
            // Saved health above the current value is put back two ticks later.
            float health = VitalsModule.savedHealth(PlayerSnapshotCodec.module(loaded.tag(), "vitals"));
            if (health > p.player.m_21223_()) {
                // Due two server ticks from now. The top-up is capped in giveHealthBack.
                healthLater.put(id, new HealthLater(p.player, health, server.m_129921_() + 2));
            }
        } else {
            // No snapshot: the player keeps what they have, and the restore event is still posted.
            postRestored(new InventoryRestoredEvent(p.player, 0, "", fallback, List.of(), 0));
        }
        arrivals.put(id, new Arrival(id, outcome, version, now - p.started));

        GiveService g = gives;
        if (g != null) {
            // A join is any arrival not carried by a TRANSFER snapshot, including one with no
            // snapshot at all.
            boolean join = loaded == null || loaded.snapshot().cause() != SaveCause.TRANSFER;
            g.arrived(p.player, join);
        }

        if (fallback) {
            p.player.m_5661_(Component
                    .m_237113_("Your items may be out of date: the server you came from did not answer in time. "
                            + "Tell an admin if anything is missing.").m_130940_(ChatFormatting.GOLD), false);
        }
        // One notice covering every module that could not be loaded.
        if (!failedModules.isEmpty()) {
            p.player.m_5661_(Component
                    .m_237113_("Some of your data could not be loaded (" + String.join(", ", failedModules)
                            + "). Tell an admin.").m_130940_(ChatFormatting.RED), false);
        }
    }

    /** Applies due health top-ups to players that are still present and alive. */
    private void giveHealthBack() {
        int tick = server.m_129921_();
        // Due entries are removed whether or not health was applied. A player who left or died in
        // between is not retried.
        healthLater.values().removeIf(h -> {
            if (tick < h.dueTick()) return false;
            if (!h.player().m_213877_() && h.player().m_6084_() && h.health() > h.player().m_21223_()) {
                h.player().m_21153_(Math.min(h.health(), h.player().m_21233_()));
            }
            return true;
        });
    }

    /** Posts the restore event, logging a listener's failure instead of passing it on. */
    static void postRestored(InventoryRestoredEvent event) {
        try {
            // A listener's failure must not stop finish after the data has already been applied.
            MinecraftForge.EVENT_BUS.post(event);
        } catch (RuntimeException | LinkageError e) {
            BSPInventorySync.LOGGER.error("BSP-InventorySync: a listener of the restore event failed for {}",
                    event.getEntity().m_36316_().getName(), e);
        }
    }

    /**
     * A player respawned. A pending arrival follows the new player instance, and data held back
     * during death is applied now. Otherwise, unless the respawn follows the End, the state is saved.
     */
    public void onRespawn(ServerPlayer respawned, boolean endConquered, long now) {
        UUID id = respawned.m_20148_();
        Pending p = pending.get(id);
        if (p != null) {
            // Respawn brings a new player instance. The anchor is reset so holdStill does not pull
            // the new instance back to where the old one stood.
            p.player = respawned;
            p.anchor = respawned.m_20182_();
            p.anchorDim = respawned.m_9236_().m_46472_();
            if (p.waitingForRespawn) {
                p.waitingForRespawn = false;
                finish(p, p.deferred, p.deferredFallback,
                        p.deferredFallback ? Arrival.Outcome.FALLBACK : Arrival.Outcome.CLEAN, now);
            }
            return;
        }
        if (!endConquered) {
            save(respawned, SaveCause.DEATH);
        }
    }

    /**
     * Logout: saves the departure state, then releases presence. The snapshot is written before the
     * presence is cleared, so the next server never reads the row before the data exists.
     */
    public CompletableFuture<Void> onLogout(ServerPlayer player) {
        UUID id = player.m_20148_();
        Pending p = pending.remove(id);
        SYNCING.remove(id);
        String target = transfers.remove(id);
        lastSaveAt.remove(id);
        healthLater.remove(id);

        // A refused account writes nothing; only presence it took here is released.
        if (noSave.remove(id)) {
            lastSavedTag.remove(id);
            boolean held = heldHere.remove(id);
            BSPInventorySync.LOGGER.info("BSP-InventorySync: {} was refused at arrival; nothing saved", player.m_36316_().getName());
            // Only an account this server took has presence to release.
            if (held) return release(id, player.m_36316_().getName());
            takes.remove(id);
            return CompletableFuture.completedFuture(null);
        }

        // A player who left while still loading is not saved.
        if (p != null) {
            lastSavedTag.remove(id);
            arrivals.put(id, new Arrival(id, Arrival.Outcome.LEFT, 0, 0));
            BSPInventorySync.LOGGER.info("BSP-InventorySync: {} left before their data arrived; nothing saved", player.m_36316_().getName());
            // Only an acquired arrival started a take, so only then is there presence to release.
            // Otherwise the store is left untouched.
            if (p.acquired) {
                heldHere.remove(id);
                return release(id, player.m_36316_().getName());
            }
            takes.remove(id);
            return CompletableFuture.completedFuture(null);
        }

        // A player not checked in here is still saved; the log keeps them visible.
        if (!heldHere.contains(id)) {
            BSPInventorySync.LOGGER.info("BSP-InventorySync: {} was not checked in here; saving on logout regardless",
                    player.m_36316_().getName());
        }
        heldHere.remove(id);
        takes.remove(id);

        SaveCause cause = target != null ? SaveCause.TRANSFER : SaveCause.LOGOUT;
        // The capture carries modules forward from lastSavedTag, so it has to run before that
        // entry is removed.
        CompoundTag tag = departureCapture(player);
        lastSavedTag.remove(id);
        return startSave(player, tag, cause).raw()
                // A failed final save is reported to the grave carrier.
                .handle((snapshot, error) -> {
                    GraveCarrier carrier = graveCarrier;
                    if (error != null && carrier != null) server.execute(() -> carrier.logoutSaveFailed(id));
                    return (Void) null;
                })
                // Presence is released only after the save has finished.
                .thenCompose(v -> guard(store.setPresence(id, serverId, false), "release " + player.m_36316_().getName()))
                .whenComplete((v, error) -> {
                    // A successful save puts its tag back into lastSavedTag. It is dropped here
                    // unless the account has meanwhile logged in here again, in which case the new
                    // arrival's basis is kept.
                    if (!heldHere.contains(id) && !pending.containsKey(id)) lastSavedTag.remove(id);
                });
    }

    /** Releases presence once any presence take for the account has finished. */
    private CompletableFuture<Void> release(UUID id, String name) {
        // A failed take is ignored; the release runs once the take has settled either way.
        CompletableFuture<?> take = takes.remove(id);
        CompletableFuture<Void> after = take == null
                ? CompletableFuture.completedFuture(null)
                : take.handle((v, e) -> (Void) null);
        return guard(after.thenCompose(v -> store.setPresence(id, serverId, false)),
                "release " + name);
    }

    /**
     * Starts a transfer to {@code targetServer}: closes the open menu and saves the departure state
     * with cause {@code TRANSFER}. Returns false for an account that must not be saved.
     */
    public boolean beginTransfer(ServerPlayer player, String targetServer) {
        UUID id = player.m_20148_();
        if (mustNotSave(id)) return false;
        // Recorded before the save, so a logout that follows uses the TRANSFER cause.
        transfers.put(id, targetServer);
        player.m_6915_();
        // Not awaited; a failure is logged by startSave.
        save(player, departureCapture(player), SaveCause.TRANSFER);
        return true;
    }

    /**
     * Moves the crafting grid and the carried stack into the inventory (excluded items stay out),
     * then captures. Whatever stays on the cursor is left out of the capture and put back afterwards.
     */
    CompoundTag departureCapture(ServerPlayer player) {
        Inventory inv = player.m_150109_();
        CraftingContainer grid = player.f_36095_.m_39730_();
        for (int i = 0; i < grid.m_6643_(); i++) {
            ItemStack stack = grid.m_8020_(i);
            if (stack.m_41619_() || ItemRules.excluded(stack)) continue;
            // Items that do not fit stay in the grid; a slot is emptied only when its stack was
            // moved completely.
            inv.m_36054_(stack);
            if (stack.m_41619_()) grid.m_6836_(i, ItemStack.f_41583_);
        }
        ItemStack carried = player.f_36096_.m_142621_();
        if (!carried.m_41619_() && !ItemRules.excluded(carried)) inv.m_36054_(carried);
        carried = player.f_36096_.m_142621_();
        if (carried.m_41619_()) {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
            return capture(player);
        }
        // The cursor is emptied only for the capture and restored in finally, so the stack is not
        // lost if the capture throws.
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        try {
            return capture(player);
        } finally {
            player.f_36096_.m_142503_(carried);
        }
    }

    /** Cancels a pending transfer. */
    public boolean cancelTransfer(ServerPlayer player) {
        return transfers.remove(player.m_20148_()) != null;
    }

    public Optional<String> transferTarget(UUID player) {
        return Optional.ofNullable(transfers.get(player));
    }

    /**
     * Takes over players already online here without reading the store: marks them held, staggers
     * their autosave and sets their presence to this server.
     */
    public int adopt(Collection<ServerPlayer> players, long now) {
        int n = 0;
        for (ServerPlayer player : players) {
            UUID id = player.m_20148_();
            // Accounts that are loading or refused are skipped. The presence write is not awaited.
            if (mustNotSave(id)) continue;
            heldHere.add(id);
            lastSaveAt.put(id, staggered(now));
            guard(store.setPresence(id, serverId, true), "adopt " + player.m_36316_().getName());
            n++;
        }
        return n;
    }

    /** Call on server start: clears every presence recorded for this server. */
    public CompletableFuture<Integer> onServerStarted() {
        // Frees players left marked online here by an earlier run of this server.
        return store.clearPresence(serverId);
    }

    /**
     * Stops new writes, waits (bounded by {@code waitMs}) for in-flight saves, clears this server's
     * presence and closes the store. Blocking.
     */
    public void shutdown(long waitMs) {
        // Set first, so no new external write can claim a slot during the wait.
        stopping = true;
        long deadline = System.currentTimeMillis() + waitMs;
        // A copy: saves started during the wait are not waited on.
        for (CompletableFuture<?> f : new ArrayList<>(inFlightSaves)) {
            long left = deadline - System.currentTimeMillis();
            // One deadline is shared by all saves. With waitMs 5000 and a first save taking 3000
            // ms, the rest get 2000 ms.
            if (left <= 0) break;
            try {
                f.get(left, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
                // A save that fails or does not answer must not block the stop.
            }
        }
        try {
            // At least 100 ms, even when the deadline has already passed.
            store.clearPresence(serverId).get(Math.max(100, deadline - System.currentTimeMillis()),
                    TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            BSPInventorySync.LOGGER.warn("BSP-InventorySync: could not release this server's players on stop: {}", e.toString());
        }
        // Pending arrivals are dropped.
        if (!pending.isEmpty()) {
            pending.clear();
        }
        heldHere.clear();
        takes.clear();
        SYNCING.clear();
        // Closed only after presence has been cleared.
        store.close();
    }
}
