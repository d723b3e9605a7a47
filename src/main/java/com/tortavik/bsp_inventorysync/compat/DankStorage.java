/*
 * Copies the contents of carried Dank Storage bags into a player's saved data and back, reaching
 * the mod only through reflection handles looked up once when the class initializes. On save,
 * carried() collects one bag stack per frequency, and danks() asks each bag's inventory to save
 * itself, writing one Frequency/Contents entry per bag. load() and restoreDanks() run the other
 * way: each bag stack is matched by its current frequency to a saved entry, may be moved to a
 * fresh frequency, and then has a copy of the saved contents read into its inventory. live() wraps
 * one carried bag's inventory so callers can read and write its slots directly. Every handle may
 * be null, so present() and live() check the ones their paths use before calling them.
 */
package com.tortavik.bsp_inventorysync.compat;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.api.DataModule;
import com.tortavik.bsp_inventorysync.data.RestoreContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandler;

/**
 * Dank Storage compatibility. Every bag a player carries in the inventory, the ender chest or the
 * cursor is saved with its contents under its frequency.
 */
public final class DankStorage {

    public static final String MOD_ID = "dankstorage";

    /**
     * Each handle is null when the lookup finds nothing; present() requires the six used for
     * saving and restoring, while SET_FREQUENCY is not part of that check.
     */
    private static final @Nullable Class<?> DANK_ITEM = Reflect.type("tfar.dankstorage.item.CDankItem");
    private static final @Nullable Method GET_FREQUENCY =
            Reflect.method(Reflect.type("tfar.dankstorage.utils.CommonUtils"), "getFrequency", ItemStack.class);
    private static final @Nullable Method SET_FREQUENCY =
            Reflect.method(Reflect.type("tfar.dankstorage.utils.CommonUtils"), "setFrequency", ItemStack.class, int.class);
    private static final @Nullable Method GET_BAG_INVENTORY =
            Reflect.method(Reflect.type("tfar.dankstorage.utils.CommonUtils"), "getBagInventory", ItemStack.class, Level.class);
    private static final @Nullable Method ASSIGN_NEXT_ID =
            Reflect.method(DANK_ITEM, "assignNextId", ItemStack.class);
    private static final @Nullable Method SAVE =
            Reflect.method(Reflect.type("tfar.dankstorage.inventory.DankInterface"), "save");
    private static final @Nullable Method READ =
            Reflect.method(Reflect.type("tfar.dankstorage.inventory.DankInterface"), "read", CompoundTag.class);

    /** Frequency of a bag that has none. */
    private static final int INVALID = -1;

    /**
     * These slot-level handles are used only by Live and are not part of present(), so live()
     * checks them itself before building a Live.
     */
    private static final @Nullable Method GET_ITEM =
            Reflect.method(Reflect.type("tfar.dankstorage.inventory.DankInterface"), "getItemDank", int.class);
    private static final @Nullable Method SET_ITEM =
            Reflect.method(Reflect.type("tfar.dankstorage.inventory.DankInterface"), "setItemDank", int.class, ItemStack.class);
    private static final @Nullable Method SIZE =
            Reflect.method(Reflect.type("tfar.dankstorage.inventory.DankInterface"), "getContainerSizeDank");
    private static final @Nullable Method LIMIT =
            Reflect.method(Reflect.type("tfar.dankstorage.inventory.DankInterface"), "getMaxStackSizeSensitive", ItemStack.class);
    private static final @Nullable Method HAS_GHOST =
            Reflect.method(Reflect.type("tfar.dankstorage.inventory.DankInterface"), "hasGhostItem", int.class);
    private static final @Nullable Method GET_GHOST =
            Reflect.method(Reflect.type("tfar.dankstorage.inventory.DankInterface"), "getGhostItem", int.class);
    private static final @Nullable Method CHANGED =
            Reflect.method(Reflect.type("tfar.dankstorage.inventory.DankInterface"), "setChangedDank");

    private DankStorage() {}

    /**
     * The contents of a carried dank, live: each get and set goes through the bag's own inventory.
     */
    public static @Nullable Live live(ServerPlayer player, int frequency) {
        // Returning null here means callers must handle a missing mod or missing slot handles the
        // same way as a missing bag.
        if (!present() || GET_ITEM == null || SET_ITEM == null || SIZE == null || LIMIT == null || CHANGED == null) {
            return null;
        }
        // carried() keeps the first bag found for each frequency, so with two bags on frequency 3
        // the one in the first container is used.
        ItemStack dank = Module.carried(player).get(frequency);
        Object inv = dank == null ? null : Reflect.call(GET_BAG_INVENTORY, null, dank, player.m_9236_());
        return inv == null ? null : new Live(inv);
    }

    /** A carried dank's live contents. */
    public static final class Live {
        private final Object inv;

        private Live(Object inv) {
            this.inv = inv;
        }

        public int size() {
            // Any result that is not an Integer, including null, counts as a bag with zero slots.
            return Reflect.call(SIZE, inv) instanceof Integer n ? n : 0;
        }

        public ItemStack get(int slot) {
            // A missing or non-ItemStack result is reported as the empty stack rather than null.
            return Reflect.call(GET_ITEM, inv, slot) instanceof ItemStack s ? s : ItemStack.f_41583_;
        }

        public void set(int slot, ItemStack stack) {
            Reflect.call(SET_ITEM, inv, slot, stack);
            // The change notice follows every write, so each slot update is flagged to the bag's
            // inventory.
            Reflect.call(CHANGED, inv);
        }

        public int limit(int slot, ItemStack stack) {
            // A slot refuses a stack, giving 0, when the inventory is an IItemHandler that rejects
            // it or when the slot holds a ghost item of a different item.
            if (inv instanceof IItemHandler h && !h.isItemValid(slot, stack)) return 0;
            if (HAS_GHOST != null && GET_GHOST != null
                    && Boolean.TRUE.equals(Reflect.call(HAS_GHOST, inv, slot))
                    && Reflect.call(GET_GHOST, inv, slot) instanceof ItemStack ghost
                    && !ghost.m_150930_(stack.m_41720_())) return 0;
            // When the mod gives no Integer limit, the stack's own m_41741_ value is used.
            return Reflect.call(LIMIT, inv, stack) instanceof Integer n ? n : stack.m_41741_();
        }
    }

    public static boolean present() {
        return ModList.get().isLoaded(MOD_ID) && DANK_ITEM != null && GET_FREQUENCY != null
                && GET_BAG_INVENTORY != null && ASSIGN_NEXT_ID != null && SAVE != null && READ != null;
    }

    static boolean isDank(ItemStack stack) {
        // Empty stacks are rejected before the item's class is checked.
        return DANK_ITEM != null && !stack.m_41619_() && DANK_ITEM.isInstance(stack.m_41720_());
    }

    static int frequency(ItemStack stack) {
        Object f = Reflect.call(GET_FREQUENCY, null, stack);
        // A failed lookup or a non-Integer result yields INVALID, which every caller skips.
        return f instanceof Integer i ? i : INVALID;
    }

    public static final class Module implements DataModule {

        public static final String ID = "dank";

        private static final String DANKS = "Danks";
        private static final String FREQUENCY = "Frequency";
        private static final String CONTENTS = "Contents";

        @Override
        public String id() {
            return ID;
        }

        private static void scan(Container container, ServerPlayer player, Map<Integer, ItemStack> out) {
            for (int i = 0; i < container.m_6643_(); i++) {
                ItemStack s = container.m_8020_(i);
                // putIfAbsent keeps the earliest slot's bag when several share a frequency.
                if (isDank(s) && frequency(s) != INVALID) out.putIfAbsent(frequency(s), s);
            }
        }

        /**
         * The dank bag item for each frequency the player carries in the inventory, ender chest or cursor.
         * First one found wins.
         */
        static Map<Integer, ItemStack> carried(ServerPlayer player) {
            // Scanning order is first container, second container, then the f_36096_ stack; so a
            // frequency 5 bag in both the first container and that stack keeps the container's
            // copy.
            Map<Integer, ItemStack> out = new HashMap<>();
            scan(player.m_150109_(), player, out);
            scan(player.m_36327_(), player, out);
            ItemStack cursor = player.f_36096_.m_142621_();
            if (isDank(cursor) && frequency(cursor) != INVALID)
                out.putIfAbsent(frequency(cursor), cursor);
            return out;
        }

        @Override
        public void save(ServerPlayer player, CompoundTag out) {
            // The list is rebuilt from scratch on each save, so bags no longer carried drop out of
            // the saved data.
            out.m_128365_(DANKS, danks(carried(player), player.m_9236_()));
        }

        /**
         * Frequency-tagged contents of the dank bags in a set of items.
         */
        public static ListTag danksIn(Collection<ItemStack> stacks, Level level) {
            // Without the mod, an empty list is returned and no stack is inspected.
            if (!present()) return new ListTag();
            Map<Integer, ItemStack> byFrequency = new HashMap<>();
            for (ItemStack s : stacks) {
                if (isDank(s) && frequency(s) != INVALID) byFrequency.putIfAbsent(frequency(s), s);
            }
            return danks(byFrequency, level);
        }

        /**
         * Fills in the dank bags among the given items from a {@code Danks}-style list, giving each
         * saved frequency a new one. Returns the number of bags filled.
         */
        public static int restoreDanks(Collection<ItemStack> stacks, ListTag danks, Level level) {
            if (!present() || danks.isEmpty()) return 0;
            // Unlike the scans, put lets a later entry with the same frequency replace an earlier
            // one.
            Map<Integer, CompoundTag> byFrequency = new HashMap<>();
            for (Tag t : danks) {
                // Every element of the list must be a compound tag for this cast to succeed.
                CompoundTag entry = (CompoundTag) t;
                byFrequency.put(entry.m_128451_(FREQUENCY), entry.m_128469_(CONTENTS));
            }
            // Maps each saved frequency to the new one handed out here, so bags sharing a saved
            // frequency keep sharing after the restore.
            Map<Integer, Integer> given = new HashMap<>();
            int n = 0;
            for (ItemStack s : stacks) {
                if (!isDank(s)) continue;
                int f = frequency(s);
                CompoundTag contents = byFrequency.get(f);
                if (contents == null) continue;
                Integer here = given.get(f);
                // Example: two bags saved on frequency 7; the first gets a fresh ID from the mod,
                // say 12, and is recorded as 7 to 12; the second is set to 12, so both read the
                // same contents into one shared inventory.
                if (here == null) {
                    Reflect.call(ASSIGN_NEXT_ID, null, s);
                    given.put(f, frequency(s));
                } else {
                    Reflect.call(SET_FREQUENCY, null, s, here);
                }
                // The count rises only for bags whose inventory could be obtained and read.
                Object inv = Reflect.call(GET_BAG_INVENTORY, null, s, level);
                if (inv != null) {
                    // A copy is read so the saved entry stays unchanged for later bags with the
                    // same frequency.
                    Reflect.call(READ, inv, contents.m_6426_());
                    n++;
                }
            }
            return n;
        }

        private static ListTag danks(Map<Integer, ItemStack> byFrequency, Level level) {
            ListTag danks = new ListTag();
            // Bags with no inventory or whose save result is not a compound tag are left out, so
            // the list can be shorter than the map.
            for (Map.Entry<Integer, ItemStack> e : byFrequency.entrySet()) {
                Object inv = Reflect.call(GET_BAG_INVENTORY, null, e.getValue(), level);
                if (inv == null) continue;
                Object saved = Reflect.call(SAVE, inv);
                if (saved instanceof CompoundTag c) {
                    CompoundTag entry = new CompoundTag();
                    entry.m_128405_(FREQUENCY, e.getKey());
                    // A copy is stored so the entry does not share a tag with the bag's inventory.
                    entry.m_128365_(CONTENTS, c.m_6426_());
                    danks.add(entry);
                }
            }
            return danks;
        }

        @Override
        public void load(ServerPlayer player, CompoundTag in) {
            Map<Integer, CompoundTag> byFrequency = new HashMap<>();
            // 10 is the NBT compound tag type, so only compound entries are read from the list.
            for (Tag t : in.m_128437_(DANKS, 10)) {
                CompoundTag entry = (CompoundTag) t;
                byFrequency.put(entry.m_128451_(FREQUENCY), entry.m_128469_(CONTENTS));
            }
            // With no saved entries, nothing is scanned and no frequency is touched.
            if (byFrequency.isEmpty()) return;

            RestoreContext ctx = RestoreContext.current();
            // Without a restore context, or for data from the same server, bags keep their current
            // frequency and the saved contents are read back into it.
            boolean remap = ctx != null && ctx.fromAnotherServer();

            Map<Integer, Integer> newFrequencies = new HashMap<>();
            int restored = 0;
            List<ItemStack> stacks = new ArrayList<>();
            // The same three places as carried() are collected, but every matching bag is
            // restored, not just the first per frequency.
            for (Container container : new Container[]{player.m_150109_(), player.m_36327_()}) {
                for (int i = 0; i < container.m_6643_(); i++) stacks.add(container.m_8020_(i));
            }
            // This stack may be empty; isDank skips it like any non-bag slot.
            stacks.add(player.f_36096_.m_142621_());

            for (ItemStack s : stacks) {
                if (!isDank(s)) continue;
                int f = frequency(s);
                CompoundTag contents = byFrequency.get(f);
                if (contents == null) continue;
                if (remap) {
                    // The saved frequencies came from another server; each bag gets a new one here,
                    // shared by all bags that had the same saved frequency.
                    Integer given = newFrequencies.get(f);
                    if (given == null) {
                        Reflect.call(ASSIGN_NEXT_ID, null, s);
                        given = frequency(s);
                        newFrequencies.put(f, given);
                    } else {
                        Reflect.call(SET_FREQUENCY, null, s, given);
                    }
                }
                Object inv = Reflect.call(GET_BAG_INVENTORY, null, s, player.m_9236_());
                if (inv != null) {
                    Reflect.call(READ, inv, contents.m_6426_());
                    restored++;
                }
            }
            // Logging happens only when at least one bag was filled, noting when frequencies were
            // replaced.
            if (restored > 0) {
                BSPInventorySync.LOGGER.debug("BSP-InventorySync: {} dank(s) restored for {}{}",
                        restored, player.m_36316_().getName(), remap ? " with new frequencies" : "");
            }
        }
    }
}
