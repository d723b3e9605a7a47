package com.tortavik.bsp_inventorysync.editor;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The editor's server-side menu: a generic 9x6 chest (slots 0-53) showing the session's view.
 * Left and right clicks, plain or shift, on those slots are forwarded to the session; every
 * other click is ignored. The whole 54-slot view is redrawn from the session afterwards, so no
 * vanilla click handling touches the real inventory.
 */
public final class EditorMenu extends ChestMenu {

    private final EditorSession session;
    private final ServerPlayer admin;
    private final SimpleContainer view;
    /** Run when the session reports a confirm. */
    private final Runnable onConfirm;

    public EditorMenu(int id, ServerPlayer admin, EditorSession session, Runnable onConfirm) {
        this(id, admin, session, onConfirm, new SimpleContainer(EditorSession.SLOTS));
    }

    private EditorMenu(int id, ServerPlayer admin, EditorSession session, Runnable onConfirm,
            SimpleContainer view) {
        // The player inventory is passed in, so the menu also has slots past 53. Clicks there are
        // never forwarded and only trigger a redraw.
        super(MenuType.f_39962_, id, admin.m_150109_(), view, 6);
        this.session = session;
        this.admin = admin;
        this.view = view;
        this.onConfirm = onConfirm;
        draw();
    }

    public EditorSession session() {
        return session;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        // Only a left or right button, plain or shift, on view slots reaches the session. Drags,
        // number keys and outside clicks fall through to a redraw.
        if (slotId >= 0 && slotId < EditorSession.SLOTS && (button == 0 || button == 1)
                && (type == ClickType.PICKUP || type == ClickType.QUICK_MOVE)) {
            EditorSession.Result r = session.click(slotId, button, type == ClickType.QUICK_MOVE);
            // CLOSE and CONFIRM return without drawing, since the menu is closing.
            if (r == EditorSession.Result.CLOSE) {
                admin.m_6915_(); // never committed
                return;
            }
            if (r == EditorSession.Result.CONFIRM) {
                onConfirm.run();
                return;
            }
        }
        // Redrawing after every other click overwrites whatever the client predicted.
        draw();
    }

    /** Refreshes the view and the cursor from the session and sends them to the client. */
    private void draw() {
        for (int i = 0; i < EditorSession.SLOTS; i++) {
            view.m_6836_(i, session.display(i));
        }
        m_142503_(session.cursor().m_41777_());
        m_150429_();
    }

    // Nothing may leave the dialog.

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return false;
    }

    @Override
    public boolean m_5622_(Slot slot) {
        return false;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Always valid: the view is a SimpleContainer with no block behind it, so distance never
        // closes the menu.
        return true;
    }

    @Override
    public void m_6877_(Player player) {
        m_142503_(ItemStack.f_41583_); // a carried copy must not survive the close
        super.m_6877_(player);
    }
}
