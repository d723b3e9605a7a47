package com.tortavik.bsp_inventorysync.compat;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.api.DataModule;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Sophisticated Backpacks stores pack contents outside the item, in a storage keyed by a
 * contents uuid written to the item's tag. The item tag alone is therefore an empty husk;
 * the contents must be captured from the BackpackStorage and restored to the same uuid.
 * Reflection, no hard dependency.
 */
public final class SophisticatedBackpacks {
    /**
     * Mod id checked through the mod list; present() also requires the storage methods below to
     * have resolved.
     */
    public static final String MOD_ID = "sophisticatedbackpacks";
    /**
     * Key in an item's tag that holds the backpack contents uuid. collectUuids and nestedItem also
     * look for it at any depth.
     */
    public static final String CONTENTS_UUID = "contentsUuid";

    /**
     * Each handle is null when its class or method can't be resolved. Callers check before use:
     * present() covers the storage three, and liveContents checks the other two.
     */
    @Nullable private static final Method GET_STORAGE;
    @Nullable private static final Method GET_CONTENTS;
    @Nullable private static final Method SET_CONTENTS;
    @Nullable private static final Method GET_WRAPPER_CAPABILITY;
    @Nullable private static final Method GET_INVENTORY_HANDLER;

    static {
        Class<?> storage = Reflect.type("net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackStorage");
        GET_STORAGE = Reflect.method(storage, "get");
        GET_CONTENTS = Reflect.method(storage, "getBackpackContents", UUID.class);
        SET_CONTENTS = Reflect.method(storage, "setBackpackContents", UUID.class, CompoundTag.class);
        GET_WRAPPER_CAPABILITY = Reflect.method(
                Reflect.type("net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper"),
                "getCapabilityInstance");
        GET_INVENTORY_HANDLER = Reflect.method(
                Reflect.type("net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper"), "getInventoryHandler");
    }

    private SophisticatedBackpacks() {}

    /**
     * The contents handler of the backpack with the given contents uuid, as found right now across
     * everything carried (inventory, cursor, ender chest, curios, and nested inside other backpacks).
     * Returns a *live* handler rather than what is in durable storage. Null when that backpack isn't
     * found, or the mod is absent.
     */
    @Nullable
    public static IItemHandlerModifiable liveContents(ServerPlayer player, UUID uuid) {
        // The wrapper capability and inventory handler are checked here, not in present(), so the
        // storage-only paths keep working without them.
        if (!present() || GET_WRAPPER_CAPABILITY == null || GET_INVENTORY_HANDLER == null) {
            return null;
        }
        // Breadth-first over every stack reachable from the player. When a backpack's uuid matches,
        // hand back its handler right away. Otherwise walk into what it contains, so a pack carried
        // inside another pack is reached too.
        ArrayDeque<ItemStack> todo = new ArrayDeque<>();
        // The queue is seeded from the same places carried() scans, but with live stacks: every
        // slot of each container, then the cursor, ender chest and curios.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            todo.add(player.m_150109_().m_8020_(i));
        }
        todo.add(player.f_36096_.m_142621_()); // held on the cursor, not yet back in the inventory
        for (int i = 0; i < player.m_36327_().m_6643_(); i++) {
            todo.add(player.m_36327_().m_8020_(i));
        }
        todo.addAll(Curios.liveItems(player));
        // Uuids whose handler has already been walked. A pack that appears twice, or a chain of
        // packs that reaches itself, is expanded only once, so the loop ends.
        Set<UUID> opened = new HashSet<>();
        // Stacks that are not backpacks themselves; they may still hold one in their nbt.
        List<ItemStack> others = new ArrayList<>();
        while (!todo.isEmpty()) {
            ItemStack stack = todo.poll();
            if (stack.m_41619_()) {
                continue;
            }
            Optional<UUID> id = contentsUuid(stack);
            if (id.isEmpty()) {
                others.add(stack);
                continue;
            }
            IItemHandlerModifiable handler = handler(stack);
            // The match is returned even when handler is null. The search stops at the first stack
            // carrying this uuid.
            if (id.get().equals(uuid)) {
                return handler;
            }
            // Only packs with a handler are walked. A pack without one is neither expanded nor
            // marked opened.
            if (handler != null && opened.add(id.get())) {
                for (int i = 0; i < handler.getSlots(); i++) {
                    todo.add(handler.getStackInSlot(i));
                }
            }
        }
        // a backpack stored as nbt inside another item is found through the uuid in that nbt
        for (ItemStack stack : others) {
            // Runs only after the breadth-first pass has found nothing. The first stack whose tag
            // holds a matching item compound wins.
            CompoundTag nested = stack.m_41782_() ? nestedItem(stack.m_41783_(), uuid) : null;
            if (nested != null) {
                // The matching compound is turned back into a stack so its handler can be asked
                // for.
                return handler(ItemStack.m_41712_(nested));
            }
        }
        return null;
    }

    /**
     * The item compound, anywhere within the tag, whose own tag carries this contents uuid.
     * Backpack stacks nest in one another, so the tree is searched rather than a known depth kept.
     */
    @Nullable
    private static CompoundTag nestedItem(Tag tag, UUID uuid) {
        // Depth-first with an early return. The first compound with an "id" entry and a "tag"
        // holding this uuid is returned, and its children are not searched.
        if (tag instanceof CompoundTag c) {
            if (c.m_128425_("id", 8)
                    && c.m_128469_("tag").m_128403_(CONTENTS_UUID)
                    && c.m_128469_("tag").m_128342_(CONTENTS_UUID).equals(uuid)) {
                return c;
            }
            for (String key : c.m_128431_()) {
                CompoundTag found = nestedItem(c.m_128423_(key), uuid);
                if (found != null) {
                    return found;
                }
            }
        } else if (tag instanceof ListTag list) {
            for (Tag t : list) {
                CompoundTag found = nestedItem(t, uuid);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Nullable
    private static IItemHandlerModifiable handler(ItemStack stack) {
        // The capability instance is fetched on each call. A null or non-Capability result yields
        // null.
        Object cap = Reflect.call(GET_WRAPPER_CAPABILITY, null);
        if (cap instanceof Capability<?> capability) {
            Optional<?> wrapper = stack.getCapability(capability).resolve();
            Object handler = wrapper.isPresent() ? Reflect.call(GET_INVENTORY_HANDLER, wrapper.get()) : null;
            // Null also when the stack has no wrapper or the handler isn't modifiable, so callers
            // can't write through a read-only one.
            return handler instanceof IItemHandlerModifiable m ? m : null;
        }
        return null;
    }

    /**
     * How many of this stack one of the handler's slots will take. Backpack slots can be deeper
     * than a plain inventory's, so the handler's own getStackLimit is asked when it has one.
     */
    public static int stackLimit(IItemHandler handler, int slot, ItemStack stack) {
        // An item the slot rejects gets 0 before any limit is asked for.
        if (!handler.isItemValid(slot, stack)) {
            return 0;
        }
        // looked up on the handler's runtime class
        Method limit = Reflect.method(handler.getClass(), "getStackLimit", int.class, ItemStack.class);
        Object n = limit == null ? null : Reflect.call(limit, handler, slot, stack);
        if (n instanceof Integer i) {
            return i;
        }
        // otherwise scale the slot limit by the item's own max stack size
        return Math.max(stack.m_41741_(), handler.getSlotLimit(slot) / 64 * stack.m_41741_());
    }

    public static boolean present() {
        return ModList.get().isLoaded(MOD_ID)
                && GET_STORAGE != null && GET_CONTENTS != null && SET_CONTENTS != null;
    }

    /** The backpack contents uuid written to an item stack's tag, if it is a backpack. */
    public static Optional<UUID> contentsUuid(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Empty for a stack with no tag, or a tag without the key.
        return tag != null && tag.m_128403_(CONTENTS_UUID) ? Optional.of(tag.m_128342_(CONTENTS_UUID)) : Optional.empty();
    }

    /** Collects every backpack contents uuid found anywhere (recursively) within a tag. */
    public static void collectUuids(Tag tag, Set<UUID> out) {
        if (tag instanceof CompoundTag c) {
            if (c.m_128403_(CONTENTS_UUID)) {
                out.add(c.m_128342_(CONTENTS_UUID));
            }
            for (String key : c.m_128431_()) {
                collectUuids(c.m_128423_(key), out);
            }
        } else if (tag instanceof ListTag list) {
            for (Tag t : list) {
                collectUuids(t, out);
            }
        }
    }

    @Nullable
    static CompoundTag contents(UUID uuid) {
        Object storage = Reflect.call(GET_STORAGE, null);
        Object got = Reflect.call(GET_CONTENTS, storage, uuid);
        // Null when the storage has no entry for this uuid, or the call failed or returned
        // something unexpected.
        if (got instanceof Optional<?> o && o.isPresent() && o.get() instanceof CompoundTag c) {
            return c;
        }
        return null;
    }

    static void setContents(UUID uuid, CompoundTag contents) {
        Object storage = Reflect.call(GET_STORAGE, null);
        Reflect.call(SET_CONTENTS, storage, uuid, contents);
    }

    /**
     * Captures each backpack (by contents uuid) found on the player into its own entry, so a
     * snapshot is self-contained. A backpack can carry backpacks too, so the set is expanded
     * transitively from the set found directly on the player.
     */
    public static final class Module implements DataModule {
        public static final String ID = "backpacks";

        /**
         * Each entry in Packs holds Uuid plus Contents. restore reads the same layout, and
         * packsIn/restorePacks share it.
         */
        private static final String PACKS = "Packs";
        private static final String UUID_KEY = "Uuid";
        private static final String CONTENTS = "Contents";

        @Override
        public String id() {
            return ID;
        }

        /** The contents uuid of every backpack being carried, in first-seen order. */
        public static Set<UUID> carried(ServerPlayer player) {
            // Insertion-ordered, so a pack found twice is listed once, at its first position.
            Set<UUID> uuids = new LinkedHashSet<>();
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) scan(player.m_150109_().m_8020_(i), uuids);
            scan(player.f_36096_.m_142621_(), uuids);
            for (int i = 0; i < player.m_36327_().m_6643_(); i++) scan(player.m_36327_().m_8020_(i), uuids);
            // The curios tag may be null; when present it is searched as a whole.
            Tag curios = Curios.tag(player);
            if (curios != null) {
                SophisticatedBackpacks.collectUuids(curios, uuids);
            }
            return uuids;
        }

        private static void scan(ItemStack stack, Set<UUID> out) {
            if (!stack.m_41619_() && stack.m_41782_()) {
                SophisticatedBackpacks.collectUuids(stack.m_41783_(), out);
            }
        }

        /** Saves the stored contents of every carried backpack, nested ones included. */
        @Override
        public void save(ServerPlayer player, CompoundTag out) {
            // Not checked against present(); registerAdapters only registers this module when it
            // is true.
            out.m_128365_(PACKS, packs(carried(player)));
        }

        /** Pack entries for every backpack found in the given stacks, nested ones included. */
        public static ListTag packsIn(Collection<ItemStack> stacks) {
            if (!SophisticatedBackpacks.present()) {
                return new ListTag();
            }
            Set<UUID> uuids = new LinkedHashSet<>();
            for (ItemStack s : stacks) scan(s, uuids);
            return packs(uuids);
        }

        /** Puts pack entries (as produced by {@link #packsIn}) back into the backpack storage. */
        public static int restorePacks(ListTag packs) {
            if (!SophisticatedBackpacks.present()) {
                return 0;
            }
            CompoundTag in = new CompoundTag();
            in.m_128365_(PACKS, packs);
            return restore(in);
        }

        /** Collects the stored contents of each pack, following packs nested inside them. */
        private static ListTag packs(Set<UUID> start) {
            ListTag packs = new ListTag();
            Set<UUID> todo = new LinkedHashSet<>(start);
            Set<UUID> done = new LinkedHashSet<>();
            while (!todo.isEmpty()) {
                UUID uuid = todo.iterator().next();
                todo.remove(uuid);
                if (!done.add(uuid)) {
                    continue;
                }
                CompoundTag contents = SophisticatedBackpacks.contents(uuid);
                if (contents == null) {
                    // The uuid stays in done, so it is not looked up again.
                    continue; // a uuid with no stored contents behind it has nothing to keep
                }
                CompoundTag entry = new CompoundTag();
                entry.m_128362_(UUID_KEY, uuid);
                // A copy is stored, so later changes to the live storage compound don't alter the
                // snapshot.
                entry.m_128365_(CONTENTS, contents.m_6426_());
                packs.add(entry);
                Set<UUID> nested = new LinkedHashSet<>();
                SophisticatedBackpacks.collectUuids(contents, nested);
                nested.removeAll(done);
                todo.addAll(nested);
            }
            return packs;
        }

        @Override
        public void load(ServerPlayer player, CompoundTag in) {
            int n = restore(in);
            if (n > 0) {
                BSPInventorySync.LOGGER.debug("BSP-InventorySync: {} backpack(s) restored for {}", n, player.m_36316_().getName());
            }
        }

        private static int restore(CompoundTag in) {
            int n = 0;
            // Only compound entries are read, which is what makes the cast below hold.
            for (Tag t : in.m_128437_(PACKS, 10)) {
                CompoundTag entry = (CompoundTag) t;
                // An entry without a uuid or a compound Contents is skipped and not counted. The
                // contents are copied so the storage doesn't share the snapshot's tag.
                if (entry.m_128403_(UUID_KEY) && entry.m_128425_(CONTENTS, 10)) {
                    SophisticatedBackpacks.setContents(entry.m_128342_(UUID_KEY), entry.m_128469_(CONTENTS).m_6426_());
                    n++;
                }
            }
            return n;
        }
    }
}
