package com.tortavik.bsp_inventorysync.panel;

import com.tortavik.bsp_inventorysync.api.ItemArea;
import com.tortavik.bsp_inventorysync.api.ItemPlace;
import com.tortavik.bsp_inventorysync.api.ItemSlot;
import com.tortavik.bsp_inventorysync.compat.BspCore;
import com.tortavik.bsp_inventorysync.data.ItemCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * Reads the item areas of a snapshot's {@code Modules} and writes changes back into the
 * same NBT in place.
 *
 * <pre>
 *   vanilla      inventory.Items              {Slot, Item{…}}     0–35, 36–39 armor, 40 offhand
 *   cursor       inventory.Cursor
 *   ender chest  ender_chest.Items            {Slot, Item{…}}
 *   curios       curios.Curios {Curios:[…]}   one StacksHandler per slot type
 *   backpack     backpacks.Packs[*]           one area per contents blob, by UUID
 *   dank         dank.Danks[*]                one area per pack, by frequency
 * </pre>
 */
final class SnapshotItems {

	// Area ids and id prefixes.
	static final String INVENTORY = "inventory";
	static final String ARMOR = "armor";
	static final String OFFHAND = "offhand";
	static final String CURSOR = "cursor";
	static final String ENDER_CHEST = "ender_chest";
	static final String CURIOS = "curios/";
	static final String CURIOS_COSMETIC = "curios_cosmetic/";
	static final String BACKPACK = "backpack/";
	static final String DANK = "dank/";
	static final String GRAVE = "grave";

	/** Backpack content lives in its own blob, addressed from the item by this UUID. */
	static final String CONTENTS_UUID = "contentsUuid";
	static final String DANK_FREQUENCY = "dankstorage:frequency";
	static final String LOCKED = "bsp_inventorysync:locked";

	private static final Map<String, Integer> DANK_SLOTS = Map.of(
			"zero", 0, "one", 9, "two", 18, "three", 27, "four", 36, "five", 45, "six", 54, "seven", 81);

	private SnapshotItems() {
	}

	record Area(String id, ItemArea.Kind kind, NbtView view) {
	}

	/** Where each storage area sits, and which backpack areas are linked storage. */
	record Places(Map<String, ItemPlace> places, Set<String> linked) {
	}

	/** Whether items may be added to this area; backpacks and danks only while live. */
	static boolean addable(String id, boolean live) {
		// Armor, offhand, cursor, curios and grave areas never accept added items.
		return id.equals(INVENTORY) || id.equals(ENDER_CHEST)
				|| (live && (id.startsWith(BACKPACK) || id.startsWith(DANK)));
	}

	/** The {@code Modules} key an area's blob is written under; null for modded areas. */
	@Nullable
	static String vanillaModule(String id) {
		return switch (id) {
			// All four player-inventory areas write back under one module.
			case INVENTORY, ARMOR, OFFHAND, CURSOR -> "inventory";
			case ENDER_CHEST -> "ender_chest";
			default -> null;
		};
	}

	/** The kind an area id reads as; the prefix is the whole encoding. */
	@Nullable
	static ItemArea.Kind kind(@Nullable String id) {
		if (id == null) return null;
		return switch (id) {
			case INVENTORY -> ItemArea.Kind.INVENTORY;
			case ARMOR -> ItemArea.Kind.ARMOR;
			case OFFHAND -> ItemArea.Kind.OFFHAND;
			case CURSOR -> ItemArea.Kind.CURSOR;
			case ENDER_CHEST -> ItemArea.Kind.ENDER_CHEST;
			case GRAVE -> ItemArea.Kind.GRAVE;
			// The prefixes end in a slash, so "curios/" never matches a "curios_cosmetic/" id and
			// the order of these tests does not matter.
			default -> id.startsWith(CURIOS) ? ItemArea.Kind.CURIOS
					: id.startsWith(CURIOS_COSMETIC) ? ItemArea.Kind.CURIOS_COSMETIC
					: id.startsWith(BACKPACK) ? ItemArea.Kind.BACKPACK
					: id.startsWith(DANK) ? ItemArea.Kind.DANK : null;
		};
	}

	/** Every area in a snapshot, keyed by id, in display order. */
	static Map<String, Area> areas(CompoundTag root) {
		Map<String, Area> out = new LinkedHashMap<>();
		// Every area view keeps a reference into this NBT, so edits through a view change the
		// snapshot in place.
		CompoundTag modules = root.m_128469_("Modules");

		// The next three areas are slices of the one Items list by absolute Slot: 0–35, 36–39 and
		// 40. For example, armor position 2 is Slot 38.
		if (modules.m_128425_("inventory", 10)) {
			CompoundTag inv = modules.m_128469_("inventory");
			out.put(INVENTORY, new Area(INVENTORY, ItemArea.Kind.INVENTORY,
					new NbtSlots(inv, "Items", 0, 36, Format.VANILLA, SnapshotItems::vanillaLimit)));
			out.put(ARMOR, new Area(ARMOR, ItemArea.Kind.ARMOR,
					new NbtSlots(inv, "Items", 36, 4, Format.VANILLA, SnapshotItems::vanillaLimit)));
			out.put(OFFHAND, new Area(OFFHAND, ItemArea.Kind.OFFHAND,
					new NbtSlots(inv, "Items", 40, 1, Format.VANILLA, SnapshotItems::vanillaLimit)));
			out.put(CURSOR, new Area(CURSOR, ItemArea.Kind.CURSOR, new Cursor(inv)));
		}

		if (modules.m_128425_("ender_chest", 10)) {
			// At least 27 slots, more if the list holds higher ones.
			CompoundTag ender = modules.m_128469_("ender_chest");
			// highestSlot gives -1 for an empty list, so that reads as 27 slots. A Slot 40 entry
			// makes it 41.
			int size = Math.max(27, highestSlot(ender.m_128437_("Items", 10)) + 1);
			out.put(ENDER_CHEST, new Area(ENDER_CHEST, ItemArea.Kind.ENDER_CHEST,
					new NbtSlots(ender, "Items", 0, size, Format.VANILLA, SnapshotItems::vanillaLimit)));
		}

		if (modules.m_128425_("curios", 10)) {
			for (Tag t : modules.m_128469_("curios").m_128469_("Curios").m_128437_("Curios", 10)) {
				CompoundTag entry = (CompoundTag) t;
				String type = entry.m_128461_("Identifier");
				CompoundTag handler = entry.m_128469_("StacksHandler");
				// Entries with no identifier get no area.
				if (type.isEmpty()) continue;
				out.put(CURIOS + type, new Area(CURIOS + type, ItemArea.Kind.CURIOS,
						handlerSlots(handler.m_128469_("Stacks"))));
				if (handler.m_128471_("HasCosmetic")) {
					out.put(CURIOS_COSMETIC + type, new Area(CURIOS_COSMETIC + type, ItemArea.Kind.CURIOS_COSMETIC,
							handlerSlots(handler.m_128469_("Cosmetics"))));
				}
			}
		}

		if (modules.m_128425_("backpacks", 10)) {
			for (Tag t : modules.m_128469_("backpacks").m_128437_("Packs", 10)) {
				CompoundTag entry = (CompoundTag) t;
				// Packs without a Uuid are skipped. Packs sharing a UUID keep the first listing.
				if (!entry.m_128403_("Uuid")) continue;
				CompoundTag inventory = entry.m_128469_("Contents").m_128469_("inventory");
				// Size wins when present; otherwise the highest Slot plus one, which is 0 slots
				// for an empty list.
				int size = inventory.m_128425_("Size", 99) ? inventory.m_128451_("Size")
						: highestSlot(inventory.m_128437_("Items", 10)) + 1;
				// Packs sharing a contents UUID share an area; putIfAbsent keeps the first listing.
				String id = BACKPACK + entry.m_128342_("Uuid");
				out.putIfAbsent(id, new Area(id, ItemArea.Kind.BACKPACK,
						new NbtSlots(inventory, "Items", 0, size, Format.BACKPACK, (slot, stack) -> stack.m_41741_())));
			}
		}

		if (modules.m_128425_("dank", 10)) {
			for (Tag t : modules.m_128469_("dank").m_128437_("Danks", 10)) {
				CompoundTag entry = (CompoundTag) t;
				CompoundTag contents = entry.m_128469_("Contents");
				// The stats name sets a minimum slot count, and an unknown name counts as 0. For
				// example, "two" with an item at Slot 20 gives 21 slots.
				int size = Math.max(DANK_SLOTS.getOrDefault(contents.m_128461_("DankStats"), 0),
						highestSlot(contents.m_128437_("Items", 10)) + 1);
				// Danks are keyed by frequency, so two entries on one frequency share the first
				// one's area.
				String id = DANK + entry.m_128451_("Frequency");
				out.putIfAbsent(id, new Area(id, ItemArea.Kind.DANK,
						new NbtSlots(contents, "Items", 0, size, Format.DANK, (slot, stack) -> stack.m_41741_())));
			}
		}

		return out;
	}

	/** Every area in a snapshot, read for the panel. */
	static List<ItemArea> read(CompoundTag root, boolean live) {
		return toApi(areas(root), live, false, false);
	}

	/**
	 * A grave's stacks as one read-only area, plus the backpacks and danks from {@code extras}
	 * that those stacks lead to.
	 */
	static List<ItemArea> readGrave(List<ItemStack> stacks, CompoundTag extras) {
		Map<String, Area> areas = new LinkedHashMap<>();
		areas.put(GRAVE, new Area(GRAVE, ItemArea.Kind.GRAVE, new GraveView(stacks)));
		// Backpack and dank contents read exactly like their modules'.
		CompoundTag modules = new CompoundTag();
		CompoundTag packs = new CompoundTag();
		packs.m_128365_("Packs", extras.m_128437_("Packs", 10).m_6426_());
		modules.m_128365_("backpacks", packs);
		CompoundTag danks = new CompoundTag();
		danks.m_128365_("Danks", extras.m_128437_("Danks", 10).m_6426_());
		modules.m_128365_("dank", danks);
		CompoundTag root = new CompoundTag();
		root.m_128365_("Modules", modules);
		areas.putAll(areas(root));
		// Grave areas are never live and never editable, and only storage reached from the grave
		// is shown.
		return toApi(areas, false, true, true);
	}

	/**
	 * Converts areas to the API model; {@code readOnly} disables all edits and
	 * {@code onlyReachable} drops storage areas no other area leads to.
	 */
	private static List<ItemArea> toApi(Map<String, Area> areas, boolean live, boolean readOnly, boolean onlyReachable) {
		Places places = places(areas);
		// Without onlyReachable every area is kept.
		Set<String> reachable = onlyReachable ? reachable(areas, places) : areas.keySet();
		List<ItemArea> out = new ArrayList<>();
		for (Area a : areas.values()) {
			if (!reachable.contains(a.id())) continue;
			List<ItemSlot> slots = new ArrayList<>();
			for (int i = 0; i < a.view().size(); i++) {
				ItemStack stack = a.view().get(i).m_41777_();
				// Placeholders for unresolvable items keep the original item id.
				String missing = ItemCodec.isPlaceholder(stack)
						? stack.m_41783_().m_128469_("bsp_inventorysync:original").m_128461_("id") : null;
				// Locked if the view says so, or if the stack carries a live totem.
				boolean locked = a.view().locked(i)
						|| (!stack.m_41619_() && SnapshotItems.carriesTotem(stack, areas));
				slots.add(new ItemSlot(i, locked ? SnapshotItems.inert(stack) : stack, missing, locked));
			}
			// Linked backpacks can be neither edited nor added to.
			boolean linked = places.linked().contains(a.id());
			out.add(new ItemArea(a.id(), a.kind(),
					!readOnly && !linked && SnapshotItems.addable(a.id(), live), !readOnly && !linked,
					places.places().get(a.id()), slots));
		}
		return out;
	}

	/**
	 * Where each backpack and dank area sits as an item in another area, and which backpacks
	 * are linked storage.
	 */
	static Places places(Map<String, Area> areas) {
		Map<String, ItemPlace> found = new HashMap<>();
		Set<String> linked = new HashSet<>();
		for (Area a : areas.values()) {
			for (int i = 0; i < a.view().size(); i++) {
				CompoundTag raw = a.view().raw(i);
				// Empty slots carry no place.
				if (raw != null) walk(raw, a.id(), i, List.of(), found, linked);
			}
		}
		return new Places(found, linked);
	}

	private static void walk(CompoundTag item, String area, int slot, List<String> inside,
							 Map<String, ItemPlace> found, Set<String> linked) {
		CompoundTag tag = item.m_128469_("tag");
		if (tag.m_128403_(CONTENTS_UUID)) {
			String id = BACKPACK + tag.m_128342_(CONTENTS_UUID);
			// The first place found wins. Areas are visited in display order, so an item in the
			// inventory is preferred over the same id seen later.
			found.putIfAbsent(id, new ItemPlace(area, slot, inside));
			if (tag.m_128469_("linked_storage").m_128441_("endpoint")) linked.add(id);
		}
		CompoundTag settings = tag.m_128469_("settings");
		// The frequency counts only when it is numeric.
		if (settings.m_128425_(DANK_FREQUENCY, 99)) {
			found.putIfAbsent(DANK + settings.m_128451_(DANK_FREQUENCY), new ItemPlace(area, slot, inside));
		}
		// The path lists the ids of the containers from the slot's item inward. For example, a
		// backpack inside a shulker box in slot 3 gets (area, 3, [shulker box id]).
		List<String> deeper = new ArrayList<>(inside);
		deeper.add(item.m_128461_("id"));
		// Nested items are walked under the same area and slot, one level deeper in the path.
		forEachItem(tag, nested -> walk(nested, area, slot, deeper, found, linked));
	}

	/** An area's slots, with raw item NBT and per-slot locks. */
	abstract static class NbtView implements SlotView {
		@Nullable
		abstract CompoundTag raw(int slot);

		boolean locked(int slot) {
			return false;
		}
	}

	static final class Cursor extends NbtView {
		static final String CURSOR_LOCKED = "CursorLocked";
		private final CompoundTag inv;

		Cursor(CompoundTag inv) {
			this.inv = inv;
		}

		@Override
		public int size() {
			return 1;
		}

		@Override
		@Nullable
		CompoundTag raw(int slot) {
			// Only a compound Cursor counts as a held item.
			return slot == 0 && inv.m_128425_("Cursor", 10) ? inv.m_128469_("Cursor") : null;
		}

		@Override
		boolean locked(int slot) {
			return slot == 0 && inv.m_128471_(CURSOR_LOCKED);
		}

		@Override
		public ItemStack get(int slot) {
			CompoundTag item = raw(slot);
			return item == null ? ItemStack.f_41583_ : ItemCodec.load(item.m_6426_());
		}

		@Override
		public void set(int slot, ItemStack stack) {
			if (stack.m_41619_()) inv.m_128473_("Cursor");
			else inv.m_128365_("Cursor", ItemCodec.save(stack));
		}

		@Override
		public int limit(int slot, ItemStack stack) {
			return vanillaLimit(slot, stack);
		}
	}

	/** A grave's carried stacks; live totems are shown spent, and locked. */
	static final class GraveView extends NbtView {
		private final List<ItemStack> shown = new ArrayList<>();
		private final List<CompoundTag> raw = new ArrayList<>();
		private final List<Boolean> locked = new ArrayList<>();

		GraveView(List<ItemStack> stacks) {
			for (ItemStack s : stacks) {
				boolean totem = BspCore.isLiveTotem(s);
				ItemStack copy = SnapshotItems.shown(s);
				// The raw NBT is saved from the shown copy, so walks through a grave see husks
				// rather than live totems.
				shown.add(copy.m_41777_());
				raw.add(ItemCodec.save(copy));
				locked.add(totem);
			}
		}

		@Override public int size() { return shown.size(); }
		@Override @Nullable CompoundTag raw(int slot) { return slot >= 0 && slot < raw.size() ? raw.get(slot) : null; }
		@Override boolean locked(int slot) { return slot >= 0 && slot < locked.size() && locked.get(slot); }
		@Override public ItemStack get(int slot) { return slot >= 0 && slot < shown.size() ? shown.get(slot) : ItemStack.f_41583_; }
		@Override public void set(int slot, ItemStack stack) { throw new UnsupportedOperationException("a grave is read-only here"); }
		/**
		 * Nothing may be placed into a grave.
		 */
		@Override public int limit(int slot, ItemStack stack) { return 0; }
	}

	/**
	 * Every non-storage area, plus each backpack or dank that sits, directly or through other
	 * storage, inside one of them.
	 */
	private static Set<String> reachable(Map<String, Area> areas, Places places) {
		Set<String> in = new HashSet<>();
		for (Area a : areas.values()) {
			if (a.kind() != ItemArea.Kind.BACKPACK && a.kind() != ItemArea.Kind.DANK) in.add(a.id());
		}
		// Repeat until nothing is added, because a pack inside a pack only becomes reachable after
		// its holder does. Each pass either adds an id or ends the loop, so it stops.
		boolean grew = true;
		while (grew) {
			grew = false;
			for (Map.Entry<String, ItemPlace> e : places.places().entrySet()) {
				// A place can name an area this snapshot does not hold; such ids are never added.
				if (areas.containsKey(e.getKey()) && !in.contains(e.getKey())
						&& in.contains(e.getValue().area())) {
					in.add(e.getKey());
					grew = true;
				}
			}
		}
		return in;
	}

	/**
	 * A slice of a {@code Slot}-keyed item list, addressed by position within the slice.
	 */
	static final class NbtSlots extends NbtView {
		private final CompoundTag parent;
		private final String key;
		private final int offset;
		private final int size;
		private final Format format;
		private final BiFunction<Integer, ItemStack, Integer> limit;

		NbtSlots(CompoundTag parent, String key, int offset, int size, Format format,
				 BiFunction<Integer, ItemStack, Integer> limit) {
			this.parent = parent;
			this.key = key;
			this.offset = offset;
			// A negative size is clamped to 0 slots.
			this.size = Math.max(0, size);
			this.format = format;
			this.limit = limit;
		}

		@Override
		public int size() {
			return size;
		}

		private ListTag list() {
			return parent.m_128437_(key, 10);
		}

		@Nullable
		private CompoundTag entry(int slot) {
			// Out of range reads as empty. The scan returns the first entry with a matching Slot.
			if (slot < 0 || slot >= size) return null;
			for (Tag t : list()) {
				if (t instanceof CompoundTag c && c.m_128451_("Slot") == offset + slot) return c;
			}
			return null;
		}

		@Nullable
		@Override
		CompoundTag raw(int slot) {
			CompoundTag e = entry(slot);
			if (e == null) return null;
			// Vanilla lists wrap the item under Item; the other formats store the item fields on
			// the entry itself.
			return format == Format.VANILLA ? e.m_128469_("Item") : e;
		}

		@Override
		boolean locked(int slot) {
			CompoundTag e = entry(slot);
			return e != null && e.m_128471_(SnapshotItems.LOCKED);
		}

		@Override
		public ItemStack get(int slot) {
			CompoundTag e = entry(slot);
			CompoundTag item = raw(slot);
			// An empty Item compound reads as an empty stack.
			if (e == null || item == null || item.m_128456_()) return ItemStack.f_41583_;
			// Where the format's count key is present it holds the real count: load with a
			// count of 1, then apply it.
			CompoundTag copy = item.m_6426_();
			String countKey = format.countKey();
			// The count key can exceed a byte Count. For example, realCount 1000 loads as Count 1
			// and is then set to 1000.
			boolean trueCount = countKey != null && e.m_128425_(countKey, 99);
			if (trueCount) copy.m_128344_("Count", (byte) 1);
			ItemStack stack = ItemCodec.load(copy);
			// An empty result keeps its empty count, since an item that did not load is not
			// resized.
			if (!stack.m_41619_() && trueCount) stack.m_41764_(e.m_128451_(countKey));
			return stack;
		}

		@Override
		public void set(int slot, ItemStack stack) {
			// Creates the list when it is missing or not a list, so set works on an empty module.
			if (!parent.m_128425_(key, 9)) parent.m_128365_(key, new ListTag());
			ListTag list = list();
			CompoundTag old = entry(slot);
			// The old entry is dropped first, so a Slot is never listed twice; an empty stack just
			// clears the slot.
			if (old != null) list.remove(old);
			if (stack.m_41619_()) return;
			CompoundTag item = ItemCodec.save(stack);
			CompoundTag entry;
			if (format == Format.VANILLA) {
				entry = new CompoundTag();
				entry.m_128365_("Item", item);
			} else {
				entry = item;
				// For backpack and dank formats the real count is written beside the item, where
				// get reads it back.
				if (format.countKey() != null) entry.m_128405_(format.countKey(), stack.m_41613_());
			}
			// Slot is stored as the absolute index, so armor position 0 writes Slot 36.
			entry.m_128405_("Slot", offset + slot);
			list.add(entry);
		}

		@Override
		public int limit(int slot, ItemStack stack) {
			return limit.apply(slot, stack);
		}
	}

	private static int vanillaLimit(int slot, ItemStack stack) {
		// Vanilla slots hold at most 64, even if the item's own maximum is higher.
		return Math.min(64, stack.m_41741_());
	}

	/** How an item list stores its entries, and where a real count beside the item lives. */
	enum Format {
		VANILLA, HANDLER, BACKPACK, DANK;

		/** The count key this format persists beside a stack, or null if it has none. */
		@Nullable String countKey() {
			return this == BACKPACK ? "realCount" : this == DANK ? "ExtendedCount" : null;
		}
	}

	private static NbtSlots handlerSlots(CompoundTag handler) {
		int size = handler.m_128425_("Size", 99) ? handler.m_128451_("Size")
				: highestSlot(handler.m_128437_("Items", 10)) + 1;
		return new NbtSlots(handler, "Items", 0, size, Format.HANDLER, (slot, stack) -> stack.m_41741_());
	}

	private static int highestSlot(ListTag list) {
		// Starts at -1 so callers adding one get 0 for an empty list.
		int max = -1;
		for (Tag t : list) {
			if (t instanceof CompoundTag c) max = Math.max(max, c.m_128451_("Slot"));
		}
		return max;
	}

	/** Visits every item compound under {@code tag}, without descending into the items it finds. */
	static void forEachItem(Tag tag, Consumer<CompoundTag> visit) {
		if (tag instanceof CompoundTag c) {
			// An item compound is one with a string id and a numeric Count. Its own tag is not
			// searched; the visitor decides whether to go deeper.
			if (c.m_128425_("id", 8) && c.m_128425_("Count", 99)) {
				visit.accept(c);
			} else {
				for (String key : c.m_128431_()) forEachItem(c.m_128423_(key), visit);
			}
		} else if (tag instanceof ListTag list) {
			for (Tag t : list) forEachItem(t, visit);
		}
	}

	/**
	 * Whether the stack is or holds a live totem, looking into nested items and the backpack
	 * areas they point to. Each backpack area is walked at most once.
	 */
	static boolean carriesTotem(ItemStack stack, Map<String, Area> areas) {
		return carriesTotem(stack, areas, new HashSet<>());
	}

	private static boolean carriesTotem(ItemStack stack, Map<String, Area> areas, Set<String> seen) {
		if (stack.m_41619_()) return false;
		if (BspCore.isLiveTotem(stack)) return true;
		CompoundTag tag = ItemCodec.save(stack).m_128469_("tag");
		if (tag.m_128403_(CONTENTS_UUID)) {
			String id = BACKPACK + tag.m_128342_(CONTENTS_UUID);
			Area pack = areas.get(id);
			// The seen set stops a backpack that holds its own item, directly or through others,
			// from being walked again.
			if (pack != null && seen.add(id)) {
				for (int i = 0; i < pack.view().size(); i++) {
					if (carriesTotem(pack.view().get(i), areas, seen)) return true;
				}
			}
		}
		boolean[] found = {false};
		// Every nested item is still visited after a hit; the results are ORed together.
		forEachItem(tag, nested -> found[0] |= carriesTotem(ItemCodec.load(nested.m_6426_()), areas, seen));
		return found[0];
	}

	/**
	 * Whether this stack, or anything nested in it, carries a backpack contents UUID, a
	 * dankstorage frequency or a {@code linked_storage} handle.
	 */
	static boolean carriesStorageId(ItemStack stack) {
		boolean[] found = {false};
		Consumer<CompoundTag> check = new Consumer<>() {
			@Override
			public void accept(CompoundTag item) {
				CompoundTag tag = item.m_128469_("tag");
				if (tag.m_128403_(CONTENTS_UUID)
						|| tag.m_128469_("settings").m_128441_(DANK_FREQUENCY)
						|| tag.m_128441_("linked_storage")) {
					found[0] = true;
				}
				// Recurses into each found item's tag, so storage ids at any depth are seen.
				forEachItem(tag, this);
			}
		};
		check.accept(ItemCodec.save(stack));
		return found[0];
	}

	/** A shown copy of the stack with every nested live totem spent as well. */
	static ItemStack inert(ItemStack stack) {
		ItemStack out = shown(stack).m_41777_();
		if (out.m_41782_()) {
			huskNested(out.m_41783_());
		}
		return out;
	}

	/** A live totem becomes a spent husk with the same count; other stacks are returned as they are. */
	static ItemStack shown(ItemStack s) {
		if (!BspCore.isLiveTotem(s)) return s;
		ItemStack husk = s.m_255036_(s.m_41613_()); // husk, but keep the count it came with
		// The new tag replaces all of the stack's NBT, including any contents it held.
		CompoundTag tag = new CompoundTag();
		tag.m_128379_("Spent", true);
		husk.m_41751_(tag);
		return husk;
	}

	/** Replaces every totem item nested anywhere in a carried container's contents with a husk. */
	private static void huskNested(Tag tag) {
		forEachItem(tag, item -> {
			if (BspCore.isLiveTotem(ItemCodec.load(item.m_6426_()))) {
				CompoundTag spent = new CompoundTag();
				spent.m_128379_("Spent", true);
				// The whole tag is replaced, so whatever the totem held is dropped too.
				item.m_128365_("tag", spent);
			} else if (item.m_128425_("tag", 10)) {
				huskNested(item.m_128469_("tag"));
			}
		});
	}

	/** The contents UUID of a backpack area id, or null if the id is not a valid one. */
	@Nullable
	static UUID backpackId(String areaId) {
		// Returns null for ids without the backpack prefix or with a malformed UUID.
		if (!areaId.startsWith(BACKPACK)) return null;
		try {
			return UUID.fromString(areaId.substring(BACKPACK.length()));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
