/*
 * Tests the grave rules on a game-test server: when a grave can be recovered, put away or deleted,
 * and who may open, give or remove it. Each test builds a GraveService over a WorldGraveStore and
 * makes graves in one of two ways: through a simulated death on a pad (die), or by writing a
 * record without a block straight into the local store (noSpot). Times are passed in as
 * milliseconds offset from a base, so day boundaries are checked without waiting. Results are
 * checked through replies, the store's contents and the world's blocks. The last-but-one test
 * joins two services through one shared MemoryStore to follow a notice from one server to another.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.SyncConfig;
import com.tortavik.bsp_inventorysync.grave.GraveActions;
import com.tortavik.bsp_inventorysync.grave.GraveContents;
import com.tortavik.bsp_inventorysync.grave.GraveMenu;
import com.tortavik.bsp_inventorysync.grave.GraveService;
import com.tortavik.bsp_inventorysync.grave.WorldGraveStore;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The grave rules on a test server: the three clocks and who may take what
 * when.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class GraveRuleTests {

    /**
     * Template name given to every test. With the class prefix turned off, it is used as it
     * stands.
     */
    private static final String EMPTY = "empty";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Every time offset below is built
     * from it.
     */
    private static final long DAY = 86_400_000L;

    /**
     * Builds a service whose sync supplier returns null, so no other server is involved. The
     * clocks are set here rather than read from config, so the day counts in the tests stay fixed.
     */
    private static GraveService service(GameTestHelper h) {
        GraveService g = new GraveService(h.m_177100_().m_7654_(), new WorldGraveStore(),
                () -> null, 2);
        // The tests read these as: recoverable from anywhere after 7 days, put away after 30
        // unopened days, deleted 30 days after being put away.
        g.setTimes(7 * DAY, 30 * DAY, 30 * DAY);
        return g;
    }

    /** Kills a mock player on a free pad and leaves a placed grave. */
    private static Grave die(GameTestHelper h, GraveService graves, ServerPlayer p,
                             int x, int z, long when, ItemStack... stacks) {
        // Each pad is its own x, z cell at height 0, and the player stands one block above it.
        // Adding 0.5 to x and z puts the player in the middle of the cell. Tests that die twice
        // use different cells, such as 2,2 and 5,5.
        h.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_);
        BlockPos abs = h.m_177449_(new BlockPos(x, 1, z));
        p.m_6027_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5);
        // The layout is recorded before the drops reach onDrops, following the same order as a
        // death.
        graves.recordLayout(p, h.m_177100_().m_269111_().m_268989_());
        List<ItemEntity> drops = new ArrayList<>();
        // Each stack becomes an item entity at the player's position, standing in for what a death
        // drops.
        for (ItemStack s : stacks) {
            drops.add(new ItemEntity(h.m_177100_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), s.m_41777_()));
        }
        // The death time comes from the caller, so a test can date the death in the past. The
        // check fails the test unless a placed grave came back, so callers use the result without
        // a null check.
        Grave g = graves.onDrops(p, h.m_177100_().m_269111_().m_268989_(), drops, when);
        h.m_246336_(g != null && g.placed(), "a grave");
        return g;
    }

    /** A grave recorded without a block, as a death with no spot for it
     *  leaves one. */
    private static Grave noSpot(GraveService graves, UUID owner, long when) {
        // The grave is put straight into the local store at y -70 with no block in the world. Its
        // data holds one entry, slot "inv:0" with 3 of an item, and empty extras. The same time
        // fills both timestamp arguments, so the record looks untouched since death.
        Grave g = new Grave(UUID.randomUUID(), owner, "Steve", "", "minecraft:overworld",
                0, -70, 0, false, when, when, 0, 0, 1, 0,
                new GraveContents(List.of(new GraveContents.Entry("inv:0",
                        new ItemStack(Items.f_42415_, 3))), new CompoundTag()).encode());
        // join waits for the store write, so the grave exists before the test asks the service
        // about it.
        graves.local().addGrave(g).join();
        return g;
    }

    /**
     * Joins the plain text of each line with " | " so a failed check prints the whole list in its
     * message.
     */
    private static String text(List<Component> lines) {
        return String.join(" | ", lines.stream().map(Component::getString).toList());
    }

    /** Six days: the owner has to go to the grave. Seven days: it opens
     *  wherever the owner is. */
    @GameTest(m_177046_ = EMPTY)
    public static void a_grave_left_unopened_for_seven_days_is_recovered_from_anywhere(GameTestHelper h) {
        // The death is dated at t0, the real current time. Recovery is then asked for at t0 plus
        // whole days.
        GraveService graves = service(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        long t0 = System.currentTimeMillis();
        Grave g = die(h, graves, p, 3, 3, t0, new ItemStack(Items.f_42415_, 4));

        // Too early anywhere but at the grave.
        String early = GraveActions.recover(graves, p, g.shortId(),
                t0 + 6 * DAY).join();
        // At six days the grave cannot be taken from afar. The reply points the owner to it and
        // gives the wait left, 7 − 6 = 1 day.
        h.m_246336_(early != null && early.startsWith("Go to it:") && early.contains("1 day"),
                "after six days: go to it, one day to wait: " + early);
        // A refused recovery must leave no grave screen open.
        h.m_246336_(p.f_36096_ == p.f_36095_, "no screen");

        // Seven days: anywhere.
        h.m_246336_(GraveActions.recover(graves, p, g.shortId(),
                t0 + 7 * DAY + 1).join() == null, "after seven days it opens");
        // The call above is made at 7 days plus 1 ms, just past the boundary; a null reply means
        // it succeeded. The open menu must belong to this grave's id.
        h.m_246336_(p.f_36096_ instanceof GraveMenu m
                && m.grave().id().equals(g.id()), "its screen, wherever the player is");
        p.m_6915_();

        // An unknown id.
        h.m_246336_(GraveActions.recover(graves, p, "ffffffff",
                t0 + 8 * DAY).join().startsWith("No grave of yours"), "an unknown id");
        h.m_177412_();
    }

    /** A grave that found no spot can be recovered at once, and the list
     *  shows the owner where each of their graves is. */
    @GameTest(m_177046_ = EMPTY)
    public static void a_grave_that_found_no_spot_is_recovered_at_once_and_the_list_shows_where_each_one_is(GameTestHelper h) {
        GraveService graves = service(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        long now = System.currentTimeMillis();
        // Dated two minutes back, so the no-spot grave dated one minute back is newer and comes
        // first in the list.
        Grave standing = die(h, graves, p, 3, 3, now - 2 * 60_000L,
                new ItemStack(Items.f_42406_, 4));
        Grave lost = noSpot(graves, p.m_20148_(), now - 60_000);
        // Dated 120 days back and then put away at now, so the owner's list must leave it out.
        Grave away = noSpot(graves, p.m_20148_(), now - 120 * DAY);
        graves.local().updateGrave(away.withArchivedAt(now)).join();

        List<Component> lines = GraveActions.list(graves, p.m_20148_(), now).join();
        String all = text(lines);
        // Header plus one line per visible grave: 1 + 2 = 3 lines, and the header counts 2.
        h.m_246336_(lines.size() == 3
                && lines.get(0).getString().equals("Your graves (2)"),
                "two graves, the put-away one left out: " + all);
        h.m_246336_(lines.get(1).getString().contains("could not be placed")
                        && lines.get(1).getString().contains("[Recover]"),
                "the newest, with no spot, has [Recover]: " + lines.get(1).getString());
        // The click action is read from the first part of the line. It must run the recover
        // command with the lost grave's short id.
        ClickEvent click = lines.get(1).m_7360_().get(0).m_7383_().m_131182_();
        h.m_246336_(click != null && click.m_130623_().equals("/grave recover " + lost.shortId()),
                "the link runs /grave recover <id>: "
                        + (click == null ? null : click.m_130623_()));
        // The placed grave shows its coordinates. With only two minutes gone, its wait still reads
        // as 7 days.
        h.m_246336_(lines.get(2).getString().contains(standing.x() + " "
                        + standing.y() + " " + standing.z())
                && lines.get(2).getString().contains("(from anywhere in 7 days)"),
                "the standing one says where it is and when it can be recovered: "
                        + lines.get(2).getString());

        // The grave with no block opens at once.
        h.m_246336_(GraveActions.recover(graves, p, lost.shortId(), now).join() == null
                && p.f_36096_ instanceof GraveMenu, "no spot: recovered at once");
        p.m_6915_();
        h.m_177412_();
    }

    /** Thirty unopened days: the block goes, the grave is kept. Thirty more:
     *  the grave is gone. */
    @GameTest(m_177046_ = EMPTY)
    public static void thirty_days_unopened_puts_a_grave_away_and_thirty_more_delete_it(GameTestHelper h) {
        GraveService graves = service(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        long t0 = System.currentTimeMillis();
        // The death is at t0. Every sweep below is timed from it.
        Grave g = die(h, graves, p, 3, 3, t0, new ItemStack(Items.f_42616_, 6));
        BlockPos at = new BlockPos(g.x(), g.y(), g.z());

        // sweep returns how many graves it changed. 29 days is under the 30-day limit, so it
        // changes none.
        h.m_246336_(graves.sweep(t0 + 29 * DAY).join() == 0, "nothing at 29 days");
        // At 31 days the one grave is put away.
        h.m_246336_(graves.sweep(t0 + 31 * DAY).join() == 1, "put away at 31 days");
        Grave away = graves.local().grave(g.id()).join().orElseThrow();
        // Putting it away resets touchedAt to the sweep time, t0 + 31 days, so the delete clock
        // runs from there.
        h.m_246336_(away.archived() && away.touchedAt() == t0 + 31 * DAY,
                "archived, its clock restarted");
        // The block at the grave's recorded position must be gone.
        h.m_246336_(h.m_177100_().m_8055_(at).m_60795_(), "its block is gone");
        // With its only grave put away, the owner's list falls back to the no-graves line.
        h.m_246336_(GraveActions.list(graves, p.m_20148_(), t0 + 31 * DAY)
                        .join().get(0).getString().equals("You have no graves."),
                "the owner no longer sees it");
        // The admin list for the same player still includes it, marked as put away.
        h.m_246336_(String.join(" ", GraveActions.adminList(graves, p.m_20148_(),
                        "Steve", t0 + 31 * DAY).join()).contains("put away"), "an admin does");

        // Still kept at 60 days.
        h.m_246336_(graves.sweep(t0 + 60 * DAY).join() == 0
                && graves.local().grave(g.id()).join().isPresent(), "still kept 29 days after");
        // Gone at 62.
        h.m_246336_(graves.sweep(t0 + 62 * DAY).join() == 1
                && graves.local().grave(g.id()).join().isEmpty(), "deleted for good 31 days after");
        h.m_177412_();
    }

    /** Opening a grave restarts every clock. */
    @GameTest(m_177046_ = EMPTY)
    public static void opening_a_grave_restarts_its_clocks(GameTestHelper h) {
        GraveService graves = service(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        long now = System.currentTimeMillis();
        // Dated 40 days back, past both the 7-day and the 30-day limits.
        Grave g = die(h, graves, p, 3, 3, now - 40 * DAY, new ItemStack(Items.f_42413_, 2));

        // The owner opens it directly through the access object, with the flag false and no extra
        // arguments.
        GraveMenu m = graves.access().open(p, g.id(), false, null, null).join();
        h.m_246336_(m != null, "opened");
        p.m_6915_();

        // Measured from the open, not from the death.
        h.m_246336_(graves.sweep(now + 1000).join() == 0, "not put away: opened just now");
        Grave after = graves.local().grave(g.id()).join().orElseThrow();
        // The open also restarted the 7-day clock, so the grave is not recoverable from anywhere
        // one second later.
        h.m_246336_(!graves.recoverable(after, now + 1000), "and the seven days start again");
        h.m_177412_();
    }

    /** A put-away grave can be opened by an admin, not by its owner. */
    @GameTest(m_177046_ = EMPTY)
    public static void a_put_away_grave_is_for_admins_only(GameTestHelper h) {
        GraveService graves = service(h);
        ServerPlayer owner = TestPlayers.mockServerPlayer(h);
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        // A day old and without a block, so its owner could otherwise recover it. Putting it away
        // on the next line is the only thing that shuts them out.
        Grave g = noSpot(graves, owner.m_20148_(), System.currentTimeMillis() - DAY);
        graves.local().updateGrave(g.withArchivedAt(System.currentTimeMillis())).join();

        // A null menu from open means refused.
        h.m_246336_(graves.access().open(owner, g.id(), false, null, null).join() == null,
                "its owner is refused");
        // From adminOpen, a null reply means success, and the admin must now have a grave menu.
        h.m_246336_(GraveActions.adminOpen(graves, admin, owner.m_20148_(), "Steve",
                g.shortId()).join() == null && admin.f_36096_ instanceof GraveMenu,
                "an admin opens it");
        admin.m_6915_();

        // An unknown id.
        h.m_246336_(GraveActions.adminOpen(graves, admin, owner.m_20148_(), "Steve",
                "ffffffff").join().contains("no grave with the id"), "ids that do not exist are refused");
        h.m_177412_();
    }

    /** A grave given to a player keeps its contents, loses its block and
     *  becomes theirs, so it cannot be given a second time. */
    @GameTest(m_177046_ = EMPTY)
    public static void an_admin_gives_a_whole_grave_once_by_making_it_theirs(GameTestHelper h) {
        GraveService graves = service(h);
        ServerPlayer owner = TestPlayers.mockServerPlayer(h);
        ServerPlayer to = TestPlayers.mockServerPlayer(h);
        // Two stacks go in, so the given grave must still count 2 stacks.
        Grave g = die(h, graves, owner, 3, 3, System.currentTimeMillis(),
                new ItemStack(Items.f_42415_, 20), new ItemStack(Items.f_42416_, 5));
        BlockPos at = new BlockPos(g.x(), g.y(), g.z());

        // The grave is found by the old owner and short id, then handed to the new player. The
        // last argument names who gave it.
        List<String> reply = GraveActions.adminGive(graves, h.m_177100_().m_7654_(),
                owner.m_20148_(), "Steve", g.shortId(), to.m_20148_(), "Alex", "Admin").join();
        Grave theirs = graves.local().grave(g.id()).join().orElseThrow();
        // After the give, the same grave id now has the new owner and is no longer placed. Its
        // contents are kept.
        h.m_246336_(theirs.owner().equals(to.m_20148_()) && !theirs.placed()
                        && theirs.stacks() == 2,
                "the grave is Alex's now, with no block: " + reply);
        h.m_246336_(h.m_177100_().m_8055_(at).m_60795_(), "its block is gone");
        // With no block, the given grave can be recovered at once.
        h.m_246336_(GraveActions.list(graves, to.m_20148_(), System.currentTimeMillis())
                        .join().get(1).getString().contains("[Recover]"),
                "Alex can recover it at once");

        // Given once, it is no longer the old owner's to give again.
        List<String> again = GraveActions.adminGive(graves, h.m_177100_().m_7654_(),
                owner.m_20148_(), "Steve", g.shortId(), to.m_20148_(), "Alex", "Admin").join();
        // The second give looks the grave up under the old owner again. It is now someone else's,
        // so it reads as unknown.
        h.m_246336_(again.get(0).contains("no grave with the id"), "never twice: " + again);
        h.m_177412_();
    }

    /** The backpack contents stored with a grave survive the giving. */
    @GameTest(m_177046_ = EMPTY)
    public static void a_given_grave_keeps_its_backpack_contents(GameTestHelper h) {
        GraveService graves = service(h);
        ServerPlayer owner = TestPlayers.mockServerPlayer(h);
        // The extras hold a "Packs" list with one pack: a UUID and empty contents.
        CompoundTag extras = new CompoundTag();
        ListTag packs = new ListTag();
        CompoundTag pack = new CompoundTag();
        pack.m_128362_("Uuid", UUID.randomUUID());
        pack.m_128365_("Contents", new CompoundTag());
        packs.add(pack);
        extras.m_128365_("Packs", packs);
        // Made by hand, not placed, with one inventory entry and the pack extras encoded into its
        // data.
        Grave g = new Grave(UUID.randomUUID(), owner.m_20148_(), "Steve", "", "minecraft:overworld",
                0, 0, 0, false, 1, 1, 0, 0, 1, 0,
                new GraveContents(List.of(new GraveContents.Entry("inv:0",
                        new ItemStack(Items.f_42009_))), extras).encode());
        graves.local().addGrave(g).join();

        // Given to a player who is not on this server.
        UUID elsewhere = UUID.randomUUID();
        // The receiving UUID belongs to no player on this server.
        List<String> reply = GraveActions.adminGive(graves, h.m_177100_().m_7654_(),
                owner.m_20148_(), "Steve", g.shortId(), elsewhere, "Elsewhere", "Admin").join();
        Grave theirs = graves.local().grave(g.id()).join().orElseThrow();
        // The pack list is read back from the decoded data (10 is the NBT compound tag type) and
        // must still hold its entry.
        h.m_246336_(theirs.owner().equals(elsewhere)
                        && !GraveContents.decode(theirs.data()).extras()
                        .m_128437_("Packs", 10).isEmpty(),
                "given to a player on another server, its backpack contents go with it: " + reply);
        h.m_177412_();
    }

    /** An admin lists a player's graves by id and removes one by id: the
     *  grave is emptied and kept as a marker, and its block goes. */
    @GameTest(m_177046_ = EMPTY)
    public static void an_admin_removes_a_grave_and_its_block(GameTestHelper h) {
        GraveService graves = service(h);
        ServerPlayer owner = TestPlayers.mockServerPlayer(h);
        // The two graves sit on different pads, one minute apart, so the list order can be
        // checked.
        Grave older = die(h, graves, owner, 2, 2, System.currentTimeMillis() - 60_000L,
                new ItemStack(Items.f_42398_));
        Grave newer = die(h, graves, owner, 5, 5, System.currentTimeMillis(),
                new ItemStack(Items.f_42410_));

        List<String> listed = GraveActions.adminList(graves, owner.m_20148_(), "Steve",
                System.currentTimeMillis()).join();
        // Header plus two lines. Each line starts with the short id, newest first.
        h.m_246336_(listed.size() == 3
                && listed.get(1).startsWith(newer.shortId())
                && listed.get(2).startsWith(older.shortId()),
                "listed by id, newest first: " + listed);

        List<String> reply = GraveActions.adminRemove(graves, h.m_177100_().m_7654_(),
                owner.m_20148_(), "Steve", older.shortId(), "Admin").join();
        // Removing keeps the record in the store but empties it.
        h.m_246336_(reply.get(0).startsWith("Removed")
                        && graves.local().grave(older.id()).join().orElseThrow().empty(),
                "emptied, kept as a marker: " + reply);
        // The emptied grave drops out of the admin list, leaving the header and the other grave.
        h.m_246336_(GraveActions.adminList(graves, owner.m_20148_(), "Steve",
                System.currentTimeMillis()).join().size() == 2, "and no longer listed");
        h.m_246336_(h.m_177100_().m_8055_(new BlockPos(older.x(), older.y(), older.z()))
                .m_60795_(), "its block too");
        h.m_246336_(graves.local().grave(newer.id()).join().isPresent(), "the other stays");
        h.m_177412_();
    }

    /** Somebody else opens the grave on one server: the owner, playing on
     *  another, gets the notice there, once. */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public static void the_owner_hears_on_another_server_when_someone_opens_their_grave(GameTestHelper h) {
        // The two sync services share one memory store under the names "a" and "b", standing in
        // for two servers with one database. Each grave service has its own world store.
        MemoryStore memory = new MemoryStore();
        SyncService syncA = new SyncService(h.m_177100_().m_7654_(), memory, "a");
        SyncService syncB = new SyncService(h.m_177100_().m_7654_(), memory, "b");
        GraveService onA = new GraveService(h.m_177100_().m_7654_(),
                new WorldGraveStore(), () -> syncA, 2);
        GraveService onB = new GraveService(h.m_177100_().m_7654_(),
                new WorldGraveStore(), () -> syncB, 2);
        // The private period on a is set to zero, so a player other than the owner may open the
        // grave straight away.
        onA.setPrivateMs(0);
        // The owner is online on server b, not on server a.
        ServerPlayer owner = TestPlayers.mockServerPlayer(h);
        ServerPlayer other = TestPlayers.mockServerPlayer(h);
        // Server a finds no live player, so the owner counts as offline there. Server b finds only
        // the owner.
        onA.setLivePlayerLookup(id -> null);
        onB.setLivePlayerLookup(id -> id.equals(owner.m_20148_()) ? owner : null);

        Grave g = die(h, onA, owner, 3, 3, System.currentTimeMillis(),
                new ItemStack(Items.f_42415_, 2));

        // The steps depend on each other: the grave must reach the shared store before it is
        // opened, and the notice must be stored before b hands it out.
        h.m_177425_()
                .m_177552_(() -> h.m_246336_(memory.graveCount() == 1, "in the database"))
                .m_177562_(() -> {
                    // The other player is moved to where the owner died, which is where the grave
                    // stands.
                    other.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
                    h.m_246336_(onA.access().open(other, g.id(), false, null, null).join() != null,
                            "someone else opens it on a");
                    other.m_6915_();
                })
                .m_177552_(() -> h.m_246336_(memory.extra("grave_notice", owner.m_20148_()).join().isPresent(),
                        "a notice waits for the owner"))
                .m_177562_(() -> {
                    // deliverNotices returns how many notices it handed over. Delivering removes
                    // the stored notice, so a second call finds none and returns 0.
                    h.m_246336_(onB.deliverNotices(List.of(owner)).join() == 1,
                            "server b hands it to them");
                    h.m_246336_(memory.extra("grave_notice", owner.m_20148_()).join().isEmpty(),
                            "and it is gone");
                    // The same notice is not delivered twice.
                    h.m_246336_(onB.deliverNotices(List.of(owner)).join() == 0,
                            "never twice");
                })
                .m_177543_();
    }

    /**
     * The config defaults must match the clocks that service() sets (7, 30 and 30 days), plus a
     * 60-minute private period.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void graves_are_on_by_default(GameTestHelper h) {
        h.m_246336_(SyncConfig.GRAVES_ENABLED.getDefault(), "graves.enabled defaults to true");
        h.m_246336_(SyncConfig.GRAVE_RECOVER_DAYS.getDefault() == 7
                        && SyncConfig.GRAVE_ARCHIVE_DAYS.getDefault() == 30
                        && SyncConfig.GRAVE_DELETE_DAYS.getDefault() == 30
                        && SyncConfig.GRAVE_PRIVATE_MINUTES.getDefault() == 60,
                "7, 30, 30 days and 60 minutes");
        h.m_177412_();
    }
}
