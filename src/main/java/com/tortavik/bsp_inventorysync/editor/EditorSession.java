/*
 * Holds a working copy of one player's 41 inventory stacks and 27 ender-chest stacks, next to
 * untouched snapshots, and turns clicks on a 54-slot screen into moves between those lists and a
 * single cursor stack. click sends each slot to the confirmation buttons, the bottom-row toolbar
 * or the active tab's handler, and display renders the same slots for the current tab. Saving runs
 * computeDiff against the snapshots and switches to the CONFIRM tab, where only the Confirm button
 * yields Result.CONFIRM. A caller can use unchanged to check that the live player still matches
 * the snapshots.
 */
package com.tortavik.bsp_inventorysync.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * One open editing of one player's inventory and ender chest. This class moves
 * {@link ItemStack}s between lists and reports what a click asks for.
 *
 * <p>In the inventory tab the main inventory takes slots 0..35 (hotbar in the fourth row),
 * armour then offhand fill 36..40. The ender chest tab uses 0..26, the item tab lists the
 * catalogue in slots 0..44. The bottom row is the toolbar.
 */
public final class EditorSession {

    /**
     * Six rows of nine: the first 45 slots (PAGE) show content and the last nine are the toolbar,
     * so slot 50 is toolbar position 5, T_NEXT.
     */
    public static final int SLOTS = 54;
    public static final int PAGE = 45;
    /**
     * 36 main stacks, then storage indexes 36..39 for armour and 40 for the offhand, as
     * inventoryIndex and armourFor expect.
     */
    public static final int INVENTORY_SIZE = 41;
    public static final int ENDER_SIZE = 27;

    /**
     * CONFIRM is entered only through T_SAVE; beforeConfirm remembers the tab that Back returns
     * to.
     */
    public enum Tab { INVENTORY, ENDER, ITEMS, CONFIRM }
    /**
     * CLOSE comes from either Cancel button and CONFIRM only from the confirmation screen; every
     * edit returns NONE.
     */
    public enum Result { NONE, CLOSE, CONFIRM }

    /**
     * Indexed by 39 minus the storage index, so index 39 gives HEAD and index 36 gives FEET.
     */
    private static final EquipmentSlot[] ARMOUR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /**
     * Indexed by screen slot minus 36 in display; screen slot 36 holds storage 39, the head slot,
     * so the order lines up with Helmet first and Offhand last.
     */
    private static final String[] ARMOUR_NAMES = {"Helmet", "Chestplate", "Leggings", "Boots", "Offhand"};

    // Positions in the bottom-row toolbar.
    static final int T_INVENTORY = 0;
    static final int T_ENDER = 1;
    static final int T_ITEMS = 2;
    static final int T_PREV = 3;
    static final int T_PAGE = 4;
    static final int T_NEXT = 5;
    static final int T_TRASH = 6;
    static final int T_CANCEL = 7;
    static final int T_SAVE = 8;

    // Positions of the buttons in the bottom row of the confirmation screen.
    static final int C_BACK = 3;
    /**
     * Positions of the confirmation row not named here show filler and do nothing.
     */
    static final int C_CANCEL = 5;
    static final int C_CONFIRM = 8;

    /**
     * Counts in these lists are totals across both containers, so one entry may be larger than a
     * normal stack.
     */
    public record Diff(List<ItemStack> added, List<ItemStack> removed) {
        static final Diff NONE = new Diff(List.of(), List.of());

        public boolean isEmpty() {
            return added.isEmpty() && removed.isEmpty();
        }

        /** One line such as "+2 Golden Apple, -1 Axe". */
        public String describe() {
            List<String> parts = new ArrayList<>();
            added.forEach(s -> parts.add("+" + s.m_41613_() + " " + s.m_41786_().getString()));
            removed.forEach(s -> parts.add("-" + s.m_41613_() + " " + s.m_41786_().getString()));
            // Added entries come before removed ones; with both lists empty the text is "no
            // changes".
            return parts.isEmpty() ? "no changes" : String.join(", ", parts);
        }
    }

    private final UUID target;
    private final String targetName;
    /**
     * Working copy that clicks edit; it always has exactly INVENTORY_SIZE entries, and ender
     * always has ENDER_SIZE.
     */
    private final List<ItemStack> inv = new ArrayList<>();
    private final List<ItemStack> ender = new ArrayList<>();
    /**
     * Snapshots filled only by the constructor and read only by unchanged and computeDiff, so they
     * keep the starting contents.
     */
    private final List<ItemStack> invBefore = new ArrayList<>();
    private final List<ItemStack> enderBefore = new ArrayList<>();
    /**
     * Never empty, so the floorMod and get in currentCategory always have an element.
     */
    private final List<ItemCatalog.Category> categories;
    private Tab tab = Tab.INVENTORY;
    private Tab beforeConfirm = Tab.INVENTORY;
    private int category;
    private int page;
    /**
     * The stack picked up but not yet placed; it belongs to no list, and T_TRASH simply drops it.
     */
    private ItemStack cursor = ItemStack.f_41583_;
    /**
     * Recomputed on each save, so the confirmation screen shows contents as they were at that
     * moment.
     */
    private Diff diff = Diff.NONE;

    public EditorSession(ServerPlayer player, List<ItemCatalog.Category> categories) {
        this(player.m_20148_(), player.m_36316_().getName(),
                copy(player.m_150109_(), INVENTORY_SIZE), copy(player.m_36327_(), ENDER_SIZE), categories);
    }

    public EditorSession(UUID target, String targetName, List<ItemStack> inventory, List<ItemStack> enderChest,
                         List<ItemCatalog.Category> categories) {
        this.target = target;
        this.targetName = targetName;
        // Short input lists are padded with empty stacks and longer ones are cut off. Each stack
        // is copied separately into the working list and the snapshot, so edits never reach the
        // snapshot.
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            ItemStack s = i < inventory.size() ? inventory.get(i) : ItemStack.f_41583_;
            inv.add(s.m_41777_());
            invBefore.add(s.m_41777_());
        }
        for (int i = 0; i < ENDER_SIZE; i++) {
            ItemStack s = i < enderChest.size() ? enderChest.get(i) : ItemStack.f_41583_;
            ender.add(s.m_41777_());
            enderBefore.add(s.m_41777_());
        }
        // With no categories a single empty "Items" category is used, and the item tab then shows
        // nothing.
        this.categories = categories.isEmpty() ? List.of(new ItemCatalog.Category("Items", List.of())) : categories;
    }

    /** Copies of the first n stacks of a container. */
    private static List<ItemStack> copy(Container c, int n) {
        List<ItemStack> out = new ArrayList<>();
        // Stops at the container's own size, leaving the constructor to pad the rest.
        for (int i = 0; i < n && i < c.m_6643_(); i++) {
            out.add(c.m_8020_(i).m_41777_());
        }
        return out;
    }

    public UUID target() {
        return target;
    }

    public String targetName() {
        return targetName;
    }

    public Tab tab() {
        return tab;
    }

    public ItemStack cursor() {
        return cursor;
    }

    public Diff diff() {
        return diff;
    }

    public List<ItemStack> inventory() {
        // Returns copies, so a caller cannot change session state through the returned stacks.
        return inv.stream().map(ItemStack::m_41777_).toList();
    }

    public List<ItemStack> enderChest() {
        return ender.stream().map(ItemStack::m_41777_).toList();
    }

    /** Whether the given contents still match those this session started from. */
    public boolean unchanged(List<ItemStack> inventoryNow, List<ItemStack> enderNow) {
        // Both lists must match, checked against the snapshots rather than the working copies.
        return same(invBefore, inventoryNow) && same(enderBefore, enderNow);
    }

    /**
     * Loops over a's length only: entries missing from b count as empty, and extra entries in b
     * are ignored.
     */
    private static boolean same(List<ItemStack> a, List<ItemStack> b) {
        for (int i = 0; i < a.size(); i++) {
            if (!ItemStack.m_41728_(a.get(i), i < b.size() ? b.get(i) : ItemStack.f_41583_)) {
                return false;
            }
        }
        return true;
    }

    /** A click in the editing screen. */
    public Result click(int slot, int button, boolean shift) {
        // Clicks outside the 54 slots, such as a click outside the window, do nothing.
        if (slot < 0 || slot >= SLOTS) {
            return Result.NONE;
        }
        // The confirmation screen takes every slot before the toolbar or tab handlers see it.
        if (tab == Tab.CONFIRM) {
            return clickConfirm(slot);
        }
        if (slot >= PAGE) {
            return clickToolbar(slot - PAGE);
        }
        switch (tab) {
            case INVENTORY -> {
                int i = inventoryIndex(slot);
                // Shift-clicks are ignored here. Storage 36..39 are armour slots holding one item,
                // while the offhand at 40 holds up to 64 like the main slots.
                if (i >= 0 && !shift) {
                    clickEditable(inv, i, button, i >= 36 && i <= 39 ? armourFor(i) : null,
                            i >= 36 && i <= 39 ? 1 : 64);
                }
            }
            case ENDER -> {
                if (slot < ENDER_SIZE && !shift) {
                    clickEditable(ender, slot, button, null, 64);
                }
            }
            // Only the item tab acts on shift.
            case ITEMS -> clickList(slot, button, shift);
            default -> {
            }
        }
        return Result.NONE;
    }

    /** The storage index for a slot in the inventory tab, or -1 for a dead slot. */
    static int inventoryIndex(int slot) {
        // Screen rows 0..26 show storage 9..35, the fourth row 27..35 shows the hotbar 0..8, and
        // 36..39 show the armour reversed. For example slot 0 maps to 9, slot 27 to 0 and slot 36
        // to 39; slots 41..44 are dead.
        if (slot < 27) {
            return 9 + slot;
        }
        if (slot < 36) {
            return slot - 27;
        }
        return switch (slot) {
            case 36 -> 39;
            case 37 -> 38;
            case 38 -> 37;
            case 39 -> 36;
            case 40 -> 40;
            default -> -1;
        };
    }

    private static EquipmentSlot armourFor(int index) {
        // Only called for indexes 36..39, which keeps 39 - index within 0..3.
        return ARMOUR[39 - index];
    }

    /** A slot that holds real items of the edited player. */
    private void clickEditable(List<ItemStack> list, int i, int button, EquipmentSlot armour, int slotLimit) {
        ItemStack inSlot = list.get(i);
        // Armour slots only take armour for that slot.
        if (armour != null && !cursor.m_41619_() && LivingEntity.m_147233_(cursor) != armour) {
            return;
        }
        // The smaller of the slot's own limit and the maximum for the item involved, which is the
        // cursor's item if it has one and otherwise the slot's; an armour slot always gives 1.
        int limit = Math.min(slotLimit, (cursor.m_41619_() ? inSlot : cursor).m_41741_());
        // Button 1 moves single items or halves; any other button moves whole stacks.
        if (button == 1) {
            if (cursor.m_41619_()) {
                if (!inSlot.m_41619_()) {
                    // Takes the larger half: from 5 the cursor gets 3 and 2 stay. Taking the only
                    // item empties the slot, which tidy resets.
                    cursor = inSlot.m_41620_((inSlot.m_41613_() + 1) / 2);
                    tidy(list, i);
                }
            } else if (inSlot.m_41619_()) {
                list.set(i, cursor.m_41620_(1));
            } else if (ItemStack.m_150942_(inSlot, cursor)) {
                // Adds one item only while the slot is under its limit; otherwise the click does
                // nothing.
                if (inSlot.m_41613_() < limit) {
                    inSlot.m_41769_(1);
                    cursor.m_41774_(1);
                }
            } else {
                swap(list, i, slotLimit);
            }
        } else if (cursor.m_41619_()) {
            // The stack object itself moves to the cursor, and the slot gets the shared empty
            // stack.
            cursor = inSlot;
            list.set(i, ItemStack.f_41583_);
        } else if (inSlot.m_41619_()) {
            // Places at most the limit: a cursor of 10 dropped on an empty armour slot places 1
            // and keeps 9.
            list.set(i, cursor.m_41620_(Math.min(cursor.m_41613_(), limit)));
        } else if (ItemStack.m_150942_(inSlot, cursor)) {
            // Merging 30 from the cursor onto 40 with a limit of 64 moves 24 and leaves 6 on the
            // cursor.
            int move = Math.min(cursor.m_41613_(), limit - inSlot.m_41613_());
            if (move > 0) {
                inSlot.m_41769_(move);
                cursor.m_41774_(move);
            }
        } else {
            swap(list, i, slotLimit);
        }
        // An emptied cursor is reset to the shared empty stack, so cursor() never hands out a
        // spent stack.
        if (cursor.m_41619_()) {
            cursor = ItemStack.f_41583_;
        }
    }

    private void swap(List<ItemStack> list, int i, int slotLimit) {
        // Swapping in a stack bigger than the slot allows is refused.
        if (cursor.m_41613_() <= slotLimit) {
            ItemStack was = list.get(i);
            list.set(i, cursor);
            cursor = was;
        }
    }

    private static void tidy(List<ItemStack> list, int i) {
        // Replace an emptied stack with the shared empty stack.
        if (list.get(i).m_41619_()) {
            list.set(i, ItemStack.f_41583_);
        }
    }

    /** Catalogue entry: shift adds a full stack to the main inventory, left takes a full stack, right takes one more. */
    private void clickList(int slot, int button, boolean shift) {
        // Slots past the end of the current page's items give an empty entry and are ignored.
        ItemStack entry = listEntry(slot);
        if (entry.m_41619_()) {
            return;
        }
        if (shift) {
            // Adds a fresh full stack to slots 0..35 and leaves the cursor as it is.
            addToMain(entry.m_255036_(entry.m_41741_()));
            return;
        }
        // A cursor holding a different item blocks the click, so catalogue clicks never destroy
        // other items.
        if (!cursor.m_41619_() && !ItemStack.m_150942_(cursor, entry)) {
            return;
        }
        if (button == 1) {
            if (cursor.m_41619_()) {
                // Right-click starts a one-item stack, then adds one per click until the item's
                // maximum.
                cursor = entry.m_255036_(1);
            } else if (cursor.m_41613_() < cursor.m_41741_()) {
                cursor.m_41769_(1);
            }
        } else {
            // Left-click replaces the cursor, which is empty or the same item, with a new full
            // stack.
            cursor = entry.m_255036_(entry.m_41741_());
        }
    }

    private void addToMain(ItemStack stack) {
        // Two passes: first matching partial stacks are topped up, then the first empty slot takes
        // the rest. Both passes scan from index 0, so the hotbar fills first, and armour and
        // offhand are never touched.
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            ItemStack s = inv.get(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack) && s.m_41613_() < s.m_41741_()) {
                int move = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
                s.m_41769_(move);
                stack.m_41774_(move);
            }
        }
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            if (inv.get(i).m_41619_()) {
                inv.set(i, stack.m_41777_());
                // Emptying the stack ends both loops, so at most one empty slot is used.
                stack.m_41764_(0);
            }
        }
        // Whatever does not fit is discarded.
    }

    private ItemCatalog.Category currentCategory() {
        // floorMod keeps the index inside the list even if category is out of range.
        return categories.get(Math.floorMod(category, categories.size()));
    }

    private int pages() {
        // Rounds up: 100 items make 3 pages, and an empty category still counts as 1 page.
        return Math.max(1, (currentCategory().items().size() + PAGE - 1) / PAGE);
    }

    private ItemStack listEntry(int slot) {
        List<ItemStack> items = currentCategory().items();
        // Page 2, slot 10 reads item 2*45+10 = 100.
        int i = page * PAGE + slot;
        return i >= 0 && i < items.size() ? items.get(i) : ItemStack.f_41583_;
    }

    private Result clickToolbar(int t) {
        switch (t) {
            case T_INVENTORY -> tab = Tab.INVENTORY;
            case T_ENDER -> tab = Tab.ENDER;
            case T_ITEMS -> {
                // Clicking Items while already on that tab moves to the next category, wrapping
                // around, and goes back to page 0. Coming from another tab keeps the last category
                // and page.
                if (tab == Tab.ITEMS) {
                    category = Math.floorMod(category + 1, categories.size());
                    page = 0;
                }
                tab = Tab.ITEMS;
            }
            case T_PREV -> {
                if (tab == Tab.ITEMS && page > 0) {
                    page--;
                }
            }
            case T_NEXT -> {
                // Stops at the last page, so listEntry never starts past the list.
                if (tab == Tab.ITEMS && page < pages() - 1) {
                    page++;
                }
            }
            case T_TRASH -> cursor = ItemStack.f_41583_;
            case T_CANCEL -> {
                return Result.CLOSE;
            }
            case T_SAVE -> {
                // Saving takes a fresh diff and remembers the tab. Edits cannot happen while
                // CONFIRM is open, so the diff stays valid until Back.
                diff = computeDiff();
                beforeConfirm = tab;
                tab = Tab.CONFIRM;
            }
            default -> {
            }
        }
        return Result.NONE;
    }

    private Result clickConfirm(int slot) {
        // The upper rows only show the diff, so clicks there do nothing.
        if (slot < PAGE) {
            return Result.NONE;
        }
        return switch (slot - PAGE) {
            case C_BACK -> {
                tab = beforeConfirm;
                yield Result.NONE;
            }
            case C_CANCEL -> Result.CLOSE;
            case C_CONFIRM -> Result.CONFIRM;
            default -> Result.NONE;
        };
    }

    /** What was added and removed across both chests. A moved item is neither. */
    public Diff computeDiff() {
        // Compares totals for each kind of item rather than slot by slot, so moving items between
        // slots or containers changes nothing. Three apples before and five after give +2 apples.
        List<ItemStack> before = totals(invBefore, enderBefore);
        List<ItemStack> after = totals(inv, ender);
        List<ItemStack> added = new ArrayList<>();
        List<ItemStack> removed = new ArrayList<>();
        for (ItemStack a : after) {
            int was = count(before, a);
            if (a.m_41613_() > was) {
                added.add(a.m_255036_(a.m_41613_() - was));
            }
        }
        for (ItemStack b : before) {
            int now = count(after, b);
            if (b.m_41613_() > now) {
                removed.add(b.m_255036_(b.m_41613_() - now));
            }
        }
        return new Diff(added, removed);
    }

    private static List<ItemStack> totals(List<ItemStack> a, List<ItemStack> b) {
        List<ItemStack> out = new ArrayList<>();
        // Stacks that m_150942_ treats as the same merge into one total, which may pass the normal
        // stack size. The first stack of each kind is copied before it grows, so the inputs stay
        // unchanged.
        for (List<ItemStack> list : List.of(a, b)) {
            for (ItemStack s : list) {
                if (s.m_41619_()) {
                    continue;
                }
                ItemStack match = out.stream().filter(o -> ItemStack.m_150942_(o, s)).findFirst().orElse(null);
                if (match == null) {
                    out.add(s.m_41777_());
                } else {
                    match.m_41769_(s.m_41613_());
                }
            }
        }
        return out;
    }

    private static int count(List<ItemStack> totals, ItemStack key) {
        // Returns the matching total, or 0 when the item does not appear on that side.
        return totals.stream().filter(o -> ItemStack.m_150942_(o, key)).mapToInt(ItemStack::m_41613_).findFirst().orElse(0);
    }

    public ItemStack display(int slot) {
        // Follows the same routing as click, so each slot shows what a click on it would act on.
        if (tab == Tab.CONFIRM) {
            return confirmDisplay(slot);
        }
        if (slot >= PAGE) {
            return toolbar(slot - PAGE);
        }
        return switch (tab) {
            case INVENTORY -> {
                int i = inventoryIndex(slot);
                if (i < 0) {
                    yield filler();
                }
                ItemStack s = inv.get(i);
                // Empty armour and offhand slots show a labelled placeholder.
                yield s.m_41619_() && i >= 36 ? icon(Items.f_42183_, ARMOUR_NAMES[slot - 36]) : s.m_41777_();
            }
            // Slots past the 27 ender-chest slots show filler.
            case ENDER -> slot < ENDER_SIZE ? ender.get(slot).m_41777_() : filler();
            case ITEMS -> listEntry(slot).m_41777_();
            default -> ItemStack.f_41583_;
        };
    }

    private ItemStack toolbar(int t) {
        // The active tab's button is prefixed with "> ". The page buttons show only on the item
        // tab and are filler elsewhere.
        boolean items = tab == Tab.ITEMS;
        return switch (t) {
            case T_INVENTORY -> icon(Items.f_42009_, (tab == Tab.INVENTORY ? "> " : "") + "Inventory");
            case T_ENDER -> icon(Items.f_42108_, (tab == Tab.ENDER ? "> " : "") + "Ender chest");
            case T_ITEMS -> icon(Items.f_42522_, (items ? "> " : "") + "Items: " + currentCategory().name(),
                    items ? "Click again for the next creative tab." : "Take items from the creative list.");
            case T_PREV -> items ? icon(Items.f_42412_, "Previous page") : filler();
            case T_PAGE -> items ? icon(Items.f_42516_, "Page " + (page + 1) + " of " + pages()) : filler();
            case T_NEXT -> items ? icon(Items.f_42412_, "Next page") : filler();
            case T_TRASH -> icon(Items.f_42544_, "Trash", "Click with an item to delete it.");
            case T_CANCEL -> icon(Items.f_42313_, "Cancel", "Close without changing anything.");
            case T_SAVE -> icon(Items.f_42304_, "Save", "Review the changes before they are made.");
            default -> filler();
        };
    }

    private ItemStack confirmDisplay(int slot) {
        if (slot >= PAGE) {
            return switch (slot - PAGE) {
                case C_BACK -> icon(Items.f_42303_, "Back", "Return to the editor; your changes stay.");
                case C_CANCEL -> icon(Items.f_42313_, "Cancel", "Close without changing anything.");
                case C_CONFIRM -> icon(Items.f_42304_, "Confirm",
                        diff.isEmpty() ? "Nothing to change." : "Make these changes to " + targetName + ".");
                default -> filler();
            };
        }
        // Row one holds the Added header at 0 and up to eight entries at 1..8. Row two holds
        // Removed at 9 and its entries at 10..17.
        if (slot == 0) {
            return icon(Items.f_42181_, "Added");
        }
        if (slot == 9) {
            return icon(Items.f_42190_, "Removed");
        }
        if (slot >= 1 && slot <= 8) {
            return entry(diff.added(), slot - 1);
        }
        if (slot >= 10 && slot <= 17) {
            return entry(diff.removed(), slot - 10);
        }
        return ItemStack.f_41583_;
    }

    private static ItemStack entry(List<ItemStack> list, int i) {
        // Eight positions per row: with 10 entries, seven are shown and the eighth reads "and 3
        // more".
        if (i == 7 && list.size() > 8) {
            return icon(Items.f_42516_, "and " + (list.size() - 7) + " more");
        }
        if (i >= list.size()) {
            return ItemStack.f_41583_;
        }
        ItemStack s = list.get(i);
        // Totals above a stack show one full stack with the whole count in its name.
        ItemStack shown = s.m_255036_(Math.min(s.m_41613_(), s.m_41741_()));
        if (s.m_41613_() > s.m_41741_()) {
            shown.m_41714_(Component.m_237113_(s.m_41786_().getString() + " x" + s.m_41613_())
                    .m_130938_(st -> st.m_131155_(false)));
        }
        return shown;
    }

    private static ItemStack filler() {
        // A one-space name makes the filler show no visible name.
        return icon(Items.f_42191_, " ");
    }

    /**
     * Builds a display stack with the given name. Each lore string becomes a grey line, stored as
     * a serialised component in the display tag's Lore list; with no lore the tag is left alone.
     */
    static ItemStack icon(Item item, String name, String... lore) {
        ItemStack s = new ItemStack(item);
        s.m_41714_(Component.m_237113_(name).m_130938_(st -> st.m_131155_(false)));
        if (lore.length > 0) {
            ListTag lines = new ListTag();
            for (String l : lore) {
                lines.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                        Component.m_237113_(l).m_130938_(st -> st.m_131155_(false).m_131140_(ChatFormatting.GRAY)))));
            }
            s.m_41698_("display").m_128365_("Lore", lines);
        }
        return s;
    }
}
