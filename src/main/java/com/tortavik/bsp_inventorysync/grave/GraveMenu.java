package com.tortavik.bsp_inventorysync.grave;

import com.tortavik.bsp_inventorysync.PictureSlots;
import com.tortavik.bsp_inventorysync.storage.Grave;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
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
import net.minecraft.world.level.Level;

/**
 * A six-row chest view of a grave's contents. Stacks sit in the grid slot matching
 * where they were in the inventory on the first page, and the rest spill onto
 * further pages. The last row holds the buttons. Nothing can be put into the view;
 * clicks are passed on to {@link GraveAccess} as the entries the player wants taken.
 */
public final class GraveMenu extends ChestMenu {
	public static final int ROWS = 6;
	/**
	 * 6 rows of 9 make 54 slots, so ITEMS is 45.
	 */
	public static final int SLOTS = ROWS * 9;
	/** What a page shows; the last row is its buttons. */
	public static final int ITEMS = SLOTS - 9;
	/** What a page shows; the last row is its buttons. */
	public static final int PER_PAGE = ITEMS;

	/**
	 * The button row is slots 45 to 53: close at the left end, take all at the right end, paging
	 * beside them, info in the middle.
	 */
	public static final int CLOSE = ITEMS;
	public static final int PREV = ITEMS + 1;
	public static final int INFO = ITEMS + 4;
	public static final int NEXT = ITEMS + 7;
	public static final int TAKE_ALL = ITEMS + 8;

	private final ServerPlayer player;
	private final GraveAccess access;
	/** Everything it shows lives here; nothing in it can be put in. */
	private final SimpleContainer view;
	/** Where the grave block stands, or {@code null} when the menu is not tied to a block. */
	@Nullable
	private final ResourceKey<Level> blockLevel;
	@Nullable
	private final BlockPos blockPos;
	private Grave grave;
	private GraveContents contents;
	private int page;
	private boolean busy;
	private boolean finished;
	/** Slot in this page -> index in {@link GraveContents#entries()}. */
	private final Map<Integer, Integer> shown = new HashMap<>();

	GraveMenu(int id, ServerPlayer player, GraveAccess access, Grave grave, @Nullable ResourceKey<Level> blockLevel, @Nullable BlockPos blockPos) {
		this(id, player, access, grave, blockLevel, blockPos, new SimpleContainer(SLOTS));
	}

	private GraveMenu(int id, ServerPlayer player, GraveAccess access, Grave grave, @Nullable ResourceKey<Level> blockLevel, @Nullable BlockPos blockPos, SimpleContainer view) {
		// The generic nine-by-six menu type, with the view as its container, so the client needs
		// no screen of its own.
		super(MenuType.f_39962_, id, player.m_150109_(), view, ROWS);
		this.player = player;
		this.access = access;
		this.view = view;
		this.blockLevel = blockLevel;
		this.blockPos = blockPos;
		this.grave = grave;
		this.contents = GraveContents.of(grave);
		PictureSlots.lock(this, SLOTS);
		draw();
	}

	public Grave grave() {
		return grave;
	}

	public GraveContents contents() {
		return contents;
	}

	public ServerPlayer player() {
		return player;
	}

	public boolean busy() {
		return busy;
	}

	void setBusy(boolean value) {
		this.busy = value;
	}

	/** The stored index this slot shows right now, or -1. */
	public int entryAt(int slot) {
		return shown.getOrDefault(slot, -1);
	}

	public int page() {
		return page;
	}

	/** One more than the highest page any entry lands on, at least one. */
	public int pages() {
		// This lays out every entry on each call. With no entries it gives 1, not 0.
		return Math.max(1, layout(contents.entries()).values().stream().mapToInt(place -> place[0]).max().orElse(0) + 1);
	}

	/** Replaces the shown grave, keeps the page in range and resends the view. */
	void show(Grave now) {
		grave = now;
		contents = GraveContents.of(now);
		// Taking items can drop the last page. pages() is at least 1, so page never goes below 0.
		page = Math.min(page, pages() - 1);
		draw();
		m_150429_();
	}

	/** Marks the grave gone so later clicks are ignored, and closes the menu if it is still open. */
	void finish() {
		finished = true;
		// The menu is only closed if it is still the open one, so a menu opened since is left
		// alone.
		if (player.f_36096_ == this) player.m_6915_();
	}

	/** The grid slot for an inventory index: main rows, then hotbar, then armour reversed and offhand; -1 otherwise. */
	static int home(int invIndex) {
		// Main rows 9–35 go to slots 0–26 and the hotbar 0–8 to 27–35. Armour 36–39 goes to 39–36,
		// and the offhand 40 stays at 40. Slots 41–44 are never a home.
		if (invIndex >= 9 && invIndex <= 35) return invIndex - 9;
		if (invIndex >= 0 && invIndex <= 8) return 27 + invIndex;
		return switch (invIndex) {
			case 36 -> 39;
			case 37 -> 38;
			case 38 -> 37;
			case 39 -> 36;
			case 40 -> 40;
			default -> -1;
		};
	}

	/** Entry index -> {page, slot}: its own grid slot on the first page, otherwise the next free place. */
	static Map<Integer, int[]> layout(List<GraveContents.Entry> entries) {
		Map<Integer, int[]> out = new HashMap<>();
		boolean[] firstPage = new boolean[PER_PAGE];
		List<Integer> homeless = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			int homeSlot = home(GraveContents.invIndex(entries.get(i).slot()));
			// A second entry with the same home is not stacked; it joins the overflow.
			if (homeSlot >= 0 && !firstPage[homeSlot]) {
				firstPage[homeSlot] = true;
				out.put(i, new int[] {0, homeSlot});
			} else {
				homeless.add(i);
			}
		}
		int pageNo = 0;
		int slot = 0;
		for (int i : homeless) {
			while (pageNo == 0 && slot < PER_PAGE && firstPage[slot]) slot++;
			// When a page is full the rest continues on the next page, so every entry gets a
			// place.
			if (slot >= PER_PAGE) {
				pageNo++;
				slot = 0;
			}
			out.put(i, new int[] {pageNo, slot++});
		}
		return out;
	}

	private void draw() {
		shown.clear();
		// Only the item area is cleared. The button row is overwritten in full below.
		for (int i = 0; i < PER_PAGE; i++) view.m_6836_(i, ItemStack.f_41583_);
		for (Map.Entry<Integer, int[]> entry : layout(contents.entries()).entrySet()) {
			if (entry.getValue()[0] != page) continue;
			shown.put(entry.getValue()[1], entry.getKey());
			// A copy is shown, so changes to a stack in the view never reach the stored grave.
			view.m_6836_(entry.getValue()[1], contents.entries().get(entry.getKey()).stack().m_41777_());
		}
		// Filler goes in first; the buttons then overwrite their own slots.
		for (int i = PER_PAGE; i < SLOTS; i++) view.m_6836_(i, icon(Items.f_42191_, " "));
		view.m_6836_(CLOSE, icon(Items.f_42313_, "Close"));
		view.m_6836_(TAKE_ALL, icon(Items.f_42304_, "Take all", "Everything that fits, back where it was"));

		int pages = pages();
		if (pages > 1) {
			// The labels are one-based. On page index 1, PREV reads "Page 1" and NEXT reads "Page
			// 3".
			if (page > 0) view.m_6836_(PREV, icon(Items.f_42412_, "Page " + page));
			if (page < pages - 1) view.m_6836_(NEXT, icon(Items.f_42412_, "Page " + (page + 2)));
		}

		// An empty server id is left out with its comma.
		view.m_6836_(INFO, icon(Items.f_42516_, grave.ownerName() + "'s grave",
				(grave.serverId().isEmpty() ? "" : grave.serverId() + ", ") + ago(System.currentTimeMillis() - grave.diedAt()) + ".",
				contents.stacks() + (contents.stacks() == 1 ? " stack." : " stacks.") + (pages > 1 ? " Page " + (page + 1) + " of " + pages + "." : ""),
				"Click a stack to take it, or Take all."));
	}

	/** A rounded age in minutes, hours or days. */
	static String ago(long ms) {
		// A negative age, such as from clock skew, reads as "just now". For example, 90 min shows
		// "1 h ago", 47 h shows "47 h ago" and 48 h shows "2 days ago".
		long min = Math.max(0, ms) / 60_000L;
		if (min < 1) return "just now";
		if (min < 60) return min + " min ago";
		long hours = min / 60;
		if (hours < 48) return hours + " h ago";
		return (hours / 24) + " days ago";
	}

	/** A display item with a non-italic name and grey lore lines. */
	static ItemStack icon(Item item, String name, String... lore) {
		ItemStack stack = new ItemStack(item);
		// Custom names show in italics unless that is turned off.
		stack.m_41714_(Component.m_237113_(name).m_130938_(style -> style.m_131155_(false)));
		if (lore.length > 0) {
			ListTag lines = new ListTag();
			for (String line : lore) lines.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(line).m_130940_(ChatFormatting.GRAY).m_130938_(style -> style.m_131155_(false)))));
			// Lore is stored as JSON text lines under the display tag.
			stack.m_41698_("display").m_128365_("Lore", lines);
		}
		return stack;
	}

	@Override
	public void m_150399_(int slotId, int button, ClickType type, Player who) {
		// Clicks outside the grave grid, in the player's own inventory or outside the window, are
		// handled as usual.
		if (slotId < 0 || slotId >= SLOTS) {
			super.m_150399_(slotId, button, type, who);
			return;
		}
		// Only left or right clicks and shift-clicks act. They are ignored while a take is pending
		// or after the grave is gone.
		if (!busy && !finished && (type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
			int entry = entryAt(slotId);
			// Empty item slots and filler slots fall through and only redraw.
			if (slotId < PER_PAGE && entry >= 0) {
				access.take(this, List.of(entry));
			} else if (slotId == TAKE_ALL) {
				List<Integer> all = new ArrayList<>();
				for (int i = 0; i < contents.entries().size(); i++) all.add(i);
				access.take(this, all);
			} else if (slotId == CLOSE) {
				player.m_6915_();
				// The menu is closed, so there is nothing to redraw.
				return;
			} else if (slotId == PREV && page > 0) {
				page--;
			} else if (slotId == NEXT && page < pages() - 1) {
				page++;
			}
		}
		// Redraw so the client's copy of the view is put back after any click.
		if (!finished && player.f_36096_ == this) {
			draw();
			m_150429_();
		}
	}

	@Override
	public ItemStack m_7648_(Player who, int index) {
		// Shift-click moving is disabled in both directions.
		return ItemStack.f_41583_;
	}

	@Override
	public boolean m_5622_(Slot slot) {
		// The view's slots are excluded here and in the next override, so nothing can be spread or
		// gathered into them.
		return slot.f_40218_ != view;
	}

	@Override
	public boolean m_5882_(ItemStack stack, Slot slot) {
		return slot.f_40218_ != view;
	}

	@Override
	public boolean m_6875_(Player who) {
		if (blockPos == null) return true;
		// 64 is a squared distance, so the player must be within 8 blocks of the block's centre
		// and in the same level.
		return who.m_9236_().m_46472_() == blockLevel && who.m_20275_(blockPos.m_123341_() + 0.5, blockPos.m_123342_() + 0.5, blockPos.m_123343_() + 0.5) <= 64;
	}

	@Override
	public void m_6877_(Player who) {
		// Runs the usual close first, then tells the access that this menu is done.
		super.m_6877_(who);
		access.closed(this);
	}
}
