/*
 * Shows a player their queued gives as a 3-row chest view and either puts them into the inventory
 * or declines them. The constructor copies the rows and draws them. Clicks on the view run a
 * deposit or close the menu. Each deposit hands the current rows to GiveService and, back on the
 * server thread, replaces them with whatever did not fit. Closing with rows left declines them
 * through GiveService, unless the player is being transferred by the sync service. If a deposit is
 * still running at close, the decline waits for the deposit to finish.
 */
package com.tortavik.bsp_inventorysync.give;

import com.tortavik.bsp_inventorysync.PictureSlots;
import com.tortavik.bsp_inventorysync.storage.Give;
import com.tortavik.bsp_inventorysync.sync.Sync;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Shows the queued gives as items, with Deposit and Cancel buttons. Closing it any way other
 * than a finished deposit declines what is still waiting.
 */
public final class WaitingMenu extends ChestMenu {
    public static final int ROWS = 3;
    public static final int SLOTS = ROWS * 9;
    /**
     * Slots 0 to 17 (the top two rows) hold gives. The bottom row runs from 18 to 26 and holds
     * Cancel at 18, the info hint at 22 and Deposit at 26.
     */
    public static final int CANCEL = 18;
    public static final int INFO = 22;
    public static final int DEPOSIT = SLOTS - 1;

    private final ServerPlayer player;
    private final GiveService service;
    private final SimpleContainer view;
    private List<Give> rows;
    /**
     * Set while a deposit future is outstanding, so a second Deposit click and a close can both
     * see that one is running.
     */
    private boolean depositing;
    /**
     * Once set, clicks no longer redraw, ticks no longer refresh the hint and closing declines
     * nothing.
     */
    private boolean finished;
    /**
     * Set by a close that happens while depositing, so the deposit callback declines the leftovers
     * instead of redrawing.
     */
    private boolean cancelAfterDeposit;
    private int ticks;

    WaitingMenu(int id, ServerPlayer player, GiveService service, List<Give> rows) {
        this(id, player, service, rows, new SimpleContainer(SLOTS));
    }

    /**
     * The container is taken as a parameter so the same instance goes both to the superclass and
     * into the field, since it cannot be built and stored before super() runs.
     */
    private WaitingMenu(int id, ServerPlayer player, GiveService service, List<Give> rows,
                        SimpleContainer view) {
        super(MenuType.f_39959_, id, player.m_150109_(), view, ROWS);
        this.player = player;
        this.service = service;
        this.view = view;
        // A copy of the given rows is kept, so later changes to the caller's list do not alter
        // what is shown or deposited.
        this.rows = List.copyOf(rows);
        PictureSlots.lock(this, SLOTS);
        draw();
    }

    /** The queued rows still waiting. */
    public List<Give> rows() {
        return rows;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType type, Player who) {
        // Only this menu's 27 slots are handled here; slots in the player's own inventory fall
        // through to the superclass.
        if (slotId >= 0 && slotId < SLOTS) {
            // Only a plain left or right pickup click acts. Any other click type on these slots
            // does nothing beyond the redraw below.
            if (type == ClickType.PICKUP && (button == 0 || button == 1)) {
                if (slotId == DEPOSIT) {
                    deposit();
                } else if (slotId == CANCEL) {
                    player.m_6915_();
                    return; // closing runs the decline path through removed()
                }
            }
            // The view is redrawn and resent after every click, so whatever the client changed in
            // its own view is overwritten. This stops once the menu has finished.
            if (!finished) {
                draw();
                m_150429_();
            }
            return;
        }
        super.m_150399_(slotId, button, type, who);
    }

    private void deposit() {
        if (depositing) {
            return; // a second click while the first is applying is noise
        }
        depositing = true;
        // The deposit completes off the server thread, so the callback is scheduled back onto the
        // server thread before it touches rows or the menu state.
        service.deposit(player, rows).whenComplete((left, error) -> player.f_8924_.execute(() -> {
            depositing = false;
            // A null result leaves rows as they were, so the menu keeps offering the same gives.
            if (left != null) {
                rows = List.copyOf(left);
            }
            // A close during the deposit already skipped its own decline. This branch finishes the
            // menu and declines only what the deposit left over.
            if (cancelAfterDeposit) {
                finished = true;
                if (!rows.isEmpty() && !player.m_9232_()) {
                    // The menu was closed while depositing: decline what did not fit.
                    service.decline(player, rows.size());
                }
                return;
            }
            // When everything fitted, the menu closes itself, but only if it is still the player's
            // open menu. The finished flag stops that close from declining anything.
            if (rows.isEmpty()) {
                finished = true;
                if (player.f_36096_ == this) {
                    player.m_6915_();
                }
            } else if (player.f_36096_ == this) {
                draw();
                m_150429_();
            }
        }));
    }

    private void draw() {
        // With 20 rows, shown is 18 and slot 17 becomes "+3 more waiting" (20 - 18 + 1), leaving
        // real gives in slots 0 to 16. The 3 counted are the gives at indices 17, 18 and 19.
        int shown = Math.min(rows.size(), CANCEL); // the bottom row holds the buttons
        for (int i = 0; i < CANCEL; i++) {
            ItemStack stack = ItemStack.f_41583_;
            if (i < shown) {
                stack = rows.size() > CANCEL && i == CANCEL - 1
                        ? icon(Items.f_42516_,
                        "+" + (rows.size() - CANCEL + 1) + " more waiting")
                        : GiveService.decode(rows.get(i));
            }
            view.m_6836_(i, stack);
        }
        // The whole bottom row is first filled with blank-named filler, then Cancel and Deposit
        // overwrite their slots and drawInfo overwrites slot 22.
        for (int i = CANCEL; i < SLOTS; i++) {
            view.m_6836_(i, icon(Items.f_42191_, " "));
        }
        view.m_6836_(CANCEL, icon(Items.f_42313_, "Cancel", "Ask again at my next login"));
        view.m_6836_(DEPOSIT, icon(Items.f_42304_, "Deposit",
                "Put what fits into my inventory"));
        drawInfo();
    }

    private void drawInfo() {
        // Counts the free slots still needed for all queued rows, not only the ones drawn. For
        // example, missing 1 gives "1 more free slot needed" and missing 3 gives "3 more free
        // slots needed".
        int missing = Room.missing(player, rows.stream().map(GiveService::decode).toList());
        view.m_6836_(INFO, missing == 0
                ? icon(Items.f_42516_, "Everything fits: click Deposit")
                : icon(Items.f_42516_, "Make room in your inventory, then click Deposit",
                missing + " more free " + (missing == 1 ? "slot" : "slots") + " needed"));
    }

    @Override
    public void m_38946_() {
        // The counter increments on every call, so the hint is redrawn on calls 10, 20, 30 and so
        // on, letting it follow the player clearing inventory space.
        if (++ticks % 10 == 0 && !finished) { // refresh the free-room hint every ten ticks
            drawInfo();
        }
        super.m_38946_();
    }

    /**
     * The lore lines are stored as serialized component JSON in the stack's display tag under
     * "Lore", in gray. With no lore, no display tag is written.
     */
    private static ItemStack icon(Item item, String name, String... lore) {
        ItemStack stack = new ItemStack(item);
        stack.m_41714_(Component.m_237113_(name).m_130938_(s -> s.m_131155_(false)));
        if (lore.length > 0) {
            ListTag lines = new ListTag();
            for (String line : lore) {
                lines.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                        Component.m_237113_(line).m_130940_(ChatFormatting.GRAY)
                                .m_130938_(s -> s.m_131155_(false)))));
            }
            stack.m_41698_("display").m_128365_("Lore", lines);
        }
        return stack;
    }

    @Override
    public ItemStack m_7648_(Player who, int index) {
        // Returning an empty stack makes shift-clicks move nothing into or out of this menu.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_5622_(Slot slot) {
        // Slots in the drawn view refuse both of these checks, while the player's inventory slots
        // keep them.
        return slot.f_40218_ != view; // drawn rows are not something the cursor can pick up
    }

    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return slot.f_40218_ != view;
    }

    @Override
    public boolean m_6875_(Player who) {
        // Always returning true means the menu never closes itself for being out of range.
        return true;
    }

    @Override
    public void m_6877_(Player who) {
        super.m_6877_(who);
        // A menu that already finished, has nothing left or fails the player check on m_9232_
        // declines nothing.
        if (finished || rows.isEmpty() || player.m_9232_()) {
            return;
        }
        // A player being transferred to another server keeps the queue as it is.
        SyncService sync = Sync.active();
        if (sync != null && sync.transferTarget(player.m_20148_()).isPresent()) {
            return;
        }
        // A close during a deposit only marks the decline, because rows is about to be replaced by
        // the deposit's leftovers.
        if (depositing) {
            // Decline what is left once the running deposit has finished.
            cancelAfterDeposit = true;
            return;
        }
        service.decline(player, rows.size());
    }
}
