package com.tortavik.bsp_inventorysync.grave;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.api.GraveReturn;
import com.tortavik.bsp_inventorysync.compat.DankStorage;
import com.tortavik.bsp_inventorysync.compat.PlayerReset;
import com.tortavik.bsp_inventorysync.compat.SophisticatedBackpacks;
import com.tortavik.bsp_inventorysync.give.Room;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.GraveStore;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Opening, taking from and returning graves.
 *
 * <p>Everything that touches an inventory runs on the server thread. Only the database calls run elsewhere, and their
 * answers are handled back on the server thread.
 */
public final class GraveAccess {

    /** How often an unanswered write is rechecked, and how long to wait between checks. */
    private static final int VERIFY_TRIES = 5;
    private static final long VERIFY_DELAY_MS = 2000L;

    private final GraveService graves;
    private final MinecraftServer server;

    /** The grave menus open per grave. */
    private final Map<UUID, Set<GraveMenu>> open = new HashMap<>();

    GraveAccess(GraveService graves, MinecraftServer server) {
        this.graves = graves;
        this.server = server;
    }

    /**
     * Run a future's answer on the server thread. A future that is already done while on the server thread is handled
     * right away.
     */
    <T> void onServer(CompletableFuture<T> f, BiConsumer<T, Throwable> then) {
        // A done future is joined only on the server thread, so the answer is handled in the same
        // tick. Joining wraps the failure, so its cause is unwrapped to match what whenComplete
        // would have passed.
        if (f.isDone() && server.m_18695_()) {
            T value = null;
            Throwable error = null;
            try {
                value = f.join();
            } catch (CompletionException | CancellationException e) {
                error = e.getCause() != null ? e.getCause() : e;
            }
            then.accept(value, error);
            return;
        }
        // whenComplete may run on a database thread, so the answer is always handed to
        // server.execute before it touches anything.
        f.whenComplete((v, e) -> server.execute(() -> then.accept(v, e)));
    }

    /**
     * How a write ended. "No" means it was refused. "Unknown" means the database never answered and rereading the grave
     * could not tell whether the write landed.
     */
    enum Written {
        YES,
        NO,
        UNKNOWN
    }

    /**
     * Put a grave's new contents away, and find out how it went. A write that fails with an error is not taken as a
     * refusal: the grave is reread to see whether it landed all the same.
     */
    CompletableFuture<Written> write(GraveStore store, Grave next) {
        CompletableFuture<Written> result = new CompletableFuture<>();
        CompletableFuture<Boolean> f;
        try {
            // A store that throws instead of returning a failed future is folded into the same
            // path, so it is reread like any other error rather than escaping to the caller.
            f = store.updateGrave(next);
        } catch (RuntimeException e) {
            f = CompletableFuture.failedFuture(e);
        }
        f.whenComplete((ok, error) -> {
            if (error == null) {
                result.complete(Boolean.TRUE.equals(ok) ? Written.YES : Written.NO);
            } else {
                // An error does not prove the write failed, because it may have landed before the
                // answer was lost. Only a clean answer of false counts as NO. Anything else goes
                // to rereading, so the caller never takes a landed write for a refused one.
                verify(store, next, VERIFY_TRIES, result);
            }
        });
        return result;
    }

    private void verify(GraveStore store, Grave next, int tries, CompletableFuture<Written> result) {
        CompletableFuture<Void> later = new CompletableFuture<>();
        // The wait uses a delayed executor, so no thread is held and the server thread is never
        // blocked between checks.
        CompletableFuture.delayedExecutor(VERIFY_DELAY_MS, TimeUnit.MILLISECONDS)
                .execute(() -> later.complete(null));
        // Only a failed reread is retried. A reread that answers decides at once: YES if the row
        // is exactly ours, UNKNOWN if the row has moved past our revision, otherwise NO. With 5
        // tries 2000 ms apart, UNKNOWN also comes after about 10 s of reads that all failed.
        later.thenCompose(v -> store.grave(next.id())).whenComplete((found, error) -> {
            if (error != null) {
                if (tries > 1) {
                    verify(store, next, tries - 1, result);
                } else {
                    result.complete(Written.UNKNOWN);
                }
                return;
            }
            // Ours rather than merely there: the revision has moved on by one, and everything the
            // row now holds is what we wrote.
            if (found.isPresent()
                    && found.get().revision() == next.revision() + 1
                    && same(found.get(), next)) {
                result.complete(Written.YES);
            } else if (found.isPresent() && found.get().revision() > next.revision() + 1) {
                // A later write may have come on top of ours, so whether ours landed cannot be told.
                result.complete(Written.UNKNOWN);
            } else {
                result.complete(Written.NO);
            }
        });
    }

    /** Whether the stored grave holds the whole of what was written, not its revision alone. */
    private static boolean same(Grave stored, Grave written) {
        return stored.owner().equals(written.owner())
                && stored.touchedAt() == written.touchedAt()
                && stored.xp() == written.xp()
                && stored.stacks() == written.stacks()
                && stored.archivedAt() == written.archivedAt()
                && Arrays.equals(stored.data(), written.data())
                && stored.placed() == written.placed()
                && stored.dimension().equals(written.dimension())
                && stored.x() == written.x()
                && stored.y() == written.y()
                && stored.z() == written.z();
    }

    // ===== the doors =====

    /** May this player open this grave right now? Its owner always; anyone else once it has become public. */
    public boolean mayOpen(UUID viewer, Grave g, long now) {
        return mayOpen(viewer, g, now, g.diedAt() + graves.privateMs());
    }

    private boolean mayOpen(UUID viewer, Grave g, long now, long publicAt) {
        return viewer.equals(g.owner()) || now >= publicAt;
    }

    /** The player is gone: removed, disconnected or dead. */
    private static boolean gone(ServerPlayer p) {
        return p.m_213877_() || p.m_9232_() || !p.m_6084_();
    }

    /** Opening a grave block. A block without a grave behind it is taken away. */
    public void openAt(ServerPlayer viewer, ServerLevel level, BlockPos pos) {
        // A block whose entity is missing or has no grave id is removed on sight.
        if (!(level.m_7702_(pos) instanceof GraveBlockEntity be) || be.graveId() == null) {
            removeBlock(level, pos);
            viewer.m_5661_(Component.m_237113_("This grave is empty.").m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        if (be.networked() && !graves.networked()) {
            // It is kept in the network database and this server cannot reach it.
            viewer.m_5661_(Component.m_237113_(
                            "This grave is kept in the network database, which this server cannot reach right now.")
                    .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        open(viewer, be.graveId(), false, level.m_46472_(), pos, be.publicAt());
    }

    /** Opening a grave at a distance. {@code blockPos} is where the block is, when there is one. */
    public CompletableFuture<GraveMenu> open(ServerPlayer viewer, UUID graveId, boolean admin,
            @Nullable ResourceKey<Level> blockLevel, @Nullable BlockPos blockPos) {
        return open(viewer, graveId, admin, blockLevel, blockPos, null);
    }

    /** Runs the opening on the server thread; {@code publicAt} overrides when the grave becomes public. */
    private CompletableFuture<GraveMenu> open(ServerPlayer viewer, UUID graveId, boolean admin,
            @Nullable ResourceKey<Level> blockLevel, @Nullable BlockPos blockPos, @Nullable Long publicAt) {
        CompletableFuture<GraveMenu> result = new CompletableFuture<>();
        if (server.m_18695_()) {
            open(viewer, graveId, admin, blockLevel, blockPos, publicAt, result, 2);
        } else {
            server.execute(() -> open(viewer, graveId, admin, blockLevel, blockPos, publicAt, result, 2));
        }
        return result;
    }

    /** {@code tries} is how many refused writes are retried with a fresh read. */
    private void open(ServerPlayer viewer, UUID graveId, boolean admin,
            @Nullable ResourceKey<Level> blockLevel, @Nullable BlockPos blockPos,
            @Nullable Long publicAt, CompletableFuture<GraveMenu> result, int tries) {
        if (SyncService.isSyncing(viewer.m_20148_())) {
            refuse(viewer, "Your own data is still arriving. Try again in a moment.", result);
            return;
        }
        GraveStore store = graves.storeFor(graveId);
        if (store == null) {
            refuse(viewer, "This grave is still being saved. Try again in a moment.", result);
            graves.retry();
            return;
        }
        onServer(store.grave(graveId), (found, error) -> {
            if (error != null) {
                refuse(viewer, "Graves cannot be reached right now. Try again in a moment.", result);
                return;
            }
            // A missing, empty or forgotten grave is answered the same way, and its block goes.
            if (found.isEmpty() || found.get().empty()
                    || !admin && PlayerReset.forgotten(server, found.get())) {
                if (blockPos != null && blockLevel != null) {
                    removeBlock(server.m_129880_(blockLevel), blockPos);
                }
                refuse(viewer, "This grave is empty.", result);
                return;
            }
            Grave g = found.get();
            long now = System.currentTimeMillis();
            if (g.archived() && !admin) {
                // An archived grave is only opened by admins; its block goes.
                if (blockPos != null && blockLevel != null) {
                    removeBlock(server.m_129880_(blockLevel), blockPos);
                }
                refuse(viewer, "This grave has been put away. An admin can still return it.", result);
                return;
            }
            // A publicAt from the block entity wins over the service's private period. For
            // example, diedAt 1000 with privateMs 600000 makes the grave public at 601000.
            long until = publicAt != null ? publicAt : g.diedAt() + graves.privateMs();
            if (!admin && !mayOpen(viewer.m_20148_(), g, now, until)) {
                refuse(viewer, g.ownerName() + "'s grave: only " + g.ownerName() + " may open it for another "
                        + GraveText.clock(until - now) + ".", result);
                return;
            }
            // Make sure the contents can be read before anything is written.
            try {
                // The parse result is thrown away; it only proves the data decodes before the xp
                // is cleared.
                GraveContents.of(g);
            } catch (RuntimeException e) {
                BSPInventorySync.LOGGER.error(
                        "BSP-InventorySync: grave {} ({}'s) cannot be read: {}",
                        g.shortId(), g.ownerName(), e.toString());
                refuse(viewer, "This grave cannot be read. An admin can see the server log.", result);
                return;
            }
            // Opening stamps the grave and takes its xp out in the same write; the xp is handed
            // over only after that write lands.
            Grave touched = g.withContents(g.stacks(), 0, g.data(), now);
            write(store, touched).whenComplete((written, err) -> server.execute(() -> {
                if (written != Written.YES) {
                    // A refused write is retried with a fresh read; an unanswered one is not.
                    if (written == Written.NO && tries > 0) {
                        // Re-entering open rereads the grave, so the retry writes against the
                        // revision the row holds now. With tries starting at 2, a grave is read
                        // and written at most three times. UNKNOWN is never retried because the
                        // first write may already have cleared the xp.
                        open(viewer, graveId, admin, blockLevel, blockPos, publicAt, result, tries - 1);
                    } else {
                        if (written == Written.UNKNOWN) {
                            BSPInventorySync.LOGGER.error(
                                    "BSP-InventorySync: opening grave {} ({}'s) was not confirmed by the database;"
                                            + " if its {} xp are gone, they were never given",
                                    g.shortId(), g.ownerName(), g.xp());
                        }
                        refuse(viewer, "This grave could not be opened. Try again in a moment.", result);
                    }
                    return;
                }
                // A landed write moved the stored revision on by one. The menu is built from this
                // copy so its next take writes against the right revision.
                Grave fresh = touched.nextRevision();
                // The player left meanwhile: the xp goes back into the grave.
                if (gone(viewer)) {
                    giveXpBack(store, fresh, g.xp());
                    result.complete(null);
                    return;
                }
                BSPInventorySync.LOGGER.info(
                        "BSP-InventorySync: {} opened grave {} ({}'s, {} stack(s))",
                        viewer.m_36316_().getName(), g.shortId(), g.ownerName(), g.stacks());
                if (!viewer.m_20148_().equals(g.owner())) {
                    graves.notify(g.owner(),
                            viewer.m_36316_().getName() + " opened your grave"
                            + (g.serverId().isEmpty() ? "" : " on " + g.serverId()) + ".");
                }
                viewer.m_5893_(new SimpleMenuProvider(
                        (id, inv, p) -> new GraveMenu(id, viewer, this, fresh,
                                blockLevel, blockPos),
                        Component.m_237113_(g.ownerName() + "'s grave")));
                // The xp given is the amount read before the write cleared it, not the zero now
                // stored.
                if (g.xp() > 0) {
                    viewer.m_6756_(g.xp());
                    BSPInventorySync.LOGGER.info(
                            "BSP-InventorySync: {} got the {} xp of grave {} ({}'s)",
                            viewer.m_36316_().getName(), g.xp(), g.shortId(), g.ownerName());
                }
                // Only track the menu if it is the one actually open now.
                AbstractContainerMenu current = viewer.f_36096_;
                // Opening the screen may not leave this grave's menu as the current one. The xp
                // has still been given; the menu is just not tracked, and the future completes
                // with null.
                if (current instanceof GraveMenu menu && menu.grave().id().equals(graveId)) {
                    open.computeIfAbsent(graveId, k -> new LinkedHashSet<>()).add(menu);
                    refreshOthers(menu, fresh);
                    result.complete(menu);
                } else {
                    result.complete(null);
                }
            }));
        });
    }

    /** Put the xp that was taken on opening back into the grave, for the case where the opener never arrived to keep it. */
    private void giveXpBack(GraveStore store, Grave now, int xp) {
        if (xp <= 0) {
            return;
        }
        write(store, now.withContents(now.stacks(), now.xp() + xp, now.data(), now.touchedAt()))
                .whenComplete((w, e) -> {
                    if (w != Written.YES) {
                        BSPInventorySync.LOGGER.error(
                                "BSP-InventorySync: the {} xp of grave {} could not be put back after its opener left",
                                xp, now.shortId());
                    }
                });
    }

    private void refuse(ServerPlayer viewer, String why, CompletableFuture<GraveMenu> result) {
        viewer.m_5661_(Component.m_237113_(why).m_130940_(ChatFormatting.GOLD), false);
        result.complete(null);
    }

    void closed(GraveMenu menu) {
        // The set is dropped once empty, so openScreens reads zero and the map does not keep dead
        // keys.
        Set<GraveMenu> menus = open.get(menu.grave().id());
        if (menus != null) {
            menus.remove(menu);
            if (menus.isEmpty()) {
                open.remove(menu.grave().id());
            }
        }
    }

    /** Show the grave's new state in the other open menus of it, closing them once it is empty. */
    private void refreshOthers(GraveMenu except, Grave now) {
        for (GraveMenu m : List.copyOf(open.getOrDefault(now.id(), Set.of()))) {
            if (m != except && m.player().f_36096_ == m) {
                if (now.empty()) {
                    m.finish();
                } else {
                    m.show(now);
                }
            }
        }
    }

    // ===== taking out =====

    /**
     * What a take decides, before anything is written.
     *
     * @param taken what goes into the inventory; {@code targets} where each lands, {@code -1} for anywhere with room.
     * @param left  what stays in the grave. A stack that only half fits is split.
     */
    record Plan(List<GraveContents.Entry> taken, List<Integer> targets, List<GraveContents.Entry> left) {}

    /**
     * Which of the chosen stacks will fit, and exactly where. A stack whose own slot is empty goes back to it; the rest
     * goes into the main inventory, and the part that does not fit stays in the grave.
     */
    static Plan plan(Inventory inv, GraveContents c, Collection<Integer> chosen) {
        // Copies of all 41 slots, so stacks placed earlier count against later ones.
        List<ItemStack> slots = new ArrayList<>();
        // All 41 slots are copied, so nothing in the real inventory changes while planning. Stacks
        // placed earlier take up room that later ones then cannot use.
        for (int i = 0; i < 41; i++) {
            slots.add(inv.m_8020_(i).m_41777_());
        }
        // Chosen holds entry positions in the grave, not inventory slots. Duplicates collapse, and
        // positions matching no entry are ignored.
        Set<Integer> pick = new HashSet<>(chosen);
        List<GraveContents.Entry> taken = new ArrayList<>();
        List<GraveContents.Entry> left = new ArrayList<>();
        List<Integer> targets = new ArrayList<>();
        // Stacks returning to their own slots are placed first.
        Set<Integer> wentHome = new HashSet<>();
        // Home slots are claimed in a first pass, so a stack bound for the main inventory cannot
        // take an empty slot another chosen stack wants to return to.
        for (int i = 0; i < c.entries().size(); i++) {
            int home = GraveContents.invIndex(c.entries().get(i).slot());
            // A negative home means the entry has no inventory slot of its own. A home slot that
            // is already filled sends the stack to the main inventory instead.
            if (pick.contains(i) && home >= 0 && slots.get(home).m_41619_()) {
                slots.set(home, c.entries().get(i).stack().m_41777_());
                wentHome.add(i);
            }
        }
        for (int i = 0; i < c.entries().size(); i++) {
            GraveContents.Entry e = c.entries().get(i);
            if (!pick.contains(i)) {
                left.add(e);
                continue;
            }
            ItemStack stack = e.stack();
            if (wentHome.contains(i)) {
                taken.add(e);
                targets.add(GraveContents.invIndex(e.slot()));
                continue;
            }
            int fit = placeOnMain(slots, stack);
            if (fit >= stack.m_41613_()) {
                taken.add(e);
                targets.add(-1);
            } else if (fit > 0) {
                taken.add(new GraveContents.Entry(e.slot(), stack.m_255036_(fit)));
                targets.add(-1);
                left.add(new GraveContents.Entry(e.slot(), stack.m_255036_(stack.m_41613_() - fit)));
            } else {
                left.add(e);
            }
        }
        return new Plan(taken, targets, left);
    }

    /** Place as much of the stack as fits in the main inventory, changing {@code slots}, and return how many fit. */
    private static int placeOnMain(List<ItemStack> slots, ItemStack stack) {
        // The per-slot limit is the item's own maximum, capped at 64.
        int max = Math.min(stack.m_41741_(), 64);
        int left = stack.m_41613_();
        // The first pass tops up matching stacks in the 36 main slots; the second fills empty
        // ones. For example, 50 items with a matching slot holding 30 of 64 move 34 there and 16
        // into the first empty slot, returning 50.
        for (int i = 0; i < 36 && left > 0; i++) {
            ItemStack s = slots.get(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) {
                int move = Math.min(left, max - s.m_41613_());
                if (move > 0) {
                    s.m_41769_(move);
                    left -= move;
                }
            }
        }
        for (int i = 0; i < 36 && left > 0; i++) {
            if (slots.get(i).m_41619_()) {
                int move = Math.min(left, max);
                slots.set(i, stack.m_255036_(move));
                left -= move;
            }
        }
        // The stack passed in is only read; its full count minus what is still unplaced gives what
        // fit.
        return stack.m_41613_() - left;
    }

    /**
     * Take the chosen stacks out of the grave. The grave is written first; only once that write lands are the stacks
     * handed over. If it does not, the menu is redrawn from the database.
     */
    void take(GraveMenu menu, List<Integer> chosen) {
        ServerPlayer p = menu.player();
        Grave g = menu.grave();
        GraveContents c = menu.contents();
        // The plan is made against the inventory as it is now. handOver places the stacks again
        // after the write, because the inventory may change while the write is out.
        Plan plan = plan(p.m_150109_(), c, chosen);
        // An empty selection also ends here, with the same message as a full inventory.
        if (plan.taken().isEmpty()) {
            p.m_5661_(Component.m_237113_("Make room in your inventory first.").m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        GraveStore store = graves.storeFor(g.id());
        if (store == null) {
            p.m_5661_(Component.m_237113_("This grave is still being saved. Try again in a moment.")
                    .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        long now = System.currentTimeMillis();
        Grave next = g.withContents(plan.left().size(), g.xp(),
                new GraveContents(plan.left(), c.extras()).encode(), now);
        // This is decided from the planned grave before writing, so a landed write with nothing
        // left removes the block and closes every menu of the grave.
        boolean empties = next.empty();
        // The menu stays busy until the answer is back on the server thread, where it is always
        // cleared first.
        menu.setBusy(true);

        write(store, next).whenComplete((written, error) -> server.execute(() -> {
            menu.setBusy(false);
            if (written != Written.YES) {
                if (written == Written.UNKNOWN) {
                    BSPInventorySync.LOGGER.error(
                            "BSP-InventorySync: the database never confirmed {} taking from grave {} ({}'s);"
                                    + " if the grave no longer holds {}, give them back by hand",
                            p.m_36316_().getName(), g.shortId(), g.ownerName(), describe(plan.taken()));
                    p.m_5661_(Component.m_237113_(
                                    "The database did not answer; nothing was taken. Try again in a moment.")
                            .m_130940_(ChatFormatting.GOLD), true);
                } else {
                    // The grave changed meanwhile; nothing was taken.
                    p.m_5661_(Component.m_237113_("The grave changed meanwhile; here it is as it is now.")
                            .m_130940_(ChatFormatting.GOLD), true);
                }
                // Whether refused or unanswered, the menu is redrawn from the database rather than
                // kept as planned.
                reread(menu, store);
                return;
            }
            List<ItemStack> leftover = handOver(p, plan, g);
            BSPInventorySync.LOGGER.info(
                    "BSP-InventorySync: {} took {} stack(s) from grave {} ({}'s){}",
                    p.m_36316_().getName(), plan.taken().size(), g.shortId(), g.ownerName(),
                    empties ? "; it is empty and gone" : "");
            // The grave as written is what it now holds.
            Grave stored = next.nextRevision();
            if (empties) {
                removeBlockOf(g);
                for (GraveMenu m : List.copyOf(open.getOrDefault(g.id(), Set.of()))) {
                    m.finish();
                }
                open.remove(g.id());
            } else {
                menu.show(stored);
                refreshOthers(menu, stored);
            }
            if (!leftover.isEmpty()) {
                // A take never moves xp: it stays in the grave, so the new grave holds only the
                // stacks that no longer fit.
                keepForTaker(p, g, leftover, c.extras(), 0);
            }
        }));
    }

    // ===== an admin returning a grave to whoever it is for =====

    /** Whether an admin may give this grave back: one without a block, or an archived one. */
    boolean returnable(Grave g) {
        return !g.placed() || g.archived();
    }

    /** Key in a grave's extras naming who asked for its return. */
    static final String RETURN_BY = "ReturnBy";

    /** Who marked this grave for return, or null. */
    @Nullable
    static String returnMark(Grave g) {
        try {
            CompoundTag extras = GraveContents.of(g).extras();
            return extras.m_128425_(RETURN_BY, 8)
                    ? extras.m_128461_(RETURN_BY) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Stamp the grave with who is to give it back. */
    CompletableFuture<Boolean> markReturn(Grave g, String by) {
        GraveStore store = graves.storeFor(g.id());
        if (store == null) {
            return CompletableFuture.completedFuture(false);
        }
        GraveContents c = GraveContents.of(g);
        CompoundTag extras = c.extras().m_6426_();
        extras.m_128359_(RETURN_BY, by);
        return write(store, g.withContents(g.stacks(), g.xp(), new GraveContents(c.entries(), extras).encode(),
                        g.touchedAt()))
                .thenApply(w -> w == Written.YES);
    }

    /**
     * Put one of this player's graves back on them: everything that fits goes into their inventory, the rest stays in
     * the grave or waits in a new one.
     */
    public CompletableFuture<GraveReturn> giveBack(ServerPlayer p, UUID graveId, String by) {
        CompletableFuture<GraveReturn> out = new CompletableFuture<>();
        // A throw before the first asynchronous step still completes the answer, as FAILED,
        // instead of escaping to the caller.
        try {
            giveBack(p, graveId, by, out);
        } catch (RuntimeException e) {
            fail(out, e, graveId);
        }
        return out;
    }

    private void giveBack(ServerPlayer p, UUID graveId, String by, CompletableFuture<GraveReturn> out) {
        String name = p.m_36316_().getName();
        SyncService sync = graves.syncNow();
        // With no sync service, only the isSyncing check applies. A player who is removed,
        // disconnected or dead is also BUSY, so nothing is written for them.
        if (SyncService.isSyncing(p.m_20148_()) || sync != null && !sync.settled(p.m_20148_()) || gone(p)) {
            out.complete(answer(GraveReturn.Outcome.BUSY, name
                    + "'s data is not settled here (still arriving, or their login was refused), or they are not alive; try again later.", 0, 0, 0));
            return;
        }
        GraveStore store = graves.storeFor(graveId);
        if (store == null) {
            graves.retry();
            out.complete(answer(GraveReturn.Outcome.BUSY,
                    "That grave is still being saved; try again in a moment.", 0, 0, 0));
            return;
        }
        onServer(store.grave(graveId), (found, error) -> {
            try {
                if (error != null) {
                    out.complete(answer(GraveReturn.Outcome.FAILED,
                            "Graves cannot be reached right now: " + error.getMessage(), 0, 0, 0));
                    return;
                }
                // A grave owned by someone else is answered as not found, not refused.
                if (found.isEmpty() || found.get().empty() || !found.get().owner().equals(p.m_20148_())) {
                    out.complete(answer(GraveReturn.Outcome.NOT_FOUND,
                            name + " has no such grave (or it has been emptied).", 0, 0, 0));
                    return;
                }
                Grave g = found.get();
                if (!returnable(g)) {
                    out.complete(answer(GraveReturn.Outcome.REFUSED, name + "'s grave " + g.shortId()
                            + " still stands (" + GraveActions.where(g) + "): it is opened where it stands.", 0, 0, 0));
                    return;
                }
                GraveContents c = GraveContents.of(g);
                List<Integer> all = new ArrayList<>();
                for (int i = 0; i < c.entries().size(); i++) {
                    all.add(i);
                }
                // A return takes every entry, and the plan decides what fits.
                Plan plan = plan(p.m_150109_(), c, all);
                long now = System.currentTimeMillis();
                // The return mark comes off.
                CompoundTag extras = c.extras().m_6426_();
                extras.m_128473_(RETURN_BY);
                // The grave's xp is cleared in the same write; handed gives it to the player or to
                // a new grave.
                Grave next = g.withContents(plan.left().size(), 0, new GraveContents(plan.left(), extras).encode(), now);
                // For example, an archived grave whose stacks all fit keeps its archive stamp and
                // is emptied. If two of its stacks do not fit, it is unarchived and has no block,
                // so the owner can recover them with /grave.
                if (next.archived() && !plan.left().isEmpty()) {
                    // An archived grave with stacks left over becomes an ordinary grave without a block again.
                    next = next.withArchivedAt(0).withPlaced(false);
                }
                // The lambda needs an effectively final copy, because next may be reassigned
                // above.
                Grave planned = next;

                write(store, next).whenComplete((written, err) -> server.execute(() -> {
                    try {
                        handed(p, g, c, plan, planned, store, written, by, out);
                    } catch (RuntimeException e) { fail(out, e, graveId); }
                }));
            } catch (RuntimeException e) { fail(out, e, graveId); }
        });
    }

    /** Finish a return once the database has answered its write. */
    private void handed(ServerPlayer p, Grave g, GraveContents c, Plan plan, Grave planned,
            GraveStore store, Written written, String by, CompletableFuture<GraveReturn> out) {
        String name = p.m_36316_().getName();
        // A refused write means someone else wrote the grave first, so retrying is BUSY. An
        // unanswered one is FAILED, because the stacks may already be gone from the grave.
        if (written != Written.YES) {
            if (written == Written.UNKNOWN) {
                BSPInventorySync.LOGGER.error(
                        "BSP-InventorySync: the database never confirmed {} returning grave {} ({}'s);"
                                + " if the grave no longer holds {}, give them back by hand",
                        by, g.shortId(), g.ownerName(), describe(plan.taken()));
                out.complete(answer(GraveReturn.Outcome.FAILED,
                        "The database did not answer; look with /invsync graves " + name
                        + " before trying again.", 0, 0, 0));
            } else {
                out.complete(answer(GraveReturn.Outcome.BUSY,
                        "That grave changed meanwhile (someone took from it); try again.", 0, 0, 0));
            }
            return;
        }
        Grave stored = planned.nextRevision();

        List<ItemStack> leftover = handOver(p, plan, g);

        int xp = g.xp();
        // Gone is checked once, after the hand-over. The same answer decides whether the xp is
        // given or kept in the new grave.
        boolean away = gone(p);
        if (xp > 0 && !away) {
            p.m_6756_(xp);
        }

        if (stored.empty()) {
            removeBlockOf(g);
            for (GraveMenu m : List.copyOf(open.getOrDefault(g.id(), Set.of()))) {
                m.finish();
            }
            open.remove(g.id());
        } else {
            // A null except refreshes every tracked menu of this grave, since none of them made
            // this change.
            refreshOthers(null, stored);
        }

        // What could not be handed over goes into a new grave, with the xp if the player left.
        Grave kept = null;
        int keptXp = away ? xp : 0;
        if (!leftover.isEmpty() || keptXp > 0) {
            kept = keepForTaker(p, g, leftover, c.extras(), keptXp);
        }

        // These are stack counts, not item counts. For example, 5 taken with 1 leftover returns 4;
        // with 2 already left in the grave, left is 3 and the outcome is PARTIAL.
        int returned = plan.taken().size() - leftover.size();
        int left = plan.left().size() + leftover.size();
        int xpGiven = away ? 0 : xp;
        BSPInventorySync.LOGGER.info(
                "BSP-InventorySync: {} returned grave {} ({}'s) to them: {} stack(s){}{}{}",
                by, g.shortId(), g.ownerName(), returned,
                xpGiven > 0 ? ", " + xpGiven + " xp" : "",
                plan.left().isEmpty() ? "" : "; " + plan.left().size() + " stack(s) did not fit and stay in it",
                kept == null ? "" : "; " + leftover.size() + " stack(s)"
                        + (keptXp > 0 ? " and " + keptXp + " xp" : "")
                        + " wait in a new grave " + kept.shortId());
        if (!away) {
            p.m_213846_(Component.m_237113_("An admin returned your grave: " + returned
                    + (returned == 1 ? " stack" : " stacks")
                    + (xpGiven > 0 ? ", " + xpGiven + " xp" : "") + "."
                    + (left > 0 ? " " + left + (left == 1 ? " stack" : " stacks")
                            + " did not fit and wait for you: see /grave." : ""))
                    .m_130940_(ChatFormatting.GOLD));
            // Save the player so what was given is not written over by an older save.
            SyncService sync = graves.syncNow();
            // The save runs only when something was actually given, and only for a player whose
            // data is settled here.
            if (sync != null && sync.settled(p.m_20148_()) && (returned > 0 || xpGiven > 0)) {
                sync.save(p, SaveCause.ADMIN);
            }
        }
        String where = kept == null ? ""
                : " " + leftover.size() + " stack(s) went into a new grave " + kept.shortId()
                        + " (the inventory changed or they left meanwhile).";
        out.complete(answer(left > 0 ? GraveReturn.Outcome.PARTIAL : GraveReturn.Outcome.OK,
                "Returned " + name + "'s grave " + g.shortId() + ": " + returned
                        + " stack(s)" + (xpGiven > 0 ? ", " + xpGiven + " xp" : "")
                        + (plan.left().isEmpty() ? "."
                                : "; " + plan.left().size() + " stack(s) did not fit and stay in it,"
                                        + " recoverable with /grave.") + where,
                returned, left, xpGiven));
    }

    private void fail(CompletableFuture<GraveReturn> out, RuntimeException e, UUID graveId) {
        BSPInventorySync.LOGGER.error(
                "BSP-InventorySync: returning grave {} failed", graveId.toString().substring(0, 8), e);
        out.complete(answer(GraveReturn.Outcome.FAILED,
                "Returning that grave failed: " + e + "; see the server log.", 0, 0, 0));
    }

    private GraveReturn answer(GraveReturn.Outcome outcome, String message,
            int returned, int left, int xp) {
        return new GraveReturn(outcome, message, returned, left, xp, graves.serverIdNow());
    }

    /** The stacks as count and name, for the log. */
    private static String describe(List<GraveContents.Entry> entries) {
        List<String> parts = new ArrayList<>();
        entries.forEach(e -> parts.add(e.stack().m_41613_() + " " + e.stack().m_41786_().getString()));
        return String.join(", ", parts);
    }

    /** Hand the taken stacks over in one loop so plain room is never promised twice. Returns what no longer fits. */
    private List<ItemStack> handOver(ServerPlayer p, Plan plan, Grave g) {
        List<ItemStack> leftover = new ArrayList<>();
        // A player who has gone gets nothing. Every taken stack comes back as leftover for a new
        // grave.
        if (gone(p)) {
            plan.taken().forEach(e -> leftover.add(e.stack().m_41777_()));
            return leftover;
        }
        Inventory inv = p.m_150109_();
        List<ItemStack> room = new ArrayList<>();
        for (int i = 0; i < 41; i++) {
            room.add(inv.m_8020_(i).m_41777_());
        }
        List<ItemStack> fits = new ArrayList<>();
        List<Integer> where = new ArrayList<>();
        for (int i = 0; i < plan.taken().size(); i++) {
            ItemStack s = plan.taken().get(i).stack().m_41777_();
            int target = plan.targets().get(i);
            // A home target is used only if it is still empty now. Otherwise the stack falls back
            // to the main inventory like any other.
            if (target >= 0 && room.get(target).m_41619_()) {
                room.set(target, s.m_41777_());
                fits.add(s);
                where.add(target);
            } else {
                int fit = placeOnMain(room, s);
                if (fit > 0) {
                    fits.add(s.m_255036_(fit));
                    where.add(-1);
                }
                if (fit < s.m_41613_()) {
                    leftover.add(s.m_255036_(s.m_41613_() - fit));
                }
            }
        }
        // Backpack and dank contents kept in the grave's extras follow the stacks handed over.
        restoreExtras(p.m_284548_(), fits, GraveContents.of(g).extras(), g.serverId());
        for (int i = 0; i < fits.size(); i++) {
            ItemStack s = fits.get(i);
            if (where.get(i) >= 0) {
                inv.m_6836_(where.get(i), s);
            } else {
                Room.insert(inv, s);
                // Whatever insert could not place stays in s and becomes leftover, so nothing
                // taken is lost.
                if (!s.m_41619_()) {
                    leftover.add(s);
                }
            }
        }
        inv.m_6596_();
        p.f_36095_.m_38946_();
        return leftover;
    }

    /** Write a new grave for the stacks (and xp) that could not be handed over. */
    private Grave keepForTaker(ServerPlayer p, Grave from, List<ItemStack> stacks, CompoundTag extras, int xp) {
        List<GraveContents.Entry> entries = new ArrayList<>();
        // An empty slot name gives each entry no home slot, so a later take puts it in the main
        // inventory.
        stacks.forEach(s -> entries.add(new GraveContents.Entry("", s)));
        long now = System.currentTimeMillis();
        CompoundTag keptExtras = extras.m_6426_();
        // The new grave is never marked for return, even if the old one was.
        keptExtras.m_128473_(RETURN_BY);
        Grave kept = new Grave(UUID.randomUUID(), p.m_20148_(), p.m_36316_().getName(), from.serverId(),
                from.dimension(), from.x(), from.y(), from.z(), false,
                now, now, 0, xp, entries.size(), 0, new GraveContents(entries, keptExtras).encode());
        graves.keep(kept);
        BSPInventorySync.LOGGER.info(
                "BSP-InventorySync: {} stack(s){} {} could not take from grave {} wait for them in grave {}: {}",
                stacks.size(), xp > 0 ? " and " + xp + " xp" : "",
                p.m_36316_().getName(), from.shortId(), kept.shortId(), describe(entries));
        // A disconnected player is not messaged.
        if (!p.m_9232_() && !stacks.isEmpty()) {
            p.m_5661_(Component.m_237113_(stacks.size() + (stacks.size() == 1 ? " stack" : " stacks")
                            + " did not fit; they wait for you in a grave: see /grave.")
                    .m_130940_(ChatFormatting.GOLD), false);
        }
        return kept;
    }

    /** Show the grave as the database has it now, closing the screen if the grave has gone. */
    private void reread(GraveMenu menu, GraveStore store) {
        onServer(store.grave(menu.grave().id()),
                (found, error) -> {
                    // A failed reread leaves the menu as it was.
                    if (error != null) {
                        return;
                    }
                    // An archived grave is closed here as well, matching open, where only admins
                    // reach one.
                    if (found.isEmpty() || found.get().archived() || found.get().empty()) {
                        menu.finish();
                    } else {
                        menu.show(found.get());
                    }
                });
    }

    /**
     * Restore the backpack and dank contents kept in a grave's extras for the given stacks. Nothing is restored for a
     * grave written on this server.
     */
    void restoreExtras(ServerLevel level, List<ItemStack> stacks, CompoundTag extras, String graveServer) {
        // Nothing is restored for an empty stack list, empty extras, or a grave written on this
        // server.
        if (graveServer.equals(graves.serverIdNow()) || extras.m_128456_() || stacks.isEmpty()) {
            return;
        }
        // Backpacks and danks each have their own catch, so one failing still lets the other
        // restore. Both only log the error.
        try {
            ListTag packs = packsFor(stacks, extras.m_128437_("Packs", 10));
            if (!packs.isEmpty()) {
                SophisticatedBackpacks.Module.restorePacks(packs);
            }
        } catch (Throwable t) {
            BSPInventorySync.LOGGER.error(
                    "BSP-InventorySync: backpack contents from a grave could not be written here", t);
        }
        try {
            DankStorage.Module.restoreDanks(stacks, extras.m_128437_("Danks", 10), level);
        } catch (Throwable t) {
            BSPInventorySync.LOGGER.error(
                    "BSP-InventorySync: dank contents from a grave could not be written here", t);
        }
    }

    /** The backpack entries that belong to the given stacks, including backpacks nested inside them. */
    static ListTag packsFor(Collection<ItemStack> stacks, ListTag packs) {
        Set<UUID> wanted = new HashSet<>();
        for (ItemStack s : stacks) {
            if (s.m_41782_()) {
                SophisticatedBackpacks.collectUuids(s.m_41783_(), wanted);
            }
        }
        ListTag out = new ListTag();
        Set<UUID> chosen = new HashSet<>();
        // Repeat until no further nested backpack turns up.
        boolean more = true;
        // Passes repeat because a nested backpack's entry may come earlier in the list than its
        // parent's. The chosen set keeps each entry to one copy and ends the loop once a pass adds
        // nothing.
        while (more) {
            more = false;
            for (var t : packs) {
                CompoundTag entry = (CompoundTag) t;
                // An entry without a Uuid cannot be matched and is skipped.
                if (!entry.m_128403_("Uuid")) {
                    continue;
                }
                UUID id = entry.m_128342_("Uuid");
                if (wanted.contains(id) && chosen.add(id)) {
                    out.add(entry.m_6426_());
                    SophisticatedBackpacks.collectUuids(entry.m_128469_("Contents"), wanted);
                    more = true;
                }
            }
        }
        return out;
    }

    /**
     * Take the block of a placed grave on this server out of the world, if it is loaded and still this grave's.
     *
     * @return whether the block was there to be removed.
     */
    boolean removeBlockOf(Grave g) {
        // Only a placed grave on this server has a block here to remove. A dimension that cannot
        // be parsed or found counts as no block.
        if (!g.placed() || !g.serverId().equals(graves.serverIdNow())) {
            return false;
        }
        ResourceLocation dim = ResourceLocation.m_135820_(g.dimension());
        ServerLevel level = dim == null
                ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
        BlockPos pos = new BlockPos(g.x(), g.y(), g.z());
        if (level == null || !level.m_46805_(pos)) {
            return false;
        }
        // The block is removed only if its entity still names this grave, so a newer grave at the
        // same spot is left alone.
        if (!(level.m_7702_(pos) instanceof GraveBlockEntity be) || !g.id().equals(be.graveId())) {
            return false;
        }
        removeBlock(level, pos);
        return true;
    }

    /** Whether a placed grave on this server has lost its block. A position that is not loaded counts as present. */
    boolean blockMissing(Grave g) {
        if (!g.placed() || !g.serverId().equals(graves.serverIdNow())) {
            return false;
        }
        ResourceLocation dim = ResourceLocation.m_135820_(g.dimension());
        ServerLevel level = dim == null
                ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
        BlockPos pos = new BlockPos(g.x(), g.y(), g.z());
        if (level == null || !level.m_46805_(pos)) {
            return false;
        }
        return !(level.m_7702_(pos) instanceof GraveBlockEntity be && g.id().equals(be.graveId()));
    }

    /** Break a grave block at {@code pos}, with the breaking effect, leaving air. */
    static void removeBlock(@Nullable ServerLevel level, BlockPos pos) {
        if (level == null) {
            return;
        }
        BlockState state = level.m_8055_(pos);
        // Any block that is not a grave block is left untouched.
        if (state.m_60713_(GraveRegistry.GRAVE.get())) {
            level.m_46796_(2001, pos, Block.m_49956_(state));
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** How many screens of this grave are open. */
    public int openScreens(UUID graveId) {
        return open.getOrDefault(graveId, Set.of()).size();
    }

    /** A player left the server: forget their open grave menus. */
    void loggedOut(UUID player) {
        // Sets emptied by this removal are dropped afterwards, as in closed.
        open.values().forEach(menus -> menus.removeIf(m -> m.player().m_20148_().equals(player)));
        open.values().removeIf(Set::isEmpty);
    }
}
