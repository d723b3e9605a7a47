package com.tortavik.bsp_inventorysync.grave;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.SyncConfig;
import com.tortavik.bsp_inventorysync.api.GraveReturn;
import com.tortavik.bsp_inventorysync.data.ItemRules;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.GraveStore;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.SyncStore;
import com.tortavik.bsp_inventorysync.sync.GraveCarrier;
import com.tortavik.bsp_inventorysync.sync.Sync;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.ModList;

/**
 * Turns a player's death drops into a grave, kept in the network database or,
 * with the sync off, in this world's own data. Also carries graves away from
 * the world border, sweeps old graves away, and delivers grave notices and
 * staff returns.
 */
public final class GraveService implements GraveCarrier {
    /**
     * Items that never go into a grave and drop as usual; a pack adds its own
     * through {@code bsp_inventorysync:no_grave}.
     */
    public static final TagKey<Item> NO_GRAVE = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("bsp_inventorysync", "no_grave"));

    /** Mod id of Simply Graves; while it is loaded this mod's graves stay off. */
    public static final String SIMPLY_GRAVES = "simplygraves";

    /** The keys under which backpack and dank contents are kept in a grave's extra data. */
    static final String PACKS = "Packs";
    static final String DANKS = "Danks";

    /** How often graves waiting in this world's data are sent to the database again. */
    private static final long RETRY_MS = 30_000L;

    /** How often, in ticks, each player's ground is noted. */
    private static final int GROUND_EVERY_TICKS = 10;

    /** How far around a player's last ground a grave spot is searched. */
    private static final int GROUND_SEARCH = 2;

    /** The running instance, or null when graves are off. */
    @Nullable
    private static volatile GraveService active;

    /** Where a player last stood on the ground. */
    public record Ground(ResourceKey<Level> dimension, BlockPos pos) {}

    private final MinecraftServer server;
    private final WorldGraveStore local;
    /** The sync service, looked up each time rather than held. */
    private final Supplier<SyncService> sync;
    private volatile int radius;
    /** How long a grave stays the owner's alone, in ms. */
    private volatile long privateMs = 60L * 60_000L;
    /** How long after its last touch a placed grave becomes recoverable, in ms. */
    private volatile long recoverAfterMs = 7L * DAY;
    /** How long until an untouched grave is put away, in ms. */
    private volatile long archiveAfterMs = 30L * DAY;
    /** How long until a put-away grave is deleted for good, in ms. */
    private volatile long deleteAfterMs = 30L * DAY;
    private long nextSweepAt;
    private long nextNoticeAt;
    static final long DAY = 86_400_000L;
    private static final long SWEEP_MS = 10L * 60_000L;
    private static final long NOTICE_MS = 60_000L;

    /** The extra's key under which notices for a logged-out owner wait. */
    public static final String NOTICE = "grave_notice";

    /** The extra's key that tells an owner has grave returns waiting. */
    public static final String RETURN = "grave_return";

    /** The last notice write for each owner; the next one for that owner waits on it. */
    private final Map<UUID, java.util.concurrent.CompletableFuture<Void>> noticeWrites =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * A death as caught the moment it happens: the layout of what the player
     * was carrying, and whether another player killed them.
     */
    private record Death(java.util.List<GraveContents.Entry> layout, boolean pvp) {}

    /**
     * Filled at death by recordLayout, and emptied by onDrops, dropsCancelled, respawned,
     * forgetLocal and loggedOut.
     */
    private final Map<UUID, Death> deaths = new HashMap<>();

    /** Where each player last stood on the ground, noted every {@link #GROUND_EVERY_TICKS} ticks. */
    private final Map<UUID, Ground> lastGround = new HashMap<>();

    /**
     * The experience held back from each death: put into its grave, or
     * dropped as orbs when there is none.
     */
    private final Map<UUID, Integer> heldXp = new HashMap<>();

    /** Store writes in flight, so a retry tick does not send one grave twice. */
    private final Set<UUID> sending = new HashSet<>();

    private long nextRetryAt;

    /** Where a player's live entity comes from. Swappable so this runs without a live server. */
    private Function<UUID, ServerPlayer> live;

    /** Places and removes the grave blocks. */
    private final GraveAccess access;

    public GraveService(MinecraftServer server, WorldGraveStore local, Supplier<SyncService> sync, int radius) {
        this.server = server;
        this.local = local;
        this.sync = sync;
        this.radius = radius;
        // Default lookup: players on the running server.
        this.live = id -> server.m_6846_().m_11259_(id);
        this.access = new GraveAccess(this, server);
    }

    /** The grave block access, shared by every caller. */
    public GraveAccess access() {
        return access;
    }

    /** How long a grave stays the owner's alone once it stands, in ms. */
    public long privateMs() {
        return privateMs;
    }

    /** Sets the recover, archive and delete times, in ms. */
    public void setTimes(long recoverMs, long archiveMs, long deleteMs) {
        this.recoverAfterMs = recoverMs;
        this.archiveAfterMs = archiveMs;
        this.deleteAfterMs = deleteMs;
    }

    /**
     * Whether a grave may be recovered: it is not put away, and it either has
     * no block or was last touched at least the recover time ago.
     */
    public boolean recoverable(Grave g, long now) {
        // A grave with no block is recoverable right away. A placed one becomes recoverable only
        // once the recover time has passed since its last touch. Example: a recover time of 7 days
        // and a touch at T make it recoverable from T + 604,800,000 ms.
        return !g.archived() && (!g.placed() || now - g.touchedAt() >= recoverAfterMs);
    }

    /** Ms remaining before a grave becomes recoverable; 0 once it is. */
    public long recoverableIn(Grave g, long now) {
        // Example: touched 5 days ago with a recover time of 7 days gives 172,800,000 ms.
        return recoverable(g, now)
                ? 0 : Math.max(0, g.touchedAt() + recoverAfterMs - now);
    }

    /**
     * Where graves are read from: the network store while there is one, this
     * world's own otherwise.
     */
    public GraveStore mainStore() {
        GraveStore net = network();
        return net == null ? local : net;
    }

    /**
     * /grave restart: stops the service and starts it again with the current
     * config. Returns a one-line report.
     */
    public static String restart(MinecraftServer server) {
        GraveService before = active;
        stop();
        start(server);
        GraveService now = active;
        // Graves still waiting to be sent must survive the restart.
        if (before != null && now != null) {
            // stop only clears the static reference, so the old instance still holds its waiting
            // graves, and they are copied into the new one. When graves are now off, nothing is
            // carried over.
            now.pending.putAll(before.pending);
        }
        return active == null
                ? "graves are off on this server (graves.enabled = false, or Simply Graves is installed)"
                : "graves on, kept in " + ((Sync.active() != null) ? "the network database" : "this world's own data");
    }

    /** A one-line operator summary of where graves stand, for /grave status. */
    public String status() {
        return "graves on, kept in " + ((network() != null) ? "the network database" : "this world's own data")
                + (unsent() > 0 ? "; " + unsent() + " waiting to reach the database" : "");
    }

    /** This server's id as the sync reports it now; empty when the sync is off. */
    public String serverIdNow() {
        return serverId();
    }

    /** Where a grave lives right now; null while it still waits to reach the database. */
    @Nullable
    public GraveStore storeFor(UUID id) {
        GraveStore net = network();
        if (net == null) { return local; }
        // A grave riding its owner's save, or still in this world's data, has not reached the
        // database yet, so null is returned.
        if (pending.values().stream().anyMatch(list -> list.stream().anyMatch(g -> g.id().equals(id)))) {
            return null;
        }
        // join waits on this world's store on the calling thread.
        return local.grave(id).join().isPresent() ? null : net;
    }

    /** Whether graves are kept in the network database. */
    public boolean networked() {
        return network() != null;
    }

    /** The running instance, or null when graves are off. */
    @Nullable
    public static GraveService active() {
        return active;
    }

    /**
     * Starts the grave flow with the current config. A no-op when graves are
     * configured off or Simply Graves is installed: every death then drops
     * its items like vanilla.
     */
    public static void start(MinecraftServer server) {
        if (!SyncConfig.getOr(SyncConfig.GRAVES_ENABLED, false)) {
            BSPInventorySync.LOGGER.info("BSP-InventorySync: graves are off (graves.enabled = false)");
            return;
        }
        if (ModList.get().isLoaded(SIMPLY_GRAVES)) {
            // Two grave mods for one death would clash; this one gives way.
            BSPInventorySync.LOGGER.warn(
                    "BSP-InventorySync: Simply Graves is installed, so this mod's graves stay off. "
                    + "Remove Simply Graves from the servers and the pack to switch over.");
            return;
        }
        WorldGraveStore world = WorldGraveStore.get(server);
        // The supplier reads the static active at each lookup. The sync's carrier follows
        // whichever instance runs then, and a sync started later is still wired.
        var s = new GraveService(server, world, () -> {
            SyncService sync = Sync.active();
            if (sync != null) sync.setGraveCarrier(active);
            return sync;
        }, SyncConfig.getOr(SyncConfig.GRAVE_SEARCH_RADIUS, 8));
        // Minutes to ms: the default of 60 gives 3,600,000 ms.
        s.setPrivateMs(SyncConfig.getOr(SyncConfig.GRAVE_PRIVATE_MINUTES, 60) * 60_000L);
        // DAY is a long, so the products stay in long. 30 days is 2,592,000,000 ms, past the
        // largest int.
        s.setTimes(
                SyncConfig.getOr(SyncConfig.GRAVE_RECOVER_DAYS, 7) * DAY,
                SyncConfig.getOr(SyncConfig.GRAVE_ARCHIVE_DAYS, 30) * DAY,
                SyncConfig.getOr(SyncConfig.GRAVE_DELETE_DAYS, 30) * DAY);
        GraveBorder.setMargin(SyncConfig.getOr(SyncConfig.GRAVE_BORDER_MARGIN, 5));
        // active is set before the border pass below, so lookups during that pass wire this
        // instance as the carrier.
        active = s;
        BSPInventorySync.LOGGER.info("BSP-InventorySync: graves on, kept in {}{}",
                (Sync.active() != null) ? "the network database" : "this world's own data",
                (Sync.active() != null && world.size() > 0)
                        ? "; " + world.size() + " grave(s) in this world's data are sent to it"
                        : "");
        // Graves the world border now leaves outside are carried inside.
        s.moveFromBorders();
    }

    public static void stop() {
        active = null;
    }

    /** Swap the running instance, returning whatever was there (nullable). Tests install and restore with this. */
    @Nullable
    public static GraveService swapActive(@Nullable GraveService s) {
        GraveService before = active;
        active = s;
        return before;
    }

    /** This world's own grave store. */
    public WorldGraveStore local() {
        return local;
    }

    public void setRadius(int r) {
        this.radius = r;
    }

    public void setPrivateMs(long ms) {
        this.privateMs = ms;
    }

    /** How grave notices and returns find a live player. Tests point this at a fake server. */
    public void setLivePlayerLookup(Function<UUID, ServerPlayer> lookup) {
        this.live = lookup;
    }

    @Nullable
    private GraveStore network() {
        SyncService s = sync.get();
        return s == null ? null : s.store();
    }

    private String serverId() {
        SyncService s = sync.get();
        return s == null ? "" : s.serverId();
    }

    /**
     * Records the layout of a player's inventory at death, and whether
     * another player killed them, so each dropped stack can be given back
     * its slot.
     */
    public void recordLayout(ServerPlayer player, DamageSource source) {
        Inventory inv = player.m_150109_();
        List<GraveContents.Entry> layout = new ArrayList<>();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_()) {
                layout.add(new GraveContents.Entry(GraveContents.invSlot(i), s.m_41777_()));
            }
        }
        // Whether it was PvP is taken at death, so holdXp can refuse a PvP death before the drops
        // are handled.
        deaths.put(player.m_20148_(), new Death(layout, killedByPlayer(player, source)));
    }

    /**
     * Holds back a death's experience for its grave. Returns whether it was
     * held; false without a recorded death, on a PvP death, for no points, or
     * while the player's data is still arriving.
     */
    public boolean holdXp(ServerPlayer player, int points) {
        Death d = deaths.get(player.m_20148_());
        // The same cases in which makeGrave makes no grave are refused here, so the caller keeps
        // that experience.
        if (d == null || d.pvp() || points <= 0 || SyncService.isSyncing(player.m_20148_())) {
            return false;
        }
        // Points held for one player add up until the death is handled; for example, 30 and then
        // 20 make 50.
        heldXp.merge(player.m_20148_(), points, Integer::sum);
        return true;
    }

    /**
     * True when another player killed this one. Then everything drops as
     * vanilla and no grave is made.
     */
    public static boolean killedByPlayer(ServerPlayer player, DamageSource source) {
        // A player who is their own killer does not count, so that death still gets a grave.
        return source.m_7639_() instanceof ServerPlayer killer && !killer.m_20148_().equals(player.m_20148_());
    }

    /**
     * Turns a player death's drops into a grave, removing the taken drops
     * from the collection. Returns null when no grave was made; held
     * experience then drops as orbs.
     */
    @Nullable
    public Grave onDrops(ServerPlayer player, DamageSource source, Collection<ItemEntity> drops, long now) {
        UUID id = player.m_20148_();
        // The recorded death and held experience are taken out first. Nothing from this death
        // lingers for the next one, whether or not a grave forms.
        Death death = deaths.remove(id);
        List<GraveContents.Entry> layout = death == null ? null : death.layout();
        int xp = heldXp.getOrDefault(id, 0);
        heldXp.remove(id);

        Grave grave = makeGrave(player, source, drops, layout, xp, now);
        if (grave == null && xp > 0) {
            // No grave took the held experience, so it drops as orbs.
            net.minecraft.world.entity.ExperienceOrb.m_147082_(
                    player.m_284548_(), player.m_20182_(), xp);
        }
        return grave;
    }

    @Nullable
    private Grave makeGrave(ServerPlayer player, DamageSource source, Collection<ItemEntity> drops,
            @Nullable List<GraveContents.Entry> layout, int xp, long now) {
        UUID id = player.m_20148_();
        String name = player.m_36316_().getName();
        if (killedByPlayer(player, source)) {
            BSPInventorySync.LOGGER.info("BSP-InventorySync: {} was killed by {}: no grave, the drops fall (PvP)",
                    name, source.m_7639_().m_7755_().getString());
            return null;
        }
        if (SyncService.isSyncing(id)) {
            // This server's copy of the player is stale while their data is still arriving.
            BSPInventorySync.LOGGER.warn("BSP-InventorySync: {} died while their data was still arriving: no grave "
                    + "(this server's copy of them is stale)", name);
            return null;
        }
        List<ItemEntity> taken = new ArrayList<>();
        List<GraveContents.Entry> entries = new ArrayList<>();
        // One flag per recorded stack, so each recorded slot goes to at most one drop. Two equal
        // stacks get their two slots in inventory order.
        boolean[] used = new boolean[layout == null ? 0 : layout.size()];
        for (ItemEntity drop : drops) {
            ItemStack stack = drop.m_32055_();
            // Empty, excluded and no_grave stacks stay in drops and fall as usual.
            if (stack.m_41619_() || ItemRules.excluded(stack) || stack.m_204117_(NO_GRAVE)) {
                continue;
            }
            taken.add(drop);
            ItemStack kept = stack.m_41777_();
            // Compact Machines data on the stack is marked with this server.
            com.tortavik.bsp_inventorysync.compat.CompactMachines.mark(
                    kept, com.tortavik.bsp_inventorysync.compat.CompactMachines.localMark(serverId()));
            entries.add(new GraveContents.Entry(slotOf(stack, layout, used), kept));
        }
        if (entries.isEmpty()) {
            return null; // Nothing to keep: the drops fall like vanilla.
        }

        ServerLevel level = player.m_284548_();
        BlockPos deathPos = player.m_20183_();
        // Spots where dropped totems lie are kept free.
        java.util.Set<BlockPos> avoid = totemSpots(level, deathPos);
        ServerLevel graveLevel = level;
        // A death at or near the world border gets its grave inside it.
        boolean atBorder = GraveSpot.nearBorder(level, deathPos);
        java.util.Optional<BlockPos> spot = GraveSpot.nearInside(level, deathPos, radius, avoid);
        if (spot.isEmpty()) {
            // This is the fallback when no spot lies near the death. The labelled block is left
            // early when no ground was noted, or when its dimension yields no level.
            using_ground: {
                // No spot near the death: try around the ground the player last stood on.
                ServerLevel gl = lastGround.get(id) == null
                        ? null : server.m_129880_(lastGround.get(id).dimension());
                if (gl == null) break using_ground;
                // The totem spots lie in the death's level, so they are avoided only when the last
                // ground is in that same level.
                spot = GraveSpot.near(gl, lastGround.get(id).pos(), GROUND_SEARCH,
                        gl == level ? avoid : java.util.Set.of());
                // The grave goes to the ground's level only when a spot was found there. Otherwise
                // it stays recorded in the death's level.
                if (spot.isPresent()) graveLevel = gl;
            }
        }
        // With no spot anywhere, the death position is recorded. placed stays false, because the
        // && below skips placeBlock, and the grave waits for recovery by command.
        BlockPos where = spot.orElse(deathPos);

        // Backpack and dank contents go into the grave with the stacks.
        CompoundTag extraData = extras(entries.stream().map(GraveContents.Entry::stack).toList(), level, name);
        // Compact Machines data inside them gets the same mark as the stacks.
        com.tortavik.bsp_inventorysync.compat.CompactMachines.markTree(
                extraData, com.tortavik.bsp_inventorysync.compat.CompactMachines.localMark(serverId()));
        GraveContents contents = new GraveContents(entries, extraData);
        java.util.UUID graveId = java.util.UUID.randomUUID();
        // Example: with 60 private minutes, a death at T turns public at T + 3,600,000 ms.
        long publicAt = now + privateMs;

        boolean placed = spot.isPresent() && placeBlock(graveLevel, where, player.m_6350_(), graveId, id, name, now, publicAt,
                sync.get() != null, player.m_36316_());
        Grave grave = new Grave(graveId, id, name, serverId(),
                graveLevel.m_46472_().m_135782_().toString(),
                where.m_123341_(), where.m_123342_(), where.m_123343_(),
                placed, now, now, 0, xp, entries.size(), 0, contents.encode());

        SyncService synced = sync.get();
        if (synced != null) {
            // The grave waits here until the death save carries it to the database.
            pending.computeIfAbsent(id, k -> new ArrayList<>()).add(grave);
            // The carrier is set before the save, so the save finds the waiting grave.
            synced.setGraveCarrier(this);
            synced.save(player, SaveCause.DEATH);
        } else {
            local.addGrave(grave);
        }

        // The taken drops leave the collection only after the grave is held, so they do not also
        // fall.
        drops.removeAll(taken);
        tell(player, grave);

        BSPInventorySync.LOGGER.info("BSP-InventorySync: grave {} for {}: {} stack(s), {} xp, {}{}",
                grave.shortId(), name, grave.stacks(), xp,
                grave.placed()
                        ? "at " + where.m_123341_() + " " + where.m_123342_() + " " + where.m_123343_()
                        + " in " + grave.dimension()
                        : "no spot near " + deathPos.m_123341_() + " " + deathPos.m_123342_() + " "
                        + deathPos.m_123343_() + " in " + level.m_46472_().m_135782_() + " (recovered by command)",
                atBorder ? "; they died at " + deathPos.m_123341_() + " " + deathPos.m_123342_() + " "
                        + deathPos.m_123343_() + ", outside the world border or within "
                        + com.tortavik.bsp_inventorysync.grave.GraveBorder.margin()
                        + " blocks of it, so the grave was put inside" : "");
        return grave;
    }

    /**
     * Puts a grave block at pos, facing the given way, with a lean rolled from
     * the grave's id, and gives its block entity the grave's id, owner and
     * when it stops being private. Returns whether the block stands.
     */
    public static boolean placeBlock(ServerLevel level, BlockPos pos, Direction facing, UUID graveId,
                                     UUID owner, String ownerName, long diedAt, long publicAt) {
        return placeBlock(level, pos, facing, graveId, owner, ownerName, diedAt, publicAt, false);
    }

    public static boolean placeBlock(ServerLevel level, BlockPos pos, Direction facing, UUID graveId,
                                     UUID owner, String ownerName, long diedAt, long publicAt, boolean networked) {
        return placeBlock(level, pos, facing, graveId, owner, ownerName, diedAt, publicAt, networked, null);
    }

    public static boolean placeBlock(ServerLevel level, BlockPos pos, Direction facing, UUID graveId,
                                     UUID owner, String ownerName, long diedAt, long publicAt, boolean networked,
                                     @Nullable com.mojang.authlib.GameProfile profile) {
        BlockState state = GraveRegistry.GRAVE.get().stateFor(
                facing, GraveKind.forPlace(level, pos), GraveLean.of(graveId));
        if (!level.m_7731_(pos, state, 3)) return false;
        // A block without a grave block entity is taken away again, so no grave block stands
        // without an id, and the call reports failure.
        if (!(level.m_7702_(pos) instanceof GraveBlockEntity be)) {
            level.m_7471_(pos, false);
            return false;
        }
        be.setGrave(graveId, owner, ownerName, diedAt, publicAt, networked, profile);
        return true;
    }

    private static String slotOf(ItemStack stack, @Nullable List<GraveContents.Entry> layout, boolean[] used) {
        // An empty string means no slot. Every stack gets one when no layout was recorded.
        if (layout == null) return "";
        for (int i = 0; i < layout.size(); i++) {
            if (!used[i] && ItemStack.m_41728_(layout.get(i).stack(), stack)) {
                used[i] = true;
                return layout.get(i).slot();
            }
        }
        return ""; // Not in the recorded layout: kept without a slot.
    }

    /** Where dropped totems near the death lie, and the ground beneath each. */
    static java.util.Set<BlockPos> totemSpots(ServerLevel level, BlockPos deathPos) {
        java.util.Set<BlockPos> out = new java.util.HashSet<>();
        for (net.minecraft.world.entity.Entity e : level.m_6249_(null,
                new net.minecraft.world.phys.AABB(deathPos).m_82400_(3),
                com.tortavik.bsp_inventorysync.compat.BspCore::isDroppedTotem)) {
            out.add(e.m_20183_());
            // Both the totem's own position and the ground beneath it are kept free.
            out.add(GraveSpot.grounded(level, e.m_20183_()));
        }
        return out;
    }

    /**
     * Reads the backpack and dank contents of the stacks into one tag, each
     * under its own key. A failed read leaves that part out.
     */
    private static net.minecraft.nbt.CompoundTag extras(java.util.List<ItemStack> stacks,
                                                        net.minecraft.server.level.ServerLevel level,
                                                        String name) {
        net.minecraft.nbt.CompoundTag extras = new net.minecraft.nbt.CompoundTag();
        // Throwable, not only exceptions, is caught. An Error from the backpack or dank code costs
        // only those contents, not the grave.
        try {
            net.minecraft.nbt.ListTag packs =
                    com.tortavik.bsp_inventorysync.compat.SophisticatedBackpacks.Module.packsIn(stacks);
            if (!packs.isEmpty()) {
                extras.m_128365_(PACKS, packs);
            }
        } catch (Throwable t) {
            // The grave still forms, with the backpacks but without their contents.
            BSPInventorySync.LOGGER.error("BSP-InventorySync: backpack contents for {}'s grave could not be read; "
                    + "the backpacks are kept without them", name, t);
        }
        try {
            net.minecraft.nbt.ListTag danks =
                    com.tortavik.bsp_inventorysync.compat.DankStorage.Module.danksIn(stacks, level);
            if (!danks.isEmpty()) {
                extras.m_128365_(DANKS, danks);
            }
        } catch (Throwable t) {
            BSPInventorySync.LOGGER.error("BSP-InventorySync: dank contents for {}'s grave could not be read; "
                    + "the danks are kept without them", name, t);
        }
        return extras;
    }

    private void tell(ServerPlayer player, Grave g) {
        Component line;
        if (g.placed()) {
            // Without the sync the server id is empty, and the " on ..." part is left out.
            String server = g.serverId().isEmpty() ? "" : " on " + g.serverId();
            line = Component.m_237113_("Your grave is at ")
                    .m_7220_(Component.m_237113_(g.x() + " " + g.y() + " " + g.z())
                            .m_130940_(ChatFormatting.GREEN))
                    .m_130946_(" in ")
                    .m_7220_(Component.m_237113_(dimensionName(g.dimension())).m_130940_(ChatFormatting.GREEN))
                    .m_7220_(Component.m_237113_(server))
                    .m_130946_(".");
        } else {
            line = Component.m_237113_("Your grave found nowhere to stand. Everything is kept safe: "
                            + "recover it with /grave.")
                    .m_130940_(ChatFormatting.GOLD);
        }
        player.m_213846_(line);
    }

    public static String dimensionName(String id) {
        return switch (id) {
            case "minecraft:overworld" -> "the Overworld";
            case "minecraft:the_nether" -> "the Nether";
            case "minecraft:the_end" -> "the End";
            // Any other dimension shows as its id.
            default -> id;
        };
    }

    /**
     * The drops were cancelled: the recorded death is forgotten and held
     * experience drops as orbs where the player is.
     */
    public void dropsCancelled(ServerPlayer player) {
        deaths.remove(player.m_20148_());
        Integer xp = heldXp.remove(player.m_20148_());
        if (xp != null && xp > 0) {
            net.minecraft.world.entity.ExperienceOrb.m_147082_(
                    player.m_284548_(), player.m_20182_(), xp);
        }
    }

    /**
     * Keeps a grave made outside the death flow: in this world's data, and
     * sent on to the database when there is one.
     */
    public void keep(Grave g) {
        GraveStore net = network();
        if (net == null) {
            local.addGrave(g);
            return;
        }
        // It stays in this world's data, saved before the send, until the database has it.
        local.addGrave(g);
        // The save comes before the send, so the grave is stored in this world's data whatever the
        // database answers. The retry timer sends it again after a failure.
        local.saveNow(server);
        send(g, null);
    }

    /** Forget anything held for a player who respawned. */
    public void respawned(UUID player) {
        deaths.remove(player);
        heldXp.remove(player);
    }

    /**
     * Empties an owner's graves that died at or before the cut and are kept
     * on this server: those waiting to reach the database and those in this
     * world's data.
     *
     * @return how many graves were emptied
     */
    public int forgetLocal(UUID owner, long cut, byte[] emptyData) {
        int gone = 0;
        long now = System.currentTimeMillis();
        // Graves still waiting to ride the owner's save to the database.
        List<Grave> riding = pending.get(owner);
        if (riding != null) {
            for (int i = 0; i < riding.size(); i++) {
                Grave g = riding.get(i);
                if (g.diedAt() <= cut && !g.empty()) {
                    // The waiting grave is emptied in place, so it still rides the owner's save,
                    // now empty. Graves already empty are skipped and not counted twice.
                    riding.set(i, g.withContents(0, 0, emptyData, now));
                    forgotten(g);
                    gone++;
                }
            }
        }
        // Graves in this world's data.
        for (Grave g : local.graves(owner).join()) {
            // A grave counts only when this world's store answered the update with TRUE.
            if (g.owner().equals(owner) && g.diedAt() <= cut && !g.empty()
                    && Boolean.TRUE.equals(local.updateGrave(g.withContents(0, 0, emptyData, now)).join())) {
                forgotten(g);
                gone++;
            }
        }
        deaths.remove(owner);
        heldXp.remove(owner);
        return gone;
    }

    /** Forget every player's graves from before the cut. */
    public int forgetLocalAll(long cut, byte[] emptyData) {
        // Everyone with a grave waiting here or in this world's data.
        java.util.Set<UUID> owners = new java.util.LinkedHashSet<>(pending.keySet());
        // With both limits at their maximum, every grave in this world's data is read. The set
        // keeps each owner once, with waiting owners first.
        for (Grave g : local.gravesTouchedBefore(Long.MAX_VALUE, Integer.MAX_VALUE).join()) {
            owners.add(g.owner());
        }
        int gone = 0;
        for (UUID owner : owners) {
            gone += forgetLocal(owner, cut, emptyData);
        }
        return gone;
    }

    /** One grave emptied by a reset: its block goes, and what it held is logged. */
    private void forgotten(Grave g) {
        access.removeBlockOf(g);
        BSPInventorySync.LOGGER.warn(
                "BSP-InventorySync: {}'s grave {} kept on this server emptied at their reset; "
                + "it held {}{}", g.ownerName(), g.shortId(), describe(g),
                g.xp() > 0 ? " and " + g.xp() + " xp" : "");
    }

    /**
     * Removes a grave's block from the world.
     *
     * @return whether a block was removed
     */
    public boolean removeBlock(Grave g) {
        return access.removeBlockOf(g);
    }

    /** The running server. */
    public MinecraftServer server() {
        return server;
    }

    /** Forgets what is held for a player who logged out. */
    public void loggedOut(UUID player) {
        access.loggedOut(player);
        deaths.remove(player);
        heldXp.remove(player);
        // Ground is forgotten at logout, so a death after the next login cannot fall back on a
        // spot from before it.
        lastGround.remove(player);
    }


    /**
     * Sends a grave from this world's data to the database; once it is there,
     * the local copy is deleted if it has not changed meanwhile.
     */
    private void send(Grave grave, @Nullable ServerPlayer died) {
        GraveStore net = network();
        // sending.add both tests and claims the id, so a retry tick that comes while this write is
        // out skips the grave. The id is freed on the server thread whether the write worked or
        // failed, which lets a failed grave be sent again at the next retry.
        if (net != null && sending.add(grave.id())) {
            java.util.concurrent.CompletableFuture<Boolean> f;
            try {
                f = net.addGrave(grave);
            } catch (RuntimeException e) {
                // A store that throws at once is turned into a failed future, so the id above
                // still leaves sending through the same completion path. Without this it would
                // stay claimed and never be sent again.
                f = java.util.concurrent.CompletableFuture.failedFuture(e);
            }
            // The answer is handled back on the server thread, where sending, this world's data
            // and the tick that reads them are used.
            f.whenComplete((added, error) -> server.execute(() -> {
                sending.remove(grave.id());
                if (error != null) {
                    // Nothing is deleted on failure. The grave stays in this world's data, and the
                    // retry timer (every RETRY_MS, 30 s) sends it again.
                    BSPInventorySync.LOGGER.warn("BSP-InventorySync: grave {} for {} is not in the database yet "
                            + "({}); it is kept in this world's data and sent again", grave.shortId(),
                            grave.ownerName(), error.toString());
                    return;
                }
                // Delivered: the local copy goes, but only if it is still this revision.
                java.util.Optional<Grave> here = local.grave(grave.id()).join();
                // The local copy is deleted only while it still has the revision that was sent. A
                // grave changed here meanwhile stays, and a later retry sends the newer revision.
                if (here.isPresent() && here.get().revision() == grave.revision()) {
                    local.deleteGrave(grave.id(), grave.revision());
                }
            }));
        }
    }

    /** Graves made here that wait for their owner's save to carry them to the database. */
    private final java.util.Map<UUID, List<Grave>> pending = new java.util.LinkedHashMap<>();

    /**
     * When non-null, the store answers a border move waits on are queued here
     * until a test runs them.
     */
    @Nullable
    private static volatile List<Runnable> heldAnswersForTests;

    /** The graves waiting to ride this player's save to the database. */
    @Override
    public List<Grave> pendingFor(UUID player) {
        // A copy, so the caller cannot change the waiting list.
        return List.copyOf(pending.getOrDefault(player, List.of()));
    }

    /** These graves reached the database with their owner's save. */
    @Override
    public void landed(UUID player, List<Grave> graves) {
        java.util.List<Grave> list = pending.get(player);
        if (list != null) {
            // Graves are matched by id, so a landed grave removes its waiting entry even when it
            // is a different object.
            list.removeIf(g -> graves.stream().anyMatch(l -> l.id().equals(g.id())));
            if (list.isEmpty()) pending.remove(player);
        }
        for (Grave g : graves) {
            BSPInventorySync.LOGGER.info("BSP-InventorySync: grave {} ({}'s) is in the database with their "
                    + "snapshot", g.shortId(), g.ownerName());
        }
    }

    /**
     * The owner's logout save failed: their waiting graves are dropped, since
     * the database still holds them as before the death.
     */
    @Override
    public void logoutSaveFailed(UUID player) {
        List<Grave> dropped = pending.remove(player);
        if (dropped == null) return;
        for (Grave g : dropped) {
            // The block goes too, since the grave it stood for is dropped.
            access.removeBlockOf(g);
            BSPInventorySync.LOGGER.warn(
                    "BSP-InventorySync: grave {} ({}'s) dropped: their logout save failed, "
                    + "so the database still has them as before the death and they get those "
                    + "items back at their next login. It held {}", g.shortId(), g.ownerName(), describe(g));
        }
    }

    /** How many graves have not reached the database yet; 0 without one. */
    public int unsent() {
        // While the database is up, every grave in this world's data still waits to reach it, on
        // top of those riding a save.
        return network() == null ? 0
                : local.size() + pending.values().stream().mapToInt(List::size).sum();
    }

    /**
     * Every grave an owner has: the ones kept on this server and the ones
     * the database knows, newest first.
     */
    public java.util.concurrent.CompletableFuture<List<Grave>> graves(UUID owner) {
        List<Grave> here = new ArrayList<>(local.graves(owner).join());
        here.addAll(pending.getOrDefault(owner, List.of()));
        here.sort(Comparator.comparingLong(Grave::diedAt).reversed());
        GraveStore net = network();
        // Without a database, the local and waiting graves, newest first, are the whole answer.
        if (net == null) return java.util.concurrent.CompletableFuture.completedFuture(here);
        return net.graves(owner).thenApply(remote -> {
            // The database's copy wins on the same id.
            java.util.Map<UUID, Grave> all = new java.util.LinkedHashMap<>();
            remote.forEach(g -> all.put(g.id(), g));
            here.forEach(g -> all.putIfAbsent(g.id(), g));
            List<Grave> out = new ArrayList<>(all.values());
            // Sorted again, since the merged map keeps insertion order, not death time.
            out.sort(Comparator.comparingLong(Grave::diedAt).reversed());
            return out;
        });
    }

    /**
     * Runs every server tick: notes each player's ground, and on their own
     * timers sends waiting graves again, sweeps old graves, and delivers
     * notices and returns.
     */
    public void tick(long now) {
        // Every 10 ticks, which is twice a second at the usual 20 ticks per second.
        if (server.m_129921_() % GROUND_EVERY_TICKS == 0) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) noteGround(p);
        }
        // Each timer moves on before its work runs, so a pass that throws still waits its full
        // interval instead of running again next tick. The timers start at 0, so all three passes
        // run on the first tick.
        if (now >= nextRetryAt) {
            nextRetryAt = now + RETRY_MS;
            retry();
        }
        if (now >= nextSweepAt) {
            nextSweepAt = now + SWEEP_MS;
            sweep(now);
        }
        if (now >= nextNoticeAt) {
            nextNoticeAt = now + NOTICE_MS;
            deliverNotices(server.m_6846_().m_11314_());
            deliverReturns(server.m_6846_().m_11314_());
        }
    }

    /** The sync service as it is wired right now. */
    @Nullable
    public SyncService syncNow() {
        return sync.get();
    }

    // --- Returning graves ---------------------------------------------------

    /** The recorded name of any player, online or not; the id when nothing else answers. */
    public String nameOf(UUID id) {
        ServerPlayer p = live.apply(id);
        if (p != null) return p.m_36316_().getName();
        var cache = server.m_129927_();
        return cache == null ? id.toString()
                : cache.m_11002_(id).map(com.mojang.authlib.GameProfile::getName).orElse(id.toString());
    }

    /** A player logged in on THIS server right now, or null. */
    @Nullable
    public ServerPlayer livePlayer(UUID id) {
        return live.apply(id);
    }

    /**
     * Marks a grave to be returned to its owner at their next arrival on any
     * server, and stores a hint that a return waits. Needs the sync on.
     */
    public java.util.concurrent.CompletableFuture<Boolean> queueReturn(Grave g, String by) {
        SyncService s = sync.get();
        if (s == null) {
            // Without a database there is no other server to read a mark.
            return java.util.concurrent.CompletableFuture.failedFuture(
                    new IllegalStateException("returning a grave to an offline player needs the sync on"));
        }
        SyncStore store = s.store();
        // The mark first, then the hint.
        return access.markReturn(g, by).thenCompose(marked -> {
            // A refused mark stores no hint. The mark comes first because a marked grave without a
            // hint is still returned at its owner's next arrival. A hint without a mark would only
            // be consumed and find nothing.
            if (!marked) return java.util.concurrent.CompletableFuture.completedFuture(false);
            return hint(store, g.owner()).thenApply(v -> true);
        });
    }

    /**
     * Stores the hint that returns wait for an owner. A failure is only
     * logged: the grave stays marked and is returned at their next arrival.
     */
    private java.util.concurrent.CompletableFuture<Void> hint(SyncStore store, UUID owner) {
        // Only the hint's presence is tested when returns are delivered; the byte's value is not
        // read. handle turns a failure into a normal answer, so queueReturn still reports true.
        return store.putExtra(RETURN, owner, new byte[]{1}).handle((v, e) -> {
            if (e != null) {
                BSPInventorySync.LOGGER.warn("BSP-InventorySync: the return hint for {} could not be stored "
                        + "({}); the grave is returned at their next arrival", owner, e.toString());
            }
            return null;
        });
    }

    /**
     * Returns marked graves to the given players once their data is settled:
     * at arrival always, otherwise only when a hint was stored, which is then
     * deleted.
     *
     * @return how many returns were delivered
     */
    public java.util.concurrent.CompletableFuture<Integer> deliverReturns(Collection<ServerPlayer> players, boolean arrival) {
        SyncService s = sync.get();
        if (s == null || players.isEmpty()) return java.util.concurrent.CompletableFuture.completedFuture(0);
        SyncStore store = s.store();
        // Each player's returns run on their own.
        List<java.util.concurrent.CompletableFuture<Integer>> each = new ArrayList<>();
        for (ServerPlayer p : players) {
            // A player whose data is still arriving or not settled waits for a later pass.
            if (SyncService.isSyncing(p.m_20148_())) continue;
            // A skipped player gets no future here, so they count 0 and the pass does not wait on
            // them.
            if (!s.settled(p.m_20148_())) continue;
            java.util.concurrent.CompletableFuture<Integer> f = new java.util.concurrent.CompletableFuture<>();
            each.add(f);
            // At arrival the graves are read straight away. On the timed pass they are read only
            // when a hint waited, and that hint is deleted before the graves are read.
            java.util.concurrent.CompletableFuture<Boolean> look = arrival
                    ? java.util.concurrent.CompletableFuture.completedFuture(true)
                    : store.extra(RETURN, p.m_20148_()).thenCompose(h -> h.isEmpty()
                            ? java.util.concurrent.CompletableFuture.completedFuture(false)
                            : store.deleteExtra(RETURN, p.m_20148_()).thenApply(gone -> true));
            access.onServer(look, (go, error) -> {
                if (error != null || !Boolean.TRUE.equals(go)) { f.complete(0); return; }
                access.onServer(graves(p.m_20148_()), (all, err) -> {
                    if (err != null) { f.complete(0); return; }
                    List<Grave> marked = new ArrayList<>();
                    for (Grave g : all) {
                        if (!g.empty() && g.owner().equals(p.m_20148_())
                                && GraveAccess.returnMark(g) != null
                                // Graves from before a reset of this player are not returned.
                                && !com.tortavik.bsp_inventorysync.compat.PlayerReset
                                        .forgotten(server, p.m_20148_(), p, g.diedAt())) {
                            marked.add(g);
                        }
                    }
                    // The marked graves are returned one after another, counted from 0.
                    returnInTurn(p, store, marked, 0, 0, f);
                });
            });
        }
        // Once allOf has finished, getNow reads each player's own count.
        return java.util.concurrent.CompletableFuture.allOf(
                        each.toArray(java.util.concurrent.CompletableFuture[]::new))
                .thenApply(v -> each.stream().mapToInt(c -> c.getNow(0)).sum());
    }

    public java.util.concurrent.CompletableFuture<Integer> deliverReturns(Collection<ServerPlayer> players) {
        return deliverReturns(players, false);
    }

    /** Returns a player's marked graves one at a time. */
    private void returnInTurn(ServerPlayer p, SyncStore store, List<Grave> marked,
                              int i, int done, java.util.concurrent.CompletableFuture<Integer> f) {
        if (i >= marked.size()) { f.complete(done); return; }
        Grave g = marked.get(i);
        String by = GraveAccess.returnMark(g);
        access.giveBack(p, g.id(), by == null ? "staff" : by).whenComplete((r, e) -> server.execute(() -> {
            GraveReturn.Outcome outcome = r == null ? GraveReturn.Outcome.FAILED : r.outcome();
            int delivered = done;
            switch (outcome) {
                // A partial return counts as delivered.
                case OK, PARTIAL -> delivered++;
                case BUSY -> hint(store, p.m_20148_()); // The hint brings it back at a later pass.
                default -> BSPInventorySync.LOGGER.warn(
                        "BSP-InventorySync: {}'s return of grave {} to {} did not happen at their arrival: {}; "
                        + "it stays marked for their next arrival",
                        by, g.shortId(), p.m_36316_().getName(),
                        r == null ? e : r.message());
            }
            // The next grave follows whatever this one gave, and each step runs on the server
            // thread through server.execute.
            returnInTurn(p, store, marked, i + 1, delivered, f);
        }));
    }

    // --- Graves outside the world border -----------------------------------

    /**
     * Carries every grave standing on this server outside the world border,
     * or within its margin, to a spot inside it; from the main store and,
     * while the network is up, from this world's waiting data. Run at server
     * start.
     *
     * @return how many graves were moved or taken off the border
     */
    public java.util.concurrent.CompletableFuture<Integer> moveFromBorders() {
        java.util.concurrent.CompletableFuture<Integer> done = new java.util.concurrent.CompletableFuture<>();
        String here = serverId();
        GraveStore main = mainStore();
        // This world's data holds graves waiting for the database only while the network is up.
        // Without it, local is already the main store and is not read twice.
        GraveStore waiting = network() != null ? local : null;
        java.util.concurrent.CompletableFuture<List<Grave>> fromMain;
        java.util.concurrent.CompletableFuture<List<Grave>> fromWaiting;
        // A store that throws right away is treated like a failed read: nothing is moved at this
        // start.
        try {
            fromMain = main.placedGraves(here);
            fromWaiting = waiting == null
                    ? java.util.concurrent.CompletableFuture.completedFuture(List.of())
                    : waiting.placedGraves(here);
        } catch (RuntimeException e) {
            fromMain = java.util.concurrent.CompletableFuture.failedFuture(e);
            fromWaiting = java.util.concurrent.CompletableFuture.completedFuture(List.of());
        }
        access.onServer(fromMain.thenCombine(fromWaiting, (a, b) -> List.of(a, b)), (both, error) -> {
            if (error != null) {
                BSPInventorySync.LOGGER.warn("BSP-InventorySync: the graves standing here could not be read to "
                        + "check them against the world border ({}); they are checked again at the next start",
                        error.toString());
                done.complete(0);
                return;
            }
            // The moves are driven one at a time.
            List<BorderMove> due = new ArrayList<>();
            java.util.Set<UUID> seen = new java.util.HashSet<>();
            // The main store is read first. A grave found in both lists is moved through the main
            // store, and seen keeps its copy in this world's data from being moved a second time.
            for (int i = 0; i < 2; i++) {
                GraveStore store = i == 0 ? main : waiting;
                for (Grave g : both.get(i)) {
                    // Candidates are graves that stand, are not put away, are not empty, and
                    // belong to this server.
                    if (g.placed() && !g.archived() && !g.empty()
                            && g.serverId().equals(here) && seen.add(g.id())) {
                        ServerLevel level = levelOf(g.dimension());
                        if (level != null && GraveSpot.nearBorder(level,
                                new BlockPos(g.x(), g.y(), g.z()))) {
                            due.add(new BorderMove(store, g, level));
                        }
                    }
                }
            }
            // The moves run one after another, and notices are gathered per owner meanwhile.
            moveInTurn(due, 0, 0, new java.util.LinkedHashMap<>(), done);
        });
        return done;
    }

    /** One grave waiting for the border pass to carry it inside. */
    private record BorderMove(GraveStore store, Grave grave, ServerLevel level) {}

    private void moveInTurn(List<BorderMove> due, int i, int moved,
                            Map<UUID, List<String>> notices,
                            java.util.concurrent.CompletableFuture<Integer> done) {
        if (i >= due.size()) {
            // One message per owner, once every move is done.
            notices.forEach((owner, lines) -> notify(owner, String.join("\n", lines)));
            done.complete(moved);
            return;
        }
        BorderMove m = due.get(i);
        java.util.concurrent.CompletableFuture<Boolean> one;
        try {
            one = moveInside(m.store(), m.grave(), m.level(), notices);
        } catch (RuntimeException e) {
            // The remaining graves are still carried inside.
            BSPInventorySync.LOGGER.error("BSP-InventorySync: grave {} ({}'s) could not be moved inside the world border",
                    m.grave().shortId(), m.grave().ownerName(), e);
            one = java.util.concurrent.CompletableFuture.completedFuture(false);
        }
        // The next move starts on the server thread whatever this one gave. A failed or refused
        // move counts as not moved.
        one.whenComplete((ok, e1) -> server.execute(() -> moveInTurn(due, i + 1,
                moved + (Boolean.TRUE.equals(ok) ? 1 : 0), notices, done)));
    }

    /**
     * Carries one grave from outside (or near) the world border to a spot
     * inside and tells its owner where; with no spot inside, its block goes
     * and it is left for recovery by command.
     */
    private java.util.concurrent.CompletableFuture<Boolean> moveInside(GraveStore store, Grave g, ServerLevel level,
                                                                       Map<UUID, List<String>> notices) {
        BlockPos old = new BlockPos(g.x(), g.y(), g.z());
        level.m_46865_(old);
        // These defaults hold when no block entity of this grave stands at the old spot: facing
        // north, and public at death time plus the private time. Example: a death at T with 60
        // private minutes gives T + 3,600,000 ms. A block entity of another grave at that spot is
        // not used.
        net.minecraft.core.Direction facing = net.minecraft.core.Direction.NORTH;
        long publicAt = g.diedAt() + privateMs;
        boolean networked = network() != null;
        com.mojang.authlib.GameProfile profile = null;
        // The standing block's facing, public time, network flag and head are carried along.
        if (level.m_7702_(old) instanceof GraveBlockEntity be
                && g.id().equals(be.graveId())) {
            BlockState state = level.m_8055_(old);
            if (state.m_61138_(GraveBlock.FACING)) {
                facing = state.m_61143_(GraveBlock.FACING);
            }
            publicAt = be.publicAt();
            networked = be.networked();
            profile = be.profile();
        }
        java.util.Optional<BlockPos> spot = GraveSpot.nearInside(level, old, radius, java.util.Set.of());
        // Without a spot inside, the record keeps its old position but is marked as having no
        // block.
        Grave moved = spot
                .map(p -> g.withPosition(p.m_123341_(), p.m_123342_(), p.m_123343_()))
                .orElse(g.withPlaced(false));
        String where = old.m_123341_() + " " + old.m_123342_() + " "
                + old.m_123343_() + " in " + g.dimension();
        String server = g.serverId().isEmpty() ? "" : " on " + g.serverId();
        java.util.concurrent.CompletableFuture<Boolean> f = new java.util.concurrent.CompletableFuture<>();
        // Copies of the values chosen above, since a lambda can only capture locals that are not
        // reassigned.
        net.minecraft.core.Direction face = facing;
        long becomesPublic = publicAt;
        boolean onNetwork = networked;
        com.mojang.authlib.GameProfile head = profile;
        // The new position is written to the store before the block is touched.
        access.onServer(heldForTests(access.write(store, moved)), (written, err) -> {
            if (err != null || written == GraveAccess.Written.NO) {
                BSPInventorySync.LOGGER.warn("BSP-InventorySync: grave {} ({}'s) at {} is outside the world border or "
                        + "within {} blocks of it, but was not moved ({}); it is tried again at the "
                        + "next start", g.shortId(), g.ownerName(), where,
                        com.tortavik.bsp_inventorysync.grave.GraveBorder.margin(),
                        err != null ? err.toString() : "it changed meanwhile");
                f.complete(false);
                return;
            }
            // UNKNOWN is treated as written and the move goes ahead. Only NO or an error stops it.
            if (written == GraveAccess.Written.UNKNOWN) {
                BSPInventorySync.LOGGER.warn("BSP-InventorySync: the store did not confirm the move of grave {} "
                        + "({}'s); it is carried out as written", g.shortId(), g.ownerName());
            }
            level.m_46865_(old);
            // The old block goes before the new one is placed, whether or not the new spot still
            // holds.
            access.removeBlockOf(g);
            BlockPos to = spot.orElse(null);
            // The spot is checked again: it may have been taken meanwhile.
            boolean stands = to != null
                    && GraveSpot.good(level, to, java.util.Set.of())
                    && placeBlock(level, to, face, g.id(), g.owner(), g.ownerName(),
                            g.diedAt(), becomesPublic, onNetwork, head);
            if (stands) {
                BSPInventorySync.LOGGER.info("BSP-InventorySync: grave {} ({}'s) moved from {} to {} {} {}: it was "
                        + "outside the world border or within {} blocks of it",
                        g.shortId(), g.ownerName(), where,
                        to.m_123341_(), to.m_123342_(), to.m_123343_(),
                        com.tortavik.bsp_inventorysync.grave.GraveBorder.margin());
                notices.computeIfAbsent(g.owner(), k -> new java.util.ArrayList<>())
                        .add("Your grave" + server + " stood at the edge of the world, out of reach, "
                        + "so it was moved to " + to.m_123341_() + " " + to.m_123342_() + " " + to.m_123343_()
                        + " in " + dimensionName(g.dimension()) + ".");
                f.complete(true);
                return;
            }
            // No block stands: the grave is left for recovery by command, and its owner is told.
            Runnable told = () -> {
                BSPInventorySync.LOGGER.info("BSP-InventorySync: grave {} ({}'s) at {} was outside the world border "
                        + "or within {} blocks of it and {}; its headstone is gone and it can be "
                        + "recovered with /grave",
                        g.shortId(), g.ownerName(), where, com.tortavik.bsp_inventorysync.grave.GraveBorder.margin(),
                        to == null ? "found no spot inside" : "its new spot " + to.m_123341_() + " "
                        + to.m_123342_() + " " + to.m_123343_() + " was taken meanwhile");
                notices.computeIfAbsent(g.owner(), k -> new java.util.ArrayList<>())
                        .add("Your grave" + server + " stood at the edge of the world, out of reach. "
                        + "Everything is kept safe: recover it with /grave.");
                // A grave left without a block still counts as handled, since it no longer stands
                // at the border.
                f.complete(true);
            };
            // With no spot, the record written above already says no block stands, so no second
            // write follows.
            if (to == null) { told.run(); return; }
            // The spot was written, but no block stands there. The record just written is marked
            // as having none, one revision on.
            access.onServer(access.write(store, moved.nextRevision().withPlaced(false)), (again, err2) -> {
                if (err2 != null || again != GraveAccess.Written.YES) {
                    BSPInventorySync.LOGGER.warn("BSP-InventorySync: grave {} ({}'s) is written at {} {} {} where no "
                            + "headstone stands, and could not be marked as having none ({}); it "
                            + "shows as recoverable while that spot is loaded", g.shortId(), g.ownerName(),
                            to.m_123341_(), to.m_123342_(), to.m_123343_(),
                            err2 != null ? err2.toString() : String.valueOf(again));
                }
                told.run();
            });
        });
        return f;
    }

    public static void holdMoveAnswersForTests(@Nullable List<Runnable> held) {
        heldAnswersForTests = held;
    }

    /** Routes an answer through the test hold; unchanged outside tests. */
    private static <T> java.util.concurrent.CompletableFuture<T> heldForTests(
            java.util.concurrent.CompletableFuture<T> answer) {
        // Outside tests the answer passes straight through. In tests each answer is queued as a
        // Runnable, and the returned future completes with the same value or error only when the
        // test runs it.
        List<Runnable> held = heldAnswersForTests;
        if (held == null) return answer;
        java.util.concurrent.CompletableFuture<T> late = new java.util.concurrent.CompletableFuture<>();
        answer.whenComplete((v, e) -> held.add(() -> {
            if (e != null) late.completeExceptionally(e); else late.complete(v);
        }));
        return late;
    }

    @Nullable
    private ServerLevel levelOf(String dimension) {
        net.minecraft.resources.ResourceLocation dim =
                net.minecraft.resources.ResourceLocation.m_135820_(dimension);
        // An id that does not parse gives null, and the border pass skips that grave.
        return dim == null ? null
                : server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                        net.minecraft.core.registries.Registries.f_256858_, dim));
    }

    // --- The sweep: put away, delete ----------------------------------------

    /**
     * One housekeeping pass over the main store, over up to 200 graves
     * untouched for long enough:
     *
     * <ul>
     *   <li>an empty grave is deleted;</li>
     *   <li>a grave untouched for the archive time is put away and its block
     *       removed, and its owner is told;</li>
     *   <li>a put-away grave untouched for the delete time is deleted for
     *       good.</li>
     * </ul>
     *
     * @return how many graves were put away or deleted
     */
    public java.util.concurrent.CompletableFuture<Integer> sweep(long now) {
        GraveStore store = mainStore();
        java.util.concurrent.CompletableFuture<Integer> done = new java.util.concurrent.CompletableFuture<>();
        // One scan covers both the archive and the delete time.
        access.onServer(store.gravesTouchedBefore(now - Math.min(archiveAfterMs, deleteAfterMs), 200), (due, error) -> {
            // A failed read counts as nothing done; the next sweep reads again.
            if (error != null) { done.complete(0); return; }
            List<java.util.concurrent.CompletableFuture<Boolean>> acts = new ArrayList<>();
            for (Grave g : due) {
                // An empty grave is deleted once it is past the cut, whether it was put away or
                // not.
                if (g.empty()) {
                    java.util.concurrent.CompletableFuture<Boolean> f =
                            new java.util.concurrent.CompletableFuture<>();
                    acts.add(f);
                    access.onServer(store.deleteGrave(g.id(), g.revision()), (ok, err) -> {
                        f.complete(err == null && Boolean.TRUE.equals(ok));
                    });
                } else if (!g.archived() && now - g.touchedAt() >= archiveAfterMs) {
                    Grave away = g.withArchivedAt(now).withContents(g.stacks(), g.xp(), g.data(), now);
                    java.util.concurrent.CompletableFuture<Boolean> f =
                            new java.util.concurrent.CompletableFuture<>();
                    acts.add(f);
                    access.onServer(store.updateGrave(away), (ok, err) -> {
                        boolean did = err == null && Boolean.TRUE.equals(ok);
                        if (did) {
                            // The block goes only after the store took the put-away revision. A
                            // refused or failed write leaves both the block and the grave as they
                            // were for a later sweep.
                            access.removeBlockOf(g);
                            BSPInventorySync.LOGGER.info(
                                    "BSP-InventorySync: grave {} ({}'s, {} stack(s)) put away: "
                                    + "nobody opened it for {} days",
                                    g.shortId(), g.ownerName(), g.stacks(),
                                    archiveAfterMs / DAY);
                            notify(g.owner(), "Your grave" + (g.serverId().isEmpty()
                                    ? "" : " on " + g.serverId())
                                    + " was put away: nobody opened it for "
                                    + (archiveAfterMs / DAY) + " days. An admin can still return it.");
                        }
                        // Every branch completes its own future, on success and failure alike, so
                        // allOf below always finishes.
                        f.complete(did);
                    });
                } else if (g.archived() && now - g.touchedAt() >= deleteAfterMs) {
                    // The delete time is counted from the last touch, like the archive time. A
                    // grave that fits no branch is left as it is.
                    java.util.concurrent.CompletableFuture<Boolean> f =
                            new java.util.concurrent.CompletableFuture<>();
                    acts.add(f);
                    access.onServer(store.deleteGrave(g.id(), g.revision()), (ok, err) -> {
                        boolean did = err == null && Boolean.TRUE.equals(ok);
                        if (did) {
                            BSPInventorySync.LOGGER.warn(
                                    "BSP-InventorySync: grave {} ({}'s) deleted for good, {} days "
                                    + "after it was put away; it held {}{}", g.shortId(), g.ownerName(),
                                    deleteAfterMs / DAY, describe(g),
                                    g.xp() > 0 ? " and " + g.xp() + " xp" : "");
                        }
                        f.complete(did);
                    });
                }
            }
            // Each act completes normally, so allOf cannot fail and getNow reads a finished value.
            // Only acts that answered true are counted.
            java.util.concurrent.CompletableFuture.allOf(acts.toArray(java.util.concurrent.CompletableFuture[]::new))
                    .whenComplete((v, e) -> done.complete((int) acts.stream()
                            .filter(f -> f.getNow(false)).count()));
        });
        return done;
    }

    /**
     * What a grave holds, spelled out for a log line: every stack by count
     * and name.
     */
    public static String describe(Grave g) {
        try {
            List<String> parts = new ArrayList<>();
            for (GraveContents.Entry e : GraveContents.of(g).entries()) {
                parts.add(e.stack().m_41613_() + " " + e.stack().m_41786_().getString());
            }
            // A grave with no readable entries reads as "nothing".
            return parts.isEmpty() ? "nothing" : String.join(", ", parts);
        } catch (RuntimeException e) {
            // Unreadable contents still get a line.
            return g.stacks() + " stack(s) (unreadable: " + e + ")";
        }
    }

    // --- Grave notices: something happened while you were away -------------

    /**
     * Tells an owner something about their grave: right away when they are
     * online here, otherwise stored for their next arrival, added after any
     * notice already waiting.
     */
    public void notify(UUID owner, String line) {
        ServerPlayer here = live.apply(owner);
        if (here != null) {
            here.m_213846_(Component.m_237113_(line).m_130940_(ChatFormatting.GOLD));
            return;
        }
        SyncService s = sync.get();
        // Without the sync, a notice for someone not online here is not stored.
        if (s == null) return;
        SyncStore store = s.store();
        // Writes for one owner run one after another, so each reads the notice the one before stored.
        java.util.concurrent.CompletableFuture<Void> mine = noticeWrites.compute(owner, (k, prev) ->
                (prev == null ? java.util.concurrent.CompletableFuture.<Void>completedFuture(null) : prev)
                        .thenCompose(x -> store.extra(NOTICE, owner)).thenCompose(old -> {
            // A waiting notice is read and the new line added after a newline; for example, "A"
            // and then "B" store "A\nB".
            String before = old.map(b -> new String(b, java.nio.charset.StandardCharsets.UTF_8) + "\n").orElse("");
            return store.putExtra(NOTICE, owner, (before + line).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }).handle((v, e) -> {
            if (e != null) {
                BSPInventorySync.LOGGER.warn("BSP-InventorySync: a grave notice for {} could not be stored: {}",
                        owner, e.toString());
            }
            return null;
        }));
        mine.whenComplete((v, e) -> noticeWrites.remove(owner, mine));
    }

    /**
     * Shows waiting notices to the players who are here now; the notices
     * are shown once their deletion from the store succeeded.
     *
     * @return how many players got notices
     */
    public java.util.concurrent.CompletableFuture<Integer> deliverNotices(Collection<ServerPlayer> players) {
        SyncService s = sync.get();
        if (s == null || players.isEmpty()) return java.util.concurrent.CompletableFuture.completedFuture(0);
        SyncStore store = s.store();
        List<java.util.concurrent.CompletableFuture<Boolean>> each = new ArrayList<>();
        for (ServerPlayer p : players) {
            java.util.concurrent.CompletableFuture<Boolean> f = new java.util.concurrent.CompletableFuture<>();
            each.add(f);
            access.onServer(store.extra(NOTICE, p.m_20148_()), (found, error) -> {
                // A missing or empty answer means no notice waits.
                if (error != null || found == null || found.isEmpty()) { f.complete(false); return; }
                // The notice is deleted before it is shown, so it is shown at most once. A failed
                // delete leaves it for the next pass, a minute later.
                access.onServer(store.deleteExtra(NOTICE, p.m_20148_()), (gone, err) -> {
                    if (err != null || !Boolean.TRUE.equals(gone)) { f.complete(false); return; }
                    for (String line : new String(found.get(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                        p.m_213846_(Component.m_237113_(line).m_130940_(ChatFormatting.GOLD));
                    }
                    f.complete(true);
                });
            });
        }
        return java.util.concurrent.CompletableFuture.allOf(each.toArray(java.util.concurrent.CompletableFuture[]::new))
                .thenApply(v -> (int) each.stream().filter(c -> c.getNow(false)).count());
    }

    /** Sends every grave in this world's data to the database again, while there is one. */
    public void retry() {
        if (network() == null) return;
        // Every grave in this world's data is sent, and send skips those still in flight.
        for (Grave g : local.all()) {
            send(g, null);
        }
    }

    /**
     * Notes where a player stands when they are alive, not spectating, on
     * the ground, and neither in water, in lava nor riding.
     */
    public void noteGround(ServerPlayer p) {
        if (p.m_6084_() && !p.m_5833_() && p.m_20096_()
                && !p.m_20069_() && !p.m_20077_() && !p.m_20159_()) {
            // Only the latest spot is kept; each note overwrites the one before.
            lastGround.put(p.m_20148_(), new Ground(p.m_9236_().m_46472_(), p.m_20183_()));
        }
    }

    /** Where a player's ground was last noticed, if they were ever noticed standing on it. */
    @Nullable
    public Ground lastGround(UUID player) {
        return lastGround.get(player);
    }
}
