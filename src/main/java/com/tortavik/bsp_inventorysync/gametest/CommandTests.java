/*
 * Game tests that run the admin actions, and the command tree through the server dispatcher, then
 * check the text lines they produce. The status, snapshot and adoption tests each build their own
 * SyncService over a MemoryStore with the "hub" server id. The dump test works on a mock player
 * alone. The actions return futures of line lists, which the tests join before checking. Capture
 * gathers what a dispatched command sends its source, so those runs can be checked the same way.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.command.AdminActions;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.Presence;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.Snapshot;
import com.tortavik.bsp_inventorysync.sync.ArrivalPolicy;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Admin commands and actions, checked through their chat output.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class CommandTests {
    /**
     * Template name passed to every test's annotation in this class.
     */
    private static final String EMPTY = "empty";
    /**
     * Server id given to each SyncService here; the status, listing, rollback and resync lines are
     * expected to quote it.
     */
    private static final String HUB = "hub";

    /** Collects everything the actions send the command source. */
    static final class Capture implements CommandSource {
        /**
         * Text of each component received, in arrival order; the tests join these with newlines
         * and search the result.
         */
        final List<String> lines = new ArrayList<>();

        @Override public void m_213846_(Component component) {
            // Keeps only the component's plain string, so the checks compare text and not styling.
            lines.add(component.getString());
        }

        @Override public boolean m_6999_() {
            return true;
        }

        @Override public boolean m_7028_() {
            return true;
        }

        @Override public boolean m_6102_() {
            return false;
        }

        /**
         * Builds a source stack whose output comes back into this capture, at the given
         * permission; the tests pass 2 for an admin and 0 for a player without rights.
         */
        CommandSourceStack stack(GameTestHelper h, int permission) {
            return new CommandSourceStack(this, Vec3.f_82478_, Vec2.f_82462_, h.m_177100_(), permission, "test",
                    Component.m_237113_("test"), h.m_177100_().m_7654_(), null);
        }
    }

    /**
     * Returns a mock player that has gone through login and one service tick at time 0; the
     * snapshot test relies on this leaving no stored versions, since its first save becomes v1.
     */
    private static ServerPlayer settled(GameTestHelper h, SyncService service) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        service.onLogin(p, 0);
        service.tick(0);
        return p;
    }

    /**
     * Newline-joined so a single contains check can match text on any line.
     */
    private static String joined(List<String> lines) {
        return String.join("\n", lines);
    }

    @GameTest(m_177046_ = EMPTY)
    public static void status_describes_the_service_and_the_store(GameTestHelper h) {
        // A 10,000 ms arrival timeout, which the status text is expected to state as "timeout 10
        // s".
        SyncService service = new SyncService(h.m_177100_().m_7654_(), new MemoryStore(), HUB,
                new ArrivalPolicy(10_000, false));
        List<String> lines = AdminActions.status(service).join();
        String all = joined(lines);
        h.m_246336_(all.contains("\"hub\"") && all.contains("api 2")
                        && all.contains("api 2"),
                "names the server and the api: " + all);
        h.m_246336_(all.contains("in-memory store"), "describes the store");
        h.m_246336_(all.contains("modules: inventory, ender_chest, experience, game, vitals, advancements, forge"),
                "lists the modules: " + all);
        h.m_246336_(all.contains("timeout 10 s, then apply the last known"), "states the arrival policy");
        h.m_246336_(all.contains("BSP-Core: isTotem=") && all.contains("store ping: ok"),
                "totem rule source and a ping");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_command_tree_is_registered_and_refuses_when_sync_is_off(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        Capture op = new Capture();
        // Dispatches the real command at permission 2; a result of 0 together with the "off"
        // message is expected because sync is not enabled in this run.
        int result = server.m_129892_().m_230957_(op.stack(h, 2), "invsync status");
        h.m_246336_(result == 0 && joined(op.lines).contains("inventory sync is off on this server"),
                "sync is off in this dev run and the command says so: " + op.lines);

        Capture nobody = new Capture();
        // The same command at permission 0 must not reach the mod at all, so none of its wording
        // may appear.
        server.m_129892_().m_230957_(nobody.stack(h, 0), "invsync status");
        h.m_246336_(!joined(nobody.lines).contains("inventory sync"),
                "a player without permission 2 gets only the usual unknown-command error: " + nobody.lines);

        Capture unknown = new Capture();
        // An unknown player name should fail while the argument is parsed, so there is output but
        // never the listing header.
        server.m_129892_().m_230957_(unknown.stack(h, 2), "invsync snapshots no_such_player_here");
        h.m_246336_(!unknown.lines.isEmpty() && !joined(unknown.lines).contains("snapshot(s)"),
                "an unknown player name is an error from the argument: " + unknown.lines);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void snapshots_restore_pin_resync_and_save_through_the_actions(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // The store's clock is fixed at 1,000,000 ms, so every snapshot carries that time and the
        // ages listed below are exact.
        MemoryStore store = new MemoryStore(() -> 1_000_000L);
        SyncService service = new SyncService(server, store, HUB, new ArrivalPolicy(1_000, false));
        ServerPlayer p = settled(h, service);
        String name = p.m_36316_().getName();
        UUID id = p.m_20148_();

        // Slot 0 holds one item before the first save and two before the second, so the stack size
        // later shows which version was applied.
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42410_, 1));
        service.save(p, SaveCause.LOGOUT).join(); // v1: a stack of one
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42410_, 2));
        service.save(p, SaveCause.DEATH).join(); // v2: a stack of two

        // Listed at 1,060,000 ms, which is 60,000 ms after the store's fixed time, hence "60 s
        // ago"; one header line plus one line per version, newest first.
        List<String> listed = AdminActions.snapshots(service, id, name, 1_060_000L).join();
        h.m_246336_(listed.size() == 3 && listed.get(0).equals(name + ": 2 snapshot(s)"),
                "header line: " + listed);
        h.m_246336_(listed.get(1).startsWith("  v2  death  from " + HUB + "  60 s ago")
                        && listed.get(2).startsWith("  v1  logout  from " + HUB),
                "newest first with cause, server and age: " + listed);
        // An id with no history yields a single explanatory line rather than an empty list.
        h.m_246336_(AdminActions.snapshots(service, UUID.randomUUID(), "ghost", 0).join()
                .equals(List.of("ghost has no snapshots")), "no snapshots line");

        // Restoring v1 applies it to the player and saves the result at once, so it becomes v3,
        // the newest.
        List<String> rolled = AdminActions.restore(service, server, p, 1).join();
        h.m_246336_(rolled.get(0).startsWith("rolled " + name + " back to v1 (logout from " + HUB + ")")
                        && rolled.get(0).endsWith("; saved as v3"),
                "rollback line, saved at once as the newest: " + rolled);
        h.m_246336_(p.m_150109_().m_8020_(0).m_41613_() == 1, "v1's inventory applied");

        // An unknown version number changes nothing and answers with one line.
        h.m_246336_(AdminActions.restore(service, server, p, 9).join()
                .equals(List.of(name + " has no snapshot v9")), "unknown version");

        h.m_246336_(AdminActions.pin(service, id, name, 1, true).join()
                        .get(0).contains("v1 pinned"), "pin line");
        // Reads v1 back from the store itself, so the pin is shown to be persisted and not only
        // reported.
        Snapshot v1 = store.snapshot(id, 1).join().orElseThrow();
        h.m_246336_(v1.pinned(), "pinned in the store");

        List<String> afterRollback = AdminActions.snapshots(service, id, name, 1_060_000L).join();
        // The list now has a header and three versions: index 1 is v3 with cause admin, index 3 is
        // v1 marked pinned.
        h.m_246336_(afterRollback.get(1).startsWith("  v3  admin")
                        && afterRollback.get(3).endsWith("pinned"),
                "the rollback's admin save is newest, v1 listed as pinned: " + afterRollback);

        h.m_246336_(AdminActions.pin(service, id, name, 7, true).join()
                .equals(List.of(name + " has no snapshot v7")), "pinning an unknown version");
        h.m_246336_(AdminActions.pin(service, id, name, 1, false).join().get(0)
                .contains("unpinned"), "unpin line");

        // resync applies the newest, which is the rollback's own save.
        List<String> resynced = AdminActions.resync(service, p).join();
        h.m_246336_(resynced.get(0).startsWith("applied v3 from " + HUB + " to " + name),
                "resync applies the newest, the rollback's own save: " + resynced);
        // A stack of one shows that v3 carries v1's contents, not v2's two.
        h.m_246336_(p.m_150109_().m_8020_(0).m_41613_() == 1,
                "the rollback (v1's inventory) is what the newest holds");

        // A new mock player has no history, so resync reports that nothing was applied.
        ServerPlayer fresh = TestPlayers.mockServerPlayer(h);
        h.m_246336_(AdminActions.resync(service, fresh).join().get(0).endsWith("has no snapshot; nothing applied"),
                "resync with nothing stored");

        List<String> saved = AdminActions.save(service, p).join();
        // After v1, v2 and the rollback's v3, an admin save becomes v4, and latest() returns it
        // with cause ADMIN.
        h.m_246336_(saved.get(0).startsWith("saved " + name + " as v4"),
                "admin save line: " + saved);
        h.m_246336_(store.latest(id).join().orElseThrow().cause() == SaveCause.ADMIN, "as an admin save");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void dump_sums_up_the_modules_and_writes_a_file(GameTestHelper h) throws IOException {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        // Puts one item in slot 0 so the written file has inventory content to look for.
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42393_));

        // Unlike the other actions, dump returns its lines directly rather than as a future.
        List<String> lines = AdminActions.dump(server, p);
        String all = joined(lines);
        h.m_246336_(lines.get(0).startsWith(p.m_36316_().getName() + ": ")
                        && lines.get(0).contains("compressed"), "header with the compressed size: " + lines.get(0));
        h.m_246336_(all.contains("  inventory: ") && all.contains("  forge: "), "one line per module: " + all);

        String last = lines.get(lines.size() - 1);
        h.m_246336_(last.startsWith("written to bsp_inventorysync/dumps/" + p.m_36316_().getName()),
                "the file path is reported: " + last);
        // The text after "written to " is a relative path, resolved against a server directory to
        // find the written file.
        Path file = server.m_129843_(LevelResource.f_78182_).resolve(last.substring("written to ".length()));
        h.m_246336_(Files.isRegularFile(file) && Files.readString(file).contains("netherite_sword"),
                "the SNBT file holds the inventory");
        // Deletes the dump so repeated runs do not leave files behind.
        Files.delete(file);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void adopted_players_are_checked_in_and_saved_on_logout(GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        SyncService service = new SyncService(h.m_177100_().m_7654_(), store, HUB, new ArrivalPolicy(1_000, false));
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42065_));

        // Adoption at time 0 of a one-player list is expected to report a count of 1.
        int adopted = service.adopt(List.of(p), 0);
        h.m_246336_(adopted == 1, "one adopted");
        // Adoption must record the player as online on this server id in the store's presence
        // data.
        Presence presence = store.presence(p.m_20148_()).join().orElseThrow();
        h.m_246336_(presence.online() && presence.serverId().equals(HUB), "checked in here: " + presence);
        // At 60,000 ms, one auto-save interval after the adoption at 0, exactly one of the given
        // players is due.
        h.m_246336_(service.autosaveDue(List.of(p), 60_000) == 1,
                "their auto-save turn comes one interval after the adoption");

        service.onLogout(p).join();
        // After the logout the history is expected to hold two entries and the presence to read
        // offline.
        h.m_246336_(store.history(p.m_20148_()).join().size() == 2
                        && !store.presence(p.m_20148_()).join().orElseThrow().online(),
                "the logout saved and released as usual");
        h.m_177412_();
    }
}
