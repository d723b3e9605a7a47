package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.api.event.InventoryRestoredEvent;
import com.tortavik.bsp_inventorysync.compat.BspCore;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.Presence;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.Snapshot;
import com.tortavik.bsp_inventorysync.sync.Arrival;
import com.tortavik.bsp_inventorysync.sync.ArrivalPolicy;
import com.tortavik.bsp_inventorysync.sync.Sync;
import com.tortavik.bsp_inventorysync.sync.SyncEvents;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Field scenarios for the sync handshake itself, with a {@link MemoryStore}
 * standing in for the database: the service is driven by hand, between ticks,
 * so every phase can be observed.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class HandshakeTests {

	/** The structure template every test here runs in. */
	private static final String EMPTY = "empty";

	/** Server ids of the services under test. */
	private static final String HUB = "hub";
	private static final String PVP = "pvp";

	/**
	 * A 1000 ms arrival timeout without the strict kick: a login at 10_000 that is still waiting
	 * at 11_000 falls back, as the timeout test shows.
	 */
	private static final ArrivalPolicy FAST = new ArrivalPolicy(1000L, false);

	/** Collects the restore events posted while it is registered. */
	static final class Restores {
		/**
		 * Kept in posting order, so index 0 is the first restore seen while registered and index 1
		 * the next.
		 */
		final List<InventoryRestoredEvent> events = new ArrayList<>();

		/**
		 * An instance listener, so it only hears events between registering this object on the bus
		 * and unregistering it.
		 */
		@SubscribeEvent
		public void on(InventoryRestoredEvent e) { events.add(e); }
	}

	/**
	 * Logs a player in, settles him with one tick, and gives him an inventory
	 * to hand over.
	 */
	private static ServerPlayer settled(GameTestHelper h, SyncService service,
										UUID uuid, long now, ItemStack... stacks) {
		ServerPlayer p = TestPlayers.mockServerPlayer(h, uuid);
		service.onLogin(p, now);
		service.tick(now);
		// Only holds for an id no server holds; a player whose source is still online would still
		// be frozen here.
		h.m_246336_(!SyncService.isSyncing(uuid), "settled after one tick on " + service.serverId());
		// The items go in after the settling tick, because the restore on that tick replaces the
		// inventory. Slots run from 0, so 36 stacks fill the whole main inventory.
		for (int i = 0; i < stacks.length; i++) p.m_150109_().m_6836_(i, stacks[i]);
		return p;
	}

	private static Presence presence(GameTestHelper h, MemoryStore store, UUID uuid) {
		// Blocks on the store's future, so the presence read reflects every write already joined.
		return store.presence(uuid).join().orElseThrow(() -> new AssertionError("no presence"));
	}

	/**
	 * A server switch: the inventory leaves with the logout and arrives through
	 * the handshake without any wait.
	 */
	@GameTest(m_177046_ = EMPTY)
	public static void a_switch_arrives_with_the_saved_inventory_and_no_visible_wait(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		MemoryStore store = new MemoryStore();
		SyncService hub = new SyncService(server, store, HUB, FAST);
		SyncService pvp = new SyncService(server, store, PVP, FAST);
		UUID id = UUID.randomUUID();

		Restores restores = new Restores();
		MinecraftForge.EVENT_BUS.register(restores);
		try {
			ServerPlayer p = settled(h, hub, id, 1_000L,
					new ItemStack(Items.f_42390_), new ItemStack(Items.f_42000_, 12));
			// A first login has no snapshot yet, so the event carries version 0.
			h.m_246336_(restores.events.size() == 1 && restores.events.get(0).getVersion() == 0,
					"a first login gets the version-0 event: " + restores.events);
			h.m_246336_(presence(h, store, id).online() && presence(h, store, id).serverId().equals(HUB),
					"checked in on hub");
			h.m_246336_(hub.lastArrival(id).orElseThrow().outcome() == Arrival.Outcome.CLEAN,
					"clean first arrival");

			// Joined so the save and the release are in the store before anything reads it.
			hub.onLogout(p).join();

			Presence after = presence(h, store, id);
			h.m_246336_(!after.online() && after.serverId().equals(HUB),
					"released by hub after the save: " + after);
			Snapshot saved = store.latest(id).join().orElseThrow();
			// The first save of this player, hence version 1.
			h.m_246336_(saved.version() == 1 && saved.cause() == SaveCause.LOGOUT && saved.serverId().equals(HUB),
					"saved as v1 by hub: " + saved);

			// The same account logs into the other server. The source released him
			// with the logout, so the very first tick settles.
			ServerPlayer q = TestPlayers.mockServerPlayer(h, id);
			pvp.onLogin(q, 2_000L);
			h.m_246336_(SyncService.isSyncing(id), "frozen on arrival");
			pvp.tick(2_000L);
			h.m_246336_(!SyncService.isSyncing(id), "settled in the first tick: the source had already released");
			h.m_246336_(q.m_150109_().m_8020_(0).m_150930_(Items.f_42390_)
					&& q.m_150109_().m_8020_(1).m_41613_() == 12,
					"hub's inventory arrived on pvp");
			Presence now = presence(h, store, id);
			h.m_246336_(now.online() && now.serverId().equals(PVP), "checked in on pvp: " + now);
			Arrival a = pvp.lastArrival(id).orElseThrow();
			// Login and first tick both use 2_000, so the recorded wait is 0 ms.
			h.m_246336_(a.outcome() == Arrival.Outcome.CLEAN && a.version() == 1 && a.waitedMs() == 0,
					"clean arrival of v1 with no wait: " + a);
			h.m_246336_(restores.events.size() == 2
							&& restores.events.get(1).getEntity() == q
							&& restores.events.get(1).getSourceServer().equals(HUB),
					"the restored event names the source: " + restores.events);
		} finally {
			MinecraftForge.EVENT_BUS.unregister(restores);
		}
		h.m_177412_();
	}

	/**
	 * The wait: the player arrives while his source still has him, tries to
	 * move and act, and is put back or refused. Once the source releases him,
	 * the next tick applies the source's inventory in place of his own.
	 */
	@GameTest(m_177046_ = EMPTY)
	public static void an_arrival_waits_frozen_until_the_source_releases_then_applies(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		MemoryStore store = new MemoryStore();
		SyncService hub = new SyncService(server, store, HUB, FAST);
		SyncService pvp = new SyncService(server, store, PVP, FAST);
		UUID id = UUID.randomUUID();

		ServerPlayer p = settled(h, hub, id, 0L, new ItemStack(Items.f_41912_, 3));
		ServerPlayer q = TestPlayers.mockServerPlayer(h, id);
		q.m_150109_().m_6836_(0, new ItemStack(Items.f_42583_));
		// Taken before the login: this is the spot the frozen player is held to.
		Vec3 anchor = q.m_20182_();

		// Login at 100 and settle at 300 give the 200 ms wait checked below.
		pvp.onLogin(q, 100);
		pvp.tick(100);
		pvp.tick(150);
		h.m_246336_(SyncService.isSyncing(id), "still frozen while hub holds the player");
		h.m_246336_(pvp.waiting() == 1, "one player waiting");
		h.m_246336_(q.m_150109_().m_8020_(0).m_150930_(Items.f_42583_),
				"nothing applied yet");

		// Walking is undone...
		q.m_6034_(anchor.f_82479_ + 0.6, anchor.f_82480_, anchor.f_82481_ + 0.3);
		// A step of about 0.67 blocks (0.6 by 0.3) is small enough to be undone on the next tick.
		pvp.tick(200);
		h.m_246336_(q.m_20182_().m_82554_(anchor) < 1.0e-3,
				"walked, put back: " + q.m_20182_() + " vs " + anchor);

		// ...and every way of acting on the world is refused.
		BlockPos at = BlockPos.m_274446_(anchor);
		PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(
				q, InteractionHand.MAIN_HAND, at, new BlockHitResult(anchor, Direction.UP, at, false));
		MinecraftForge.EVENT_BUS.post(click);
		h.m_246336_(click.isCanceled(), "a right click is refused while frozen");

		EntityItemPickupEvent pickup = new EntityItemPickupEvent(q,
				new ItemEntity(h.m_177100_(), anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
						new ItemStack(Items.f_42410_)));
		MinecraftForge.EVENT_BUS.post(pickup);
		h.m_246336_(pickup.isCanceled(), "a pickup is refused while frozen");

		LivingAttackEvent hurt = new LivingAttackEvent(q, q.m_269291_().m_269264_(), 4.0f);
		MinecraftForge.EVENT_BUS.post(hurt);
		h.m_246336_(hurt.isCanceled(), "damage is refused while frozen");

		// A large jump counts as a teleport and is kept.
		q.m_6034_(anchor.f_82479_ + 30.0, anchor.f_82480_, anchor.f_82481_);
		// A 30-block jump is far enough to be taken as a teleport, so the tick keeps the new
		// position.
		pvp.tick(250);
		h.m_246336_(q.m_20182_().m_82554_(anchor) > 29.0,
				"a teleport is kept: " + q.m_20182_());

		// The source lets go (a save: logout), and the next tick sees it.
		hub.onLogout(p).join();
		// The release is only seen on a tick; nothing is applied by the logout itself.
		pvp.tick(300);
		h.m_246336_(!SyncService.isSyncing(id), "settled on the first tick after the release");
		h.m_246336_(q.m_150109_().m_8020_(0).m_150930_(Items.f_41912_),
				"hub's inventory applied, the stale copy gone");
		Arrival a = pvp.lastArrival(id).orElseThrow();
		// 300 at settle minus 100 at login is 200 ms.
		h.m_246336_(a.outcome() == Arrival.Outcome.CLEAN && a.waitedMs() == 200,
				"clean after a 200 ms wait: " + a);
		h.m_246336_(presence(h, store, id).serverId().equals(PVP) && presence(h, store, id).online(),
				"checked in on pvp");

		LivingAttackEvent hurtLater = new LivingAttackEvent(q, q.m_269291_().m_269264_(), 4.0f);
		MinecraftForge.EVENT_BUS.post(hurtLater);
		h.m_246336_(!hurtLater.isCanceled(), "damage is allowed again once settled");
		h.m_177412_();
	}

	/**
	 * A frozen player who tosses a stack gets it back; when the inventory is
	 * full, what fits goes back and only the rest lands on the ground.
	 */
	@GameTest(m_177046_ = EMPTY)
	public static void a_frozen_player_who_tosses_an_item_gets_it_back_and_a_full_inventory_drops_the_rest(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		MemoryStore store = new MemoryStore();
		SyncService pvp = new SyncService(server, store, PVP, FAST);
		UUID id = UUID.randomUUID();

		// The hub still holds the player, so the arrival stays frozen. He is put
		// at a known spot so the dropped entities can be found around it.
		store.setPresence(id, HUB, true).join();
		// Nothing is put in slot 0 here, so the tossed stack can be counted without a prior copy.
		ServerPlayer q = TestPlayers.mockServerPlayer(h, id);
		Vec3 start = h.m_177227_(new Vec3(1.5, 2.0, 1.5));
		q.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0.0f, 0.0f);
		AABB around = new AABB(start, start).m_82400_(4.0);
		pvp.onLogin(q, 0L);
		pvp.tick(0L);
		h.m_246336_(SyncService.isSyncing(id), "frozen while hub holds the player");

		try {
			// Toss the whole selected stack.
			q.m_150109_().f_35977_ = 0;
			// The selected slot is 0, so the toss below takes this stack of 5.
			q.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 5));
			q.m_182294_(true);

			h.m_246336_(q.m_150109_().m_18947_(Items.f_42415_) == 5,
					"a tossed stack comes back: " + q.m_150109_().m_18947_(Items.f_42415_));
			h.m_246336_(h.m_177100_().m_45976_(ItemEntity.class, around).isEmpty(),
					"and nothing is dropped");

			// A nearly full inventory: what fits goes back, the rest is dropped.
			for (int i = 0; i < 35; i++) {
				q.m_150109_().m_6836_(i, new ItemStack(Items.f_42594_, 64));
			}
			// 35 full stacks plus 62 leave room for exactly 2 more: of the 5 tossed, 2 go back (62
			// + 2 = 64) and 3 drop.
			q.m_150109_().m_6836_(35, new ItemStack(Items.f_42616_, 62));
			ItemStack five = new ItemStack(Items.f_42616_, 5);
			q.m_36176_(five, true);

			h.m_246336_(q.m_150109_().m_18947_(Items.f_42616_) == 64,
					"two fit back: " + q.m_150109_().m_18947_(Items.f_42616_));
			List<ItemEntity> dropped = h.m_177100_().m_45976_(ItemEntity.class, around);
			h.m_246336_(dropped.size() == 1
							&& dropped.get(0).m_32055_().m_150930_(Items.f_42616_)
							&& dropped.get(0).m_32055_().m_41613_() == 3,
					"the other three are on the ground: " + dropped);
		} finally {
			// In the finally block so dropped entities never outlive the test, even after a failed
			// assertion.
			h.m_177100_().m_45976_(ItemEntity.class, around).forEach(Entity::m_146870_);
			// isSyncing is static, so the frozen state has to end here whatever happened above.
			pvp.onLogout(q).join();
		}
		h.m_246336_(!SyncService.isSyncing(id), "no longer frozen after leaving");
		h.m_177412_();
	}

	/**
	 * A method of BSP-Core's {@code LoginSettle} bridge, reached by reflection;
	 * {@code null} when BSP-Core or the method is absent.
	 */
	@Nullable
	private static Method loginSettle(String name, Class<?>... types) {
		try {
			// Looked up by name so these tests run without BSP-Core; a missing class and a missing
			// method both land in the catch.
			return Class.forName("com.tortavik.bsp_core.admin.LoginSettle")
					.getMethod(name, types);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/**
	 * BSP-Core's held login is settled by the one restore event, both with the
	 * sync off and with a sync service that makes the player wait first.
	 */
	@GameTest(m_177046_ = EMPTY)
	public static void bsp_core_settles_a_login_on_the_one_restore_event_with_the_sync_on_or_off(GameTestHelper h)
			throws ReflectiveOperationException {
		MinecraftServer server = h.m_177100_().m_7654_();
		// The int is a hold in ticks; 600 is 30 seconds at 20 ticks per second.
		Method hold = loginSettle("hold", ServerPlayer.class, int.class);
		Method waiting = loginSettle("isWaiting", UUID.class);

		Restores restores = new Restores();
		MinecraftForge.EVENT_BUS.register(restores);
		try {
			// With the sync off, the login itself posts the version-0 event.
			h.m_246336_(Sync.active() == null, "the sync is off in the dev run");
			ServerPlayer off = TestPlayers.mockServerPlayer(h);
			// Held before the login so BSP-Core has a pending login for the restore event to
			// settle.
			if (hold != null) hold.invoke(null, off, 600);
			SyncEvents.onLogin(new PlayerEvent.PlayerLoggedInEvent(off));
			h.m_246336_(restores.events.size() == 1 && restores.events.get(0).getEntity() == off
							&& restores.events.get(0).getVersion() == 0,
					"one version-0 event with the sync off: " + restores.events);
			// Without BSP-Core these checks are skipped and only the event count is tested.
			if (waiting != null)
				h.m_246336_(!(Boolean) waiting.invoke(null, off.m_20148_()),
						"BSP-Core settled the login at once");

			// With a service at work, the player waits while the hub holds him.
			MemoryStore store = new MemoryStore();
			SyncService pvp = new SyncService(server, store, PVP, FAST);
			UUID id = UUID.randomUUID();
			// The hub is marked as holding the player online, so pvp has to wait.
			store.setPresence(id, HUB, true).join();
			ServerPlayer q = TestPlayers.mockServerPlayer(h, id);
			if (hold != null) hold.invoke(null, q, 600);
			pvp.onLogin(q, 0L);
			pvp.tick(0L);

			h.m_246336_(SyncService.isSyncing(id) && restores.events.size() == 1,
					"frozen, no event yet");
			if (waiting != null)
				h.m_246336_((Boolean) waiting.invoke(null, id),
						"BSP-Core still waits while the player is frozen");

			// The source lets go: the next tick settles the player, with exactly
			// one event for his login.
			store.setPresence(id, HUB, false).join();
			// The release is written straight to the store; the tick at 50 is the first to see it.
			pvp.tick(50);
			h.m_246336_(!SyncService.isSyncing(id) && restores.events.size() == 2
							&& restores.events.get(1).getEntity() == q,
					"one event for the arrival: " + restores.events);
			if (waiting != null)
				h.m_246336_(!(Boolean) waiting.invoke(null, id),
						"BSP-Core settled the login on it");
			pvp.onLogout(q).join();
		} finally {
			MinecraftForge.EVENT_BUS.unregister(restores);
		}
		h.m_177412_();
	}

	/** Invokes a static method, rethrowing reflection failures unchecked; {@code null} for a missing method. */
	private static Object call(@Nullable Method m, Object... args) {
		try {
			// A null method gives null, which callers must not unbox; the BSP-Core test returns
			// early before that can happen.
			return m == null ? null : m.invoke(null, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * BSP-Core's map of items owed to players, from its season data;
	 * {@code null} when BSP-Core is absent.
	 */
	@Nullable
	private static Map<UUID, List<ItemStack>> owedItems(MinecraftServer server) {
		try {
			Object season = Class.forName("com.tortavik.bsp_core.admin.SeasonData")
					.getMethod("get", MinecraftServer.class).invoke(null, server);
			// This is BSP-Core's own live map, not a copy, so entries the tests add have to be
			// removed again.
			return (Map<UUID, List<ItemStack>>) season.getClass()
					.getField("pendingItems").get(season);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/**
	 * A player who is dead on arrival: the restore and the owed totem wait for
	 * the respawn and land on the living entity, never on the corpse, and
	 * BSP-Core's held login settles on that one restore event.
	 */
	@GameTest(m_177046_ = EMPTY, m_177042_ = 100)
	public static void a_dead_arrival_past_bsp_cores_wait_gets_its_data_and_owed_totem_after_the_respawn(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();

		// Without BSP-Core there is nothing to check.
		Method hold = loginSettle("hold", ServerPlayer.class, int.class);
		Method waiting = loginSettle("isWaiting", UUID.class);
		Map<UUID, List<ItemStack>> owed = owedItems(server);
		// Without BSP-Core the test passes without checking anything.
		if (hold == null || waiting == null || owed == null) {
			h.m_177412_();
			return;
		}

		MemoryStore store = new MemoryStore();
		SyncService hub = new SyncService(server, store, HUB, FAST);
		SyncService pvp = new SyncService(server, store, PVP, FAST);
		UUID id = UUID.randomUUID();
		// Settled then logged out, so the hub leaves a v1 snapshot and has already released the
		// player.
		hub.onLogout(settled(h, hub, id, 0L, new ItemStack(Items.f_42390_))).join();

		ItemStack totem = TotemRuleTests.totem(h);
		// The instance id lets the check below find this exact totem and no other.
		UUID instance = totem.m_41783_().m_128342_("Instance");
		owed.computeIfAbsent(id, k -> new ArrayList<>()).add(totem.m_41777_());

		ServerPlayer dead = TestPlayers.mockServerPlayer(h, id);
		dead.m_21153_(0);
		// A 5-tick hold, far shorter than the 20 ticks waited below, so a still-waiting BSP-Core
		// proves its countdown paused.
		call(hold, dead, 5);
		pvp.onLogin(dead, 100L);
		pvp.tick(100L);
		h.m_246336_(SyncService.isSyncing(id),
				"the dead arrival waits for the respawn");

		// Checked 20 ticks later, past BSP-Core's 5-tick hold.
		Restores restores = new Restores();
		// Registered after the dead login, so only events from the respawn on are collected.
		MinecraftForge.EVENT_BUS.register(restores);
		// Everything after the delay runs inside this callback, so the success call must stay
		// inside it too.
		h.m_177306_(20L, () -> {
			try {
				h.m_246336_((Boolean) call(waiting, id),
						"BSP-Core still waits: its countdown stands still while the player is dead");
				h.m_246336_(owed.getOrDefault(id, List.of()).size() == 1,
						"the totem is still owed, not given to the dead entity");
				h.m_246336_(TotemRuleTests.liveTotems(dead) == 0
								&& dead.m_150109_().m_8020_(0).m_41619_(),
						"the dead entity got nothing");

				ServerPlayer alive = TestPlayers.mockServerPlayer(h, id);
				// BSP-Core hears the respawn through the bus; the service under test is still
				// driven by hand right after.
				MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(alive, false));

				h.m_246336_((Boolean) call(waiting, id),
						"still waiting at the respawn, for the restore");
				pvp.onRespawn(alive, false, 2_000L);

				h.m_246336_(!SyncService.isSyncing(id)
								&& alive.m_150109_().m_8020_(0).m_150930_(Items.f_42390_),
						"the data went to the respawned player");
				List<InventoryRestoredEvent> mine = restores.events.stream()
						.filter(e -> e.getEntity().m_20148_().equals(id)).toList();
				h.m_246336_(mine.size() == 1 && mine.get(0).getEntity() == alive,
						"one restore event, for the living entity: " + mine.size());

				h.m_246336_(!(Boolean) call(waiting, id), "BSP-Core settled on that event");

				// Counting matches by instance catches both a missing and a duplicated totem.
				int found = 0;
				for (int i = 0; i < alive.m_150109_().m_6643_(); i++) {
					ItemStack s = alive.m_150109_().m_8020_(i);
					if (BspCore.isLiveTotem(s) && s.m_41782_() && s.m_41783_().m_128403_("Instance")
							&& s.m_41783_().m_128342_("Instance").equals(instance)) found++;
				}
				h.m_246336_(found == 1,
						"the owed totem arrived once, in the respawned player's inventory: " + found);
				h.m_246336_(owed.getOrDefault(id, List.of()).isEmpty(), "and is no longer owed");

				pvp.onLogout(alive).join();
			} finally {
				MinecraftForge.EVENT_BUS.unregister(restores);
				// Always removed, so a failed assertion leaves no test entry in
				// BSP-Core's data.
				owed.remove(id);
			}
			// Only reached when every delayed check passed; a failure throws before it.
			h.m_177412_();
		});
	}

	/**
	 * A declared method of a BSP-Core class, made accessible; {@code null}
	 * when the class or method is absent.
	 */
	@Nullable
	private static Method bspCoreMethod(String className, String name, Class<?>... types) {
		try {
			Method m = Class.forName(className).getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * A switch into a full inventory with a totem owed by BSP-Core: the totem
	 * arrives exactly once and stays live, the ledger records the travelling
	 * instance, and a displaced stack lands at the player's feet with nothing
	 * lost.
	 */
	@GameTest(m_177046_ = EMPTY)
	public static void a_full_inventory_switch_gets_the_owed_totem_by_bsp_cores_totem_route_and_it_stays_live(GameTestHelper h)
			throws ReflectiveOperationException {
		MinecraftServer server = h.m_177100_().m_7654_();
		Method hold = loginSettle("hold", ServerPlayer.class, int.class);
		Method waiting = loginSettle("isWaiting", UUID.class);
		Method ledgerOf = bspCoreMethod("com.tortavik.bsp_core.data.TotemLedger", "get", MinecraftServer.class);
		Method track = bspCoreMethod("com.tortavik.bsp_core.event.TotemRestrictionHandler", "trackIdentity", ServerPlayer.class);
		Map<UUID, List<ItemStack>> owed = owedItems(server);
		if (hold == null || waiting == null || ledgerOf == null || track == null || owed == null) {
			h.m_177412_();
			return;
		}

		Object ledger = ledgerOf.invoke(null, server);
		// Looked up on the runtime class, because the ledger's type is only known by reflection.
		Method seen = ledger.getClass().getMethod("seen", UUID.class, UUID.class, UUID.class,
				int.class, CompoundTag.class, long.class);
		Method currentInstance = ledger.getClass().getMethod("currentInstance", UUID.class);
		Method forget = ledger.getClass().getMethod("forget", UUID.class);

		MemoryStore store = new MemoryStore();
		SyncService hub = new SyncService(server, store, HUB, FAST);
		SyncService pvp = new SyncService(server, store, PVP, FAST);
		UUID id = UUID.randomUUID();

		// The player leaves the hub with every slot full.
		ItemStack[] full = new ItemStack[36];
		// 36 stacks of 64 is 2304 items, the total the end of the test checks against.
		for (int i = 0; i < full.length; i++) full[i] = new ItemStack(Items.f_42594_, 64);
		hub.onLogout(settled(h, hub, id, 0L, full)).join();

		// The ledger knows the totem under an older instance; the owed copy
		// carries a new one.
		UUID totemId = UUID.randomUUID();
		UUID older = UUID.randomUUID();
		UUID travelling = UUID.randomUUID();
		// The ledger starts with the older instance, so taking up the travelling one is an
		// observable change.
		seen.invoke(ledger, totemId, older, UUID.randomUUID(), 0, null, server.m_129783_().m_46467_());

		ItemStack totem = TotemRuleTests.totem(h);
		totem.m_41784_().m_128362_("TotemId", totemId);
		totem.m_41784_().m_128362_("Instance", travelling);

		// The owed entry must carry the travelling instance, since the ledger is expected to
		// record that one.
		owed.computeIfAbsent(id, k -> new ArrayList<>()).add(totem.m_41777_());

		ServerPlayer q = TestPlayers.mockServerPlayer(h, id);
		// A known spot, so dropped entities can be found around it.
		Vec3 start = h.m_177227_(new Vec3(1.5, 2.0, 1.5));
		q.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0.0f, 0.0f);
		AABB around = new AABB(start, start).m_82400_(4.0);

		try {
			call(hold, q, 600);
			pvp.onLogin(q, 0L);
			// The hub's logout already released the player, so one tick restores and settles him.
			pvp.tick(0L);

			h.m_246336_(!SyncService.isSyncing(id) && !(Boolean) call(waiting, id),
					"restored and settled");

			// Register the player with BSP-Core's totem tracking.
			track.invoke(null, q);

			int found = 0;
			int cobbleHeld = 0;
			for (int i = 0; i < q.m_150109_().m_6643_(); i++) {
				ItemStack s = q.m_150109_().m_8020_(i);
				if (s.m_41782_() && s.m_41783_().m_128403_("TotemId")
						&& s.m_41783_().m_128342_("TotemId").equals(totemId)) {
					found++;
					h.m_246336_(BspCore.isLiveTotem(s)
									&& s.m_41783_().m_128342_("Instance").equals(travelling),
							"the owed totem is live, the instance that travelled: " + s.m_41783_());
				}
				// Every stack of the filler item counts, wherever it ended up in the inventory.
				if (s.m_150930_(Items.f_42594_)) cobbleHeld += s.m_41613_();
			}
			h.m_246336_(found == 1, "the owed totem is in the full inventory exactly once: " + found);
			h.m_246336_(travelling.equals(currentInstance.invoke(ledger, totemId)),
					"the ledger recorded its arrival: " + currentInstance.invoke(ledger, totemId));
			h.m_246336_(owed.getOrDefault(id, List.of()).isEmpty(), "and it is no longer owed");

			List<ItemEntity> dropped = h.m_177100_().m_45976_(ItemEntity.class, around);
			h.m_246336_(dropped.stream().noneMatch(e -> e.m_32055_().m_41720_() == totem.m_41720_()),
					"no totem on the ground: " + dropped);
			// Held plus dropped cobblestone is still the full 36 stacks.
			int cobbleDropped = dropped.stream().filter(e -> e.m_32055_().m_150930_(Items.f_42594_))
					.mapToInt(e -> e.m_32055_().m_41613_()).sum();
			// 2304 is 36 × 64. At least 64 must be on the ground, because the totem took the place
			// of at least one full stack.
			h.m_246336_(cobbleDropped >= 64 && cobbleHeld + cobbleDropped == 2304,
					"a displaced stack is at their feet and nothing is lost: held " + cobbleHeld
							+ ", dropped " + cobbleDropped);
		} finally {
			h.m_177100_().m_45976_(ItemEntity.class, around).forEach(Entity::m_146870_);
			// BSP-Core's data must not keep the test's ids.
			owed.remove(id);
			// Drops the test's totem id from BSP-Core's ledger, in the same finally as the owed
			// entry.
			forget.invoke(ledger, totemId);
			// Last, so the static syncing state ends even if the cleanup above it fails.
			pvp.onLogout(q).join();
		}
		h.m_177412_();
	}

	/**
	 * The fallback and the kick: at the timeout the last known snapshot is
	 * applied and the player taken over, or, with a strict policy, the player
	 * is kicked and nothing is applied or taken over.
	 */
	@GameTest(m_177046_ = EMPTY)
	public static void a_timeout_applies_the_last_known_snapshot_as_a_fallback_or_kicks(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		MemoryStore store = new MemoryStore();
		SyncService hub = new SyncService(server, store, HUB, FAST);
		UUID id = UUID.randomUUID();

		// The hub saves but never releases the player: only the deadline ends
		// the wait.
		ServerPlayer p = settled(h, hub, id, 0L, new ItemStack(Items.f_42616_, 5));
		// A save that leaves the hub's presence online, so the arrival can only end at the
		// deadline.
		hub.save(p, SaveCause.AUTOSAVE).join();

		Restores restores = new Restores();
		MinecraftForge.EVENT_BUS.register(restores);
		try {
			SyncService pvp = new SyncService(server, store, PVP, FAST);
			ServerPlayer q = TestPlayers.mockServerPlayer(h, id);
			pvp.onLogin(q, 10_000L);
			pvp.tick(10_000L);
			// 999 ms after the login, one short of the timeout.
			pvp.tick(10_999L);
			h.m_246336_(SyncService.isSyncing(id), "still waiting just before the timeout");
			// Exactly 1000 ms after the login: the wait ends at the deadline itself, not after it.
			pvp.tick(11_000L);
			h.m_246336_(!SyncService.isSyncing(id), "settled at the timeout");
			h.m_246336_(q.m_150109_().m_8020_(0).m_150930_(Items.f_42616_),
					"the last known snapshot was applied");
			Arrival a = pvp.lastArrival(id).orElseThrow();
			// Version 1 is the autosave, the last snapshot the store knows.
			h.m_246336_(a.outcome() == Arrival.Outcome.FALLBACK && a.version() == 1
							&& a.waitedMs() == 1000,
					"fallback arrival: " + a);
			h.m_246336_(restores.events.size() == 1 && restores.events.get(0).isFallback(),
					"the event says fallback");
			h.m_246336_(presence(h, store, id).serverId().equals(PVP),
					"pvp holds the player now, whatever hub said");

			// A strict policy kicks at the timeout instead, and touches nothing.
			store.setPresence(id, HUB, true).join();
			// A 500 ms strict policy: a login at 20_000 is kicked on the tick at 20_500.
			SyncService strict = new SyncService(server, store, "strict", new ArrivalPolicy(500, true));
			ServerPlayer r = TestPlayers.mockServerPlayer(h, id);
			r.m_150109_().m_6836_(0, new ItemStack(Items.f_42398_));
			strict.onLogin(r, 20_000L);
			strict.tick(20_000L);
			strict.tick(20_500L);
			h.m_246336_(!SyncService.isSyncing(id), "no longer syncing after the kick");
			Arrival k = strict.lastArrival(id).orElseThrow();
			// Version 0, since no snapshot was applied to the kicked player.
			h.m_246336_(k.outcome() == Arrival.Outcome.KICKED && k.version() == 0,
					"kicked: " + k);
			h.m_246336_(r.m_150109_().m_8020_(0).m_150930_(Items.f_42398_),
					"nothing applied to the kicked player");
			h.m_246336_(presence(h, store, id).serverId().equals(HUB),
					"the kicking server took nothing over");
			// Still the single fallback event from above; a kick posts none.
			h.m_246336_(restores.events.size() == 1, "no restored event for a kick");
		} finally {
			MinecraftForge.EVENT_BUS.unregister(restores);
		}
		h.m_177412_();
	}

	/**
	 * A player who leaves while still waiting: nothing is saved for him, and
	 * the source keeps holding him.
	 */
	@GameTest(m_177046_ = EMPTY)
	public static void leaving_before_the_restore_saves_nothing_and_takes_nothing_over(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		MemoryStore store = new MemoryStore();
		SyncService hub = new SyncService(server, store, HUB, FAST);
		SyncService pvp = new SyncService(server, store, PVP, FAST);
		UUID id = UUID.randomUUID();

		settled(h, hub, id, 0L, new ItemStack(Items.f_42418_));
		// Taken while the hub holds the player, to prove the mid-sync logout adds nothing.
		int before = store.history(id).join().size();

		ServerPlayer q = TestPlayers.mockServerPlayer(h, id);
		q.m_150109_().m_6836_(0, new ItemStack(Items.f_42583_));
		pvp.onLogin(q, 0L);
		pvp.tick(0L);
		h.m_246336_(SyncService.isSyncing(id), "waiting on hub");

		// Logging out while frozen must neither save the stale inventory nor take the presence
		// over.
		pvp.onLogout(q).join();
		h.m_246336_(!SyncService.isSyncing(id) && pvp.waiting() == 0,
				"no longer waiting");
		h.m_246336_(store.history(id).join().size() == before,
				"nothing was saved for the player who left mid-sync");
		Presence pr = presence(h, store, id);
		h.m_246336_(pr.online() && pr.serverId().equals(HUB),
				"hub still holds the player: " + pr);
		h.m_246336_(pvp.lastArrival(id).orElseThrow().outcome() == Arrival.Outcome.LEFT,
				"recorded as left");
		h.m_177412_();
	}

	/**
	 * A dead arrival waits for the respawn, so the corpse never gets the
	 * inventory; the data goes to the respawned player. A later respawn after
	 * a death saves a death snapshot, while leaving the End saves nothing.
	 */
	@GameTest(m_177046_ = EMPTY)
	public static void a_dead_arrival_waits_for_the_respawn_and_a_death_saves_at_respawn(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		MemoryStore store = new MemoryStore();
		SyncService hub = new SyncService(server, store, HUB, FAST);
		SyncService pvp = new SyncService(server, store, PVP, FAST);
		UUID id = UUID.randomUUID();

		ServerPlayer p = settled(h, hub, id, 0L, new ItemStack(Items.f_42411_));
		hub.onLogout(p).join();

		ServerPlayer dead = TestPlayers.mockServerPlayer(h, id);
		dead.m_21153_(0);
		h.m_246336_(dead.m_21224_(), "the arriving entity is dead");
		pvp.onLogin(dead, 0L);
		pvp.tick(0L);

		h.m_246336_(SyncService.isSyncing(id), "a dead arrival stays frozen until the respawn");
		// The presence is taken over at once even though the data waits for the respawn.
		h.m_246336_(presence(h, store, id).serverId().equals(PVP),
				"but pvp has taken the player over");
		h.m_246336_(dead.m_150109_().m_8020_(0).m_41619_(), "nothing applied to the corpse");

		ServerPlayer alive = TestPlayers.mockServerPlayer(h, id);
		// false marks a respawn after a death, as opposed to leaving the End below.
		pvp.onRespawn(alive, false, 50L);
		h.m_246336_(!SyncService.isSyncing(id), "settled at the respawn");
		h.m_246336_(alive.m_150109_().m_8020_(0).m_150930_(Items.f_42411_),
				"the data went to the respawned player");
		h.m_246336_(pvp.lastArrival(id).orElseThrow().outcome() == Arrival.Outcome.CLEAN, "clean");

		// A respawn after a death: one death snapshot.
		int before = store.history(id).join().size();
		// A fresh entity with its own inventory, standing in for a player respawning after a later
		// death.
		ServerPlayer again = TestPlayers.mockServerPlayer(h, id);
		again.m_150109_().m_6836_(0, new ItemStack(Items.f_42412_, 7));
		pvp.onRespawn(again, false, 100L);
		Snapshot death = store.latest(id).join().orElseThrow();
		h.m_246336_(store.history(id).join().size() == before + 1
						&& death.cause() == SaveCause.DEATH,
				"one death snapshot: " + death);

		// Leaving the End saves nothing.
		pvp.onRespawn(again, true, 150L);
		h.m_246336_(store.history(id).join().size() == before + 1, "leaving the End saves nothing");
		h.m_177412_();
	}

	/**
	 * beginTransfer saves early; the logout saves again as a transfer and
	 * clears the mark. A begun transfer can be cancelled once, and no transfer
	 * can begin for a player who is still syncing.
	 */
	@GameTest(m_177046_ = EMPTY)
	public static void begin_transfer_saves_early_and_the_logout_saves_again_as_a_transfer(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		MemoryStore store = new MemoryStore();
		SyncService hub = new SyncService(server, store, HUB, FAST);
		UUID id = UUID.randomUUID();

		ServerPlayer p = settled(h, hub, id, 0L, new ItemStack(Items.f_42522_));
		h.m_246336_(hub.beginTransfer(p, PVP), "transfer announced");
		// orElse("") keeps the comparison from throwing when no target is set.
		h.m_246336_(hub.transferTarget(id).orElse("").equals(PVP), "target remembered");
		List<Snapshot> early = store.history(id).join();
		h.m_246336_(early.size() == 1 && early.get(0).cause() == SaveCause.TRANSFER,
				"the early snapshot is a transfer: " + early);

		hub.onLogout(p).join();
		List<Snapshot> both = store.history(id).join();
		// The history is newest first: index 0 is the logout's save, version 2, after the early
		// one at version 1.
		h.m_246336_(both.size() == 2 && both.get(0).cause() == SaveCause.TRANSFER
						&& both.get(0).version() == 2,
				"the logout saved again as a transfer: " + both);
		h.m_246336_(hub.transferTarget(id).isEmpty(), "the transfer mark is cleared by the logout");

		// A transfer that was never finished (no logout) can be cancelled once.
		UUID other = UUID.randomUUID();
		ServerPlayer o1 = settled(h, hub, other, 0L, new ItemStack(Items.f_42676_));
		// The && chain cancels only after a begin that succeeded, and a second cancel must report
		// false.
		h.m_246336_(hub.beginTransfer(o1, PVP) && hub.cancelTransfer(o1) && !hub.cancelTransfer(o1),
				"begin, cancel once");
		hub.onLogout(o1).join();
		h.m_246336_(store.latest(other).join().orElseThrow().cause() == SaveCause.LOGOUT,
				"an ordinary logout after a cancelled transfer");

		// Still syncing: no transfer.
		SyncService pvp = new SyncService(server, store, PVP, FAST);
		ServerPlayer q = TestPlayers.mockServerPlayer(h, UUID.randomUUID());
		store.setPresence(q.m_20148_(), HUB, true).join();
		pvp.onLogin(q, 0L);
		pvp.tick(0L);
		h.m_246336_(!pvp.beginTransfer(q, HUB), "no transfer while syncing");
		pvp.onLogout(q).join();
		h.m_177412_();
	}

	/**
	 * A world save snapshots every settled player and leaves a syncing one
	 * untouched; server start releases exactly this server's players.
	 */
	@GameTest(m_177046_ = EMPTY)
	public static void world_save_saves_settled_players_and_start_clears_this_servers_presence(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		MemoryStore store = new MemoryStore();
		SyncService hub = new SyncService(server, store, HUB, FAST);
		new SyncService(server, store, PVP, FAST); // another server holds b
		UUID a = UUID.randomUUID();
		UUID b = UUID.randomUUID();

		ServerPlayer pa = settled(h, hub, a, 0L, new ItemStack(Items.f_42517_));
		ServerPlayer pb = TestPlayers.mockServerPlayer(h, b);
		// pvp holds b before b logs into the hub, so the hub has to keep b waiting.
		store.setPresence(b, PVP, true).join();
		hub.onLogin(pb, 0L);
		hub.tick(0L);
		h.m_246336_(SyncService.isSyncing(b), "b is still arriving");

		// The world save path: only the settled player is touched.
		List<CompletableFuture<Snapshot>> saves =
				hub.saveAll(List.of(pa, pb), SaveCause.WORLD_SAVE);
		// One future per player actually saved; the syncing player gets none.
		h.m_246336_(saves.size() == 1, "only the settled player is saved on a world save");
		h.m_246336_(store.latest(a).join().orElseThrow().cause() == SaveCause.WORLD_SAVE,
				"a's world save");
		h.m_246336_(store.latest(b).join().isEmpty(), "b was not saved");

		// Start-up cleanup: hub's presence goes, pvp keeps b.
		int cleared = hub.onServerStarted().join();
		h.m_246336_(cleared == 1, "hub held one player, released " + cleared);
		h.m_246336_(!presence(h, store, a).online(), "a released");
		h.m_246336_(presence(h, store, b).online() && presence(h, store, b).serverId().equals(PVP),
				"b still held by pvp");
		// Ends b's static syncing state so it does not outlive the test.
		hub.onLogout(pb).join();
		h.m_177412_();
	}
}
