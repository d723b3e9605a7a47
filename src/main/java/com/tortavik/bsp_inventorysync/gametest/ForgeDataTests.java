/*
 * Game tests that run the generic Forge data module and the snapshot codec against real player
 * objects built by TestPlayers. Most tests seed one player's persistent data, capability or
 * inventory and save it through a ForgeDataModule into a fresh tag. Where a second player is
 * involved, that tag is then loaded onto it, and the checks show which keys converge, which are
 * dropped and which stay local. Exclusion lists reach the module through the module helper as
 * fixed suppliers, so each test picks its own lists; the capture checks run the registered module
 * with its configured lists instead. Two tests change global state, the capability attacher on the
 * Forge event bus and a throwaway data module, and undo it in a finally block so later tests see
 * neither.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.compat.SophisticatedBackpacks;
import com.tortavik.bsp_inventorysync.data.Modules;
import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;
import com.tortavik.bsp_inventorysync.data.RestoreContext;
import com.tortavik.bsp_inventorysync.data.vanilla.ForgeDataModule;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The generic Forge layer against real Forge objects: real player persistent data, real capabilities
 * through a test capability that the tests attach to the player. Also checks that the player's list of
 * known waystones is kept apart per server instead of travelling with the snapshot.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class ForgeDataTests {

    /**
     * Template name used by every test here; with the class-name prefix turned off by the
     * annotation above, it is looked up exactly as written.
     */
    private static final String EMPTY = "empty";

    /** A capability attached by the test below, holding a single int. */
    public static final class Counter implements ICapabilitySerializable<CompoundTag> {
        /**
         * Capability handle resolved from the token's type; getCapability compares against it by
         * identity.
         */
        public static final Capability<Counter> CAP = CapabilityManager.get(new CapabilityToken<>() {});
        public static final net.minecraft.resources.ResourceLocation KEY =
                new net.minecraft.resources.ResourceLocation("bsp_inventorysync:test_counter");

        /**
         * One cached optional per instance, handed out for every matching query instead of
         * building a new one each time.
         */
        private final LazyOptional<Counter> self = LazyOptional.of(() -> this);
        public int value;

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, net.minecraft.core.Direction side) {
            // Any other capability, from any side, gets an empty optional, so this provider
            // answers only for Counter.
            return cap == CAP ? self.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            CompoundTag t = new CompoundTag();
            // The key written here is the one the capability test reads back from the saved Caps
            // tag when it checks for 42.
            t.m_128405_("Value", value);
            return t;
        }

        @Override
        public void deserializeNBT(CompoundTag t) {
            value = t.m_128451_("Value");
        }
    }

    /** Attaches the test capability to every player while registered on the event bus. */
    static final class Attacher {
        @SubscribeEvent
        public void attach(net.minecraftforge.event.AttachCapabilitiesEvent<Entity> event) {
            // Only players get a counter; other entities built while this is registered are left
            // alone, and each player gets its own instance.
            if (event.getObject() instanceof Player) {
                event.addCapability(Counter.KEY, new Counter());
            }
        }
    }

    private static ForgeDataModule module(List<String> dataExclusions, List<String> capExclusions) {
        // The lists are wrapped in suppliers that always return exactly what was passed, so the
        // module never sees config values.
        return new ForgeDataModule(() -> dataExclusions, () -> capExclusions);
    }

    @GameTest(m_177046_ = EMPTY)
    public static void persistent_data_round_trips_and_excluded_paths_stay_local(GameTestHelper h) {
        var p = TestPlayers.mockServerPlayer(h);
        CompoundTag data = p.getPersistentData();
        data.m_128359_("examplemod:known", "spawn,home");
        data.m_128405_("starterkit:given", 1);
        CompoundTag persisted = new CompoundTag();
        persisted.m_128379_("bsp_core:TotemGranted", true);
        persisted.m_128359_("bsp_core:LastMainDim", "minecraft:overworld");
        persisted.m_128356_("bsp_core:LastMainPos", 12345L);
        // The PersistedNBT sub-tag mixes a key meant to travel with two server-local ones, so the
        // module must filter inside it rather than copy it whole.
        data.m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, persisted);

        // The default exclusions are expected to drop both LastMain keys but keep the totem grant,
        // as the checks below assert.
        ForgeDataModule m = module(Modules.DEFAULT_DATA_EXCLUSIONS, Modules.DEFAULT_CAP_EXCLUSIONS);
        CompoundTag out = new CompoundTag();
        // save writes the player's data under Data in out; the same out tag is later handed to
        // load.
        m.save(p, out);
        CompoundTag saved = out.m_128469_("Data");
        h.m_246336_(saved.m_128461_("examplemod:known").equals("spawn,home")
                && saved.m_128451_("starterkit:given") == 1, "mod keys saved");
        CompoundTag savedPersisted = saved.m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        h.m_246336_(savedPersisted.m_128471_("bsp_core:TotemGranted"), "the grant travels");
        h.m_246336_(!savedPersisted.m_128441_("bsp_core:LastMainDim")
                && !savedPersisted.m_128441_("bsp_core:LastMainPos"),
                "the server-local positions are left out: " + savedPersisted);

        // Apply onto another player: keys converge, the local keys survive untouched.
        ServerPlayer q = TestPlayers.mockServerPlayer(h);
        // Player q starts with other positions, a false grant and a key the snapshot lacks, so
        // each check below can tell copying, keeping and removal apart.
        CompoundTag qp = new CompoundTag();
        qp.m_128359_("bsp_core:LastMainDim", "minecraft:the_nether");
        qp.m_128356_("bsp_core:LastMainPos", 999L);
        qp.m_128379_("bsp_core:TotemGranted", false);
        q.getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, qp);
        q.getPersistentData().m_128405_("stale:key", 7);
        // Load is expected to keep q's excluded keys while replacing everything else with the
        // snapshot's set, which is why stale:key disappears and the grant turns true.
        m.load(q, out);
        CompoundTag after = q.getPersistentData();
        h.m_246336_(after.m_128461_("examplemod:known").equals("spawn,home")
                && after.m_128451_("starterkit:given") == 1, "mod keys applied");
        h.m_246336_(!after.m_128441_("stale:key"), "keys absent from the snapshot are gone");
        CompoundTag afterPersisted = after.m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        h.m_246336_(afterPersisted.m_128471_("bsp_core:TotemGranted"), "the grant applied");
        h.m_246336_(afterPersisted.m_128461_("bsp_core:LastMainDim").equals("minecraft:the_nether")
                && afterPersisted.m_128454_("bsp_core:LastMainPos") == 999L,
                "this server's positions kept: " + afterPersisted);

        // Modules.get returns null for an unregistered id, which the last test also relies on.
        h.m_246336_(Modules.get("forge") != null, "the generic module is registered");
        // capture runs the registered modules, and module picks out the forge module's tag, which
        // holds the same Data layout as a direct save.
        CompoundTag snapshot = PlayerSnapshotCodec.capture(p);
        h.m_246336_(PlayerSnapshotCodec.module(snapshot, "forge").m_128469_("Data")
                .m_128451_("starterkit:given") == 1, "in the snapshot");
        h.m_177412_();
    }

    /** A BalmData tag holding a Waystones list, a cooldown and another mod's key. */
    private static CompoundTag balmData(String... ids) {
        // othermod:flag sits beside WaystonesData so the test can show that only that entry is
        // cut, not all of BalmData; the cooldown lives inside WaystonesData and goes with it.
        CompoundTag waystones = new CompoundTag();
        ListTag list = new ListTag();
        for (String id : ids) list.add(StringTag.m_129297_(id));
        waystones.m_128365_("Waystones", list);
        waystones.m_128356_("WarpStoneCooldownUntilUnix", 42L);
        CompoundTag balm = new CompoundTag();
        balm.m_128365_("WaystonesData", waystones);
        balm.m_128405_("othermod:flag", 1);
        return balm;
    }

    /**
     * Walks PersistedNBT, then BalmData, then WaystonesData down to the Waystones list that server
     * B is expected to keep.
     */
    private static ListTag knownWaystones(ServerPlayer p) {
        // 8 is the string tag type
        return p.getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG)
                .m_128469_("BalmData").m_128469_("WaystonesData")
                .m_128437_("Waystones", 8);
    }

    @GameTest(m_177046_ = EMPTY)
    public static void known_waystones_stay_on_each_server(GameTestHelper h) {
        // Server A: the player knows some stones and has a totem grant.
        ServerPlayer onA = TestPlayers.mockServerPlayer(h);
        CompoundTag persistedA = new CompoundTag();
        persistedA.m_128365_("BalmData", balmData("a-1", "a-2"));
        persistedA.m_128379_("bsp_core:TotemGranted", true);
        onA.getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, persistedA);

        // Capture on A: the list is out, the grant and the rest travel.
        ForgeDataModule m = module(Modules.withAlwaysExcluded(List.of()), Modules.DEFAULT_CAP_EXCLUSIONS);
        CompoundTag out = new CompoundTag();
        m.save(onA, out);
        CompoundTag savedPersisted = out.m_128469_("Data")
                .m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        h.m_246336_(!savedPersisted
                        .m_128469_("BalmData")
                        .m_128441_("WaystonesData"),
                "the known waystones are not saved: " + savedPersisted);
        h.m_246336_(savedPersisted.m_128471_("bsp_core:TotemGranted")
                        && savedPersisted
                        .m_128469_("BalmData")
                        .m_128451_("othermod:flag") == 1,
                "the rest of PlayerPersisted and of BalmData still is: " + savedPersisted);

        // Without any exclusion, as in an old-style snapshot, the list is saved.
        CompoundTag old = new CompoundTag();
        // An empty data-exclusion list switches every data filter off; this unfiltered save
        // becomes the input for server B below.
        module(java.util.List.of(), Modules.DEFAULT_CAP_EXCLUSIONS).save(onA, old);
        h.m_246336_(old.m_128469_("Data")
                        .m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG)
                        .m_128469_("BalmData")
                        .m_128441_("WaystonesData"),
                "the old-style snapshot holds the list");

        // Server B: its own list survives applying A's snapshot carrying A's list.
        ServerPlayer onB = TestPlayers.mockServerPlayer(h);
        CompoundTag persistedB = new CompoundTag();
        persistedB.m_128365_("BalmData", balmData("b-1"));
        onB.getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, persistedB);
        // Load uses m, which excludes the list, so B's single stone b-1 should survive even though
        // old carries a-1 and a-2.
        m.load(onB, old);
        ListTag kept = knownWaystones(onB);
        // With the list left alone, B holds exactly one entry and it is b-1; one of A's ids
        // arriving instead would change the size or the first entry.
        h.m_246336_(kept.size() == 1 && kept.m_128778_(0).equals("b-1"),
                "server B keeps its own list: " + kept);

        // And the same through the registered module and the config as it is.
        CompoundTag snapshot = PlayerSnapshotCodec.capture(onA);
        h.m_246336_(!PlayerSnapshotCodec.module(snapshot, "forge").m_128469_("Data")
                .m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG)
                .m_128469_("BalmData")
                .m_128441_("WaystonesData"),
                "nor through the registered module and the config as it is");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void capabilities_round_trip_through_forge_and_excluded_ids_are_skipped(GameTestHelper h) {
        // Checked first because the rest of the test depends on the module reaching Forge's
        // capability serialization.
        h.m_246336_(ForgeDataModule.capsSupported(), "Forge's serializeCaps and deserializeCaps are reachable");

        // Attach the test capability to players created while this test runs.
        Attacher attacher = new Attacher();
        // Registered before any player is built, because AttachCapabilitiesEvent fires while an
        // entity is constructed; the finally block unregisters so other tests' players get no
        // counter.
        MinecraftForge.EVENT_BUS.register(attacher);
        try {
            ServerPlayer p = TestPlayers.mockServerPlayer(h);
            // A missing counter means the attacher never ran for this player, and the test stops
            // with that message.
            Counter c = p.getCapability(Counter.CAP)
                    .orElseThrow(() -> new AssertionError("no test capability on the mock player"));
            c.value = 42;

            // No exclusions at all, so the counter should be saved under Caps keyed by its
            // ResourceLocation string.
            ForgeDataModule m = module(List.of(), List.of());
            CompoundTag out = new CompoundTag();
            m.save(p, out);
            CompoundTag caps = out.m_128469_("Caps");
            h.m_246336_(caps.m_128469_(Counter.KEY.toString()).m_128451_("Value") == 42,
                    "the capability is in the snapshot under its id: " + caps);

            // Apply onto a fresh player: the value converges.
            ServerPlayer q = TestPlayers.mockServerPlayer(h);
            Counter qc = q.getCapability(Counter.CAP)
                    .orElseThrow(() -> new AssertionError("no test capability"));
            // Starting q at 1 means seeing 42 afterwards proves load overwrote the value.
            qc.value = 1;
            m.load(q, out);
            h.m_246336_(qc.value == 42, "the capability value arrived, got " + qc.value);

            // Excluded by id: skipped on save, left untouched on load.
            ForgeDataModule excluding = module(List.of(), List.of(Counter.KEY.toString()));
            CompoundTag out2 = new CompoundTag();
            excluding.save(p, out2);
            h.m_246336_(!out2.m_128469_("Caps").m_128441_(Counter.KEY.toString()),
                    "an excluded capability is not saved");
            // Set to 5 and then loaded from out, which still holds 42, so an unchanged 5 shows the
            // exclusion is honoured on load as well as on save.
            qc.value = 5;
            excluding.load(q, out);
            h.m_246336_(qc.value == 5, "an excluded capability is not applied either");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(attacher);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void backpack_uuids_are_found_in_items_and_nested_contents(GameTestHelper h) {
        // Random ids, so a match can only come from reading the tag, never from a default value.
        java.util.UUID outer = java.util.UUID.randomUUID();
        java.util.UUID inner = java.util.UUID.randomUUID();

        // The uuid is on the stack, at the top level of its tag.
        ItemStack pack = new ItemStack(Items.f_151058_);
        // The id goes straight into the stack's own tag under contentsUuid, the top-level spot
        // contentsUuid is expected to read.
        pack.m_41784_().m_128362_("contentsUuid", outer);
        h.m_246336_(SophisticatedBackpacks.contentsUuid(pack).orElseThrow().equals(outer),
                "the contents uuid is read from the tag");
        h.m_246336_(SophisticatedBackpacks.contentsUuid(new ItemStack(Items.f_42329_)).isEmpty(),
                "plain items have none");

        // A backpack carried inside a backpack's own contents is found as well.
        CompoundTag contents = new CompoundTag();
        ListTag items = new ListTag();
        CompoundTag nested = new CompoundTag();
        nested.m_128359_("id", "sophisticatedbackpacks:backpack");
        CompoundTag nestedTag = new CompoundTag();
        nestedTag.m_128362_("contentsUuid", inner);
        nested.m_128365_("tag", nestedTag);
        items.add(nested);
        CompoundTag inv = new CompoundTag();
        inv.m_128365_("Items", items);
        contents.m_128365_("inventory", inv);
        // Insertion order is kept, but the check uses set equality, so only membership matters:
        // exactly inner, once.
        java.util.Set<java.util.UUID> found = new java.util.LinkedHashSet<>();
        SophisticatedBackpacks.collectUuids(contents, found);
        h.m_246336_(found.equals(java.util.Set.of(inner)), "the nested uuid is found: " + found);

        // Carried packs are those in the inventory and the ender chest.
        var p = TestPlayers.mockServerPlayer(h);
        // One pack holding outer goes into an inventory slot and another holding inner into the
        // first ender chest slot, per the check's message, so carried must gather both sources.
        p.m_150109_().m_6836_(3, pack);
        ItemStack chestPack = new ItemStack(Items.f_151058_);
        chestPack.m_41784_().m_128362_("contentsUuid", inner);
        p.m_36327_().m_6836_(0, chestPack);
        h.m_246336_(SophisticatedBackpacks.Module.carried(p)
                        .equals(java.util.Set.of(outer, inner)),
                "carried packs come from the inventory and the ender chest: "
                        + SophisticatedBackpacks.Module.carried(p));
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void adapters_stay_out_without_their_mods_and_the_restore_context_is_set_during_apply(GameTestHelper h) {
        // None of curios, the backpacks, or dank storage is in this dev run; their
        // adapters and modules must stay inert then.
        h.m_246336_(!com.tortavik.bsp_inventorysync.compat.Curios.present()
                        && !com.tortavik.bsp_inventorysync.compat.SophisticatedBackpacks.present()
                        && !com.tortavik.bsp_inventorysync.compat.DankStorage.present(),
                "none of the three mods is in this dev run");
        h.m_246336_(Modules.get("curios") == null && Modules.get("backpacks") == null
                        && Modules.get("dank") == null,
                "so none of their modules is registered");

        // The restore context reaches modules during apply and only then.
        var p = TestPlayers.mockServerPlayer(h);
        // Captured before the test module exists, so the empty tag added under Modules later gives
        // apply an entry for test_context.
        CompoundTag snapshot = PlayerSnapshotCodec.capture(p);
        h.m_246336_(RestoreContext.current() == null, "no context outside a restore");
        // A one-element array lets the anonymous module record what it saw, since the lambda-style
        // class cannot assign a local directly.
        final RestoreContext[] seen = new RestoreContext[1];
        Modules.register(new com.tortavik.bsp_inventorysync.api.DataModule() {
            @Override
            public String id() {
                return "test_context";
            }

            @Override
            public void save(net.minecraft.server.level.ServerPlayer player, CompoundTag out) {
            }

            @Override
            public void load(net.minecraft.server.level.ServerPlayer player, CompoundTag in) {
                seen[0] = RestoreContext.current();
            }
        });
        try {
            snapshot.m_128469_("Modules").m_128365_("test_context", new CompoundTag());
            // Source hub and target pvp differ, so the module should see a context reporting
            // another server with hub as its source.
            PlayerSnapshotCodec.apply(p, snapshot, new RestoreContext("hub", "pvp"));
            h.m_246336_(seen[0] != null && seen[0].fromAnotherServer()
                            && seen[0].sourceServer().equals("hub"),
                    "modules see where the snapshot came from: " + seen[0]);
            // Same source and target, as on a relog, so fromAnotherServer must be false.
            PlayerSnapshotCodec.apply(p, snapshot, new RestoreContext("pvp", "pvp"));
            h.m_246336_(!seen[0].fromAnotherServer(), "a relog on the same server is not from another server");
            // The overload without a context is expected to leave current null during load,
            // overwriting the earlier seen value.
            PlayerSnapshotCodec.apply(p, snapshot);
            h.m_246336_(seen[0] == null, "no context when none is given");
        } finally {
            // Unregistered in finally so later captures and applies never reach this module, even
            // when an assertion above throws.
            Modules.unregister("test_context");
        }
        // Checked after every apply has returned, so a context left set by any of the three calls
        // would show here.
        h.m_246336_(RestoreContext.current() == null, "the context is cleared after the apply");
        h.m_177412_();
    }
}
