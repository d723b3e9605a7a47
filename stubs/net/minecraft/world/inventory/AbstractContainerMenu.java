// Stand-in for Minecraft's AbstractContainerMenu (the game can't be had here): only what this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu: slots over containers, the stack on the cursor, and the clicks that move stacks between them. */
public abstract class AbstractContainerMenu {
    /** The slot number of a click outside the window. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    /** slots */
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    /** containerId */
    public final int f_38840_;
    @Nullable
    private final MenuType<?> menuType;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private ItemStack lastCarried = ItemStack.f_41583_;
    private int stateId;
    @Nullable
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType */
    public MenuType<?> m_6772_() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    /** getSlot */
    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    /** getItems */
    public NonNullList<ItemStack> m_38927_() {
        NonNullList<ItemStack> out = NonNullList.m_122779_();
        for (Slot s : f_38839_) out.add(s.m_7993_());
        return out;
    }

    /** getCarried */
    public ItemStack m_142621_() {
        return carried;
    }

    /** setCarried */
    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }

    /** getStateId */
    public int m_182425_() {
        return stateId;
    }

    /** incrementStateId */
    public int m_182424_() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    /** setSynchronizer: the player's link to its client */
    public void m_150416_(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        m_150429_();
    }

    /** sendAllDataToRemote: every slot and the cursor */
    public void m_150429_() {
        for (int i = 0; i < f_38839_.size(); i++) lastSlots.set(i, f_38839_.get(i).m_7993_().m_41777_());
        lastCarried = carried.m_41777_();
        if (synchronizer != null) synchronizer.m_142589_(this, m_38927_(), carried);
    }

    /** broadcastChanges: the slots and the cursor that changed since last sent */
    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack now = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(lastSlots.get(i), now)) {
                lastSlots.set(i, now.m_41777_());
                if (synchronizer != null) synchronizer.m_142074_(this, i, now);
            }
        }
        if (!ItemStack.m_41728_(lastCarried, carried)) {
            lastCarried = carried.m_41777_();
            if (synchronizer != null) synchronizer.m_142529_(this, carried);
        }
    }

    /** slotsChanged */
    public void m_6199_(Container container) {
        m_38946_();
    }

    /** stillValid */
    public abstract boolean m_6875_(Player player);

    /** quickMoveStack: the shift-click move of one slot; what was moved, or empty */
    public abstract ItemStack m_7648_(Player player, int index);

    /** canTakeItemForPickAll */
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return true;
    }

    /** canDragTo */
    public boolean m_5622_(Slot slot) {
        return true;
    }

    /** removed: the stack on the cursor goes back to the player (or drops) */
    public void m_6877_(Player player) {
        if (player instanceof ServerPlayer sp && !carried.m_41619_()) {
            if (sp.m_6084_() && !sp.m_9232_()) {
                sp.m_150109_().m_150079_(carried);
            } else {
                sp.m_36176_(carried, false);
            }
            m_142503_(ItemStack.f_41583_);
        }
    }

    /** clearContainer: a container's stacks go back to the player */
    protected void m_150411_(Player player, Container container) {
        // This stub always hands every stack back through the inventory. The game drops them at
        // the player instead when the player is dead or a disconnected ServerPlayer, and for a
        // client player it puts nothing back.
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack s = container.m_8016_(i);
            if (!s.m_41619_()) player.m_150109_().m_150079_(s);
        }
    }

    /** moveItemStackTo: into slots [start, end), reversed or not; true when anything moved */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                ItemStack in = slot.m_7993_();
                if (!in.m_41619_() && ItemStack.m_150942_(stack, in)) {
                    int max = slot.m_5866_(in);
                    int n = Math.min(stack.m_41613_(), max - in.m_41613_());
                    if (n > 0) {
                        stack.m_41774_(n);
                        in.m_41769_(n);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        // Here every empty slot in the range keeps taking part of the stack until the stack runs
        // out, while the game fills only the first empty slot that accepts the stack and then
        // stops.
        for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = f_38839_.get(i);
            if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                int n = Math.min(stack.m_41613_(), slot.m_5866_(stack));
                slot.m_5852_(stack.m_41620_(n));
                moved = true;
            }
        }
        return moved;
    }

    /** clicked: a click on a slot (or outside, -999) with a button and a kind */
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        try {
            doClick(slotId, button, type, player);
        } finally {
            m_182424_();
        }
    }

    private void doClick(int slotId, int button, ClickType type, Player player) {
        Inventory inventory = player.m_150109_();
        // Drag clicks (QUICK_CRAFT) match no branch and do nothing in this stub, while the game
        // spreads the carried stack over the dragged slots.
        if ((type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.m_41619_()) {
                    ItemStack thrown = button == 0 ? carried : carried.m_41620_(1);
                    if (button == 0) m_142503_(ItemStack.f_41583_);
                    toss(player, thrown);
                }
                return;
            }
            if (slotId < 0) return;
            Slot slot = f_38839_.get(slotId);
            if (type == ClickType.QUICK_MOVE) {
                if (!slot.m_8010_(player)) return;
                for (ItemStack moved = m_7648_(player, slotId); !moved.m_41619_()
                        && ItemStack.m_41656_(slot.m_7993_(), moved); moved = m_7648_(player, slotId)) {
                    // keep moving while the slot holds more of the same
                }
                return;
            }
            ItemStack inSlot = slot.m_7993_();
            if (inSlot.m_41619_()) {
                if (!carried.m_41619_()) {
                    m_142503_(slot.m_150656_(carried, button == 0 ? carried.m_41613_() : 1));
                }
            } else if (slot.m_8010_(player)) {
                if (carried.m_41619_()) {
                    int take = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                    Optional<ItemStack> taken = slot.m_150641_(take, Integer.MAX_VALUE, player);
                    taken.ifPresent(s -> {
                        m_142503_(s);
                        slot.m_142406_(player, s);
                    });
                } else if (slot.m_5857_(carried)) {
                    if (ItemStack.m_150942_(inSlot, carried)) {
                        m_142503_(slot.m_150656_(carried, button == 0 ? carried.m_41613_() : 1));
                    } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                        ItemStack was = inSlot;
                        slot.m_5852_(carried);
                        m_142503_(was);
                        slot.m_142406_(player, was);
                    }
                } else if (ItemStack.m_150942_(inSlot, carried)) {
                    int room = carried.m_41741_() - carried.m_41613_();
                    slot.m_150641_(inSlot.m_41613_(), room, player).ifPresent(s -> {
                        carried.m_41769_(s.m_41613_());
                        slot.m_142406_(player, s);
                    });
                }
            }
            slot.m_6654_();
        } else if (type == ClickType.SWAP && slotId >= 0 && (button >= 0 && button < 9 || button == 40)) {
            Slot slot = f_38839_.get(slotId);
            ItemStack held = inventory.m_8020_(button);
            ItemStack inSlot = slot.m_7993_();
            if (held.m_41619_() && inSlot.m_41619_()) return;
            if (held.m_41619_()) {
                if (slot.m_8010_(player)) {
                    inventory.m_6836_(button, inSlot);
                    slot.m_5852_(ItemStack.f_41583_);
                    slot.m_142406_(player, inSlot);
                }
            } else if (inSlot.m_41619_()) {
                if (slot.m_5857_(held)) {
                    int n = slot.m_5866_(held);
                    if (held.m_41613_() > n) {
                        slot.m_5852_(held.m_41620_(n));
                    } else {
                        inventory.m_6836_(button, ItemStack.f_41583_);
                        slot.m_5852_(held);
                    }
                }
            } else if (slot.m_8010_(player) && slot.m_5857_(held) && held.m_41613_() <= slot.m_5866_(held)) {
                slot.m_5852_(held);
                inventory.m_6836_(button, inSlot);
                slot.m_142406_(player, inSlot);
            }
        } else if (type == ClickType.CLONE && player.m_150110_().f_35937_ && carried.m_41619_() && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            if (slot.m_6657_()) m_142503_(slot.m_7993_().m_255036_(slot.m_7993_().m_41741_()));
        } else if (type == ClickType.THROW && carried.m_41619_() && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            int n = button == 0 ? 1 : slot.m_7993_().m_41613_();
            ItemStack thrown = slot.m_150647_(n, Integer.MAX_VALUE, player);
            if (!thrown.m_41619_()) toss(player, thrown);
        } else if (type == ClickType.PICKUP_ALL && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            if (carried.m_41619_() || slot.m_6657_() && slot.m_8010_(player)) return;
            for (int pass = 0; pass < 2; pass++) {
                for (int i = button == 0 ? 0 : f_38839_.size() - 1; button == 0 ? i < f_38839_.size() : i >= 0; i += button == 0 ? 1 : -1) {
                    if (carried.m_41613_() >= carried.m_41741_()) return;
                    Slot from = f_38839_.get(i);
                    ItemStack in = from.m_7993_();
                    if (in.m_41619_() || !ItemStack.m_150942_(in, carried) || !from.m_8010_(player)
                            || !m_5882_(carried, from)) continue;
                    if (pass == 0 && in.m_41613_() == in.m_41741_()) continue;
                    ItemStack taken = from.m_150647_(in.m_41613_(), carried.m_41741_() - carried.m_41613_(), player);
                    carried.m_41769_(taken.m_41613_());
                }
            }
        }
    }

    private static void toss(Player player, ItemStack stack) {
        // Only a ServerPlayer gets the stack, so for any other player the thrown stack has already
        // left the cursor or slot and is dropped nowhere, while the game calls drop for every
        // player.
        if (player instanceof ServerPlayer sp) sp.toss(stack);
    }
}
