/*
 * Game tests that drive the inventory editor in three ways. The first is a mirrored client that
 * reads the admin's outbound packets and sends real click packets. The second calls EditorSession
 * and EditorMenu clicks directly. The third calls EditorActions open and confirm for online
 * targets, and for offline players backed by a MemoryStore and a SyncService. Shared helpers build
 * a target player, count items across the inventory and ender chest, and store a version-1
 * snapshot that offline tests must create before opening a session. Tabs are switched by clicking
 * toolbar slots counted from TOOLBAR, and edits stay in the session's working copy until a confirm
 * call writes them.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.compat.BspCore;
import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;
import com.tortavik.bsp_inventorysync.editor.EditorActions;
import com.tortavik.bsp_inventorysync.editor.EditorMenu;
import com.tortavik.bsp_inventorysync.editor.EditorSession;
import com.tortavik.bsp_inventorysync.editor.ItemCatalog;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.Snapshot;
import com.tortavik.bsp_inventorysync.storage.SyncStore;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Pruebas de juego del editor de inventario: la pantalla real, el modo de juego del admin, la lista de
 * ítems y la confirmación sobre jugadores conectados y sobre snapshots guardados.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class EditorTests {
    /**
     * Structure template used by every test here; because PrefixGameTestTemplate is false, the
     * name is used as written, without a class prefix.
     */
    private static final String EMPTY = "empty";
    /**
     * First toolbar slot of the editor; tests add offsets: +0 returns to the target's inventory,
     * +1 (slot 46) shows the ender chest, +2 opens the item list and +8 opens the CONFIRM summary.
     */
    private static final int TOOLBAR = 45;

    /** Una lista mínima para probar el catálogo sin depender de las pestañas creativas. */
    private static final List<ItemCatalog.Category> TEST_LIST = List.of(new ItemCatalog.Category("Test",
            List.of(new ItemStack(Items.f_42415_), new ItemStack(Items.f_42647_),
                    new ItemStack(Items.f_42472_))));

    /** Jugador objetivo: una espada en el slot 0 y 10 piedras en el slot 9. */
    private static ServerPlayer target(GameTestHelper h) {
        // Each call builds a fresh mock player, so targets never share inventories between tests.
        ServerPlayer t = TestPlayers.mockServerPlayer(h);
        t.m_150109_().m_6836_(0, new ItemStack(Items.f_42388_));
        // In the editor, display slot 27 shows inventory slot 0 and display 0 shows slot 9. Tests
        // rely on this mapping: display 29 is hotbar slot 2, and display 1 and 2 are slots 10 and
        // 11.
        t.m_150109_().m_6836_(9, new ItemStack(Items.f_41905_, 10));
        return t;
    }

    /** Cuenta un ítem en el inventario y en el cofre de ender del jugador. */
    private static int count(ServerPlayer p, Item item) {
        // Adds the inventory total to the count of every matching ender chest stack; for example,
        // 64 in the inventory plus 5 in the ender chest gives 69, and 0 means neither container
        // holds the item.
        int n = p.m_150109_().m_18947_(item);
        for (int i = 0; i < p.m_36327_().m_6643_(); i++) {
            ItemStack s = p.m_36327_().m_8020_(i);
            n += s.m_150930_(item) ? s.m_41613_() : 0;
        }
        return n;
    }

    /**
     * Joins the plain text of each reply line with " | " so contains and startsWith checks can
     * span lines; an empty reply gives an empty string.
     */
    private static String text(List<Component> lines) {
        return String.join(" | ", lines.stream().map(Component::getString).toList());
    }

    /**
     * Espejo de lo que un cliente vería del menú: se arma leyendo los paquetes salientes del admin y
     * clica enviando el mismo paquete de click que mandaría un cliente.
     */
    static final class ClientView {
        /**
         * The admin's connection channel; the cast only works because the mock player is wired to
         * an EmbeddedChannel, so outbound packets can be read back here.
         */
        final io.netty.channel.embedded.EmbeddedChannel channel;
        /**
         * Slot contents keyed by menu slot index, as last reported by the server or predicted by
         * click.
         */
        final Map<Integer, ItemStack> slots = new HashMap<>();
        ItemStack carried = ItemStack.f_41583_;
        /**
         * Stays -1 until an open-screen packet arrives, so content packets for any earlier
         * container are ignored.
         */
        int containerId = -1;
        /**
         * Last state id from the server, echoed in every click packet so the server can tell
         * whether the client is in step.
         */
        int stateId;
        /**
         * Class names of every packet read, printed in failure messages to show what the server
         * actually sent.
         */
        final List<String> log = new ArrayList<>();

        ClientView(ServerPlayer admin) {
            channel = (EmbeddedChannel) admin.f_8906_.f_9742_.channel();
        }

        /** Drena el canal saliente y actualiza el espejo. */
        ClientView read() {
            Object out;
            // readOutbound returns null once the queue is empty, so each read consumes every
            // packet sent so far and none is seen twice.
            while ((out = channel.readOutbound()) != null) {
                log.add(out.getClass().getSimpleName());
                if (out instanceof ClientboundOpenScreenPacket open) {
                    containerId = open.m_132625_();
                    // A new screen starts with no known contents, so slots left over from the
                    // previous container must not show through.
                    slots.clear();
                } else if (out instanceof ClientboundContainerSetContentPacket contents && contents.m_131954_() == containerId) {
                    stateId = contents.m_182709_();
                    for (int i = 0; i < contents.m_131957_().size(); i++) {
                        ItemStack s = contents.m_131957_().get(i);
                        slots.put(i, s);
                    }
                    carried = contents.m_182708_();
                } else if (out instanceof ClientboundContainerSetSlotPacket slotPacket) {
                    // A set-slot packet with container id -1 updates the cursor. Packets for any
                    // other container than the current one are ignored.
                    if (slotPacket.m_131991_() == -1) {
                        carried = slotPacket.m_131995_();
                    } else if (slotPacket.m_131991_() == containerId) {
                        stateId = slotPacket.m_182716_();
                        slots.put(slotPacket.m_131994_(), slotPacket.m_131995_());
                    }
                }
            }
            return this;
        }

        /**
         * Slots the server never reported read as empty, so early checks do not fail on missing
         * keys.
         */
        ItemStack at(int slot) {
            return slots.getOrDefault(slot, ItemStack.f_41583_);
        }

        /** Predice un PICKUP como el cliente (cursor y slot se intercambian), lo envía y lee la respuesta. */
        void click(ServerPlayer admin, int slot, int button) {
            // A copy, so later changes to the prediction cannot alter the stack still held in the
            // map.
            ItemStack inSlot = at(slot).m_41777_();
            it.unimi.dsi.fastutil.ints.Int2ObjectMap<ItemStack> changed = new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
            ItemStack predictedCarried;
            // With an empty cursor, the slot becomes empty and its stack moves to the cursor.
            // Otherwise the slot takes a copy of the cursor and the cursor takes the slot's old
            // stack. For example, 5 emeralds on the cursor over an empty slot 3 give slot 3 = 5
            // emeralds and an empty cursor.
            if (carried.m_41619_()) {
                changed.put(slot, ItemStack.f_41583_);
                predictedCarried = inSlot;
            } else {
                changed.put(slot, carried.m_41777_());
                predictedCarried = inSlot;
            }
            // The prediction is applied locally first, as a client would, and the server's answer
            // read next overwrites any slot it corrects.
            slots.put(slot, changed.get(slot));
            carried = predictedCarried;
            // The prediction and changed-slot map travel with the packet, and the packet goes
            // through the admin's own connection listener, exactly the path a real client click
            // takes.
            admin.f_8906_.m_5914_(new ServerboundContainerClickPacket(containerId, stateId, slot, button, ClickType.PICKUP, predictedCarried, changed));
            // Reads the server's reply at once, so the assertions after each click see the
            // server's view and not only the prediction.
            read();
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public static void through_the_real_screen_the_admin_sees_and_moves_the_players_items(GameTestHelper h) {
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        ServerPlayer t = target(h);
        t.m_36327_().m_6836_(0, new ItemStack(Items.f_42616_, 5));
        ClientView client = new ClientView(admin);
        // Drains anything queued while the mock admin was set up, so the log starts at the
        // editor's own packets.
        client.read();

        // open returns null on success and a refusal message otherwise, as the spectator test
        // checks.
        h.m_246336_(EditorActions.open(admin, t, null) == null, "opened");
        client.read();
        h.m_246336_(admin.f_36096_ instanceof EditorMenu,
                "the editor is the open menu: " + admin.f_36096_);
        // The client only learns the container id from the open-screen packet, so a match proves
        // the screen really reached the client.
        h.m_246336_(client.containerId == admin.f_36096_.f_38840_,
                "the screen opened: " + client.log);
        h.m_246336_(client.at(27).m_150930_(Items.f_42388_)
                && client.at(0).m_150930_(Items.f_41905_), "the client shows the player's items: 27=" + client.at(27)
                + " 0=" + client.at(0) + " log " + client.log);

        // Display slot 27 holds the sword (inventory slot 0) and display 0 holds the stone (slot
        // 9), the same mapping the session uses.
        client.click(admin, 46, 0);  // pestaña del cofre de ender
        h.m_246336_(client.at(0).m_150930_(Items.f_42616_) && client.carried.m_41619_(),
                "the ender chest shows, nothing on the cursor: 0=" + client.at(0)
                        + " carried=" + client.carried + " log " + client.log);
        // The ender chest tab now shows the 5 emeralds placed in ender slot 0 at the start of the
        // test.
        client.click(admin, 0, 0);   // esmeraldas al cursor
        h.m_246336_(client.carried.m_150930_(Items.f_42616_) && client.at(0).m_41619_(),
                "emeralds on the cursor: " + client.carried + " 0=" + client.at(0));
        client.click(admin, 3, 0);   // se sueltan en el slot 3
        h.m_246336_(client.at(3).m_150930_(Items.f_42616_) && client.at(3).m_41613_() == 5
                && client.carried.m_41619_(), "moved to slot 3: 3=" + client.at(3)
                + " carried=" + client.carried);

        // The move must also land in the session's working copy, not only in the packets the
        // client saw.
        var session = ((EditorMenu) admin.f_36096_).session();
        h.m_246336_(session.enderChest().get(3).m_150930_(Items.f_42616_),
                "and in the working copy");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_spectator_admin_is_refused_and_an_open_editor_closes_when_they_turn_spectator(GameTestHelper h) {
        ServerPlayer t = target(h);
        ServerPlayer spectator = TestPlayers.mockServerPlayer(h);
        // Spectator mode is set before opening, so the mode check runs on the first open call.
        spectator.m_143403_(GameType.SPECTATOR);

        String refused = EditorActions.open(spectator, t, null);
        h.m_246336_(refused != null && refused.contains("spectator"), "refused: " + refused);
        // The open menu is still the player's own default one, so no editor was created.
        h.m_246336_(spectator.f_36096_ == spectator.f_36095_, "nothing opened");
        // No sync service is passed, yet the reply names spectator mode, so the spectator check
        // comes before the check for missing sync.
        String offline = EditorActions.openOffline(spectator, UUID.randomUUID(), "Alex", null, null).join();
        h.m_246336_(offline != null && offline.contains("spectator"), "refused for an offline player too: " + offline);

        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        h.m_246336_(EditorActions.open(admin, t, null) == null
                && admin.f_36096_ instanceof EditorMenu, "opens for an admin in survival");
        // con un ítem en el cursor: al cerrarse a la fuerza no sale nada
        var session = ((EditorMenu) admin.f_36096_).session();
        // Picks the target's sword onto the session cursor, so the forced close below has
        // something to drop.
        session.click(27, 0, false);
        admin.m_143403_(GameType.SPECTATOR);
        h.m_246336_(admin.f_36096_ == admin.f_36095_,
                "closed on turning spectator: " + admin.f_36096_);
        // The target keeps the sword because nothing was confirmed, and the admin's inventory has
        // none because the cursor is not handed over on close.
        h.m_246336_(t.m_150109_().m_8020_(0).m_150930_(Items.f_42388_)
                && admin.m_150109_().m_18947_(Items.f_42388_) == 0, "nothing changed and nothing carried out");
        h.m_177412_();
    }

    /** Simula otro mod que cancela o redirige el cambio de modo de juego de un jugador. */
    static final class GameModeMeddler {
        /**
         * Only game mode changes for this UUID are touched; every other player on the global bus
         * passes through.
         */
        final UUID player;
        /**
         * When both are set, cancel wins, because the redirect is only checked when cancel is
         * false.
         */
        boolean cancel;
        GameType redirect;

        GameModeMeddler(UUID player) {
            this.player = player;
        }

        @net.minecraftforge.eventbus.api.SubscribeEvent
        public void on(net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangeGameModeEvent e) {
            if (!e.getEntity().m_20148_().equals(player)) return; // el bus es global: solo el admin de la prueba
            if (cancel) e.setCanceled(true);
            else if (redirect != null) e.setNewGameMode(redirect);
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_editor_follows_the_game_mode_other_mods_settle_on(GameTestHelper h) {
        ServerPlayer t = target(h);
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        GameModeMeddler meddler = new GameModeMeddler(admin.m_20148_());
        // Registered on the global Forge bus for this test only; the finally block unregisters it
        // even if a check throws, so later tests are not affected.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(meddler);
        try {
            EditorActions.open(admin, t, null);
            meddler.cancel = true; // otro mod cancela el cambio
            // With the change cancelled, the mode-setting call reports no change and the admin is
            // not a spectator, so the editor has no reason to close.
            h.m_246336_(!admin.m_143403_(GameType.SPECTATOR) && !admin.m_5833_(),
                    "another mod refused the switch");
            h.m_246336_(admin.f_36096_ instanceof EditorMenu, "so the editor stays open");

            meddler.cancel = false;
            meddler.redirect = GameType.SPECTATOR; // otro mod convierte el cambio en spectator
            // The admin asks for creative but another mod turns the change into spectator, so the
            // editor closes on the mode actually set, not the one requested.
            admin.m_143403_(GameType.CREATIVE);
            h.m_246336_(admin.m_5833_() && admin.f_36096_ == admin.f_36095_,
                "closed: the mode set is spectator");
        } finally {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(meddler);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void an_offline_editor_never_opens_for_an_admin_who_turned_spectator_during_the_read(
            GameTestHelper h) {
        MemoryStore memory = new MemoryStore();
        UUID id = UUID.randomUUID();
        savedPlayer(h, memory, id);
        // Gate that holds back the store's presence read until the test completes it, opening a
        // window for a mode change mid-read.
        CompletableFuture<Void> gate = new CompletableFuture<>();
        // un almacén cuya lectura de presencia espera a que se abra la compuerta
        SyncStore slow = (SyncStore) Proxy.newProxyInstance(SyncStore.class.getClassLoader(),
                new Class<?>[]{SyncStore.class}, (proxy, method, args) -> {
                    Object answer;
                    try {
                        // Every call is delegated to the in-memory store. The cause of
                        // InvocationTargetException is rethrown so callers see the store's own
                        // exception.
                        answer = method.invoke(memory, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    // Only presence is delayed: its future is chained behind the gate. Every other
                    // method returns at once, and the cast assumes presence returns a
                    // CompletableFuture.
                    return method.getName().equals("presence")
                            ? gate.thenCompose(v -> (CompletableFuture<Object>) answer) : answer;
                });
        SyncService sync = new SyncService(h.m_177100_().m_7654_(), slow, "hub");

        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        var opening = EditorActions.openOffline(admin, id, "Alex", null, sync);
        // openOffline must still be waiting on the gated presence read at this point, or the mode
        // change below would come too late to test anything.
        h.m_246336_(!opening.isDone(), "waiting for the database");
        admin.m_143403_(GameType.SPECTATOR);
        // Releasing the gate finishes the read after the admin is already a spectator, so the
        // refusal proves the mode is checked again once the read completes.
        gate.complete(null);
        String refused = opening.join();
        h.m_246336_(refused != null && refused.contains("spectator"), "refused once the read is done: " + refused);
        h.m_246336_(admin.f_36096_ == admin.f_36095_, "nothing opened");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void items_from_the_list_reach_the_player_only_on_confirm(GameTestHelper h) {
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        ServerPlayer t = target(h);
        // A session built straight on the target with the three-item test list, bypassing the menu
        // and packets.
        EditorSession s = new EditorSession(t, TEST_LIST);

        s.click(TOOLBAR + 2, 0, false);                          // la lista
        // A plain click on a list item gives a full stack of 64 diamonds, not a single one.
        s.click(0, 0, false);                                    // diamantes: un stack entero al cursor
        h.m_246336_(s.cursor().m_150930_(Items.f_42415_) && s.cursor().m_41613_() == 64,
                "a full stack: " + s.cursor());
        s.click(TOOLBAR, 0, false);                              // vuelve al objetivo sin soltar
        h.m_246336_(s.cursor().m_41613_() == 64, "the cursor survives the tab switch");
        // Drops the 64 diamonds into display 1, which is the target's inventory slot 10 as checked
        // later.
        s.click(1, 0, false);
        s.click(TOOLBAR + 2, 0, false);
        // Button 1 on oak planks takes one plank, matching the +1 Oak Planks in the summary. The
        // plank is then dropped at display 2, which is slot 11.
        s.click(1, 1, false);
        s.click(TOOLBAR, 0, false);
        s.click(2, 0, false);
        // Everything so far lives in the working copy only; the target's real inventory and ender
        // chest still hold no diamonds.
        h.m_246336_(count(t, Items.f_42415_) == 0, "nothing reaches the player before Confirm");

        s.click(TOOLBAR + 8, 0, false);                          // resumen
        h.m_246336_(s.tab() == EditorSession.Tab.CONFIRM
                && s.diff().describe().equals("+64 Diamond, +1 Oak Planks"), "the summary: " + s.diff().describe());
        // On the CONFIRM tab, display slots 1 and 2 show the added items in summary order.
        h.m_246336_(s.display(1).m_150930_(Items.f_42415_) && s.display(2).m_150930_(Items.f_42647_),
                "shown in the Added row");

        // With a null sync service, confirm writes the target's live inventory without saving a
        // snapshot.
        List<Component> reply = EditorActions.confirm(admin, s, t, null);
        h.m_246336_(text(reply).startsWith("Changed " + t.m_36316_().getName()
                + "'s inventory: +64 Diamond, +1 Oak Planks"), "the reply: " + text(reply));

        h.m_246336_(t.m_150109_().m_8020_(10).m_150930_(Items.f_42415_) && t.m_150109_().m_8020_(10).m_41613_() == 64
                && t.m_150109_().m_8020_(11).m_150930_(Items.f_42647_), "written to the player");
        // Slots not touched by the edit keep their values: the sword in slot 0 and 10 stone in
        // slot 9.
        h.m_246336_(t.m_150109_().m_8020_(0).m_150930_(Items.f_42388_)
                && t.m_150109_().m_8020_(9).m_41613_() == 10, "the rest untouched");
        h.m_246336_(count(admin, Items.f_42415_) == 0, "the admin got nothing");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_admins_own_inventory_is_locked_and_never_receives_the_cursor(GameTestHelper h) {
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        admin.m_150109_().m_6836_(0, new ItemStack(Items.f_42406_, 5));
        ServerPlayer t = target(h);
        EditorSession s = new EditorSession(t, TEST_LIST);
        // The menu wraps the session directly with container id 1 and a close callback that does
        // nothing, so clicks are tested without packets.
        EditorMenu menu = new EditorMenu(1, admin, s, () -> { });

        // Menu slot 27 is the target's hotbar slot 0; both the menu's cursor and the session
        // cursor must now hold the sword.
        menu.m_150399_(27, 0, ClickType.PICKUP, admin);                         // recoger en el inventario del objetivo
        h.m_246336_(menu.m_142621_().m_150930_(Items.f_42388_) && s.cursor().m_150930_(Items.f_42388_),
                "picked up in the editor");
        // A slot in the admin's own inventory part of the menu, which holds the 5 bread placed at
        // admin slot 0.
        int ownBread = 81;                                                      // slot del propio inventario del admin
        // Pickup, quick-move, swap, throw and a click at -999 (outside the window) are all tried,
        // and none may move the bread or the cursor.
        menu.m_150399_(ownBread, 0, ClickType.PICKUP, admin);
        menu.m_150399_(ownBread, 0, ClickType.QUICK_MOVE, admin);
        menu.m_150399_(0, 0, ClickType.SWAP, admin);
        menu.m_150399_(0, 0, ClickType.THROW, admin);
        menu.m_150399_(-999, 0, ClickType.PICKUP, admin);                       // click fuera de la ventana
        h.m_246336_(admin.m_150109_().m_8020_(0).m_150930_(Items.f_42406_) && admin.m_150109_().m_8020_(0).m_41613_() == 5,
                "the admin's own slots never change");
        h.m_246336_(s.cursor().m_150930_(Items.f_42388_), "and the cursor is still the sword");

        // Closing without confirm drops the cursor. The target still has the sword because the
        // working copy was never written back.
        menu.m_6877_(admin);                                                    // cerrar sin confirmar
        h.m_246336_(count(admin, Items.f_42388_) == 0 && menu.m_142621_().m_41619_(),
                "the cursor is dropped, not handed to the admin");
        h.m_246336_(t.m_150109_().m_8020_(0).m_150930_(Items.f_42388_),
                "and the player still has it: nothing was confirmed");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_list_never_replaces_an_item_taken_from_the_player(GameTestHelper h) {
        ServerPlayer t = target(h);
        EditorSession s = new EditorSession(t, TEST_LIST);
        s.click(27, 0, false);                                   // la espada al cursor
        s.click(TOOLBAR + 2, 0, false);                          // la lista
        // With the sword already on the cursor, a plain click on a list item must not swap it
        // away, or the taken sword would be lost.
        s.click(0, 0, false);                                    // clic normal en los diamantes con la espada en el cursor
        h.m_246336_(s.cursor().m_150930_(Items.f_42388_), "the sword is still on the cursor: " + s.cursor());
        // Shift-click adds a full stack of 64 straight into the working inventory, leaving the
        // sword on the cursor.
        s.click(0, 0, true);                                     // shift-click: añade un stack entero
        h.m_246336_(s.inventory().stream().anyMatch(i -> i.m_150930_(Items.f_42415_) && i.m_41613_() == 64),
                "shift-click added a full stack");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void armour_slots_take_only_what_can_be_worn_there(GameTestHelper h) {
        ServerPlayer t = target(h);
        EditorSession s = new EditorSession(t, TEST_LIST);
        // An empty armour slot shows a pane renamed to the slot's name instead of an empty slot.
        h.m_246336_(s.display(36).m_150930_(Items.f_42183_)
                && s.display(36).m_41786_().getString().equals("Helmet"),
                    "an empty helmet slot is a named pane");
        s.click(0, 0, false);                                    // piedra al cursor
        // Display 36 is the helmet slot, stored at inventory index 39. Stone cannot be worn, so it
        // stays on the cursor and index 39 stays empty.
        s.click(36, 0, false);                                   // al casco: rechazada
        h.m_246336_(s.inventory().get(39).m_41619_()
                && s.cursor().m_150930_(Items.f_41905_), "stone is refused");
        s.click(TOOLBAR + 6, 0, false);
        s.click(TOOLBAR + 2, 0, false);                          // la lista
        s.click(2, 0, false);                                    // un casco al cursor
        s.click(TOOLBAR, 0, false);
        // Display 39 is the boots slot, stored at index 36, so the helmet from the list is refused
        // there and accepted at display 36.
        s.click(39, 0, false);                                   // a las botas: rechazado
        h.m_246336_(s.inventory().get(36).m_41619_(), "a helmet is refused as boots");
        s.click(36, 0, false);                                   // al casco: entra
        h.m_246336_(s.inventory().get(39).m_150930_(Items.f_42472_)
                && s.cursor().m_41619_(), "and worn as a helmet");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void an_admin_may_trash_a_players_totem_but_the_list_never_offers_one(GameTestHelper h) {
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        ServerPlayer t = target(h);
        // Puts a live totem in hotbar slot 2, shown in the editor at display 29.
        t.m_150109_().m_6836_(2, TotemRuleTests.totem(h));

        // Uses the real catalog built from the server, not the test list, so the checks below
        // cover the items actually offered.
        EditorSession s = new EditorSession(t, ItemCatalog.categories(h.m_177100_().m_7654_()));
        s.click(29, 0, false);                                   // slot 2 de la barra
        h.m_246336_(BspCore.isLiveTotem(s.cursor()), "the totem is on the cursor");
        s.click(TOOLBAR + 6, 0, false);
        s.click(TOOLBAR + 8, 0, false);                          // resumen
        // Removing the totem shows in the diff's removed list as a single entry.
        h.m_246336_(s.diff().removed().size() == 1
                && BspCore.isLiveTotem(s.diff().removed().get(0)), "the summary lists the totem as removed");

        EditorActions.confirm(admin, s, t, null);
        h.m_246336_(TotemRuleTests.liveTotems(t) == 0, "the player no longer has it");
        // la lista no ofrece tótems: ni en las pestañas creativas ni en la búsqueda
        h.m_246336_(!ItemCatalog.offered(TotemRuleTests.totem(h))
                && !ItemCatalog.offered(TotemRuleTests.spentTotem(h)), "the list never offers a totem, live or spent");
        // Scans every stack of every category by registry id, so a totem would be caught even if
        // it matched no predicate in ItemCatalog.
        boolean anyTotem = ItemCatalog.categories(h.m_177100_().m_7654_()).stream()
                .flatMap(c -> c.items().stream())
                .anyMatch(i -> "bsp_core:shatter_totem".equals(
                        String.valueOf(ForgeRegistries.ITEMS.getKey(i.m_41720_()))));
        h.m_246336_(!anyTotem, "in no creative tab");
        h.m_246336_(ItemCatalog.search("totem").items().stream().noneMatch(i -> "bsp_core:shatter_totem".equals(
                String.valueOf(ForgeRegistries.ITEMS.getKey(i.m_41720_())))), "nor in a search");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void confirm_refuses_a_player_whose_inventory_changed_meanwhile(GameTestHelper h) {
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        ServerPlayer t = target(h);
        EditorSession s = new EditorSession(t, TEST_LIST);
        s.click(27, 0, false);                                   // la espada al cursor
        s.click(TOOLBAR + 6, 0, false);
        // The real inventory changes after the session took its copy, so confirm must detect the
        // difference and write nothing.
        t.m_150109_().m_6836_(5, new ItemStack(Items.f_42410_, 3));   // el jugador recoge algo mientras tanto

        List<Component> reply = EditorActions.confirm(admin, s, t, null);
        h.m_246336_(text(reply).contains("changed while you edited; nothing was changed"), "refused: " + text(reply));
        h.m_246336_(t.m_150109_().m_8020_(0).m_150930_(Items.f_42388_)
                && t.m_150109_().m_8020_(5).m_150930_(Items.f_42410_), "the player keeps both");
        h.m_177412_();
    }

    /** La confirmación guarda el estado previo fijado y el resultado como snapshot más reciente. */
    @GameTest(m_177046_ = EMPTY)
    public static void a_confirmed_edit_pins_the_state_before_and_saves_itself(GameTestHelper h) {
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        ServerPlayer t = target(h);
        MemoryStore store = new MemoryStore();
        SyncService sync = new SyncService(h.m_177100_().m_7654_(), store, "hub");

        EditorSession s = new EditorSession(t, TEST_LIST);
        s.click(0, 0, false);                                    // las piedras al cursor
        s.click(TOOLBAR + 6, 0, false);
        // With a sync service, a confirm also saves snapshots to the store.
        EditorActions.confirm(admin, s, t, sync);

        List<Snapshot> history = store.history(t.m_20148_()).join();
        // History is newest first. The state before the edit is saved and pinned, then the result
        // is saved as the newest snapshot, both with cause ADMIN.
        h.m_246336_(history.size() == 2 && history.stream().allMatch(x -> x.cause() == SaveCause.ADMIN),
                "two admin snapshots: " + history);
        Snapshot after = history.get(0);                         // el más reciente primero
        Snapshot before = history.get(1);
        h.m_246336_(before.pinned() && !after.pinned(), "the state before the edit is pinned");
        h.m_246336_(t.m_150109_().m_18947_(Items.f_41905_) == 0, "the stone is gone");
        h.m_177412_();
    }

    /**
     * Guarda un snapshot v1 de un jugador: espada, piedras, cofre de ender, vida 13 y un ítem de un mod
     * que no está cargado.
     */
    private static EditorActions.Opened savedPlayer(GameTestHelper h, MemoryStore store, UUID id) {
        // The mock player gets the given UUID so the snapshot is stored under the id the test will
        // edit.
        ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42388_));
        p.m_150109_().m_6836_(9, new ItemStack(Items.f_41905_, 10));
        p.m_36327_().m_6836_(0, new ItemStack(Items.f_42415_, 5));
        p.m_21153_(13f);
        var tag = PlayerSnapshotCodec.capture(p);
        // A hand-built item entry whose id belongs to no loaded mod. It is placed at Slot 20 in
        // the inventory module's item list (tag type 10, compounds) to check that unknown items
        // survive an edit.
        var widget = new net.minecraft.nbt.CompoundTag();
        widget.m_128359_("id", "nosuchmod:widget");
        widget.m_128344_("Count", (byte) 1);
        var entry = new net.minecraft.nbt.CompoundTag();
        entry.m_128405_("Slot", 20);
        entry.m_128365_("Item", widget);
        PlayerSnapshotCodec.module(tag, "inventory")
                .m_128437_("Items", 10).add(entry);
        // Saved under server "pvp" with cause LOGOUT, which makes this version 1 for a fresh
        // store.
        Snapshot v1 = store.save(id, "pvp", SaveCause.LOGOUT, PlayerSnapshotCodec.encode(tag)).join();
        // The tag keeps the unknown item, so edits start from exactly what was stored.
        return new EditorActions.Opened(v1, tag);
    }

    @GameTest(m_177046_ = EMPTY)
    public static void an_offline_edit_becomes_their_newest_snapshot_and_keeps_everything_else(GameTestHelper h) {
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        MemoryStore store = new MemoryStore();
        SyncService sync = new SyncService(h.m_177100_().m_7654_(), store, "hub");
        UUID id = UUID.randomUUID();
        EditorActions.Opened opened = savedPlayer(h, store, id);

        // An offline session shows the snapshot's items with the same display mapping: display 0
        // is slot 9 (stone) and display 27 is slot 0 (sword).
        EditorSession s = EditorActions.offlineSession(id, "Alex", opened.tag(), TEST_LIST);
        h.m_246336_(s.display(0).m_150930_(Items.f_41905_)
                && s.display(27).m_150930_(Items.f_42388_), "the snapshot's inventory is shown");
        s.click(0, 0, false);                                    // toma las 10 piedras
        s.click(TOOLBAR + 6, 0, false);

        // Offline confirm is asynchronous and returns a future of reply lines, joined here to wait
        // for the save.
        List<Component> reply = EditorActions.confirmOffline(admin, s, opened, sync).join();
        h.m_246336_(text(reply).startsWith("Changed Alex's saved inventory: -10 Stone"), "the reply: " + text(reply));

        // v2, ADMIN, bajo el mismo servidor que el snapshot que cambia
        Snapshot v2 = store.latest(id).join().orElseThrow();
        // The new version 2 keeps the original snapshot's server id "pvp" rather than the server
        // the admin edits from.
        h.m_246336_(v2.version() == 2 && v2.cause() == SaveCause.ADMIN && v2.serverId().equals("pvp"),
                "saved as v2, admin, under pvp (whose snapshot it changes): " + v2);

        var after = PlayerSnapshotCodec.decode(v2.data());
        // Reads item ids back from the raw tags, so the unknown item's id is seen even though no
        // loaded item matches it.
        var items = PlayerSnapshotCodec.module(after, "inventory")
                .m_128437_("Items", 10);
        List<String> ids = items.stream().map(t -> ((net.minecraft.nbt.CompoundTag) t)
                .m_128469_("Item").m_128461_("id")).toList();
        h.m_246336_(!ids.contains("minecraft:stone") && ids.contains("minecraft:diamond_sword"),
                "the stone is gone, the sword stays: " + ids);
        // el ítem del mod ausente vuelve tal como estaba guardado
        h.m_246336_(ids.contains("nosuchmod:widget"),
            "the missing mod's item went back as the original, not as a placeholder: " + ids);
        h.m_246336_(PlayerSnapshotCodec.module(after, "ender_chest")
                .m_128437_("Items", 10).size() == 1, "the ender chest kept");
        // The vitals module must equal the opened one, which keeps the saved health of 13.
        h.m_246336_(PlayerSnapshotCodec.module(after, "vitals")
                .equals(PlayerSnapshotCodec.module(opened.tag(), "vitals")),
                "every other module untouched");
        h.m_246336_(store.snapshot(id, 1).join().orElseThrow().pinned(), "the snapshot it started from is pinned");
        // Presence that is missing or offline both pass, since the store may drop the entry on
        // release.
        h.m_246336_(store.presence(id).join().map(p -> !p.online()).orElse(true), "the checkout was released");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void an_offline_edit_is_refused_if_they_came_online_or_their_data_changed(GameTestHelper h) {
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        MemoryStore store = new MemoryStore();
        SyncService sync = new SyncService(h.m_177100_().m_7654_(), store, "hub");
        UUID id = UUID.randomUUID();
        EditorActions.Opened opened = savedPlayer(h, store, id);

        EditorSession s = EditorActions.offlineSession(id, "Alex", opened.tag(), TEST_LIST);
        s.click(0, 0, false);
        s.click(TOOLBAR + 6, 0, false);

        // The player shows as online on pvp during the edit, so confirm must refuse and save
        // nothing.
        store.setPresence(id, "pvp", true).join();               // se conecta mientras el admin edita
        h.m_246336_(text(EditorActions.confirmOffline(admin, s, opened, sync).join())
                .contains("came online on pvp while you edited"), "refused while online");
        h.m_246336_(store.latest(id).join().orElseThrow().version() == 1, "nothing saved");

        // A newer save as version 2 under the same data makes the opened version 1 stale, so the
        // next confirm is refused by version even though the player is offline again.
        store.save(id, "pvp", SaveCause.LOGOUT, opened.snapshot().data()).join(); // un guardado más reciente
        store.setPresence(id, "pvp", false).join();
        h.m_246336_(text(EditorActions.confirmOffline(admin, s, opened, sync).join())
                .contains("changed while you edited (now v2, you opened v1)"), "refused after a newer save");
        h.m_246336_(store.latest(id).join().orElseThrow().version() == 2
                && store.latest(id).join().orElseThrow().cause() == SaveCause.LOGOUT, "their own v2 stands");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void an_offline_edit_waits_for_another_change_here_and_drops_a_panel_note(GameTestHelper h) {
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        MemoryStore store = new MemoryStore();
        SyncService sync = new SyncService(h.m_177100_().m_7654_(), store, "hub");
        UUID id = UUID.randomUUID();
        EditorActions.Opened opened = savedPlayer(h, store, id);
        // A copy of the tag carrying a panel note; the session opens on it to check that the note
        // is dropped from the saved result.
        CompoundTag noted = PlayerSnapshotCodec.withNote(opened.tag(), "panel: Mod");
        EditorActions.Opened fromPanel = new EditorActions.Opened(opened.snapshot(), noted);

        EditorSession s = EditorActions.offlineSession(id, "Alex", noted, TEST_LIST);
        s.click(0, 0, false);
        s.click(TOOLBAR + 6, 0, false);

        // otra escritura sobre el mismo jugador está en curso
        h.m_246336_(sync.tryBeginWrite(id), "a panel change is being written");
        h.m_246336_(text(EditorActions.confirmOffline(admin, s, fromPanel, sync).join())
                .contains("Another change to Alex is being written"), "the editor is told to wait");
        // Releasing the slot lets the same confirm succeed on the next try.
        sync.endWrite(id);
        h.m_246336_(text(EditorActions.confirmOffline(admin, s, fromPanel, sync).join())
                .startsWith("Changed Alex's saved inventory"), "then it goes through");
        Snapshot v2 = store.latest(id).join().orElseThrow();
        h.m_246336_(PlayerSnapshotCodec.note(PlayerSnapshotCodec.decode(v2.data())).isEmpty(),
                "without the panel's note");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_editor_will_not_open_on_a_player_on_another_server_or_without_data(GameTestHelper h) {
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        MemoryStore store = new MemoryStore();
        SyncService sync = new SyncService(h.m_177100_().m_7654_(), store, "hub");
        UUID id = UUID.randomUUID();
        savedPlayer(h, store, id);
        // Presence on another server stops the open with a message naming that server.
        store.setPresence(id, "pvp", true).join();

        h.m_246336_("Alex is on pvp; edit them there."
                .equals(EditorActions.openOffline(admin, id, "Alex", null, sync).join()), "on another server");
        // A UUID with no saved snapshot is refused with a no-data message.
        h.m_246336_("Ghost has no saved data to edit."
                .equals(EditorActions.openOffline(admin, UUID.randomUUID(), "Ghost", null, sync).join()), "no data");
        // With no sync service, opening offline reports that the sync must be on.
        h.m_246336_(EditorActions.openOffline(admin, id, "Alex", null, null).join()
                .contains("needs the sync on"), "sync off");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void search_finds_items_by_name_or_id(GameTestHelper h) {
        // Matches by name or id, so "diamond" finds both the diamond and the diamond sword, but
        // not stone.
        ItemCatalog.Category found = ItemCatalog.search("diamond");
        h.m_246336_(found.items().stream().anyMatch(i -> i.m_150930_(Items.f_42415_))
                && found.items().stream().anyMatch(i -> i.m_150930_(Items.f_42388_)), "diamond items found");
        h.m_246336_(found.items().stream().noneMatch(i -> i.m_150930_(Items.f_41905_)), "and nothing else");
        // The creative tabs must be built from the server alone, with no client present.
        h.m_246336_(!ItemCatalog.categories(h.m_177100_().m_7654_()).isEmpty(),
                "the creative tabs are built on the server");
        h.m_177412_();
    }
}
