package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.SyncConfig;
import com.tortavik.bsp_inventorysync.compat.BspCore;
import com.tortavik.bsp_inventorysync.data.ItemCodec;
import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;
import com.tortavik.bsp_inventorysync.data.vanilla.ForgeDataModule;
import com.tortavik.bsp_inventorysync.storage.FastStore;
import com.tortavik.bsp_inventorysync.storage.JdbcStore;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.Presence;
import com.tortavik.bsp_inventorysync.storage.RedisClient;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.Snapshot;
import com.tortavik.bsp_inventorysync.sync.Arrival;
import com.tortavik.bsp_inventorysync.sync.ArrivalPolicy;
import com.tortavik.bsp_inventorysync.sync.Sync;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class SafetyTests {

    private static final String EMPTY = "empty";

    private static final String HUB = "hub";
    private static final String PVP = "pvp";
    private static final ArrivalPolicy FAST = new ArrivalPolicy(1_000, false);

    /** Log a player in and let their sync settle, returning them unfrozen. */
    private static ServerPlayer settled(GameTestHelper h, SyncService service, UUID id, long now) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
        service.onLogin(p, now);
        service.tick(now);
        // isSyncing is static and keyed by player id, so its state is shared by every SyncService;
        // fresh random ids keep tests apart.
        h.m_246336_(!SyncService.isSyncing(id), "settled on " + service.serverId());
        return p;
    }

    /** Log a player in while another server is recorded as holding them, leaving them frozen. */
    private static ServerPlayer frozen(GameTestHelper h, SyncService service, MemoryStore store,
                                UUID id, String holder) {
        // Marking another server as holding the player before the login is what makes the login
        // freeze.
        store.setPresence(id, holder, true).join();
        ServerPlayer q = TestPlayers.mockServerPlayer(h, id);
        service.onLogin(q, 0);
        service.tick(0);
        h.m_246336_(SyncService.isSyncing(id), "frozen while " + holder + " holds them");
        return q;
    }

    /** How many of an item a snapshot holds, across its inventory and its cursor. */
    private static int countIn(CompoundTag snapshot, Item item) {
        CompoundTag inv = PlayerSnapshotCodec.module(snapshot, "inventory");
        int n = 0;
        // Type 10 is the NBT compound type, so only compound entries are read.
        for (Tag t : inv.m_128437_("Items", 10)) {
            ItemStack s = ItemCodec.load(((CompoundTag) t).m_128469_("Item"));
            n += s.m_150930_(item) ? s.m_41613_() : 0;
        }
        // The cursor entry is optional; without it the cursor counts nothing.
        if (inv.m_128425_("Cursor", 10)) {
            ItemStack c = ItemCodec.load(inv.m_128469_("Cursor"));
            n += c.m_150930_(item) ? c.m_41613_() : 0;
        }
        return n;
    }

    /** The count of dropped items of a kind inside an absolute box. */
    private static int onGround(GameTestHelper h, AABB area, Item item) {
        return h.m_177100_().m_45976_(ItemEntity.class, area).stream()
                .filter(e -> e.m_32055_().m_150930_(item))
                .mapToInt(e -> e.m_32055_().m_41613_()).sum();
    }

    /** Take a test player fully offline and read back the snapshot the server saved. */
    private static CompoundTag logOutAndRemove(SyncService service, MemoryStore store,
                                        ServerPlayer p) {
        p.m_9231_();
        // The logout is joined before the entity is removed, so the save is done and the latest
        // snapshot is the logout's.
        service.onLogout(p).join();
        p.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        return PlayerSnapshotCodec.decode(
                store.latest(p.m_20148_()).join().orElseThrow().data());
    }

    /**
     * A server that is not dedicated never starts the sync, even when its config names a storage
     * mode and a server id.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_world_that_is_not_a_dedicated_server_never_syncs_whatever_its_config_says(final GameTestHelper h) {
        final MinecraftServer server = h.m_177100_().m_7654_();
        // The test proves something only because this server is not dedicated.
        h.m_246336_(!server.m_6982_(), "the game test server is not dedicated, like a single-player or LAN world");

        final String mode = SyncConfig.STORAGE_MODE.get();
        final String id = SyncConfig.SERVER_ID.get();
        // The config is global, so the current values are read first and put back in finally
        // whatever happens.
        try {
            SyncConfig.STORAGE_MODE.set("mysql");
            SyncConfig.SERVER_ID.set("BSP-Frostwarf");

            Sync.start(server);
            h.m_246336_(Sync.active() == null, "the sync did not start");
        } finally {
            // Stopped in finally too, so a sync that did start does not outlive the test.
            Sync.stop();
            SyncConfig.STORAGE_MODE.set(mode);
            SyncConfig.SERVER_ID.set(id);
        }
        h.m_177412_();
    }

    /**
     * With a network list set, a snapshot saved by a server that is not on it is never applied,
     * even when it is the newest version.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_snapshot_saved_by_a_server_outside_the_network_is_never_applied(final GameTestHelper h) {
        final MinecraftServer server = h.m_177100_().m_7654_();
        final MemoryStore store = new MemoryStore();
        final UUID id = UUID.randomUUID();

        // The hub saved the player's first version.
        ServerPlayer hubPlayer = TestPlayers.mockServerPlayer(h, id);
        hubPlayer.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 4));
        // The store numbers saves per player: this is v1.
        store.save(id, "hub", SaveCause.LOGOUT, PlayerSnapshotCodec.encode(PlayerSnapshotCodec.capture(hubPlayer))).join();

        // Then a server outside the network saved a second.
        ServerPlayer solo = TestPlayers.mockServerPlayer(h, id);
        solo.m_150109_().m_6836_(0, new ItemStack(Items.f_42329_, 64));
        // And this is v2, the newest, from an id that the list below leaves out.
        store.save(id, "solo-world", SaveCause.LOGOUT, PlayerSnapshotCodec.encode(PlayerSnapshotCodec.capture(solo))).join();

        final SyncService pvp = new SyncService(server, store, "pvp", FAST);
        // The list includes this server's own id.
        pvp.setNetworkServers(List.of("hub", "pvp"));
        h.m_246336_(pvp.fromNetwork("hub") && pvp.fromNetwork("pvp") && !pvp.fromNetwork("solo-world"), "the list");

        final ServerPlayer q = TestPlayers.mockServerPlayer(h, id);
        pvp.onLogin(q, 0);
        pvp.tick(0);

        h.m_246336_(!SyncService.isSyncing(id), "settled");
        h.m_246336_(q.m_150109_().m_8020_(0).m_150930_(Items.f_42415_)
                && q.m_150109_().m_18947_(Items.f_42329_) == 0,
                "the network's v1 was applied, not the outside v2: " + q.m_150109_().m_8020_(0));
        // The arrival records v1: the outside v2 was skipped, not merely overwritten.
        h.m_246336_(pvp.lastArrival(id).orElseThrow().version() == 1, "arrived as v1");
        pvp.onLogout(q).join();

        // An empty list is the open mode: any server loads anything.
        final SyncService open = new SyncService(server, store, "pvp", FAST);
        // No list was set on this service, so it is empty.
        h.m_246336_(open.fromNetwork("solo-world"), "an empty list accepts any server");

        h.m_177412_();
    }

    /**
     * A change of dimension sends the player's experience and effects to the client again, one
     * packet each, without touching the server's own values.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_teleport_into_another_dimension_sends_the_xp_and_effects_again(final GameTestHelper h) {
        final ServerPlayer p = TestPlayers.mockServerPlayer(h);
        p.m_9174_(50);
        p.f_36080_ = 0.25f;
        p.f_36079_ = 5345;
        p.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 600, 0));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 1200, 1));

        final EmbeddedChannel channel = (EmbeddedChannel) p.f_8906_.f_9742_.channel();
        while (channel.readOutbound() != null) {
            // Drop what the login put on the wire, so the read below is the travel's and nothing else
        }

        // The event is posted directly, with no real teleport, so the packets read below come from
        // the handler alone.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(p, Level.f_46429_, Level.f_46428_));

        final java.util.List<ClientboundSetExperiencePacket> xps = new java.util.ArrayList<>();
        final java.util.List<ClientboundUpdateMobEffectPacket> effects = new java.util.ArrayList<>();
        Object out;
        while ((out = channel.readOutbound()) != null) {
            if (out instanceof ClientboundSetExperiencePacket xp) {
                xps.add(xp);
            } else if (out instanceof ClientboundUpdateMobEffectPacket effect) {
                effects.add(effect);
            }
        }

        // Exactly one: a second would mean the experience was sent twice.
        h.m_246336_(xps.size() == 1, "one XP packet sent: " + xps.size());
        final ClientboundSetExperiencePacket xp = xps.get(0);
        h.m_246336_(xp.m_133232_() == 50 && xp.m_133231_() == 5345 && xp.m_133228_() == 0.25f,
                "the real XP: level " + xp.m_133232_() + ", total " + xp.m_133231_() + ", progress " + xp.m_133228_());

        h.m_246336_(effects.size() == 2 && effects.stream().allMatch(e -> e.m_133622_() == p.m_19879_()),
                "one packet per effect, for this player: " + effects.size());
        h.m_246336_(effects.stream().anyMatch(e -> e.m_237878_() == MobEffects.f_19591_
                        && e.m_133625_() == 600 && e.m_133624_() == 0),
                "slow falling as on the server");
        h.m_246336_(effects.stream().anyMatch(e -> e.m_237878_() == MobEffects.f_19611_
                        && e.m_133625_() == 1200 && e.m_133624_() == 1),
                "night vision as on the server");

        // And the server's own state is untouched: this only speaks to the client.
        h.m_246336_(p.f_36078_ == 50 && p.f_36079_ == 5345 && p.m_21220_().size() == 2,
                "the server's XP and effects are untouched");
        h.m_177412_();
    }

    /**
     * Server ids in the network list match whatever their case, both for the saving server and
     * for this server's own id.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_network_server_id_spelled_in_another_case_still_counts(final GameTestHelper h) {
        final MinecraftServer server = h.m_177100_().m_7654_();
        final MemoryStore store = new MemoryStore();
        final UUID id = UUID.randomUUID();

        final ServerPlayer from = TestPlayers.mockServerPlayer(h, id);
        from.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 4));
        store.save(id, "BSP-SafeRoom", SaveCause.LOGOUT,
                PlayerSnapshotCodec.encode(PlayerSnapshotCodec.capture(from))).join();

        final SyncService pvp = new SyncService(server, store, "pvp", FAST);
        // The list spells the id with a lowercase r, unlike the id the snapshot was saved under.
        pvp.setNetworkServers(List.of("BSP-Saferoom", "pvp"));
        h.m_246336_(pvp.fromNetwork("BSP-SafeRoom") && pvp.fromNetwork("bsp-saferoom"),
                "matched ignoring case");
        // Matching is on the whole id: a prefix of a listed id is refused.
        h.m_246336_(!pvp.fromNetwork("BSP-Safe") && !pvp.fromNetwork("solo-world"),
                "other ids still refused");

        final ServerPlayer q = TestPlayers.mockServerPlayer(h, id);
        pvp.onLogin(q, 0);
        pvp.tick(0);

        h.m_246336_(q.m_150109_().m_8020_(0).m_150930_(Items.f_42415_)
                        && pvp.lastArrival(id).orElseThrow().version() == 1,
                "SafeRoom's v1 was applied: " + pvp.lastArrival(id));
        pvp.onLogout(q).join();

        // The id this server runs under is matched the same way, even when it is not on the list.
        final SyncService safeRoom = new SyncService(server, store, "BSP-SafeRoom", FAST);
        // The list holds neither spelling of this server's own id.
        safeRoom.setNetworkServers(List.of("hub"));
        h.m_246336_(safeRoom.fromNetwork("bsp-saferoom"), "this server's own id counts ignoring case");
        h.m_177412_();
    }

    /**
     * The core's per-server keys in the persisted player data are neither saved nor overwritten,
     * even when the configured exclusion list is empty; the rest of that data still travels.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void bsp_cores_own_keys_never_travel_even_when_the_config_list_is_empty(final GameTestHelper h) {
        final List<String> keys = List.of(
                "bsp_core:LastMainDim", "bsp_core:LastMainPos",
                "bsp_core:LastMainServer", "bsp_core:ZoneHeldTotems");

        // The shipped default carries an entry per key.
        h.m_246336_(SyncConfig.EXCLUDE_FORGE_DATA.getDefault()
                .containsAll(keys.stream().map(k -> "PlayerPersisted." + k).toList()),
                "the default list shows all four");

        final List<? extends String> configured = SyncConfig.EXCLUDE_FORGE_DATA.get();
        try {
            // The list without any of those entries.
            SyncConfig.EXCLUDE_FORGE_DATA.set(List.of());

            final ListTag held = new ListTag();
            held.add(new ItemStack(Items.f_42747_).m_41739_(new CompoundTag()));

            final ServerPlayer from = TestPlayers.mockServerPlayer(h, UUID.randomUUID());
            final CompoundTag bsp = new CompoundTag();
            bsp.m_128359_("bsp_core:LastMainDim", "minecraft:overworld");
            bsp.m_128356_("bsp_core:LastMainPos", 42L);
            bsp.m_128359_("bsp_core:LastMainServer", "BSP-Frostwarf");
            bsp.m_128365_("bsp_core:ZoneHeldTotems", held);
            // A key with the same prefix that is on no list; it must still travel.
            bsp.m_128405_("bsp_core:Other", 7);
            from.getPersistentData().m_128365_("PlayerPersisted", bsp);

            final CompoundTag snapshot = PlayerSnapshotCodec.capture(from);
            final CompoundTag saved = PlayerSnapshotCodec.module(snapshot, "forge")
                    .m_128469_("Data").m_128469_("PlayerPersisted");
            for (String key : keys) {
                h.m_246336_(!saved.m_128441_(key), key + " was not saved: " + saved);
            }
            h.m_246336_(saved.m_128451_("bsp_core:Other") == 7, "the rest was saved: " + saved);

            // And on the way in: the receiving server keeps its own values for those keys, and
            // everything else in the blob still lands.
            final ServerPlayer to = TestPlayers.mockServerPlayer(h, UUID.randomUUID());
            final CompoundTag local = new CompoundTag();
            local.m_128359_("bsp_core:LastMainServer", "BSP-Moongrove");
            // A copy, so the receiving player's list is a separate tag from the one in the sending
            // player's data.
            local.m_128365_("bsp_core:ZoneHeldTotems", held.m_6426_());
            to.getPersistentData().m_128365_("PlayerPersisted", local);

            PlayerSnapshotCodec.apply(to, snapshot);

            final CompoundTag after = to.getPersistentData().m_128469_("PlayerPersisted");
            // The arriving value for LastMainServer differs from this server's, so finding this
            // server's value shows the arrival did not overwrite it.
            h.m_246336_(after.m_128461_("bsp_core:LastMainServer").equals("BSP-Moongrove")
                            && after.m_128437_("bsp_core:ZoneHeldTotems", 10).size() == 1,
                    "this server kept its own: " + after);
            h.m_246336_(after.m_128451_("bsp_core:Other") == 7, "and took the rest: " + after);
        } finally {
            // Restored in finally because the config is shared with every other test on the
            // server.
            SyncConfig.EXCLUDE_FORGE_DATA.set(configured);
        }
        h.m_177412_();
    }

    /**
     * At logout the cursor and the crafting grid go into the snapshot when the inventory has room,
     * and onto the ground when it does not, but never both.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void at_logout_the_cursor_and_crafting_grid_are_saved_once_and_never_also_dropped(final GameTestHelper h) {
        final MemoryStore store = new MemoryStore();
        final SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB, FAST);
        final Vec3 start = h.m_177227_(new Vec3(1.5, 2, 1.5));
        // A box reaching 4 blocks in every direction from where both players stand, for counting
        // drops.
        final net.minecraft.world.phys.AABB around = new net.minecraft.world.phys.AABB(start, start).m_82400_(4.0);

        try {
            // With room to spare, the cursor and the crafting grid come out of the player and into
            // the save, and nothing lands on the ground as well.
            ServerPlayer p = settled(h, hub, UUID.randomUUID(), 0);
            // Both players stand at the same spot so anything they drop lands inside the box.
            p.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0, 0);
            p.f_36095_.m_39730_().m_6836_(0, new ItemStack(Items.f_42410_, 3));
            p.f_36096_.m_142503_(new ItemStack(Items.f_42415_, 5));

            CompoundTag saved = logOutAndRemove(hub, store, p);
            h.m_246336_(countIn(saved, Items.f_42415_) == 5 && countIn(saved, Items.f_42410_) == 3,
                    "the cursor and grid items are in the snapshot: "
                            + countIn(saved, Items.f_42415_) + ", " + countIn(saved, Items.f_42410_));
            h.m_246336_(onGround(h, around, Items.f_42415_) == 0
                            && onGround(h, around, Items.f_42410_) == 0,
                    "and not also on the ground");

            // With nothing free it cannot enter the snapshot, and what could not fit is on the
            // ground, once.
            ServerPlayer q = settled(h, hub, UUID.randomUUID(), 0);
            q.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0, 0);
            // All 36 main inventory slots get full stacks, so neither the cursor nor the grid
            // stack can go in.
            for (int i = 0; i < 36; i++) {
                q.m_150109_().m_6836_(i, new ItemStack(Items.f_42594_, 64));
            }
            q.f_36095_.m_39730_().m_6836_(0, new ItemStack(Items.f_42410_, 3));
            q.f_36096_.m_142503_(new ItemStack(Items.f_42415_, 5));

            CompoundTag full = logOutAndRemove(hub, store, q);
            h.m_246336_(countIn(full, Items.f_42415_) == 0 && countIn(full, Items.f_42410_) == 0,
                    "nothing that did not fit is in the snapshot");
            // Exactly 5 and 3: a second drop of the same items would double them.
            h.m_246336_(onGround(h, around, Items.f_42415_) == 5
                            && onGround(h, around, Items.f_42410_) == 3,
                    "it is on the ground, once: "
                            + onGround(h, around, Items.f_42415_) + ", " + onGround(h, around, Items.f_42410_));
        } finally {
            // Drops are removed in finally so they do not linger in the shared level for later
            // tests.
            h.m_177100_().m_45976_(ItemEntity.class, around).forEach(Entity::m_146870_);
        }
        h.m_177412_();
    }

    /**
     * Items put into the crafting grid while a player is frozen do not survive the restore; the
     * player ends up with only the arriving snapshot's items.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void stale_items_moved_into_the_crafting_grid_while_frozen_are_gone_after_the_restore(final GameTestHelper h) {
        final MinecraftServer server = h.m_177100_().m_7654_();
        final MemoryStore store = new MemoryStore();
        final SyncService hub = new SyncService(server, store, HUB, FAST);
        final SyncService pvp = new SyncService(server, store, PVP, FAST);
        final UUID id = UUID.randomUUID();

        ServerPlayer p = settled(h, hub, id, 0);
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42406_));
        hub.onLogout(p).join();

        // frozen() marks the hub as holding the player again after its logout, so the pvp login
        // freezes with the hub's v1 waiting.
        ServerPlayer q = frozen(h, pvp, store, id, HUB);

        // Something lands in the grid while frozen, then the hub lets go of the player.
        net.minecraft.world.inventory.CraftingContainer grid = q.f_36095_.m_39730_();
        // Put in while frozen; the restore must throw it away rather than merge it into the
        // inventory.
        grid.m_6836_(0, new ItemStack(Items.f_42616_, 10));
        // Releasing the hub's presence is what lets the next tick restore the snapshot.
        store.setPresence(id, HUB, false).join();

        pvp.tick(50);
        h.m_246336_(!SyncService.isSyncing(id), "settled");
        h.m_246336_(grid.m_7983_(), "the grid was emptied by the restore: " + grid.m_8020_(0));
        h.m_246336_(q.m_150109_().m_18947_(Items.f_42616_) == 0
                && q.m_150109_().m_18947_(Items.f_42406_) == 1, "only hub's items");
        pvp.onLogout(q).join();
        h.m_177412_();
    }

    /** A frozen player's commands are refused until their data has arrived. */
    @GameTest(m_177046_ = EMPTY)
    public static void commands_wait_until_the_data_has_arrived(final GameTestHelper h) {
        final MinecraftServer server = h.m_177100_().m_7654_();
        final MemoryStore store = new MemoryStore();
        final SyncService pvp = new SyncService(server, store, PVP, FAST);
        final UUID id = UUID.randomUUID();

        final ServerPlayer q = frozen(h, pvp, store, id, HUB);

        // A command from a frozen player does not run before the data arrives, and does after.
        var early = new net.minecraftforge.event.CommandEvent(
                server.m_129892_().m_82094_().parse("seed", q.m_20203_()));
        // The command is parsed for the frozen player's source and posted as an event; a canceled
        // event is how the refusal shows.
        MinecraftForge.EVENT_BUS.post(early);
        h.m_246336_(early.isCanceled(), "a command from a frozen player is refused");

        store.setPresence(id, HUB, false).join();
        // After the release one tick settles the player, and the same command is then let through.
        pvp.tick(50);

        var later = new net.minecraftforge.event.CommandEvent(
                server.m_129892_().m_82094_().parse("seed", q.m_20203_()));
        MinecraftForge.EVENT_BUS.post(later);
        h.m_246336_(!later.isCanceled(), "and runs once they have settled");

        pvp.onLogout(q).join();
        h.m_177412_();
    }

    /**
     * An arrival that cannot be read is reported unavailable, does not leave the player frozen,
     * and nothing is saved over the stored data afterwards.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void an_arrival_that_cannot_be_read_is_refused_and_saves_nothing(final GameTestHelper h) {
        final MinecraftServer server = h.m_177100_().m_7654_();
        final MemoryStore store = new MemoryStore();
        final SyncService pvp = new SyncService(server, store, PVP, FAST);
        final UUID id = UUID.randomUUID();

        // Three bytes that the snapshot codec cannot decode, stored as the hub's v1.
        store.save(id, HUB, SaveCause.LOGOUT, new byte[]{1, 2, 3}).join();

        final ServerPlayer q = TestPlayers.mockServerPlayer(h, id);
        // The player already carries a local item; that local copy is what must never be saved
        // over the stored data.
        q.m_150109_().m_6836_(0, new ItemStack(Items.f_42583_));
        pvp.onLogin(q, 0);
        pvp.tick(0);

        h.m_246336_(!SyncService.isSyncing(id), "not left frozen");
        h.m_246336_(pvp.lastArrival(id).orElseThrow().outcome() == Arrival.Outcome.UNAVAILABLE,
                "unavailable: " + pvp.lastArrival(id));

        // And nothing ever saves their stale copy over their data.
        pvp.onLogout(q).join();
        // A time far past any interval, so an autosave would fall due if this player were still
        // tracked after the logout.
        pvp.autosaveDue(java.util.List.of(q), 10_000_000);
        // Only the unreadable v1 remains: neither the logout nor the autosave added a version.
        h.m_246336_(store.history(id).join().size() == 1, "the stale copy was never saved over their data");
        h.m_177412_();
    }

    /**
     * A release from a server that no longer holds the player leaves the current holder's
     * presence in place, in memory and through the Redis layer alike.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_late_release_never_undoes_another_servers_checkout(final GameTestHelper h) throws IOException {
        final UUID id = UUID.randomUUID();

        // The hub holds the player, pvp takes them over, then the hub's release arrives late.
        final MemoryStore memory = new MemoryStore();
        // The order is what matters: pvp's claim comes after the hub's, and the hub's release
        // arrives last. A release that cleared the entry outright would leave nobody holding the
        // player.
        memory.setPresence(id, HUB, true).join();
        memory.setPresence(id, PVP, true).join();
        memory.setPresence(id, HUB, false).join();
        final Presence now = memory.presence(id).join().orElseThrow();
        h.m_246336_(now.online() && now.serverId().equals(PVP), "pvp still holds the player: " + now);

        // The same through the Redis layer.
        final FakeRedis redis = FakeRedis.start("");
        final RedisClient client = new RedisClient(new RedisClient.Settings("127.0.0.1", redis.port(), "", ""));
        final MemoryStore inner = new MemoryStore();
        final FastStore fast = new FastStore(inner, client, "test", 60_000);
        try {
            fast.setPresence(id, HUB, true).get(5, TimeUnit.SECONDS);
            fast.setPresence(id, PVP, true).get(5, TimeUnit.SECONDS);
            fast.setPresence(id, HUB, false).get(5, TimeUnit.SECONDS);
            final Presence cached = fast.presence(id).get(5, TimeUnit.SECONDS).orElseThrow();
            h.m_246336_(cached.online() && cached.serverId().equals(PVP),
                    "the Redis copy also still names pvp: " + cached);
            // Clearing everything under the hub's id finds nothing to clear, 0, because the only
            // entry names pvp, and the player stays online.
            h.m_246336_(fast.clearPresence(HUB).get(5, TimeUnit.SECONDS) == 0
                            && fast.presence(id).get(5, TimeUnit.SECONDS).orElseThrow().online(),
                    "hub's restart releases nobody pvp holds");
        } catch (Exception e) {
            throw new GameTestAssertException("store call failed: " + e);
        } finally {
            client.close();
            redis.close();
        }
        h.m_177412_();
    }

    /**
     * When Redis missed a newer save while it was down, the database's newer version is served
     * once it is back, and the stale Redis copy is removed.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400)
    public static void a_stale_redis_copy_is_never_served_as_the_newest(final GameTestHelper h) throws IOException {
        final FakeRedis redis = FakeRedis.start("");
        final RedisClient client = new RedisClient(new RedisClient.Settings("127.0.0.1", redis.port(), "", ""));
        final MemoryStore inner = new MemoryStore();
        final FastStore fast = new FastStore(inner, client, "test", 60_000);
        final UUID id = UUID.randomUUID();
        try {
            fast.save(id, HUB, SaveCause.AUTOSAVE, new byte[]{1}).get(5, TimeUnit.SECONDS);

            // Redis goes away, so the logout's v2 reaches only the database.
            redis.stop();
            // A ping while Redis is stopped fails; mapping the failure to false keeps get from
            // throwing, so the setup goes on.
            client.ping().exceptionally(t -> false).get(5, TimeUnit.SECONDS);
            fast.save(id, HUB, SaveCause.LOGOUT, new byte[]{2}).get(5, TimeUnit.SECONDS);
            // The Redis value starts with the version and a newline, so a "1\n" prefix means the
            // cached copy is still v1 while the database holds v2.
            h.m_246336_(redis.get(fast.snapshotKey(id)) != null && redis.get(fast.snapshotKey(id)).startsWith("1\n"),
                    "Redis still holds v1");
            // Redis returns still holding v1, the stale copy the read below must not serve.
            redis.restart();
        } catch (Exception e) {
            // Closed here because the sequence below, which closes them otherwise, never starts.
            client.close();
            redis.close();
            throw new GameTestAssertException("setup failed: " + e);
        }

        // Also closed on the last tick before the timeout, since the final step below never runs
        // when the wait does not succeed.
        h.m_177306_(400, () -> {
            client.close();
            redis.close();
        });

        // Retry until the client answers a ping again, then read once, so the read runs with Redis
        // reachable and still holding the stale v1.
        h.m_177425_().m_177552_(() -> {
            Boolean pong = null;
            try {
                pong = client.ping().get(2, TimeUnit.SECONDS);
            } catch (Exception e) {
                // Not reachable yet; the assertion below retries.
            }
            h.m_246336_(Boolean.TRUE.equals(pong), "not reconnected yet");
        }).m_177562_(() -> {
            try {
                final Snapshot latest = fast.latest(id).get(5, TimeUnit.SECONDS).orElseThrow();
                h.m_246336_(latest.version() == 2,
                        "the database's v2 is served, not the stale v1: v" + latest.version());
                h.m_246336_(redis.get(fast.snapshotKey(id)) == null, "and the stale copy is gone from Redis");
            } catch (Exception e) {
                throw new GameTestAssertException("latest failed: " + e);
            } finally {
                // Closed only after the final read, since the wait above still needs both.
                client.close();
                redis.close();
            }
        }).m_177543_();
    }

    /**
     * A module or capability that this server does not know is kept from the arriving snapshot
     * and saved again, while the known modules are captured fresh.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_module_or_capability_missing_here_is_carried_forward_not_lost(final GameTestHelper h) {
        final MemoryStore store = new MemoryStore();
        final SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB, FAST);
        final ServerPlayer p = TestPlayers.mockServerPlayer(h);

        // A snapshot from a server running a mod this one lacks.
        final CompoundTag source = PlayerSnapshotCodec.capture(p);
        final CompoundTag ghost = new CompoundTag();
        ghost.m_128405_("Keys", 7);
        // A module no code on this server handles, with one int to check for after the round trip.
        source.m_128469_("Modules").m_128365_("ghost_mod", ghost);
        // The capability half only runs where capabilities are supported and the capture produced
        // a Caps compound; otherwise only the module is checked.
        final boolean caps = ForgeDataModule.capsSupported()
                && PlayerSnapshotCodec.module(source, "forge").m_128425_("Caps", 10);
        if (caps) {
            final CompoundTag cap = new CompoundTag();
            cap.m_128405_("Rads", 3);
            PlayerSnapshotCodec.module(source, "forge").m_128469_("Caps").m_128365_("othermod:radiation", cap);
        }

        final Snapshot arrived = store.save(p.m_20148_(), PVP, SaveCause.TRANSFER,
                PlayerSnapshotCodec.encode(source)).join();
        // Restored from the arriving snapshot, so the unknown module and capability become part of
        // what this server carries.
        hub.restore(p, arrived, false);
        // Changed after the restore, so the saved inventory must come from a fresh capture, not
        // the arriving copy.
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42398_));

        final CompoundTag saved = PlayerSnapshotCodec.decode(hub.save(p, SaveCause.LOGOUT).join().data());
        h.m_246336_(saved.m_128469_("Modules").m_128469_("ghost_mod").m_128451_("Keys") == 7,
                "the missing mod's module travels on: " + saved.m_128469_("Modules").m_128431_());
        h.m_246336_(countIn(saved, Items.f_42398_) == 1, "while this server's own modules are captured fresh");
        if (caps) {
            h.m_246336_(PlayerSnapshotCodec.module(saved, "forge").m_128469_("Caps")
                            .m_128469_("othermod:radiation").m_128451_("Rads") == 3,
                    "and the missing mod's capability too");
        }
        h.m_177412_();
    }

    /**
     * A live totem in the ender chest is kept through a restore and given back into the
     * inventory exactly once, while the ender chest takes the snapshot's contents.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_totem_in_the_ender_chest_survives_a_restore(final GameTestHelper h) {
        final SyncService hub = new SyncService(h.m_177100_().m_7654_(), new MemoryStore(), HUB);
        final ServerPlayer p = TestPlayers.mockServerPlayer(h);
        p.m_36327_().m_6836_(0, new ItemStack(Items.f_42406_));
        final Snapshot saved = hub.save(p, SaveCause.LOGOUT).join();

        // The totem goes in after the save, so the snapshot's ender chest lacks it and the restore
        // would otherwise wipe it.
        final ItemStack totem = TotemRuleTests.totem(h);
        // The Instance id tells this totem apart from any other, so the count below finds exactly
        // this one.
        final UUID instance = totem.m_41783_().m_128342_("Instance");
        p.m_36327_().m_6836_(5, totem);

        final SyncService.Restored r = hub.restore(p, saved, false);
        h.m_246336_(r.totemsKept() == 1, "the ender chest's totem was kept: " + r);

        int found = 0;
        // Every inventory slot is scanned, so a totem given back twice, in any slots, counts as 2.
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            final ItemStack s = p.m_150109_().m_8020_(i);
            if (BspCore.isLiveTotem(s) && s.m_41783_().m_128342_("Instance").equals(instance)) {
                found++;
            }
        }
        h.m_246336_(found == 1, "and given back into the inventory once: " + found);
        h.m_246336_(p.m_36327_().m_8020_(0).m_150930_(Items.f_42406_), "the ender chest has the snapshot's bread");
        h.m_177412_();
    }

    /** A world save writes a snapshot only for players whose data changed since the last one. */
    @GameTest(m_177046_ = EMPTY)
    public static void a_world_save_writes_only_players_whose_data_changed(final GameTestHelper h) {
        final MemoryStore store = new MemoryStore();
        final SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB, FAST);
        final ServerPlayer p = settled(h, hub, UUID.randomUUID(), 0);
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42517_));

        // The first world save after the settle writes, because the inventory changed since.
        final List<CompletableFuture<Snapshot>> first = hub.saveAll(List.of(p), SaveCause.WORLD_SAVE);
        first.forEach(CompletableFuture::join);
        h.m_246336_(first.size() == 1, "the first world save writes");

        // Nothing changed since the first world save, so no save starts and the list is empty.
        h.m_246336_(hub.saveAll(List.of(p), SaveCause.WORLD_SAVE).isEmpty(), "an unchanged player writes nothing");

        p.m_150109_().m_6836_(1, new ItemStack(Items.f_42402_));
        final List<CompletableFuture<Snapshot>> third = hub.saveAll(List.of(p), SaveCause.WORLD_SAVE);
        third.forEach(CompletableFuture::join);
        // Two snapshots in all: the first and the third call; the second wrote nothing.
        h.m_246336_(third.size() == 1 && store.history(p.m_20148_()).join().size() == 2,
                "a changed one writes again; two snapshots in all");
        h.m_177412_();
    }

    /** Autosaves that fall due together are spread over several ticks, a few players each. */
    @GameTest(m_177046_ = EMPTY)
    public static void a_crowd_due_at_once_is_auto_saved_a_few_per_tick(final GameTestHelper h) {
        final SyncService hub = new SyncService(h.m_177100_().m_7654_(), new MemoryStore(), HUB, FAST);
        hub.setAutosaveMs(1_000);

        final List<ServerPlayer> crowd = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            final ServerPlayer p = settled(h, hub, UUID.randomUUID(), 0);
            // Each player gets a different count, from 1 to 10, so no two captures are alike.
            p.m_150109_().m_6836_(0, new ItemStack(Items.f_42412_, i + 1));
            crowd.add(p);
        }

        // All three calls pass the same time, 1_000, equal to the autosave interval set above, so
        // time passing plays no part; only the per-call limit spreads the crowd.
        final int a = hub.autosaveDue(crowd, 1_000);
        final int b = hub.autosaveDue(crowd, 1_000);
        final int c = hub.autosaveDue(crowd, 1_000);
        // Ten players fall due together and each call saves at most four, so the calls take 4,
        // then 4, then the remaining 2.
        h.m_246336_(a == 4 && b == 4 && c == 2, "spread over three ticks: " + a + ", " + b + ", " + c);
        h.m_177412_();
    }

    /**
     * Saves encoded on a separate executor still reach the store in the order they were
     * captured, so each version holds its own capture.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void saves_compressed_off_the_server_thread_reach_the_store_in_order(final GameTestHelper h) {
        final MemoryStore store = new MemoryStore();
        final SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB, FAST);
        // One separate thread does the encoding, so the writes leave the calling thread while
        // their order must still hold.
        final ExecutorService codec = Executors.newSingleThreadExecutor();
        hub.setCodecExecutor(codec);
        try {
            final ServerPlayer p = TestPlayers.mockServerPlayer(h);
            final List<CompletableFuture<Snapshot>> saves = new ArrayList<>();
            for (int i = 1; i <= 5; i++) {
                // Capture n holds n items in slot 0, so version n must decode to a count of n: v1
                // holds 1, v5 holds 5. Any reordering on the codec thread shows up as a mismatch.
                p.m_150109_().m_6836_(0, new ItemStack(Items.f_42587_, i));
                saves.add(hub.save(p, SaveCause.ADMIN));
            }
            saves.forEach(CompletableFuture::join);

            for (Snapshot s : store.history(p.m_20148_()).join()) {
                final int count = countIn(PlayerSnapshotCodec.decode(s.data()), Items.f_42587_);
                h.m_246336_(count == s.version(),
                        "v" + s.version() + " holds the capture taken " + s.version() + "th, got " + count);
            }
        } finally {
            // Shut down in finally so the executor's thread does not outlive the test when a check
            // fails.
            codec.shutdown();
        }
        h.m_177412_();
    }

    /**
     * A database that cannot be reached is tried once; further calls fail at once instead of
     * each making a new connection attempt.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void an_unreachable_database_is_retried_after_a_pause_not_on_every_call(final GameTestHelper h)
            throws IOException {
        // A local port that was free a moment ago, so nothing listens on it.
        int port;
        // Port 0 asks the system for any free port; the socket closes at the end of the try, so
        // the port is free and nothing listens on it.
        try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }

        final JdbcStore store = new JdbcStore(new JdbcStore.Settings(
                "127.0.0.1", port, "bsp", "bsp", "", false, "bsp_is_test_"));
        try {
            // Five pings against the silent port, each of which must report failure.
            for (int i = 0; i < 5; i++) {
                h.m_246336_(!store.ping().join(), "no database answers");
            }
            // Only the first ping may try to connect; the other four must fail without a new
            // attempt, so the count stays at 1.
            h.m_246336_(store.connectAttempts() == 1,
                    "one connection attempt, the other calls failed at once: " + store.connectAttempts());
        } finally {
            // Closed in finally so the store lets go of what it holds even when a check fails.
            store.close();
        }
        h.m_177412_();
    }

    /**
     * Saved health above the maximum without gear is capped at the restore, and comes back once
     * the gear's attribute applies.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void health_above_the_bare_maximum_comes_back_once_gear_applies(final GameTestHelper h) {
        final MinecraftServer server = h.m_177100_().m_7654_();
        final MemoryStore store = new MemoryStore();
        final SyncService hub = new SyncService(server, store, HUB, FAST);
        final SyncService pvp = new SyncService(server, store, PVP, FAST);
        final UUID id = UUID.randomUUID();

        final ServerPlayer p = settled(h, hub, id, 0);
        // An addition of 20 on top of the bare maximum of 20 lets health be set to 30, and that 30
        // is what the logout saves.
        p.m_21051_(Attributes.f_22276_).m_22118_(new AttributeModifier(UUID.randomUUID(), "test gear", 20.0,
                AttributeModifier.Operation.ADDITION));
        p.m_21153_(30.0f);
        hub.onLogout(p).join();

        final ServerPlayer q = TestPlayers.mockServerPlayer(h, id);
        pvp.onLogin(q, 0);
        pvp.tick(0);
        // The arriving player has no gear, so the bare maximum of 20 caps the saved 30 at the
        // restore.
        h.m_246336_(q.m_21223_() == 20.0f, "capped by the bare maximum at the restore: " + q.m_21223_());

        // The gear's modifier applies after the restore.
        q.m_21051_(Attributes.f_22276_).m_22118_(new AttributeModifier(UUID.randomUUID(), "test gear", 20.0,
                AttributeModifier.Operation.ADDITION));
        // The modifier added just above raises the maximum to 40 again, so after four ticks and a
        // tick at 1_000 the saved 30 must be back rather than left at 20.
        h.m_177306_(4, () -> {
            pvp.tick(1_000);
            h.m_246336_(q.m_21223_() == 30.0f, "the saved health is back once the gear applies: " + q.m_21223_());
            pvp.onLogout(q).join();
            h.m_177412_();
        });
    }
}
